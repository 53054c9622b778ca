/*
 * Shows eight light buttons for the account chosen in preferences, and lets the user rename those
 * lights and switch them on or off through the shared protocol object. onResume loads the
 * account's lights from the light database into the edit fields, the id list and a static name
 * list, then labels the buttons in that order. A tap copies the last polled status, flips one
 * light and sends it; completion or repeated timeouts close the progress dialog. Status polls
 * repaint the button icons, and a disconnect resets them to off. The view switcher alternates
 * between the button view and the edit view, and the toolbar buttons are rewired on each switch.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud9.controls.ToolBar;
import com.lorrinor.bluguardcloud9.controls.ToolbarCallback;
import com.lorrinor.bluguardcloud9.core.AlarmStatus;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;
import com.lorrinor.bluguardcloud9.core.ProtocolCallback;
import com.lorrinor.bluguardcloud9.models.LightDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.LightSpec;

import java.util.ArrayList;
import java.util.HashMap;

public class LightingControlActivity extends Activity implements ToolbarCallback {

	private LightSpec lightspec;
	/**
	 * Account id read from the "final_accid" preference, 0 when absent; only database lights whose
	 * selected id matches are loaded.
	 */
	private int selected_accid;
	private int editFieldIndex = 0;
	private int buttonIndex = 0;
	private Button[] mButtons;


	private ScrollView haView;
	private ScrollView editHaView;
	private ViewSwitcher switcher;

	private long lastBackPressTime;

	private BluGuardProto2Activity mainActivity;
	private ToolBar toolbar;

	private BluguardProtocol bluguard;
	private AlarmStatus latestStatus;
	/**
	 * The copy actually sent to the device, kept so that timeout retries resend the same request.
	 */
	private AlarmStatus toggledStatus;
	/**
	 * Count of home-automation timeouts for the current toggle; reset on completion and when
	 * giving up.
	 */
	private int attempt = 0;
	/**
	 * Non-null while a toggle is in flight, so toggleLight ignores further taps until the toggle
	 * completes or gives up.
	 */
	private ProgressDialog progressDialog;

	private LightDatabaseHandler dbLight;
	/**
	 * Static, so it is shared by every instance of this activity; onResume clears it before each
	 * reload.
	 */
	static final ArrayList<HashMap<String, String>> lightList =
			new ArrayList<HashMap<String, String>>();
	boolean isValidLight = true;

	/**
	 * Light ids in the same order as the edit fields, so endEditing saves field i under
	 * lightArray.get(i).
	 */
	private ArrayList<Integer> lightArray = new ArrayList<Integer>();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bluguard = BluguardProtocol.getInstance();

		setContentView(R.layout.tab_content_lighting2);

		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both indexes and both lists are reset before each reload; otherwise the next pass
		// would index past the eight fields and buttons.
		editFieldIndex = 0;
		buttonIndex = 0;
		lightArray.clear();
		lightList.clear();
		retrieveLightInfo();
		populateValues();

		// Registered on every resume so protocol callbacks reach this activity while it is
		// showing.
		toolbar.setProtocolCallback(this);
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditView();
			}

		});
	}


	/**
	 * Labels buttons in list order, so the n-th light stored for the account lands on the n-th
	 * button; more than eight stored lights would run off the button array.
	 */
	private void populateValues() {
		for (HashMap<String, String> light : lightList) {

			String light_label = light.get("lightname");

			mButtons[buttonIndex].setText(light_label);
			resizeButton(mButtons[buttonIndex]);
			buttonIndex++;

		}
	}



	/**
	 * Filters the database lights by account id, in database order. For example, with rows for
	 * accounts 3, 5, 5 and a stored id of 5, the two account-5 rows fill fields 0 and 1 and are
	 * appended to both lists.
	 */
	private void retrieveLightInfo(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		selected_accid = settings.getInt("final_accid", 0);

		dbLight = new LightDatabaseHandler(getApplicationContext());

		dbLight.getWritableDatabase();

		ArrayList<LightSpec> sqliteLight = dbLight.getLight();
		for (int i = 0; i < sqliteLight.size(); i++) {
			if(sqliteLight.get(i).getSelectedId() == selected_accid){

				int lightid = sqliteLight.get(i).getLightId();
				String lightstatus = sqliteLight.get(i).getLightStatus();
				String lightname = sqliteLight.get(i).getLightName();

				getAllEditTextViews().get(editFieldIndex).setText(lightname);
				editFieldIndex++;

				lightArrayList(lightid,lightname,lightstatus);
				lightArray.add(lightid);

			}

		}

	}

	/**
	 * Only the name and status go into the map; the id is kept separately in lightArray at the
	 * same position.
	 */
	private void lightArrayList(int lightid,String lightname, String lightstatus){
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("lightname", lightname);
		map.put("lightstatus", lightstatus);
		lightList.add(map);
	}
	/**
	 * Checks all eight fields before saving anything. The loop does not stop at the first empty
	 * field, so three blank fields show three toasts. An invalid form keeps the edit view open.
	 */
	private void endEditing() {

		ArrayList<EditText> editTexts = getAllEditTextViews();

		isValidLight = true;
		for (int i = 0; i < 8; i++) {

			if (editTexts.get(i).getText().toString().equals("")){
				isValidLight = false;
				Toast.makeText(LightingControlActivity.this, "Please fill up all the fields", Toast.LENGTH_LONG).show() ;		
			}
		}

		if(isValidLight){

			for (int i = 0; i < 8; i++) {
				lightspec = new LightSpec();

				lightspec.selectedId = selected_accid;
				// Assumes retrieveLightInfo stored one id for each of the eight fields, in field
				// order.
				lightspec.lightId = lightArray.get(i);
				lightspec.lightName = editTexts.get(i).getText().toString();

				dbLight.updateLightName(lightspec);
			}

			Toast.makeText(LightingControlActivity.this, "Light details are updated successfully.", Toast.LENGTH_LONG).show() ;

			dbLight.close();
			showHaView();
			// Calling onResume directly resets the indexes and relabels the buttons from the
			// updated database; retrieveLightInfo creates a fresh handler, so closing this one
			// first is harmless.
			onResume();
			hideSoftkeyboard();
		}
	}




	private void initViews() {

		// The activity must be hosted inside BluGuardProto2Activity, whose toolbar it borrows and
		// whose tabs it hides or shows.
		mainActivity = (BluGuardProto2Activity) getParent();

		toolbar = (ToolBar) mainActivity.findViewById(R.id.toolbar);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		haView = (ScrollView) findViewById(R.id.haView);
		editHaView = (ScrollView) findViewById(R.id.editHaView);



		mButtons = getAllButtons();

		for (int i = 0; i < mButtons.length; i++) {

			mButtons[i].setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_btn_light_off, 0, 0);
			resizeButton(mButtons[i]);
			mButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// the button tag holds the light index
					// The tag must be a String holding an integer; it is used as the index into
					// lightsStatus when toggling.
					int tag = Integer.parseInt((String) v.getTag());
					toggleLight(tag);
				}
			});
		}



	}	

	/**
	 * Replaces the edit button with a back button, and the back button saves through endEditing.
	 */
	private void showEditView() {
		switcher.showNext();
		mainActivity.hideTabs();

		toolbar.setRightButtonDrawable(0);
		toolbar.setRightButtonOnClickListener(null);

		toolbar.setLeftButtonDrawable(R.drawable.ic_btn_back);
		toolbar.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				endEditing();
			}

		});
		toolbar.setText(getResources().getString(R.string.edit_automation));
	}

	/**
	 * Restores the tabs, the connection display and the edit button after a successful save.
	 */
	private void showHaView() {
		switcher.showPrevious();
		mainActivity.showTabs();
		toolbar.initConnectionUI();
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditView();
			}

		});
	}


	private Button[] getAllButtons() {

		Button[] btn  = new Button[] {
				(Button) findViewById(R.id.btnLight1),
				(Button) findViewById(R.id.btnLight2),
				(Button) findViewById(R.id.btnLight3),
				(Button) findViewById(R.id.btnLight4),
				(Button) findViewById(R.id.btnLight5),
				(Button) findViewById(R.id.btnLight6),
				(Button) findViewById(R.id.btnLight7),
				(Button) findViewById(R.id.btnLight8)
		};

		return btn;
	}

	private void resizeButton(Button btn) {

		int imageSize = btn.getWidth() / 2;
	}

	private ArrayList<EditText> getAllEditTextViews() {

		ArrayList<EditText> editText = new ArrayList<EditText>();

		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_1));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_2));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_3));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_4));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_5));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_6));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_7));
		editText.add((EditText)this.editHaView.findViewById(R.id.etLight_8));

		return editText;
	}

	@Override
	public void onBackPressed() {
		// In the edit view, back means save. Otherwise, a second press within 4000 ms closes the
		// activity and disconnects. For example, a press at t=10000 records the time; a press at
		// 12000 exits, because 10000 < 8000 is false, while a press at 15000 only shows the toast
		// again.
		if (switcher.getCurrentView() == editHaView) {
			endEditing();
		} else if(lastBackPressTime < System.currentTimeMillis() - 4000) {
			Toast.makeText(this, "Press back again to close this connection.", Toast.LENGTH_LONG).show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
			bluguard.disconnect();
		}

	}

	/**
	 * Needs a live connection and at least one status poll. idx comes from the button tag and
	 * selects the entry in lightsStatus.
	 */
	private void toggleLight(int idx) {
		if(!bluguard.isLoggedInAndConnected() || latestStatus == null) {
			if(bluguard.isLoggedInAndConnected() && latestStatus == null) {
				Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_LONG).show();
			}
			return;
		}

		if(progressDialog == null) {
			if(progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "Switching", "Please wait...");
			} else {
				progressDialog.show();
				progressDialog = null;
			}

			// Toggles a copy, so latestStatus still reflects the device until the next poll. A
			// status of 1 becomes 0, and any other value becomes 1.
			toggledStatus = new AlarmStatus(latestStatus);
			boolean value = toggledStatus.lightsStatus[idx].status == 1;
			toggledStatus.lightsStatus[idx].status = value ? 0 : 1;
			bluguard.startToggleHA(toggledStatus);
		}
	}

	private boolean receiveToggleComplete = false;

	@Override
	public void onToggleHACompleted(boolean success, int resCode) {

		// The button icons are not changed here; the next status poll repaints them from the
		// device's reported state.
		attempt = 0;
		receiveToggleComplete= true;
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(!success) {
			new AlertDialog.Builder(this)
			.setTitle("Home Automation Error")
			.setMessage("Apparently the motherboard is not responding to the toggle home automation"
					+ " command. This could be caused by various reasons :\n"
					+ "1. The light selected is not supported by your current motherboard "
					+ "configuration.\n2. The connection with the motherboard is bad.\n3. "
					+ "Motherboard is internal error.")
					.setPositiveButton("OK", null)
					.show();
		}

	}

	@Override
	public void onToggleAlarmCompleted(boolean success, int resCode) { }

	@Override
	public void onArmingAlarmCompleted(boolean success, int resCode) { }

	@Override
	public void onStatusPollCompleted(AlarmStatus status) {
		// The status is stored even when it is null, which makes toggleLight refuse taps. The loop
		// indexes mButtons by lightsStatus position, so the status may carry no more entries than
		// the eight buttons.
		latestStatus = status;
		if(bluguard.isLoggedInAndConnected() && latestStatus!= null) {
			for(int i = 0; i < status.lightsStatus.length; i++) {
				int stat = latestStatus.lightsStatus[i].status;
				int res = stat == 1 ?  R.drawable.ic_btn_light_on :  R.drawable.ic_btn_light_off;
				mButtons[i].setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
				resizeButton(mButtons[i]);
			}
		}
	}

	@Override
	public void onDisconnected() {

		// Clearing the status makes toggleLight report that no alarm status is available until a
		// new poll arrives.
		latestStatus = null;
		for (int i = 0; i < mButtons.length; i++) {

			mButtons[i].setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_btn_light_off, 0, 0);
			resizeButton(mButtons[i]);
		}

	}

	@Override
	public void onLoginCompleted(boolean success, int resCode) { }

	@Override
	public void onToggleStatusCompleted(boolean success, int resCode) { }

	@Override
	public void onSosAlarmCompleted(boolean success, int resCode) { }

	@Override
	public void onPreReconnect() { }

	@Override
	public void onConnectError(Exception ex) { }

	@Override
	public void onConnectionDropError(Exception ex) { }

	@Override
	public void onRequestTimedOut(ProtocolCallback.TimeOutType type) {
		// Up to four resends of the same toggled status follow timeouts; the fifth timeout gives
		// up, closes the dialog and reports failure. Only toggle timeouts are counted.
		if(type == ProtocolCallback.TimeOutType.HomeAutomation) {
			if(++attempt < 5) {
				bluguard.startToggleHA(toggledStatus);
			} else {
				attempt = 0;
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				new AlertDialog.Builder(this)
				.setTitle("Timed out")
				.setMessage("Toggle failed while switching, please try again.")
				.setPositiveButton("OK", null)
				.show();
			}
		}
	}

	private void hideSoftkeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token so the keyboard closes whichever edit field had
		// focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

}

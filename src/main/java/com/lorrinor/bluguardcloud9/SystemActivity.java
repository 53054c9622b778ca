/*
 * Shows the alarm zones of the selected account as a list, and lets the user arm, disarm or
 * trigger SOS on partition 1, toggle a zone's status and rename zones. The BluguardProtocol
 * singleton reports back through the ToolbarCallback methods, which are registered on the parent's
 * toolbar in onResume. Each status poll rebuilds the shared zoneList and zoneArray from the zone
 * database and latestStatus, then rewires the partition button from the partition 1 status text.
 * Outgoing commands first check the password typed by the user against toolbar.cachePassword and
 * show a progress dialog, which the matching completion or timeout callback closes. Edit mode
 * flips the ViewSwitcher to nine text fields, which onResume fills and endEditing saves back by
 * zone id.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud9.controls.ToolBar;
import com.lorrinor.bluguardcloud9.controls.ToolbarCallback;
import com.lorrinor.bluguardcloud9.core.AlarmStatus;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;
import com.lorrinor.bluguardcloud9.core.ProtocolCallback;
import com.lorrinor.bluguardcloud9.models.ZoneDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.ZoneSpec;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Meant to run as a child of BluGuardProto2Activity. It drives that parent's toolbar and tab bar,
 * and it gets protocol events through the toolbar callback.
 */
public class SystemActivity extends Activity implements ToolbarCallback {
	
	private AlarmStatus toggledStatus;
	private ViewFlipper mViewFlipper;
	/**
	 * Static, so one list is shared by every instance and outlives the activity. The adapter holds
	 * this very list, so it must be changed in place: each poll clears and refills it, and it must
	 * never be replaced.
	 */
	static final ArrayList<HashMap<String, String>> zoneList = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter zone_adapter;
	private Button btnZoneStatus1, btnSOS;
	private BluguardProtocol bluguard;
	private TextView tvZoneStatus1;
	private ProgressDialog progressDialog, zonestatusDialog;
	private ToolBar toolbar;
	private long lastBackPressTime;
	/**
	 * Holds the most recent poll result. It is null before the first poll and after a disconnect,
	 * and every password-guarded command checks it before sending.
	 */
	private AlarmStatus latestStatus;
	private BluGuardProto2Activity mainActivity;
	private ScrollView editSystemView;
	private ViewSwitcher switcher;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private SystemActivity systemActivity;
	private ZoneSpec zonespec;
	private ZoneDatabaseHandler dbZone;
	/**
	 * While the list is being rebuilt, zoneStatusIndex counts the matching zone rows.
	 * editFieldIndex counts the edit fields filled so far; onResume puts it back to 0 after
	 * filling them.
	 */
	private int selected_accid, zoneStatusIndex = 0, editFieldIndex = 0, attempt = 0, indexSelected = 0;
	private Context mContext;
	boolean isValidZone = true;
	private String ret_zonestatus;
	/**
	 * Holds zone ids in row order and is rebuilt together with zoneList. zoneArray.get(i) is the
	 * id for list row i and for edit field i, and endEditing reads the first nine.
	 */
	private ArrayList<Integer> zoneArray = new ArrayList<Integer>();
	private int partition2ZoneIndex,toggledPartition2ZoneIndex;
	private boolean isFirstPart = true;
	private ListView lv_zone;
	
	/**
	 * The order here matters: the adapter is bound first, then initViews looks up the toolbar, and
	 * only after that can toolbar.connect() run without a null toolbar.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_system);
		
		bluguard = BluguardProtocol.getInstance();
		
		Toast toast = Toast.makeText(getApplicationContext(), "Swipe left/right for more partitions", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
		// A text toast has no view of its own when the app targets API 30 or higher.
		if (toast.getView() != null) toast.getView().setBackgroundResource(android.R.color.transparent);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
		
		// The cast fails under any other parent. mainActivity is used later to hide and show the
		// tabs when moving into and out of edit mode.
		mainActivity = (BluGuardProto2Activity) getParent();
		
		//ListView Binding 
		lv_zone = (ListView) findViewById(R.id.zoneList);
		zone_adapter = new SimpleAdapter(this, zoneList, R.layout.zone_list_item, new String[] {"zonename", "zonestatus"}, 
				new int[] {R.id.tvZoneName, R.id.tvZoneStatus}) {
			
			// The base getView has already bound the text from the "zonestatus" key, so the colour
			// follows that text. Close, Open and Bypassed are matched without regard to case, and
			// any other text gets the fourth colour. Every branch sets a colour, so a recycled row
			// never keeps the colour of its previous row.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View view = super.getView(position, convertView, parent);
				
				TextView textView = (TextView) view
						.findViewById(R.id.tvZoneStatus);
				if (textView.getText().toString()
						.equalsIgnoreCase("Close")) {
					textView.setTextColor(Color.rgb(126, 169,
							63));
				} else if (textView.getText().toString()
						.equalsIgnoreCase("Open")) {
					textView.setTextColor(Color.rgb(212, 168,
							105));
				} else if (textView.getText().toString()
						.equalsIgnoreCase("Bypassed")) {
					textView.setTextColor(Color.rgb(104, 104,
							104));
				} else {
					textView.setTextColor(Color.rgb(162, 57, 40));
				}

				return view;
			}
		
		};
		lv_zone.setAdapter(zone_adapter);
		// The row position is passed on unchanged. It is the same index used into zoneArray and
		// into the status arrays.
		lv_zone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickedZone(view, position);
				
			}

		});
		initViews();
		mContext = this;
		toolbar.connect();
	}
	
	protected void onResume() {
		super.onResume();
		
		// Fills the edit fields starting at editFieldIndex, which is 0 here. The reset just below
		// makes the next resume start from the first field again.
		retrieveEdittextInfo();
		
		editFieldIndex = 0;
		// Registering on every resume makes sure protocol events reach this activity whenever it
		// comes back to the front.
		toolbar.setProtocolCallback(this);
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		
	
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showEditSystemView();
			}
		});
		
		
	}
	
	/**
	 * Walks every stored zone and keeps only those whose selected id equals the account id saved
	 * under "final_accid" (0 if unset). For each kept zone it appends a row and its id. Rows 0 to
	 * 7 read partition1ZoneStatus at the same index, and the ninth row reads
	 * partition2ZoneStatus[0]. With no status at all, each row shows "Close". The caller must
	 * reset zoneStatusIndex to 0 first.
	 */
	private void retrieveZoneInfo(){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		selected_accid = preferences.getInt("final_accid",0);
		dbZone = new ZoneDatabaseHandler(getApplicationContext());
		dbZone.getWritableDatabase();
		
		ArrayList<ZoneSpec> zonelist = dbZone.getZone();
		
		for (int i = 0; i < zonelist.size(); i++) {
			
			if (zonelist.get(i).getSelectedId() == selected_accid) {
				
				int zone_id = zonelist.get(i).getZoneId();
				String zone_name = zonelist.get(i).getZoneName();
				
				// Show status for the first partition
				if(latestStatus != null){
					
					if(zoneStatusIndex < 8){
						
						ret_zonestatus = latestStatus.partition1ZoneStatus[zoneStatusIndex].toString();
						
					}
					else if(zoneStatusIndex == 8){
						
						//Status of the first zone of partition 2
						partition2ZoneIndex = zoneStatusIndex - 8;
						
						ret_zonestatus = latestStatus.partition2ZoneStatus[partition2ZoneIndex].toString();
						
					}
				}
				else
					ret_zonestatus = "Close";
				
				zoneStatusIndex++;
				
				zoneArray.add(zone_id);
				
				zoneArrayList(zone_id,zone_name,ret_zonestatus);
				
			}
		}
	}
	
	/**
	 * Builds one row keyed by the names the adapter binds: "zonename" goes to tvZoneName and
	 * "zonestatus" to tvZoneStatus. The zone id is kept in zoneArray, not in the row.
	 */
	private void zoneArrayList(int zone_id, String zone_name, String status){
		
		HashMap<String,String> map = new HashMap<String, String>();
		
		map.put("zonename", zone_name);
		map.put("zonestatus", status);
		
		zoneList.add(map);
		
	}
	
	/**
	 * Puts the names of the account's zones into the edit fields in order, so the k-th matching
	 * zone fills field k. There are only nine fields, so the account is expected to have at most
	 * nine matching zones. It also replaces dbZone, the handler that endEditing later writes
	 * through and closes.
	 */
	private void retrieveEdittextInfo(){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		selected_accid = preferences.getInt("final_accid",0);
		
		dbZone = new ZoneDatabaseHandler(getApplicationContext());
		dbZone.getWritableDatabase();
		
		ArrayList<ZoneSpec> zonelist = dbZone.getZone();
		
		for (int i = 0; i < zonelist.size(); i++) {
			
			if (zonelist.get(i).getSelectedId() == selected_accid) {
				
				String zone_name = zonelist.get(i).getZoneName();
				
				//set the value to each edit field
				(getAllEditTextViews().get(editFieldIndex)).setText(zone_name);
				editFieldIndex++;
				
			}
		}
	}
	
	/**
	 * Saves the renamed zones only when all nine fields have text. It needs zoneArray to hold at
	 * least nine ids, which is only true once a poll has rebuilt the list for an account with nine
	 * or more zones.
	 */
	private void endEditing()
	{
		
		ArrayList<EditText> zone = getAllEditTextViews();
		
		isValidZone = true;
		
		// Shows one toast for each empty field; three empty fields give three toasts. isValidZone
		// then stays false, nothing is saved and the user stays in the edit view.
		for(int a = 0; a < 9; a++){
			
			if(zone.get(a).getText().toString().equals("")){
				
				isValidZone = false;
				Toast.makeText(this, "Please fill up all the fields", Toast.LENGTH_LONG).show();
			
			}
		}
		
		if(isValidZone){
			
			for(int i=0;i<9;i++){

				zonespec = new ZoneSpec();
				
				zonespec.selectedId = selected_accid;
				// Field i is written back under the zone id at index i of zoneArray. This works
				// because both were built in the same row order.
				zonespec.zoneId = zoneArray.get(i);
				zonespec.zoneName = zone.get(i).getText().toString();
				
				dbZone.updateZoneName(zonespec);
		
			}
			
			Toast.makeText(this, "Zone details are updated successfully.", Toast.LENGTH_LONG).show();
			
			
			// notifyDataSetChanged only redraws the existing rows, so the list shows the new names
			// once the next poll rebuilds zoneList from the database.
			dbZone.close();
			showSystemView();

			zone_adapter.notifyDataSetChanged();
			hideSoftkeyboard();
			
		}
	}
	
	private void initViews() {
		// The toolbar lives in the parent's layout, so it is looked up there rather than in this
		// activity's own content.
		toolbar = (ToolBar) getParent().findViewById(R.id.toolbar);
		
		btnSOS = (Button) findViewById(R.id.btnSOS);
		
		btnZoneStatus1 = (Button) findViewById(R.id.btnZoneStatus1);
		
		tvZoneStatus1 = (TextView) findViewById(R.id.tvZoneStatus1);
		
		editSystemView = (ScrollView) findViewById(R.id.editSystemView);
		
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
				
	}
	
	private void clickedZone(View view, int position) {
		toggleStatus(position);
	}
	
	/**
	 * Needs a logged-in, connected session and a status. The typed password is compared with
	 * toolbar.cachePassword without regard to case. On a match, a new AlarmStatus is built from
	 * latestStatus, the chosen zone's status is flipped (3 becomes 0, any other value becomes 3)
	 * and the result is sent. Rows 0 to 7 map to the partition 1 zone at the same index, and row 8
	 * maps to partition 2 zone 0.
	 */
	private void toggleStatus(final int pos){
		
		indexSelected = pos;
		
		if (bluguard.isLoggedInAndConnected() && latestStatus != null){
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			input.setHint("Password");
		
			final AlertDialog passwordDialog = new AlertDialog.Builder(this)
			.create();
			passwordDialog.setTitle(getResources().getString(R.string.enter_your_password));
			passwordDialog.setView(input);
				
			passwordDialog.setButton("Continue", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					
						if (toolbar.cachePassword != null && input.getText().toString().equalsIgnoreCase(toolbar.cachePassword)) {
							
							// A toggle is sent only while zonestatusDialog is null.
							// onToggleStatusCompleted and the ZoneStatus timeout set it back to
							// null, so a tap made while a request is pending does nothing after
							// the password is entered.
							if(zonestatusDialog == null){
								
								if (zonestatusDialog == null){
									zonestatusDialog = ProgressDialog.show(SystemActivity.this,
											"Switching", "Please wait...");
								} else
									zonestatusDialog.show();
								
								toggledStatus = new AlarmStatus(latestStatus);
								
								if(pos < 8){

									if (toggledStatus.partition1ZoneStatus[pos].status == 3) {
										toggledStatus.partition1ZoneStatus[pos].status = 0;
										bluguard.startToggleStatus(toggledStatus);
									} else {
										toggledStatus.partition1ZoneStatus[pos].status = 3;
										bluguard.startToggleStatus(toggledStatus);
									}

								}
								else if(pos == 8){

									
									// Example: pos 8 gives toggledPartition2ZoneIndex = 8 - 8 = 0,
									// the first zone of partition 2.
									toggledPartition2ZoneIndex = pos - 8;
									//get partition2 bypass
									if(toggledStatus.partition2ZoneStatus[toggledPartition2ZoneIndex].status == 3){
										
										toggledStatus.partition2ZoneStatus[toggledPartition2ZoneIndex].status = 0;
										bluguard.startToggleStatus(toggledStatus);								
									}
									else{
										
										toggledStatus.partition2ZoneStatus[toggledPartition2ZoneIndex].status = 3;
										bluguard.startToggleStatus(toggledStatus);	
									
									}
								}
							}
							
						}else{
			                new AlertDialog.Builder(SystemActivity.this)
			                .setTitle("Failed")
			                .setMessage("Invalid password.")
			                .setPositiveButton("OK", null).show();
						}
						// Runs whether or not the password matched, so the keyboard that was
						// opened for the password is toggled once the dialog closes.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				}
			});
			passwordDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					arg0.dismiss();					
				}
			});
			passwordDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			passwordDialog.show();
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Forces the keyboard open so the password can be typed at once. Both dialog buttons
			// toggle it again when pressed.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	
		}else if (bluguard.isLoggedInAndConnected() && latestStatus == null){
			
			Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_LONG).show();
		}else
			Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * After a matching password, sends a disarm command that always carries the cached password
	 * rather than the typed text. If the partition 1 status text is "Emergency" or "Alarms", the
	 * SOS disarm is used; for any other text the plain disarm is used. The progress dialog is
	 * reused when one still exists.
	 */
	private void toggleAlarm(final int pos) {
		if (bluguard.isLoggedInAndConnected() && latestStatus !=null) {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			input.setHint("Password");
		
			final AlertDialog passwordDialog = new AlertDialog.Builder(this)
			.create();
			passwordDialog.setTitle(getResources().getString(R.string.enter_your_password));
			passwordDialog.setView(input);
				
			passwordDialog.setButton("Continue", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
						if (toolbar.cachePassword != null && input.getText().toString().equalsIgnoreCase(toolbar.cachePassword)){	
							if (progressDialog == null)
								progressDialog = ProgressDialog.show(
										SystemActivity.this,
										"Sending Command", "Please wait...");
							else
								progressDialog.show();
							
							if(latestStatus.partition1Status.toString().equals("Emergency")){
				
								bluguard.startDisarmSosAlarm(toolbar.cachePassword);
			
							}else if(latestStatus.partition1Status.toString().equals("Alarms")){
								
								bluguard.startDisarmSosAlarm(toolbar.cachePassword);
								
							}else{
							
								bluguard.startDisarmAlarm(toolbar.cachePassword);
							}	
								
						}else{
			                new AlertDialog.Builder(SystemActivity.this)
			                .setTitle("Failed")
			                .setMessage("Invalid password.")
			                .setPositiveButton("OK", null).show();
						}
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				}
			});
			passwordDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					arg0.dismiss();		
					
				}
			});
			passwordDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			passwordDialog.show();
	
		}
			else if (bluguard.isLoggedInAndConnected() && latestStatus ==null){

				Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_SHORT).show();
				
				} else
					Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_SHORT).show();
			}

	/**
	 * Shows or reuses the progress dialog, then starts the SOS. This runs only from the SOS button
	 * listener, which onStatusPollCompleted installs only while connected with a status.
	 */
	private void sosAlarm() {
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(this, "Sending Command",
					"Please wait...");
		else
			progressDialog.show();
		bluguard.startSosAlarm();
	}

	/**
	 * Same guards as the password paths, but no password is asked for. A failure to arm is
	 * reported by onArmingAlarmCompleted or by the Alarm timeout.
	 */
	private void armAlarm() {
		if (bluguard.isLoggedInAndConnected() && latestStatus != null) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "Sending Command",
						"Please wait...");
			} else {
				progressDialog.show();
			}
			bluguard.startArmAlarm();
		}else if (bluguard.isLoggedInAndConnected() && latestStatus == null){
			Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_LONG).show();
		}else
			Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Switches to edit mode. The toolbar's right button is removed and the left back button saves
	 * through endEditing. showNext relies on the list being the switcher's first child and
	 * editSystemView its second. The tabs are hidden while editing.
	 */
	private void showEditSystemView() {
		toolbar.setText(getResources()
				.getString(R.string.edit_zones));
		toolbar.setRightButtonDrawable(0);
		toolbar.setRightButtonOnClickListener(null);
		toolbar.setLeftButtonDrawable(R.drawable.ic_btn_back);
		toolbar.setLeftButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endEditing();
			}
		});
		switcher.showNext();
		mainActivity.hideTabs();
	}
	
	/**
	 * Reverses showEditSystemView: it restores the edit button, flips the switcher back to the
	 * list and shows the tabs again.
	 */
	private void showSystemView() {
		toolbar.initConnectionUI();
		
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		
	
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showEditSystemView();
			}
		});
		switcher.showPrevious();
		mainActivity.showTabs();
	}
	
	/**
	 * Looks up the nine fields in a fixed order, eight for partition 1 and then one for partition
	 * 2, matching the row order used by zoneArray. A new list is built on every call.
	 */
	private ArrayList<EditText> getAllEditTextViews(){
		
		ArrayList<EditText> views = new ArrayList<EditText>();
		EditText v;
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_1);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_2);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_3);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_4);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_5);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_6);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_7);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_1_8);
		views.add(v);
		
		v = (EditText) editSystemView.findViewById(R.id.etZone_2_1);
		views.add(v);
		
		return views;
	}
	
	/**
	 * In the edit view, back does nothing, so the only way out is the toolbar's back button, which
	 * saves. Otherwise two presses within 4000 ms close the activity and disconnect. Example: a
	 * first press at 10000 ms shows the toast. A second press at 12500 ms finds 10000 not below
	 * 12500 - 4000 = 8500, so it closes. lastBackPressTime starts at 0, so the very first press
	 * always shows the toast.
	 */
	public void onBackPressed() {
		if(switcher.getCurrentView() == editSystemView){
			
			
		}else{

			if (lastBackPressTime < System.currentTimeMillis() - 4000) {
				Toast.makeText(this, "Press back again to close this connection.",
						Toast.LENGTH_LONG).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				super.onBackPressed();
				bluguard.disconnect();
			}
		
		}
	}

	
	public void onConnectError(Exception ex) {

	
	}

	
	/**
	 * Clearing latestStatus makes the command paths report that the status is unavailable. It also
	 * resets the partition button to the disarmed look.
	 */
	public void onDisconnected() {
		latestStatus = null;
		btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_unarmed);
		tvZoneStatus1.setText(getResources().getString(R.string.disarmed));
	}

	
	public void onLoginCompleted(boolean success, int statusCode) {
		

	}

	
	public void onPreReconnect() {
		

	}

	
	public void onConnectionDropError(Exception ex) {
		

	}

	
	/**
	 * attempt is incremented and then reset to 0 for each of the four handled types, so it stays
	 * non-zero only for other timeout types. The SOS, Alarm and ToggleAlarm timeouts only hide
	 * progressDialog, so it is shown again on the next command.
	 */
	public void onRequestTimedOut(ProtocolCallback.TimeOutType type) {
			
			attempt++;
			
			if(type == ProtocolCallback.TimeOutType.SOS){
				
				attempt = 0;
				if (progressDialog != null) {
					progressDialog.hide();
				}
				
				new AlertDialog.Builder(this).setTitle("Time Out").setMessage(
						"Timed out while triggering SOS, please try again.").setPositiveButton("OK", null)
						.show();
				
			}
			if(type == ProtocolCallback.TimeOutType.Alarm){
				
				attempt = 0;
				if (progressDialog != null) {
					progressDialog.hide();
				}
				
				new AlertDialog.Builder(this).setTitle("Time Out").setMessage(
						"Timed out while arming alarm, please try again.").setPositiveButton("OK", null)
						.show();
				
			}
			if(type == ProtocolCallback.TimeOutType.ToggleAlarm){
	
				attempt = 0;
				if (progressDialog != null) {
					progressDialog.hide();
				}
				
				new AlertDialog.Builder(this).setTitle("Time Out").setMessage(
						"Timed out while toggling alarm, please try again.").setPositiveButton("OK", null)
						.show();
				
			}
			
			if(type == ProtocolCallback.TimeOutType.ZoneStatus){
				
				attempt = 0;
				
				// Dismissing and nulling zonestatusDialog here is what allows the next zone toggle
				// to be sent.
				if(zonestatusDialog != null){
					
					zonestatusDialog.dismiss();
					zonestatusDialog = null;
					
				}
				
				new AlertDialog.Builder(this).setTitle("Time Out").setMessage(
						"Timed out while switching zone status, please try again.").setPositiveButton("OK", null)
						.show();
			}
		
			System.out.println("Attempt : " + attempt);
			Log.d("Error","Timed out");
		
	}

	public void onStatusPollCompleted(AlarmStatus status) {
		
		// All three are reset before the rebuild so that rows, ids and status indexes line up
		// again from 0.
		zoneStatusIndex = 0;
		zoneArray.clear();
		zoneList.clear();
		// latestStatus is replaced first, so the rows show this poll's status.
		latestStatus = status;
		retrieveZoneInfo();
		zone_adapter.notifyDataSetChanged();
		
		// The listeners are rewired on every poll from the partition 1 status text. Armed,
		// Emergency and Alarms lead to toggleAlarm, and Disarmed leads to armAlarm. Any other text
		// leaves the button's earlier look and listener as they were.
		if (bluguard.isLoggedInAndConnected() && status != null) {
			
			btnSOS.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					sosAlarm();
				}
			});
			
				
				//Zone 1 and Partition 1
				if (status.partition1Status.toString().equals("Armed")) {
					
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_armed);
					tvZoneStatus1.setText(getResources().getString(R.string.armed));
					
					
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							toggleAlarm(1);
						}
					});
					
				} else if (status.partition1Status.toString().equals("Disarmed")){
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_unarmed);
					tvZoneStatus1.setText(getResources().getString(R.string.disarmed));
					
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							armAlarm();
						}
					});
					
				} 
				else if (status.partition1Status.toString().equals("Emergency")){
					
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_alert);
					tvZoneStatus1.setText(getResources().getString(R.string.emergency));
					
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							toggleAlarm(1);
						}
					});
					
				}
				else if (status.partition1Status.toString().equals("Alarms")){
					
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_alert);
					tvZoneStatus1.setText(getResources().getString(R.string.alarm));
					
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							toggleAlarm(1);
						}
					});
					
				}
				
			}
		
	}

	
	/**
	 * Nulling zonestatusDialog re-enables zone toggling. The list shows the new zone status only
	 * after the next poll rebuilds it.
	 */
	public void onToggleStatusCompleted(boolean success, int statusCode) {
		
		
		if (zonestatusDialog != null) {
			zonestatusDialog.dismiss();
			zonestatusDialog = null;
		}
		if (success == false) {
			new AlertDialog.Builder(this)
					.setTitle("Failed")
					.setMessage(
							"Unfortunately the motherboard rejected your request on bypassing the selected zone.")
					.setPositiveButton("OK", null).show();
		}
		
	}
	
	/**
	 * Uses the window's decor view token, so the keyboard closes whichever field had focus.
	 */
	private void hideSoftkeyboard() {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

	}
	
	
	/**
	 * Dismissing and nulling progressDialog means the next command creates a fresh dialog instead
	 * of showing this one again.
	 */
	public void onToggleAlarmCompleted(boolean success, int statusCode) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (success == false) {
			new AlertDialog.Builder(this)
					.setTitle("Failed")
					.setMessage(
							"Error occurred while trying to send command, please try again.")
					.setPositiveButton("OK", null).show();
		}
		
		
	}
	
	/**
	 * Also resets attempt. Like the other completions, it nulls the dialog so the next command
	 * creates a new one.
	 */
	public void onArmingAlarmCompleted(boolean success, int statusCode) {
		attempt = 0;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (success == false) {
			new AlertDialog.Builder(this)
					.setTitle("Failed")
					.setMessage(
							"Error occurred while trying to send command, please try again.")
					.setPositiveButton("OK", null).show();
		}
		
	}
	
	/**
	 * Same pattern as arming; a failure is also written to the log before the dialog is shown.
	 */
	public void onSosAlarmCompleted(boolean success, int statusCode) {
		attempt = 0;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (success == false) {
			Log.d("Error","Sos Error");
			new AlertDialog.Builder(this)
					.setTitle("Failed")
					.setMessage(
							"Error occurred while trying to send command, please try again.")
					.setPositiveButton("OK", null).show();
		}
		
	}
	
	/**
	 * Does nothing in this activity.
	 */
	public void onToggleHACompleted(boolean success, int statusCode) {
		


	
}
}

/*
 * Shows the alarm panel's system diagnostics as seven tick-or-error indicators inside a tabbed
 * host activity. The toolbar belongs to the parent activity and is shared, so onResume registers
 * this activity as its ToolbarCallback again and reinstalls the info button each time the tab is
 * shown. Of the callbacks, only onStatusPollCompleted and onDisconnected act: a poll result
 * repaints the indicators while the BluguardProtocol instance reports a live login, and a
 * disconnect resets them to error. The info button and the back arrow move a ViewSwitcher between
 * the status view and an about view, hiding and restoring the parent's tabs.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud9.controls.ToolBar;
import com.lorrinor.bluguardcloud9.controls.ToolbarCallback;
import com.lorrinor.bluguardcloud9.core.AlarmStatus;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;
import com.lorrinor.bluguardcloud9.core.ProtocolCallback;
import com.lorrinor.bluguardcloud9.core.SystemDiagnostic;

public class StatusActivity extends Activity implements ToolbarCallback {
	
	private ViewSwitcher switcher;
	private ImageView
	ivAc,
	ivTimer,
	ivBattery,
	ivCms,
	ivUser,
	ivTelephone,
	ivSiren,
	iconAc,
	iconTimer,
	iconBattery,
	iconCms,
	iconUser,
	iconTelephone,
	iconSiren;
	private TextView tvAppName;

	private BluGuardProto2Activity mainActivity;
	private ToolBar toolbar;
	
	private long lastBackPressTime;

	private BluguardProtocol bluguard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_status);
		initViews();
		// Fetched once here and used later by onResume, onBackPressed and the poll callback.
		bluguard = BluguardProtocol.getInstance();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		toolbar.setProtocolCallback(this);
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_info);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoView();
			}
		});
		// Resets the indicators when the tab is shown without a live session, so results from an
		// earlier session are not shown as current.
		if (!bluguard.isLoggedInAndConnected()) clearStatus();
	}
	
	private void initViews() {
		// The cast and the toolbar lookup below both require a parent activity of type
		// BluGuardProto2Activity.
		mainActivity = (BluGuardProto2Activity) getParent();
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		toolbar  = (ToolBar) getParent().findViewById(R.id.toolbar);
		ivAc = (ImageView) findViewById(R.id.ivAc);
		ivTimer = (ImageView) findViewById(R.id.ivTimer);
		ivBattery = (ImageView) findViewById(R.id.ivBattery);
		ivCms = (ImageView) findViewById(R.id.ivCms);
		ivUser = (ImageView) findViewById(R.id.ivUser);
		ivTelephone = (ImageView) findViewById(R.id.ivTelephone);
		ivSiren = (ImageView) findViewById(R.id.ivSiren);		
		iconAc = (ImageView) findViewById(R.id.iconAc);
		iconTimer = (ImageView) findViewById(R.id.iconTimer);
		iconBattery = (ImageView) findViewById(R.id.iconBattery);
		iconCms = (ImageView) findViewById(R.id.iconCms);
		iconUser = (ImageView) findViewById(R.id.iconUser);
		iconTelephone = (ImageView) findViewById(R.id.iconTelephone);
		iconSiren = (ImageView) findViewById(R.id.iconSiren);
		tvAppName = (TextView) findViewById(R.id.appName);
		tvAppName.setText(AppController.getInstance().getAppNameVersion());
	}
	
	private void showInfoView() {
		mainActivity.hideTabs();
		// Drawable 0 and a null listener remove the info button while the about view is shown, so
		// showInfoView cannot be started a second time from there.
		toolbar.setRightButtonDrawable(0);
		toolbar.setRightButtonOnClickListener(null);
		toolbar.setLeftButtonDrawable(R.drawable.ic_btn_back);
		toolbar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEventView();
			}
		});
		toolbar.setText(getResources().getString(R.string.about));
		// showNext here and showPrevious in showEventView are paired, so each visit to the about
		// view ends with the back arrow before another can begin.
		switcher.showNext();
	}
	
	/**
	 * Reverses showInfoView: puts the info button back, shows the tabs and moves the switcher back
	 * to the status view.
	 */
	private void showEventView() {
        toolbar.initConnectionUI();
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_info);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoView();
			}
		});		
		mainActivity.showTabs();
		switcher.showPrevious();
	}
	
	/**
	 * Resets only the iv* indicators; the icon* images keep what the last poll set, e.g. a failed
	 * battery icon stays until the next poll.
	 */
	public void clearStatus() {
		ivAc.setImageResource(R.drawable.icon_error);
		ivTimer.setImageResource(R.drawable.icon_error);
		ivBattery.setImageResource(R.drawable.icon_error);
		ivCms.setImageResource(R.drawable.icon_error);
		ivUser.setImageResource(R.drawable.icon_error);
		ivTelephone.setImageResource(R.drawable.icon_error);
		ivSiren.setImageResource(R.drawable.icon_error);
	}
	
	@Override
	public void onBackPressed() {
		// Two presses within 4000 ms are needed. A first press at time t shows the toast and
		// stores t; a press at t+3000 meets t >= t+3000-4000 and closes the connection, while one
		// at t+5000 warns again. The field starts at 0, so the first press always warns.
		if( lastBackPressTime < System.currentTimeMillis() - 4000 ) {
			Toast.makeText(this, "Press back again to close this connection.", Toast.LENGTH_LONG).show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// The activity is finished first, and the protocol connection is closed after that.
			super.onBackPressed();
			bluguard.disconnect();
		}
	}
	
	/**
	 * No-op, like the other empty callbacks below; this view reacts only to disconnects and status
	 * polls.
	 */
	@Override
	public void onPreReconnect() {
	}
	@Override
	public void onConnectError(Exception e) {
	}

	@Override
	public void onConnectionDropError(Exception e) {
	}

	@Override
	public void onLoginCompleted(boolean isSuccess, int errorCode) {
	}

	@Override
	public void onDisconnected() {
		// Replaces the last known status with error marks once the connection is gone.
		clearStatus();
	}

	@Override
	public void onRequestTimedOut(ProtocolCallback.TimeOutType timeOutType) {
	}

	@Override
	public void onToggleStatusCompleted(boolean isSuccess, int errorCode) {
	}

	@Override
	public void onSosAlarmCompleted(boolean isSuccess, int errorCode) {
	}

	@Override
	public void onArmingAlarmCompleted(boolean isSuccess, int alarmMode) {
	}

	@Override
	public void onToggleHACompleted(boolean isSuccess, int errorCode) {
	}

	@Override
	public void onToggleAlarmCompleted(boolean isSuccess, int errorCode) {
	}

	@Override
	public void onStatusPollCompleted(AlarmStatus alarmStatus) {
		// Polls that arrive after logout or carry no data are ignored, so the error marks set by
		// clearStatus remain.
		if (bluguard.isLoggedInAndConnected() && alarmStatus != null) {
			SystemDiagnostic diagnostic = alarmStatus.systemDiagnostic;
			// An item counts as good only when its status equals 1; any other value, e.g. 0 or 2,
			// shows the error mark and the failed version of its icon.
			ivAc.setImageResource(diagnostic.acStatus.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconAc.setImageResource(diagnostic.acStatus.status == 1 ? R.drawable.icon_ac : R.drawable.icon_ac_failed);
			ivTimer.setImageResource(diagnostic.timer.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconTimer.setImageResource(diagnostic.timer.status == 1 ? R.drawable.icon_timer : R.drawable.icon_timer_failed);
			ivBattery.setImageResource(diagnostic.battery.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconBattery.setImageResource(diagnostic.battery.status == 1 ? R.drawable.icon_battery : R.drawable.icon_battery_failed);
			ivCms.setImageResource(diagnostic.cmsReporting.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconCms.setImageResource(diagnostic.cmsReporting.status == 1 ? R.drawable.icon_cms : R.drawable.icon_cms_failed);
			ivUser.setImageResource(diagnostic.userReporting.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconUser.setImageResource(diagnostic.userReporting.status == 1 ? R.drawable.icon_user : R.drawable.icon_user_failed);
			ivTelephone.setImageResource(diagnostic.telLineConnection.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconTelephone.setImageResource(diagnostic.telLineConnection.status == 1 ? R.drawable.icon_telephone : R.drawable.icon_telephone_failed);
			ivSiren.setImageResource(diagnostic.siren.status == 1 ? R.drawable.icon_tick : R.drawable.icon_error);
			iconSiren.setImageResource(diagnostic.siren.status == 1 ? R.drawable.icon_siren : R.drawable.icon_siren_failed);
		}
	}
	
}

/*
 * A header view that shows a title and two image buttons, and runs the panel connection for the
 * tab screen. It sets itself as the callback of the shared protocol instance when connecting, and
 * passes every protocol event on to the tab's ToolbarCallback, if one is set. While
 * showingConnectionUI is true, each state change redraws the title and turns the left button into
 * a connect or disconnect toggle. A tab that sets its own left-button listener takes the button
 * over until initConnectionUI runs again; a tab change also calls initConnectionUI. The device to
 * connect to is the account stored under "final_accid", loaded through DatabaseHelper.
 */
package com.lorrinor.bluguardcloud9.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrinor.bluguardcloud9.R;
import com.lorrinor.bluguardcloud9.core.AlarmStatus;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;
import com.lorrinor.bluguardcloud9.core.ProtocolCallback;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;

/**
 * The bar above the tabs: a title and a left and a right button. It holds the panel connection
 * of the device chosen under "final_accid", shows its state, and hands the protocol's results to
 * the tab that set itself with setProtocolCallback.
 */
public class ToolBar extends RelativeLayout implements ProtocolCallback, TabHost.OnTabChangeListener {

	/**
	 * Public and never assigned in this class.
	 */
	public Activity parentActivity;
	/**
	 * The password that the panel last accepted; the tabs check typed codes against it.
	 */
	public String cachePassword;

	private ImageButton btnLeft, btnRight;
	private TextView tvTitle;
	private ToolbarCallback callback;
	private BluguardProtocol bluguard;
	/**
	 * The password sent on the last connect; it becomes cachePassword only once the panel accepts
	 * it.
	 */
	private String password;
	/**
	 * The last state text; initConnectionUI shows it as the title.
	 */
	private String state = "Disconnected";
	/**
	 * Set true at the end of initConnectionUI and cleared by setLeftButtonOnClickListener;
	 * showState only redraws while it is true.
	 */
	private boolean showingConnectionUI;

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.toolbar, this);
		btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnRight = (ImageButton) findViewById(R.id.btnRight);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The same single instance that the tabs use.
		bluguard = BluguardProtocol.getInstance();
		// The view starts out in connection mode, showing the current state and the connect or
		// disconnect icon.
		initConnectionUI();
	}

	public void setText(String text) {
		tvTitle.setText(text);
	}

	/**
	 * 0 hides the button.
	 */
	public void setLeftButtonDrawable(int resId) {
		setButtonDrawable(btnLeft, resId);
	}

	public void setRightButtonDrawable(int resId) {
		setButtonDrawable(btnRight, resId);
	}

	/**
	 * Whoever sets the left button's listener owns the button until initConnectionUI takes it
	 * back.
	 */
	public void setLeftButtonOnClickListener(View.OnClickListener listener) {
		showingConnectionUI = false;
		btnLeft.setOnClickListener(listener);
	}

	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}

	private void setButtonDrawable(ImageButton button, int resId) {
		// INVISIBLE hides the button but keeps its space in the layout, so the title does not
		// move.
		if (resId == 0) {
			button.setVisibility(View.INVISIBLE);
		} else {
			button.setImageResource(resId);
			button.setVisibility(View.VISIBLE);
		}
	}

	public void setProtocolCallback(ToolbarCallback callback) {
		this.callback = callback;
	}

	/**
	 * The bar outside the edit and about views: the connection state, and a left button that
	 * connects when disconnected and disconnects when connected.
	 */
	public void initConnectionUI() {
		setText(state);
		setLeftButtonDrawable(bluguard.isConnected() ? R.drawable.ic_btn_disconnect : R.drawable.ic_btn_connect);
		// Setting the listener clears showingConnectionUI as a side effect, which is why the flag
		// is set back only after it.
		setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bluguard.isConnected()) {
					disconnect();
				} else {
					connect();
				}
			}
		});
		showingConnectionUI = true;
	}

	private void showState(String newState) {
		state = newState;
		// When a tab owns the left button, the state is only recorded, and it appears on the next
		// initConnectionUI.
		if (showingConnectionUI) {
			initConnectionUI();
		}
	}

	/**
	 * Opens the device chosen in the device list with its local IP, port, time-out and stored
	 * password.
	 */
	public void connect() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With no device chosen, the default id 0 is looked up; a null result stops the connect
		// and shows "No device selected".
		AccountSpec account = new DatabaseHelper(getContext()).findAccountById(sp.getInt("final_accid", 0));
		if (account == null) {
			showState("No device selected");
			return;
		}
		if (callback != null) {
			// The tab is told before the old connection is dropped, since connecting first
			// disconnects.
			callback.onPreReconnect();
		}
		// A missing password is sent as an empty string.
		password = account.getPw() == null ? "" : account.getPw();
		// The callback is set before connect, so that the onDisconnected from the implied
		// disconnect and all later events come to this bar.
		bluguard.setCallback(this);
		// Port and time-out are stored as strings; the time-out is in seconds and the protocol
		// turns it into milliseconds.
		bluguard.connect(account.getLocalIp(), Integer.parseInt(account.getPort()),
				Integer.parseInt(account.getTimeout()), password);
		// This comes after connect because connect may already have reported onDisconnected, which
		// set the state to "Disconnected".
		showState("Connecting...");
	}

	public void disconnect() {
		bluguard.disconnect();
	}

	private void report(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Every tab change hands the left button back to the connection toggle.
		initConnectionUI();
	}

	@Override
	public void onLoginCompleted(boolean login, int resCode) {
		if (login) {
			// The password is cached only after the panel accepts it.
			cachePassword = password;
			showState("Connected");
		} else {
			// Disconnecting fires onDisconnected, which sets the state to "Disconnected".
			bluguard.disconnect();
			report("The panel refused the password of this device.");
		}
		if (callback != null) callback.onLoginCompleted(login, resCode);
	}

	@Override
	public void onConnectError(Exception ex) {
		showState("Disconnected");
		report("Unable to reach the panel: " + ex.getMessage());
		if (callback != null) callback.onConnectError(ex);
	}

	@Override
	public void onConnectionDropError(Exception ex) {
		// The state is not changed here; the protocol follows this call with onDisconnected, which
		// updates it.
		report("The connection to the panel was lost.");
		if (callback != null) callback.onConnectionDropError(ex);
	}

	@Override
	public void onDisconnected() {
		showState("Disconnected");
		if (callback != null) callback.onDisconnected();
	}

	@Override
	public void onStatusPollCompleted(AlarmStatus status) {
		// This and the handlers below only forward to the tab.
		if (callback != null) callback.onStatusPollCompleted(status);
	}

	@Override
	public void onToggleStatusCompleted(boolean successful, int resCode) {
		if (callback != null) callback.onToggleStatusCompleted(successful, resCode);
	}

	@Override
	public void onArmingAlarmCompleted(boolean successful, int newStatus) {
		if (callback != null) callback.onArmingAlarmCompleted(successful, newStatus);
	}

	@Override
	public void onToggleHACompleted(boolean successful, int resCode) {
		if (callback != null) callback.onToggleHACompleted(successful, resCode);
	}

	@Override
	public void onRequestTimedOut(TimeOutType type) {
		if (callback != null) callback.onRequestTimedOut(type);
	}

	@Override
	public void onSosAlarmCompleted(boolean successful, int resCode) {
		if (callback != null) callback.onSosAlarmCompleted(successful, resCode);
	}

	@Override
	public void onToggleAlarmCompleted(boolean successful, int resCode) {
		if (callback != null) callback.onToggleAlarmCompleted(successful, resCode);
	}
}

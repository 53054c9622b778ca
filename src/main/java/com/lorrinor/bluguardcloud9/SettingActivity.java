/*
 * Collects connection details for a new account and keeps them in two places. The save button
 * checks that the fields are filled in and well formed, rejects a name that a stored account
 * already uses, and otherwise adds an AccountSpec through DatabaseHelper and closes the screen.
 * Separately, onResume fills the WAN IP, local IP, port and timeout fields from default shared
 * preferences, and onPause writes all five fields back, putting defaults in place of blank ones.
 * Because onPause runs on every exit, including after a successful save or the back button, the
 * preference copy is rewritten each time the screen is left.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;

import java.util.ArrayList;

public class SettingActivity extends Activity {
	private EditText
    etName,
	etWanIp,
	etLocalIp,
	etPort,
	etPassword,
	etTimeout;
	private RelativeLayout infoView;
	private Button
	btnConnection,
	btnBack,
	btnSave;
	private ViewSwitcher switcher;
	private BluGuardProto2Activity mainActivity;	
	private ProgressDialog loadingDialog;
	private long lastBackPressTime;

	private String ret_name;

	private DatabaseHelper db;
    private AccountSpec acc;
    private int totalRecord;

    /**
     * Exactly four digits: "1234" passes; "123", "12345" and "12a4" fail.
     */
    private String format_pw = "^[0-9]{4}$";
    private String format_ip = "^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_setting);		

		etName = (EditText) findViewById(R.id.etName);
		etWanIp = (EditText) findViewById(R.id.etWanIp);
		etLocalIp = (EditText) findViewById(R.id.etLocalIp);
		etPort = (EditText) findViewById(R.id.etPort);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etTimeout = (EditText) findViewById(R.id.etTimeout);
		
		switcher = (ViewSwitcher) findViewById(R.id.switcher);		
		infoView = (RelativeLayout) findViewById(R.id.infoView);	

		btnConnection = (Button) findViewById(R.id.btnConnection);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettingActivity.this.finish();
        }
    });

		btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // WAN IP is not required; the other five fields must be non-empty before either
                // format check runs.
                if (etName.getText().toString().equals("") || etLocalIp.getText().toString().equals("")|| etPort.getText().toString().equals("")||
                        etPassword.getText().toString().equals("") ||etTimeout.getText().toString().equals("")) {
                    Toast.makeText(SettingActivity.this, "Please fill up all the fields", Toast.LENGTH_LONG).show();
                }else if ( !etLocalIp.getText().toString().matches(format_ip)) {
                    Toast.makeText(SettingActivity.this, "Please key in the Local IP in a correct format", Toast.LENGTH_LONG).show();
                }else if ( !etPassword.getText().toString().matches(format_pw)) {
					Toast.makeText(SettingActivity.this, "Please key in 4 digits of password", Toast.LENGTH_LONG).show();
				}
                else{
                    // Loads every stored account and compares names exactly and case-sensitively;
                    // a match with any record clears nameAvailable, which blocks the insert below.
                    db = new DatabaseHelper(getApplicationContext());
                    db.getWritableDatabase();
                    ArrayList<AccountSpec> account = db.getAccount();
                    boolean nameAvailable = true;
                    totalRecord = account.size();

                    for (int i = 0; i < account.size(); i++) {
                        AccountSpec accSpec = account.get(i);
                        ret_name = accSpec.getName();

                        if (etName.getText().toString().equals(ret_name)){
                            nameAvailable = false;
                            etName.requestFocus();
                            Toast.makeText(SettingActivity.this, "Such name has been existed." , Toast.LENGTH_LONG).show();
                        }
                    }

                    if (nameAvailable){
                        db = new DatabaseHelper(getApplicationContext());
                        db.getWritableDatabase();

                        acc = new AccountSpec();

                        // The record stores name, local IP, port, password and timeout; the WAN IP
                        // field is not part of it.
                        acc.name = etName.getText().toString();
                        acc.localIp = etLocalIp.getText().toString();
                        acc.port = etPort.getText().toString();
                        acc.pw = etPassword.getText().toString();
                        acc.timeout = etTimeout.getText().toString();
                        db.addAccount(acc);

                        Toast.makeText(SettingActivity.this,  "Account Added successfully.", Toast.LENGTH_LONG).show();
                        // finish leads to onPause, so the same values are also written to shared
                        // preferences.
                        finish();

                    }
                }
            }
        });
	}



    @Override
	protected void onResume() {
		super.onResume();
		// Restores four of the five keys that saveSettings writes; the password field is not
		// filled from preferences.
		SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(this);
		etWanIp.setText(settingsPref.getString("wanIp", ""));
		etLocalIp.setText(settingsPref.getString("localIp", ""));
		etPort.setText(settingsPref.getString("port", ""));
		etTimeout.setText(settingsPref.getString("timeout", ""));
	}
		
	private void saveSettings() {
		String wanIp = etWanIp.getText().toString();
		String localIp = etLocalIp.getText().toString();
		String port = etPort.getText().toString();
		String password = etPassword.getText().toString();
		String timeout = etTimeout.getText().toString();
				
		// Blank or whitespace-only input is replaced before saving, e.g. an empty port becomes
		// "8000" and an empty timeout "25"; a blank wanIp becomes an empty string.
		if (wanIp.trim().length() == 0) wanIp = "";
		if (localIp.trim().length() == 0) localIp = "192.168.1.234";
		if (port.trim().length() == 0) port = "8000";
		if (password.trim().length() == 0) password = "1234";
		if (timeout.trim().length() == 0) timeout = "25"; 
			
		// Writing the values back shows the substituted defaults on screen, and the editor below
		// reads from these same fields.
		etWanIp.setText(wanIp);
		etLocalIp.setText(localIp);
		etPort.setText(port);
		etPassword.setText(password);
		etTimeout.setText(timeout);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("wanIp", etWanIp.getText().toString());
		editor.putString("localIp", etLocalIp.getText().toString());
		editor.putString("port", etPort.getText().toString());
		editor.putString("password", etPassword.getText().toString());
		editor.putString("timeout", etTimeout.getText().toString());
		// commit writes synchronously, so the values are stored before onPause continues.
		editor.commit();
	}
	
	@Override
	protected void onPause() {
		// Saving before super.onPause stores whatever the fields hold each time the screen is
		// left, even if Save was never pressed or validation failed.
		saveSettings();
		super.onPause();
	}
	
}

/*
 * Shows an edit form filled from the launching intent's extras, checks the input when Save is
 * pressed and writes it back with DatabaseHelper.updateAccount under the same account id. onCreate
 * binds the fields, copies the extras in, then wires Back to close the screen and Save to
 * validate, store and close. The WAN IP field is filled but never checked or copied into the saved
 * AccountSpec.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;

public class UpdateAccount extends Activity {
	
	private EditText etName;
	private EditText etWanIp;
	private EditText etLocalIp;
	private EditText etPort;
	private EditText etPassword;
	private EditText etTimeout;
	
	private Button btnBack;
	private Button btnSave;
	
	private Intent intent;
	
	private String ret_name;
	/**
	 * Read from the "sel_id" extra and copied to acc.accId, so the update targets the account this
	 * screen was opened for.
	 */
	private int selected_id;
	
	private DatabaseHelper db; 
	private AccountSpec acc;
	
	private String format_ip = "^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$";
	/**
	 * Exactly four digits: "0123" passes, "123" and "12a4" fail.
	 */
	private String format_pw = "^[0-9]{4}$";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		
		etName = (EditText) findViewById(R.id.etName);
		etWanIp = (EditText) findViewById(R.id.etWanIp);
		etLocalIp = (EditText) findViewById(R.id.etLocalIp);
		etPort = (EditText) findViewById(R.id.etPort);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etTimeout = (EditText) findViewById(R.id.etTimeout);
		
		intent = getIntent();
		// getExtras() is dereferenced directly, so the screen must be started with extras; a
		// missing "sel_id" gives Bundle's default of 0.
		selected_id = intent.getExtras().getInt("sel_id");
		etName.setText(intent.getExtras().getString("sel_name"));
		etWanIp.setText(intent.getExtras().getString("sel_wanip"));
		etLocalIp.setText(intent.getExtras().getString("sel_localip"));
		etPort.setText(intent.getExtras().getString("sel_port"));
		etPassword.setText(intent.getExtras().getString("sel_pw"));
		etTimeout.setText(intent.getExtras().getString("sel_timeout"));
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				
				// Compares to "" exactly, so a field holding only spaces counts as filled; WAN IP
				// is not among the required fields.
				if ( !(etName.getText().toString()).equals("")
					&& !(etLocalIp.getText().toString()).equals("") 
					&& !(etPort.getText().toString()).equals("") 
					&& !(etPassword.getText().toString()).equals("") 
					&& !(etTimeout.getText().toString()).equals("") ) {
					
					// The IP is checked before the password, so only the first failing rule's
					// message is shown.
					if (!etLocalIp.getText().toString().matches(format_ip)) {
						Toast.makeText(UpdateAccount.this, "Please key in the Local IP in a correct format", Toast.LENGTH_LONG).show();
					} else if (!etPassword.getText().toString().matches(format_pw)) {
						Toast.makeText(UpdateAccount.this, "Please key in 4 digits of password", Toast.LENGTH_LONG).show();
					} else {
						db = new DatabaseHelper(getApplicationContext());
						db.getWritableDatabase();
						db.getAccount();
							
						db = new DatabaseHelper(getApplicationContext());
						db.getWritableDatabase();
					
						acc = new AccountSpec();
					
						acc.accId = selected_id;
						acc.localIp = etLocalIp.getText().toString();
						acc.port = etPort.getText().toString();
						acc.pw = etPassword.getText().toString();
						acc.timeout = etTimeout.getText().toString();
						acc.name = etName.getText().toString();
					
						db.updateAccount(acc);
						
						Toast.makeText(UpdateAccount.this, "Account is updated successfully.", Toast.LENGTH_LONG).show();
						
						// The helper is closed before the activity ends.
						db.close();
						finish();
					}
				} else {
					Toast.makeText(UpdateAccount.this, "Please fill up all the fields", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
	}
	
}

/*
 * Landing screen. A user who is already logged in is passed straight to the app controller's
 * login. Otherwise it shows the landing layout, subscribes to the "Notifications" messaging topic
 * and applies the default preferences on the first run. The start button then opens the login
 * screen.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {

    private Button mBtnStart;
    private boolean firstRun;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Finishes before the landing layout is ever set, so a logged-in user never sees this
        // screen.
        if(AppController.getInstance().getLoggedIn()) {
            this.finish();
            AppController.getInstance().login();
            return;
        }

        setContentView(R.layout.landing);

        FirebaseMessaging.getInstance().subscribeToTopic("Notifications");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true, so preferences.xml defaults are applied once and the flag is
        // then stored as false.
        if(preferences.getBoolean("firstRun", true)) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
            firstRun = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstRun", false);
            editor.apply();
        } else {
            firstRun = false;
        }
        mBtnStart = (Button) findViewById(R.id.btnStart);
        mBtnStart.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing first keeps the landing screen out of the back stack behind the login
                // screen.
                MainActivity.this.finish();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                // Use FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_NEW_TASK
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        });
    }
}

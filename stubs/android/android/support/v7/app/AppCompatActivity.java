/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry reachable here
 * serves. It is a plain Activity whose support action bar is the platform action bar of the
 * activity's theme: setTitle is all that the app asks of it.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * Returns the platform ActionBar; the library returns its own support ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

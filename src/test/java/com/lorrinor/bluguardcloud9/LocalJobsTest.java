/*
 * Robolectric tests for the local, offline side of the app: the SettingActivity and UpdateAccount
 * forms, account, zone and light rows, DeviceManager clearing, PasswordValidator,
 * LightingControlLayout placement and MyViewFlipper touch handling. No server is started. setUp
 * resets singletons and keeps the application as the context for every DatabaseHelper and handler.
 * The forms are driven by typing into the EditTexts and clicking btnSave, and each result is read
 * from the latest toast and from the database.
 */
package com.lorrinor.bluguardcloud9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lorrinor.bluguardcloud9.controls.LightingControlLayout;
import com.lorrinor.bluguardcloud9.controls.MyViewFlipper;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;
import com.lorrinor.bluguardcloud9.models.LightDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.LightSpec;
import com.lorrinor.bluguardcloud9.models.ZoneDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.ZoneSpec;
import com.lorrinor.bluguardcloud9.util.DeviceManager;
import com.lorrinor.bluguardcloud9.util.PasswordValidator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills the five fields of the local form; there is no device id field, because these accounts
     * are local.
     */
    private static void fill(Activity a, String name, String ip, String port, String pw, String timeout) {
        type(a, R.id.etName, name);
        type(a, R.id.etLocalIp, ip);
        type(a, R.id.etPort, port);
        type(a, R.id.etPassword, pw);
        type(a, R.id.etTimeout, timeout);
    }

    /**
     * If the click raises no toast, the text of an earlier toast is returned.
     */
    private static String save(Activity a) {
        a.findViewById(R.id.btnSave).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private List<AccountSpec> accounts() {
        return new DatabaseHelper(app).getAccount();
    }

    /**
     * A null deviceId makes a local account, since isCloud is false for it; the other fields are
     * fixed valid values.
     */
    private AccountSpec account(String name, String deviceId) {
        AccountSpec acc = new AccountSpec();
        acc.name = name;
        acc.deviceId = deviceId;
        acc.localIp = "10.0.0.2";
        acc.port = "8000";
        acc.pw = "1234";
        acc.timeout = "25";
        return acc;
    }

    private Activity setting() {
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
    }

    /** A good account is saved once, with exactly nine zones and eight lights of its own. */
    @Test
    public void settingSavesAccountWithNineZonesAndEightLights() {
        Activity a = setting();
        // The password is kept as a string, so the leading zero of "0420" must survive the save.
        fill(a, "Home", "192.168.1.50", "8000", "0420", "30");
        assertEquals("Account Added successfully.", save(a));
        assertTrue(a.isFinishing());
        List<AccountSpec> list = accounts();
        assertEquals(1, list.size());
        AccountSpec acc = list.get(0);
        // Joining all five fields with "|" checks every stored value in one comparison.
        assertEquals("Home|192.168.1.50|8000|0420|30", acc.name + "|" + acc.localIp + "|" + acc.port + "|" + acc.pw + "|" + acc.timeout);
        int zones = 0, lights = 0;
        // Zones and lights are counted by selectedId equal to the new row's accId, so rows of
        // other accounts would not count.
        for (ZoneSpec z : new ZoneDatabaseHandler(app).getZone()) if (z.getSelectedId() == acc.accId) zones++;
        for (LightSpec l : new LightDatabaseHandler(app).getLight()) if (l.getSelectedId() == acc.accId) lights++;
        assertEquals(9, zones);
        assertEquals(8, lights);
    }

    /** SettingActivity refuses an empty field, a bad IP, a 3-digit password and a name in use. */
    @Test
    public void settingRefusesBadInput() {
        // This existing "Home" row is what the duplicate-name refusal later collides with.
        new DatabaseHelper(app).addAccount(account("Home", null));
        Activity a = setting();
        // An empty timeout triggers the empty-field refusal.
        fill(a, "Shop", "192.168.1.50", "8000", "0420", "");
        assertEquals("Please fill up all the fields", save(a));
        // A three-part address fails the IP format check.
        fill(a, "Shop", "192.168.1", "8000", "0420", "30");
        assertEquals("Please key in the Local IP in a correct format", save(a));
        // Three digits fail the four-digit password rule.
        fill(a, "Shop", "192.168.1.50", "8000", "042", "30");
        assertEquals("Please key in 4 digits of password", save(a));
        // Only the name is wrong in this last attempt, so the duplicate check is reached after
        // every field passes.
        fill(a, "Home", "192.168.1.50", "8000", "0420", "30");
        assertEquals("Such name has been existed.", save(a));
        assertFalse(a.isFinishing());
        // Still one row: none of the four refusals saved anything.
        assertEquals(1, accounts().size());
    }

    /** SettingActivity keeps the connection fields in preferences: pause then resume shows them again. */
    @Test
    public void settingKeepsConnectionFieldsAcrossPause() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        Activity a = c.get();
        // The WAN IP is not a field of AccountSpec, so it survives the pause only through
        // preferences.
        type(a, R.id.etWanIp, "203.0.113.9");
        fill(a, "Home", "192.168.1.77", "9000", "0420", "40");
        c.pause().resume();
        assertEquals("203.0.113.9|192.168.1.77|9000|40", text(a, R.id.etWanIp) + "|" + text(a, R.id.etLocalIp) + "|" + text(a, R.id.etPort) + "|" + text(a, R.id.etTimeout));
    }

    /**
     * Passes each value as a sel_* extra; the WAN IP is a fixed value, since AccountSpec has no
     * such field.
     */
    private Activity update(AccountSpec acc) {
        Intent i = new Intent(app, UpdateAccount.class).putExtra("sel_id", acc.accId).putExtra("sel_name", acc.name)
                .putExtra("sel_wanip", "203.0.113.9").putExtra("sel_localip", acc.localIp).putExtra("sel_port", acc.port)
                .putExtra("sel_pw", acc.pw).putExtra("sel_timeout", acc.timeout);
        return Robolectric.buildActivity(UpdateAccount.class, i).setup().get();
    }

    /** UpdateAccount is prefilled from the sel_* extras and saves an edit to that row. */
    @Test
    public void updateAccountPrefillsAndSavesEdit() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.addAccount(account("Other", null));
        db.addAccount(account("Home", null));
        // get(1) relies on getAccount returning rows in insertion order, so this is the "Home"
        // row.
        AccountSpec acc = accounts().get(1);
        Activity a = update(acc);
        assertEquals("Home|203.0.113.9|10.0.0.2|8000|1234|25", text(a, R.id.etName) + "|" + text(a, R.id.etWanIp) + "|"
                + text(a, R.id.etLocalIp) + "|" + text(a, R.id.etPort) + "|" + text(a, R.id.etPassword) + "|" + text(a, R.id.etTimeout));
        fill(a, "Cabin", "10.0.0.9", "9000", "5678", "60");
        assertEquals("Account is updated successfully.", save(a));
        assertTrue(a.isFinishing());
        List<AccountSpec> list = accounts();
        // The untouched "Other" row shows the save wrote only the row named by sel_id.
        assertEquals("Other", list.get(0).name);
        AccountSpec row = list.get(1);
        assertEquals("Cabin|10.0.0.9|9000|5678|60", row.name + "|" + row.localIp + "|" + row.port + "|" + row.pw + "|" + row.timeout);
    }

    /** UpdateAccount refuses an empty field and leaves the row as it was. */
    @Test
    public void updateAccountRefusesEmptyField() {
        new DatabaseHelper(app).addAccount(account("Home", null));
        Activity a = update(accounts().get(0));
        // Clearing the name alone is enough to trigger the empty-field refusal.
        type(a, R.id.etName, "");
        assertEquals("Please fill up all the fields", save(a));
        assertFalse(a.isFinishing());
        assertEquals("Home", accounts().get(0).name);
    }

    /** A cloud account added beside a local one does not throw; re-adding its device id updates the row. */
    @Test
    public void addCloudAccountBesideLocalUpdatesByDeviceId() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.addAccount(account("Local", null));
        db.addAccount(account("Cloud", "DEV-1"));
        // Same device id as the previous row, so the row is updated and no third row is added.
        db.addAccount(account("Renamed", "DEV-1"));
        List<AccountSpec> list = accounts();
        assertEquals(2, list.size());
        assertEquals("DEV-1", list.get(1).deviceId);
        assertEquals("Renamed", list.get(1).name);
    }

    /** clearDevicePassword nulls every stored password; clearAllDevices removes every account, zone and light. */
    @Test
    public void deviceManagerClearsPasswordsAndDevices() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.addAccount(account("Local", null));
        db.addAccount(account("Cloud", "DEV-1"));
        // Passwords are cleared on both the local and the cloud row, and the rows themselves stay.
        DeviceManager.getManager().clearDevicePassword();
        List<AccountSpec> list = accounts();
        assertEquals(2, list.size());
        for (AccountSpec acc : list) assertNull(acc.pw);
        DeviceManager.getManager().clearAllDevices();
        assertEquals(0, accounts().size());
        assertEquals(0, new ZoneDatabaseHandler(app).getZone().size());
        assertEquals(0, new LightDatabaseHandler(app).getLight().size());
    }

    /** Eight letters or digits with a digit and an upper-case letter; anything less, or a symbol, fails. */
    @Test
    public void passwordRule() {
        // Eight characters with an upper-case letter and a digit passes.
        assertTrue(PasswordValidator.validate("Abcdefg1"));
        // Seven characters fail on length alone.
        assertFalse(PasswordValidator.validate("Abcdef1"));
        // No digit.
        assertFalse(PasswordValidator.validate("Abcdefgh"));
        // No upper-case letter.
        assertFalse(PasswordValidator.validate("abcdefg1"));
        // The "!" fails even though the other eight characters would pass.
        assertFalse(PasswordValidator.validate("Abcdefg1!"));
    }

    /** The eight light buttons of tab_content_lighting2 fall in centred rows of three, stacked downwards. */
    @Test
    public void lightingLayoutCentresRowsOfThree() {
        // Inflated with no parent, so the layout's own measure and layout calls are tested in
        // isolation.
        View root = LayoutInflater.from(app).inflate(R.layout.tab_content_lighting2, null);
        LightingControlLayout layout = (LightingControlLayout) root.findViewById(R.id.btnLight1).getParent();
        assertEquals(8, layout.getChildCount());
        // The width of the first child's layout params is used for the whole row.
        int w = layout.getChildAt(0).getLayoutParams().width;
        // Room for three children plus 50 pixels: for example, w = 100 gives 10 + 3 * 110 + 50 =
        // 390.
        int width = 10 + 3 * (w + 10) + 50;
        // An unspecified height lets the layout report the height its rows need.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, width, layout.getMeasuredHeight());
        // Rows 0 and 1 hold children 0-2 and 3-5; children 6 and 7 form a shorter last row.
        for (int row = 0; row < 2; row++) {
            View first = layout.getChildAt(3 * row), last = layout.getChildAt(3 * row + 2);
            for (int i = 1; i < 3; i++) assertEquals(first.getTop(), layout.getChildAt(3 * row + i).getTop());
            // The left gap of the first child equals the right gap of the last child within 1
            // pixel, which allows for integer halving when centring.
            assertTrue(Math.abs(first.getLeft() - (width - last.getRight())) <= 1);
            // Each following row starts at or below the bottom of the row above it.
            assertTrue(layout.getChildAt(3 * row + 3).getTop() >= first.getBottom());
        }
        assertEquals(layout.getChildAt(6).getTop(), layout.getChildAt(7).getTop());
        // The measured height must cover the bottom of the last child.
        assertTrue(layout.getMeasuredHeight() >= layout.getChildAt(7).getBottom());
    }

    /** An empty LightingControlLayout, and children wider than it, which get a row each. */
    @Test
    public void lightingLayoutEmptyAndTooWide() {
        LightingControlLayout layout = new LightingControlLayout(app);
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring and laying out with no children must not throw.
        layout.measure(width, height);
        layout.layout(0, 0, 300, layout.getMeasuredHeight());
        for (int i = 0; i < 2; i++) {
            // Each 400-pixel child is wider than the 300-pixel layout, so each must get a row of
            // its own.
            layout.addView(new Button(app), new ViewGroup.LayoutParams(400, 100));
        }
        layout.measure(width, height);
        layout.layout(0, 0, 300, layout.getMeasuredHeight());
        assertTrue(layout.getChildAt(1).getTop() >= layout.getChildAt(0).getBottom());
        assertTrue(layout.getMeasuredHeight() >= layout.getChildAt(1).getBottom());
    }

    /** MyViewFlipper lets its child take a touch (ACTION_DOWN reaches the child's listener). */
    @Test
    public void flipperPassesTouchToChild() {
        // A null attribute set, as when the flipper is created in code.
        MyViewFlipper flipper = new MyViewFlipper(app, null);
        FrameLayout child = new FrameLayout(app);
        boolean[] seen = new boolean[1];
        child.setOnTouchListener((v, e) -> seen[0] = e.getAction() == MotionEvent.ACTION_DOWN);
        flipper.addView(child, new FrameLayout.LayoutParams(200, 200));
        flipper.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        flipper.layout(0, 0, 200, 200);
        // The touch is at (100, 100), inside the 200 by 200 child.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // The flipper must not intercept the down event, so the event goes on to the child.
        assertFalse(flipper.onInterceptTouchEvent(down));
        assertTrue(flipper.dispatchTouchEvent(down));
        // The child's listener saw ACTION_DOWN, so the event reached the child.
        assertTrue(seen[0]);
    }
}

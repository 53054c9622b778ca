/*
 * Runs the app's tab screen under Robolectric against a panel on a loopback TCP port. Each test
 * saves one device account that points at that port, builds BluGuardProto2Activity, starts the tab
 * activities it needs by hand, clicks views, and waits on the main looper until the panel or the
 * UI changes. Panel state is read back from PanelStandIn (zone, partition, relays) or from a
 * socket thread that records commands; UI state is read from the toolbar title, toasts, alert
 * dialogs and drawable resource ids. Two clocks are used: idleFor moves the looper's clock to fire
 * polls and time-outs, while real sleeps let socket replies arrive from other threads.
 */
package com.lorrinor.bluguardcloud9;

import static com.lorrinor.bluguardcloud9.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrinor.bluguardcloud9.controls.ToolBar;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;
import com.lorrinor.bluguardcloud9.models.LightDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.ZoneDatabaseHandler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PanelStandIn;

@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

    /**
     * Set by startPanel and null in tests that use startMutePanel instead; tearDown closes it only
     * when set.
     */
    private PanelStandIn panel;
    /**
     * Set by startMutePanel; its reader thread is a daemon, so a thread still blocked on the
     * socket does not keep the test JVM running.
     */
    private ServerSocket mute;
    /**
     * Built in openTabs; startTab makes each tab activity a child of host.get().
     */
    private ActivityController<BluGuardProto2Activity> host;
    private ToolBar toolbar;
    /**
     * Id of the account openTabs saved; the zone-name check keeps only rows with this id.
     */
    private int accId;

    @Before
    public void setUp() throws Exception {
        // Clears the mInstance fields of DeviceManager and BluguardProtocol, so a link or device
        // state left by an earlier test is not reused.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        BluguardProtocol.getInstance().disconnect();
        // Only one of panel and mute is set in any test, so both need the null check.
        if (panel != null) panel.close();
        if (mute != null) mute.close();
    }

    /** The bar connects, shows the state, and its left button, pause and the screen drop and remake the link. */
    @Test
    public void panelConnectionFollowsBarPauseAndScreen() throws Exception {
        // openPanel returns only after the title reads Connected, and by then the toolbar holds
        // the account's password.
        openPanel(startPanel("000000000", 0x7F), "1234");
        assertEquals("1234", toolbar.cachePassword);
        // While connected, the left button drops the link at once: the title is checked with no
        // idling between.
        toolbar.findViewById(R.id.btnLeft).performClick();
        assertEquals("Disconnected", title());
        // Reconnecting needs the looper to run, so it is awaited rather than asserted.
        toolbar.findViewById(R.id.btnLeft).performClick();
        awaitConnected();
        // The screen broadcasts go through the looper, so each title change is awaited.
        host.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleUntil(() -> title().equals("Disconnected"));
        host.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitConnected();
        // Pausing the host disconnects synchronously: both the protocol and the title are checked
        // straight after.
        host.pause();
        assertFalse(BluguardProtocol.getInstance().isConnected());
        assertEquals("Disconnected", title());
    }

    /** Zones with live status and colour, bypass, arm and disarm, SOS and its disarm, and the zone names. */
    @Test
    public void systemTabRunsZonesAndPartition() throws Exception {
        // With this zone string, row 1 is expected to read Open and row 2 to start at Close.
        SystemActivity system = openPanel(startPanel("010000000", 0x7F), "1234");
        ListView zones = (ListView) system.findViewById(R.id.zoneList);
        // The list is filled only after the panel answers, so the test waits for nine rows before
        // reading any.
        idleUntil(() -> zones.getCount() == 9);
        // zoneStatus builds a new row from the adapter on each call, so every check sees the
        // adapter's current data.
        awaitText(() -> zoneStatus(zones, 1), "Open");
        assertEquals(Color.rgb(212, 168, 105), zoneStatus(zones, 1).getCurrentTextColor());

        // A wrong password is turned away in the app with an alert, and nothing reaches the panel:
        // zone 2 stays 0.
        tapZone(zones, 2, "9999");
        assertEquals("Invalid password.", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, panel.zone(2));
        // With the right password, zone 2 goes from 0 to 3 on the panel and reads Bypassed; the
        // second tap turns it back to 0 and Close.
        tapZone(zones, 2, "1234");
        idleUntil(() -> panel.zone(2) == 3);
        awaitText(() -> zoneStatus(zones, 2), "Bypassed");
        tapZone(zones, 2, "1234");
        idleUntil(() -> panel.zone(2) == 0);
        awaitText(() -> zoneStatus(zones, 2), "Close");

        TextView partition = (TextView) system.findViewById(R.id.tvZoneStatus1);
        // Arming asks for no password, so the wait follows the click directly; disarming goes
        // through the password dialog.
        system.findViewById(R.id.btnZoneStatus1).performClick();
        idleUntil(() -> panel.partition() == 1);
        awaitText(() -> partition, "Armed");
        system.findViewById(R.id.btnZoneStatus1).performClick();
        answerPassword("1234");
        idleUntil(() -> panel.partition() == 0);
        // SOS takes the partition to 2 and Emergency, and the same status button with the password
        // then brings it back to 0.
        system.findViewById(R.id.btnSOS).performClick();
        idleUntil(() -> panel.partition() == 2);
        awaitText(() -> partition, "Emergency");
        system.findViewById(R.id.btnZoneStatus1).performClick();
        answerPassword("1234");
        idleUntil(() -> panel.partition() == 0);

        // The test expects field etZone_1_3 to name the third zone, index 2 in this account's
        // list.
        renameInEditView(system, R.id.etZone_1_3, "Garage");
        assertEquals("Zone details are updated successfully.", ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        // Filtering by accId counts only this account's rows, in the order getZone returns them.
        new ZoneDatabaseHandler(system).getZone().forEach(z -> { if (z.getSelectedId() == accId) names.add(z.getZoneName()); });
        assertEquals("Garage", names.get(2));
        assertEquals(9, names.size());
    }

    /** Light 5 follows its button on the panel and back, and the eight names are edited. */
    @Test
    public void lightingTabTogglesLightsAndNames() throws Exception {
        openPanel(startPanel("000000000", 0x7F), "1234");
        // startTab only builds the activity, so the host's current tab is switched to it
        // separately.
        LightingControlActivity lighting = (LightingControlActivity) startTab("light");
        host.get().getTabHost().setCurrentTab(1);
        Button light5 = (Button) lighting.findViewById(R.id.btnLight5);
        // One poll first, so the panel's first reply is in before the click.
        poll();
        light5.performClick();
        // The test expects light 5 to set only the 0x10 bit of the relay value and the second
        // click to clear it.
        idleUntil(() -> panel.relays() == 0x10);
        // Polls again so the icon reflects the panel's reply, then checks the top compound
        // drawable (index 1).
        poll();
        assertEquals(R.drawable.ic_btn_light_on, shadowOf(light5.getCompoundDrawables()[1]).getCreatedFromResId());
        light5.performClick();
        idleUntil(() -> panel.relays() == 0);

        // The rename shows on the button at once and is stored as the first row of the light
        // table.
        renameInEditView(lighting, R.id.etLight_1, "Porch");
        assertEquals("Porch", ((Button) lighting.findViewById(R.id.btnLight1)).getText().toString());
        assertEquals("Porch", new LightDatabaseHandler(lighting).getLight().get(0).getLightName());
    }

    /** Diagnostics as ticks and errors, the about view, and all errors after a disconnect. */
    @Test
    public void statusTabShowsDiagnostics() throws Exception {
        // With 0x7E as the diagnostics value, the test expects the AC row to show an error while
        // the siren row keeps a tick.
        openPanel(startPanel("000000000", 0x7E), "1234");
        StatusActivity status = (StatusActivity) startTab("status");
        poll();
        assertEquals(R.drawable.icon_error, resId(status, R.id.ivAc));
        assertEquals(R.drawable.icon_ac_failed, resId(status, R.id.iconAc));
        assertEquals(R.drawable.icon_tick, resId(status, R.id.ivSiren));
        assertEquals(R.drawable.icon_telephone, resId(status, R.id.iconTelephone));
        // The right button opens the about view on the status tab; the left button then leaves it.
        toolbar.findViewById(R.id.btnRight).performClick();
        assertEquals("About", title());
        assertEquals("BluGuard 9 Pro V.1.1.0", ((TextView) status.findViewById(R.id.appName)).getText().toString());
        toolbar.findViewById(R.id.btnLeft).performClick();
        // Calling disconnect directly turns the siren row to an error without any idling.
        toolbar.disconnect();
        assertEquals(R.drawable.icon_error, resId(status, R.id.ivSiren));
    }

    /** A refused password and an unreachable panel are reported, and the tabs then refuse commands. */
    @Test
    public void refusedPasswordAndUnreachablePanelAreReported() throws Exception {
        int port = startPanel("000000000", 0x7F);
        // The saved password differs from the one given to startPanel, and the device time-out is
        // one second.
        openTabs(port, "4321", "1");
        idleUntil(() -> "The panel refused the password of this device.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Disconnected", title());
        LightingControlActivity lighting = (LightingControlActivity) startTab("light");
        // While disconnected, a light tap is turned away with a toast straight away, with nothing
        // waited on.
        lighting.findViewById(R.id.btnLight1).performClick();
        assertEquals("You are currently not connected.", ShadowToast.getTextOfLatestToast());

        // With the server closed, the connect attempt fails on its own thread, so the toast is
        // awaited; String.valueOf turns a missing toast into "null", which does not match.
        panel.close();
        toolbar.connect();
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to reach the panel"));
        assertFalse(BluguardProtocol.getInstance().isConnected());
    }

    /** Each time-out type reaches its tab's dialog, and a light toggle is resent four times before it is given up. */
    @Test
    public void timeOutsReachTheTabs() throws Exception {
        // Synchronized because the socket thread adds commands while the test thread reads the
        // size.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // A one-second device time-out, so each unanswered command fails after one second of
        // looper time.
        SystemActivity system = openTabs(startMutePanel(received), "1234", "1");
        // The silent panel answers the login and status polls, so the link still comes up.
        awaitConnected();
        poll();
        // SOS, arm and zone commands are recorded but never answered, so timedOut moves the clock
        // past the time-out and reads the dialog that follows.
        system.findViewById(R.id.btnSOS).performClick();
        assertEquals("Timed out while triggering SOS, please try again.", timedOut());
        system.findViewById(R.id.btnZoneStatus1).performClick();
        assertEquals("Timed out while arming alarm, please try again.", timedOut());
        tapZone((ListView) system.findViewById(R.id.zoneList), 0, "1234");
        assertEquals("Timed out while switching zone status, please try again.", timedOut());

        LightingControlActivity lighting = (LightingControlActivity) startTab("light");
        poll();
        // Clears the list so that only the light's sends are counted.
        received.clear();
        lighting.findViewById(R.id.btnLight2).performClick();
        // Each round waits until the next send arrives, then moves the clock one second to make
        // the app resend. After rounds one to four, a fifth send arrives: the first send and four
        // resends.
        for (int i = 0; i < 4; i++) {
            final int sent = i + 1;
            idleUntil(() -> received.size() == sent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        idleUntil(() -> received.size() == 5);
        assertEquals("Toggle failed while switching, please try again.", timedOut());
        // Status polls are answered and so never recorded, which is why every entry can be "#H".
        assertTrue(received.stream().allMatch("#H"::equals));
    }

    /** A connection that drops is reported and the status tab falls back to errors. */
    @Test
    public void droppedConnectionIsReported() throws Exception {
        openPanel(startPanel("000000000", 0x7F), "1234");
        StatusActivity status = (StatusActivity) startTab("status");
        poll();
        assertEquals(R.drawable.icon_tick, resId(status, R.id.ivAc));
        // Closing the server drops the open link; the app notices on its own thread, so the toast
        // is awaited before the title and icon are checked.
        panel.close();
        idleUntil(() -> "The connection to the panel was lost.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Disconnected", title());
        assertEquals(R.drawable.icon_error, resId(status, R.id.ivAc));
    }

    /**
     * Keeps the server in panel for tearDown and for reading its state; the returned port goes
     * into the saved account.
     */
    private int startPanel(String zones, int diag) throws Exception {
        panel = new PanelStandIn(0, "1234", zones, diag, 0);
        return panel.start();
    }

    /**
     * A panel that accepts the login and answers status polls (partition armed), and records every
     * other command without answering it.
     */
    private int startMutePanel(List<String> received) throws Exception {
        // Port 0 lets the system pick a free port, returned below; the backlog is 1 and only
        // loopback connections are accepted.
        mute = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // Accepts one connection and reads frames until the socket fails; the exception quietly
        // ends the thread.
        Thread thread = new Thread(() -> {
            try (Socket socket = mute.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    // As read here, the first byte is the frame's full length, including itself.
                    // readFully fills from index 1, bytes 1 and 2 are echoed in replies, and bytes
                    // 3 and 4 are the ASCII command.
                    byte[] frame = new byte[in.readUnsignedByte()];
                    in.readFully(frame, 1, frame.length - 1);
                    String command = new String(frame, 3, 2, "US-ASCII");
                    if (command.equals("#L")) {
                        // A six-byte reply: the length, the two echoed bytes, then "#L1".
                        out.write(new byte[] {6, frame[1], frame[2], '#', 'L', '1'});
                    } else if (command.equals("#A")) {
                        // The length byte 20 matches the array: five header bytes, thirteen '0'
                        // characters, then 0x7F and 0.
                        out.write(new byte[] {20, frame[1], frame[2], '#', 'A', '0', '0', '0',
                                '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', 0x7F, 0});
                    } else {
                        // Commands left unanswered are what make the app's time-outs and resends
                        // fire.
                        received.add(command);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return mute.getLocalPort();
    }

    private SystemActivity openPanel(int port, String password) throws Exception {
        // A five-second device time-out, against the one second that the failure tests use.
        SystemActivity system = openTabs(port, password, "5");
        awaitConnected();
        return system;
    }

    /** Saves a device as the device list does, then opens the tab screen and its System tab as the host would. */
    private SystemActivity openTabs(int port, String password, String timeout) throws Exception {
        AccountSpec account = new AccountSpec();
        account.setName("Home");
        account.setLocalIp("127.0.0.1");
        account.setPort(String.valueOf(port));
        account.setPw(password);
        account.setTimeout(timeout);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.addAccount(account);
        // Takes the id of the first stored account; each test saves just one.
        accId = db.getAccount().get(0).getAccId();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("final_accid", accId).commit();
        // setup takes the host through create, start, resume and visible.
        host = Robolectric.buildActivity(BluGuardProto2Activity.class).setup();
        toolbar = (ToolBar) host.get().findViewById(R.id.toolbar);
        return (SystemActivity) startTab("system");
    }

    /** Does the host's part that Robolectric's TabHost leaves out: starts the tab's activity from its spec. */
    private Activity startTab(String tag) throws Exception {
        TabHost tabHost = host.get().getTabHost();
        // The shadow TabHost keeps each spec, and its content intent names the tab's activity
        // class.
        Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // The parent is set before setup, so getParent() already returns the host while the tab is
        // created.
        shadowOf(tab.get()).setParent(host.get());
        return tab.setup().get();
    }

    /** Opens the tab's edit view from the bar, is refused with the field empty, then saves the name. */
    private void renameInEditView(Activity tab, int fieldId, String name) {
        // While the edit view is open, the left button saves: first with the field empty, which
        // gives the toast, then with the name.
        toolbar.findViewById(R.id.btnRight).performClick();
        EditText field = (EditText) tab.findViewById(fieldId);
        field.setText("");
        toolbar.findViewById(R.id.btnLeft).performClick();
        assertEquals("Please fill up all the fields", ShadowToast.getTextOfLatestToast());
        field.setText(name);
        toolbar.findViewById(R.id.btnLeft).performClick();
    }

    private String title() {
        return ((TextView) toolbar.findViewById(R.id.tvTitle)).getText().toString();
    }

    private void awaitConnected() {
        // The toolbar title is the only signal used to tell that the link is up.
        idleUntil(() -> title().equals("Connected"));
    }

    /** Lets the next status poll go out and its reply come in. */
    private void poll() throws Exception {
        // Moves the looper's clock two seconds to fire the poll, sleeps 200 ms of real time so the
        // reply can arrive on the socket thread, then runs what was posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView zoneStatus(ListView zones, int position) {
        // A null convertView makes the adapter inflate a new row, not reuse the row on screen.
        return (TextView) zones.getAdapter().getView(position, null, zones).findViewById(R.id.tvZoneStatus);
    }

    /** Lets status polls go by, five at most, until the text shows the status. */
    private void awaitText(Supplier<TextView> view, String status) throws Exception {
        // If the text already matches, no poll runs; otherwise up to five polls run (ten seconds
        // of looper time), and the assertion then reports the last text seen.
        for (int i = 0; i < 5 && !view.get().getText().toString().equals(status); i++) {
            poll();
        }
        assertEquals(status, view.get().getText().toString());
    }

    private void tapZone(ListView zones, int position, String password) {
        // The row view built here is passed as the clicked view, and the password dialog that
        // opens is answered.
        zones.performItemClick(zones.getAdapter().getView(position, null, zones), position, position);
        answerPassword(password);
    }

    private void answerPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the caller's checks see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock past the device's one-second time-out and reads the dialog that follows. */
    private String timedOut() {
        // One second matches the time-out "1" that openTabs saves in the failure tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return messageOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static int resId(Activity activity, int viewId) {
        Drawable drawable = ((ImageView) activity.findViewById(viewId)).getDrawable();
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }
}

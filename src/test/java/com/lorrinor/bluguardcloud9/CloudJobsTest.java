/*
 * Robolectric tests that drive the login, password reset, device list, device editor, logout and
 * push token flows against a CloudStandIn HTTP server on port 18080. Before each test, setUp
 * resets singletons and starts that server with one registered account, and tearDown stops it.
 * Most tests first log in through LoginActivity, then read back three things: the "bluguard" and
 * default SharedPreferences, the local account, zone and light rows, and the state the server
 * recorded. Volley replies arrive asynchronously, so checks after a network step go through
 * TestSupport.idleUntil. Checks on UI steps that do not touch the network run at once. next()
 * consumes one started-activity intent per call, so the order of launches matters.
 */
package com.lorrinor.bluguardcloud9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;
import com.lorrinor.bluguardcloud9.models.LightDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.ZoneDatabaseHandler;
import com.lorrinor.bluguardcloud9.request.PubKeyManager;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * EMAIL and PW are the only account that cloud(int) registers on the server, so logIn()
     * succeeds only with these values.
     */
    private static final String EMAIL = "a@b.com";
    private static final String PW = "Secret123";
    /**
     * Expected EditDeviceActivity toast for an empty name or device id; it is compared word for
     * word.
     */
    private static final String FILL = "Please fill up all required the fields";

    /**
     * Replaced by cloud(int) whenever a test needs another token lifetime or a server that has
     * forgotten issued tokens; tearDown stops whichever instance is current.
     */
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // 3600-second tokens stay valid for the whole test, unlike the 1-second tokens used in
        // expiredToken_refreshedAndRetried.
        cloud(3600);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** First-run defaults, Start opens login, a logged-in user goes straight to the devices. */
    @Test
    public void landing() {
        // setup() runs create, start and resume, so the first-run defaults have already been
        // written when the preferences are read.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app());
        assertTrue(p.getBoolean("notifications", false) && p.contains("notification_sound"));
        assertFalse(p.getBoolean("firstRun", true));
        m.findViewById(R.id.btnStart).performClick();
        // The Start button both finishes MainActivity and starts LoginActivity; next() takes that
        // intent off the queue, so the later next() sees only the second launch.
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(), next());
        // With the logged-in flag set, a new MainActivity finishes straight away and starts
        // DevicesActivity without any click.
        AppController.getInstance().setLoggedIn(true);
        MainActivity m2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(m2.isFinishing());
        assertEquals(DevicesActivity.class.getName(), next());
    }

    /** Email and password give tokens, which are saved with the email and flag; devices open. */
    @Test
    public void logIn_savesTokensAndOpensDevices() {
        assertEquals(DevicesActivity.class.getName(), logIn());
        // Mode 0 is Context.MODE_PRIVATE; tokens and the login flag live in this "bluguard" file,
        // while final_accid lives in the default preferences.
        SharedPreferences b = app().getSharedPreferences("bluguard", 0);
        assertTrue(b.getBoolean("logged_in", false));
        assertEquals(EMAIL, b.getString("email", null));
        assertNotNull(b.getString("refresh_token", null));
        assertEquals(b.getString("access_token", null), AppController.getInstance().getAccessToken());
        // expires_in is stored as an absolute time in epoch seconds: with 3600-second tokens it is
        // about now + 3600, so the now + 3000 bound leaves 600 seconds for clock and test delay.
        assertTrue(b.getLong("expires_in", 0) > System.currentTimeMillis() / 1000 + 3000);
    }

    /** Empty or malformed email and empty password refused before sending; code 101 reported. */
    @Test
    public void logIn_refusals() {
        // Both refusals are decided before any request is sent, so each toast is already there
        // when the click returns and no idling is needed.
        for (String bad : new String[] {"", "abc"}) {
            login(bad, PW);
            assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        }
        login(EMAIL, "");
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
        // A well-formed email with a wrong password does reach the server, and its refusal arrives
        // asynchronously, hence the wait for the toast.
        LoginActivity a = login(EMAIL, "wrong");
        TestSupport.idleUntil(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing() || AppController.getInstance().getLoggedIn());
        // null means no activity was started, so the failed login did not move on to the device
        // list.
        assertNull(next());
    }

    /** From login, a valid email is sent to the cloud and the confirmation dialog closes the screen. */
    @Test
    public void resetPassword() {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.btnForgotPassword).performClick();
        // The forgot-password button starts the reset screen from the LoginActivity shadow, not
        // the application shadow that next() reads.
        Intent i = shadowOf(l).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), i.getComponent().getClassName());
        // The reset screen is built from the same intent, so any extras LoginActivity put on it
        // reach it.
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class, i).setup().get();
        reset(r, EMAIL);
        TestSupport.idleUntil(() -> "Reset password requested. You'll receive the email shortly.".equals(dialogText()));
        // List.of(EMAIL) demands exactly one recorded request, for exactly this address.
        assertEquals(List.of(EMAIL), cloud.resetRequests());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button of the confirmation dialog is what finishes the reset
        // screen.
        TestSupport.idleUntil(r::isFinishing);
    }

    /** "abc" refused before sending; codes 102 and 103 shown as their messages (100 unreachable: the email is always sent). */
    @Test
    public void resetPassword_refusals() {
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        reset(r, "abc");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        reset(r, "nobody@b.com");
        TestSupport.idleUntil(() -> "Email address does not exist.".equals(ShadowToast.getTextOfLatestToast()));
        // From here the server answers a known email with its mail-unavailable code and records no
        // request.
        cloud.setMailAvailable(false);
        reset(r, EMAIL);
        TestSupport.idleUntil(() -> ("The server cannot email you the instruction at the moment. "
                + "Please try again later.").equals(ShadowToast.getTextOfLatestToast()));
        // Neither the unknown address nor the mail-unavailable attempt is recorded, so the request
        // list stays empty.
        assertTrue(cloud.resetRequests().isEmpty());
        assertFalse(r.isFinishing());
    }

    /** Cloud devices are synced (a dissociated one deleted with its zones and lights); a tap stores final_accid and opens the panel. */
    @Test
    public void deviceList_syncAndChoose() {
        // DEV3 is owned by another user, so only DEV1 and DEV2 should appear in this user's list.
        cloud.associate(EMAIL, "DEV1", "Home", "10.0.0.5", "8000", "30");
        cloud.associate(EMAIL, "DEV2", "Shop", "10.0.0.6", "8000", "30");
        cloud.associate("other@b.com", "DEV3", "Theirs", "10.0.0.7", "8000", "30");
        logIn();
        // The controller is kept so that pause and resume can run the fetch a second time on the
        // same screen.
        ActivityController<DevicesActivity> c = Robolectric.buildActivity(DevicesActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.lvDevices);
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 2);
        int gone = accId("DEV2");
        // Nine zones were stored for DEV2 when the sync saved it locally; the id is taken before
        // the row disappears.
        assertEquals(9, zones(gone));
        cloud.dissociate("DEV2");
        // After the pause and resume the list is fetched again, and DEV2 is now missing from the
        // reply, so its account, zones and lights are removed locally.
        c.pause().resume();
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 1);
        assertNull(new DatabaseHelper(app()).findAccount("DEV2"));
        assertEquals(0, zones(gone) + lights(gone));
        // getView with a null convertView builds a fresh row; text1 carries the device name and
        // text2 the device id.
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Home", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("DEV1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
        // final_accid holds the local row _id of the chosen account, read back with -1 as the
        // missing value.
        assertEquals(accId("DEV1"), PreferenceManager.getDefaultSharedPreferences(app()).getInt("final_accid", -1));
        assertEquals(BluGuardProto2Activity.class.getName(), next());
    }

    /** Add (associate, nine zones and eight lights), edit (update) and delete a device, on the cloud then locally. */
    @Test
    public void device_addEditDelete() {
        // DEV1 is known to the server but has no owner yet, so associating it succeeds.
        cloud.addDevice("DEV1");
        logIn();
        DevicesActivity d = devices();
        menu(d, R.id.action_add);
        Intent add = shadowOf(d).getNextStartedActivity();
        assertFalse(add.getBooleanExtra("editing", true));
        EditDeviceActivity e = Robolectric.buildActivity(EditDeviceActivity.class, add).setup().get();
        fill(e, "Home", "dev1", "10.0.0.5", "1234");
        // menu() selects Save without a real tap; the save runs through the cloud and finishes the
        // editor only after the reply.
        menu(e, R.id.action_save);
        TestSupport.idleUntil(e::isFinishing);
        assertEquals(EMAIL, cloud.ownerOf("DEV1"));
        int id = accId("DEV1");
        // The four-digit device password is checked on the local row, looked up by the row id
        // rather than by name.
        assertEquals("1234", new DatabaseHelper(app()).findAccountById(id).getPw());
        assertEquals(9, zones(id));
        assertEquals(8, lights(id));

        // A fresh device list is needed so that position 0 is the device just added.
        d = devices();
        ListView lv = d.findViewById(R.id.lvDevices);
        // A long-click on position 0 opens the editor in editing mode; the null view is enough for
        // the listener.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Intent edit = shadowOf(d).getNextStartedActivity();
        e = Robolectric.buildActivity(EditDeviceActivity.class, edit).setup().get();
        // In editing mode the device id field is disabled, so only other fields can change.
        assertFalse(e.findViewById(R.id.etDeviceId).isEnabled());
        ((EditText) e.findViewById(R.id.etName)).setText("Hall");
        menu(e, R.id.action_save);
        TestSupport.idleUntil(e::isFinishing);
        assertEquals("Hall", cloud.deviceName("DEV1"));
        assertEquals("Hall", new DatabaseHelper(app()).findAccountById(id).getName());

        // The same edit intent opens a second editor, used this time for deletion.
        e = Robolectric.buildActivity(EditDeviceActivity.class, edit).setup().get();
        delete(e);
        assertNull(cloud.ownerOf("DEV1"));
        assertNull(new DatabaseHelper(app()).findAccountById(id));
        assertEquals(0, zones(id) + lights(id));
    }

    /** Empty field, IP form and 4-digit password refused; codes 201 and 203 shown as dialogs, 204 as a toast, a reply with no code as a failure. */
    @Test
    public void device_refusals() throws Exception {
        // DEV2 is owned by another user, which provokes the already-associated reply later on.
        cloud.associate("other@b.com", "DEV2", "Theirs", "10.0.0.7", "8000", "30");
        logIn();
        EditDeviceActivity e = Robolectric.buildActivity(EditDeviceActivity.class,
                new Intent(app(), EditDeviceActivity.class).putExtra("editing", false)).setup().get();
        // Each row holds name, device id, IP, password and the expected toast: empty name, empty
        // id, a three-part IP and a password containing a letter, all refused before sending.
        String[][] bad = {{"", "DEV1", "10.0.0.5", "1234", FILL}, {"Home", "", "10.0.0.5", "1234", FILL},
                {"Home", "DEV1", "10.0.0", "1234", "Please key in the Local IP in a correct format"},
                {"Home", "DEV1", "10.0.0.5", "12a4", "Please key in 4 digits of password"}};
        for (String[] f : bad) {
            fill(e, f[0], f[1], f[2], f[3]);
            menu(e, R.id.action_save);
            assertEquals(f[4], ShadowToast.getTextOfLatestToast());
        }
        // NOPE is unknown to the server, so its reply is shown as a dialog and not as a toast.
        fill(e, "Home", "NOPE", "10.0.0.5", "1234");
        menu(e, R.id.action_save);
        TestSupport.idleUntil(() -> "Unable to establish cloud connection. This device ID does not exist.".equals(dialogText()));
        fill(e, "Home", "DEV2", "10.0.0.5", "1234");
        menu(e, R.id.action_save);
        TestSupport.idleUntil(() -> dialogText() != null && dialogText().startsWith("This device ID is already associated"));
        assertEquals("other@b.com", cloud.ownerOf("DEV2"));
        // Neither dialog case stored a local account, and the other user's ownership is unchanged.
        assertTrue(new DatabaseHelper(app()).getAccount().isEmpty());
        assertFalse(e.isFinishing());

        // DEV9 exists only in the local database, so the cloud update is refused and reported as a
        // toast.
        EditDeviceActivity u = editor(addLocal("DEV9"));
        menu(u, R.id.action_save);
        TestSupport.idleUntil(() -> "Error updating data to cloud. Kindly refresh the device list."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(u.isFinishing());

        // Stopping the CloudStandIn server frees port 18080 so that a plain server can answer
        // every path with 502.
        cloud.stop();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        gateway.createContext("/", x -> {
            // The length 11 matches the byte count of "Bad Gateway", so the body is sent with a
            // fixed length.
            x.sendResponseHeaders(502, 11);
            x.getResponseBody().write("Bad Gateway".getBytes());
            x.close();
        });
        gateway.start();
        try {
            menu(u, R.id.action_save);
            TestSupport.idleUntil(() -> "Request failed. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure toast, the latest dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The 502 server is stopped even if an assertion fails, and tearDown then stops the
            // already-stopped cloud instance.
            gateway.stop(0);
        }
    }

    /** Logout deactivates the stored push token on the cloud, clears preferences and shows login. */
    @Test
    public void logout() {
        logIn();
        // commit() writes registration_id at once, so logout finds the token it has to deactivate.
        app().getSharedPreferences("bluguard", 0).edit().putString("registration_id", "t1").commit();
        // A null old token means t1 is only added on the server.
        AppController.getInstance().updateRegistrationId("t1", null);
        TestSupport.idleUntil(() -> cloud.pushTokens(EMAIL).contains("t1"));
        // The value 3 is arbitrary; only the removal of final_accid on logout is checked.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("final_accid", 3).commit();
        DevicesActivity d = devices();
        menu(d, R.id.action_logout);
        // Logout finishes the list and starts LoginActivity at once, while deactivating the token
        // on the server finishes later.
        assertTrue(d.isFinishing());
        assertEquals(LoginActivity.class.getName(), next());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("final_accid"));
        SharedPreferences b = app().getSharedPreferences("bluguard", 0);
        assertFalse(b.getBoolean("logged_in", true) || b.contains("access_token") || b.contains("email"));
        TestSupport.idleUntil(() -> cloud.pushTokens(EMAIL).isEmpty());
    }

    /** The new push token replaces the old one on the cloud. */
    @Test
    public void pushTokenUpdate() {
        logIn();
        AppController.getInstance().updateRegistrationId("t1", null);
        TestSupport.idleUntil(() -> cloud.pushTokens(EMAIL).contains("t1"));
        // Passing t1 as the old token makes the server swap it, so the set must be exactly {t2}.
        AppController.getInstance().updateRegistrationId("t2", "t1");
        TestSupport.idleUntil(() -> cloud.pushTokens(EMAIL).equals(Set.of("t2")));
    }

    /** An expired access token is refreshed and the device list, edit, push token update and delete retried. */
    @Test
    public void expiredToken_refreshedAndRetried() throws Exception {
        // The server is restarted with 1-second tokens, and cloud(int) registers the account
        // again.
        cloud(1);
        cloud.associate(EMAIL, "DEV1", "Home", "10.0.0.5", "8000", "30");
        logIn();
        // Each 1100 ms sleep outlasts the 1-second lifetime, so every following step starts with
        // an expired access token; the sleep is repeated because each refresh yields another
        // 1-second token.
        Thread.sleep(1100);
        ListView lv = devices().findViewById(R.id.lvDevices);
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 1);
        Thread.sleep(1100);
        EditDeviceActivity e = editor(accId("DEV1"));
        ((EditText) e.findViewById(R.id.etName)).setText("Hall");
        ((EditText) e.findViewById(R.id.etPassword)).setText("1234");
        menu(e, R.id.action_save);
        TestSupport.idleUntil(e::isFinishing);
        assertEquals("Hall", cloud.deviceName("DEV1"));
        Thread.sleep(1100);
        AppController.getInstance().updateRegistrationId("t1", null);
        TestSupport.idleUntil(() -> cloud.pushTokens(EMAIL).contains("t1"));
        Thread.sleep(1100);
        // Deleting is the last of the four retried operations, after the list fetch, the edit and
        // the push token update.
        delete(editor(accId("DEV1")));
        assertNull(cloud.ownerOf("DEV1"));
    }

    /** A rejected refresh logs out to LoginActivity from the device list, the device editor and the push token update. */
    @Test
    public void rejectedRefresh_logsOut() throws Exception {
        logIn();
        // The device is added only locally, so the editor has a row to open after logout.
        int id = addLocal("DEV1");
        // A new server replaces the one that issued the current tokens, and the test expects the
        // refresh attempt against it to be rejected.
        cloud(3600);
        DevicesActivity d = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        TestSupport.idleUntil(d::isFinishing);
        // The refusal of the refresh is reported with this toast before the switch to
        // LoginActivity.
        assertEquals("Session expired. Please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next());
        assertFalse(AppController.getInstance().getLoggedIn());
        // The editor still opens from the local row after logout; saving is what hits the rejected
        // refresh.
        EditDeviceActivity e = editor(id);
        menu(e, R.id.action_save);
        TestSupport.idleUntil(e::isFinishing);
        assertEquals(LoginActivity.class.getName(), next());
        AppController.getInstance().updateRegistrationId("t1", null);
        // next() runs inside the wait, so intents are consumed until a LoginActivity start is
        // seen.
        TestSupport.idleUntil(() -> LoginActivity.class.getName().equals(next()));
    }

    /** HTTPS through the app's queue refuses a self-signed server; a null or empty chain is refused. */
    @Test
    public void https_untrustedServerRefused() throws Exception {
        // The PKCS12 store sits in its own temp directory; deleteOnExit works in reverse order of
        // registration, so the file is removed before its directory.
        java.nio.file.Path ks = Files.createTempDirectory("tls").resolve("ks.p12");
        ks.getParent().toFile().deleteOnExit();
        ks.toFile().deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "s", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext serverCtx = SSLContext.getInstance("TLS");
        serverCtx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back when building the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCtx));
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            // A client that trusts exactly this store gets 200, which shows the server works and
            // that the later failure comes from trust alone.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext own = SSLContext.getInstance("TLS");
            own.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setSSLSocketFactory(own.getSocketFactory());
            assertEquals(200, con.getResponseCode());

            String[] response = new String[1];
            VolleyError[] error = new VolleyError[1];
            // The same request through the app's queue uses the app's trust settings, not this
            // store.
            AppController.getInstance().getRequestQueue().add(new StringRequest(Request.Method.GET, url,
                    r -> response[0] = r, err -> error[0] = err));
            TestSupport.idleUntil(() -> response[0] != null || error[0] != null);
            assertNull(response[0]);
            // The message argument prints the actual cause if the check fails.
            assertTrue(String.valueOf(error[0].getCause()), error[0].getCause() instanceof SSLException);
        } finally {
            server.stop(0);
        }
        PubKeyManager m = new PubKeyManager();
        // PubKeyManager is tested directly: a null chain and a zero-length chain each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> m.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> m.checkServerTrusted(new X509Certificate[0], "RSA"));
    }

    /**
     * Stops any earlier instance before binding port 18080 again, and registers the account before
     * start so a login never races the setup.
     */
    private void cloud(int tokenSeconds) throws Exception {
        if (cloud != null) {
            cloud.stop();
        }
        cloud = new CloudStandIn(18080, tokenSeconds);
        cloud.addAccount(EMAIL, PW);
        cloud.start();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when no start is pending; each call removes one intent from the queue.
     */
    private static String next() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Does not wait: refusals checked before sending show up at once, and the server's replies
     * still need idling.
     */
    private static LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etEmail)).setText(email);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    /**
     * Waits until LoginActivity finishes, which happens only on a successful login, then returns
     * the class that was started.
     */
    private static String logIn() {
        LoginActivity a = login(EMAIL, PW);
        TestSupport.idleUntil(a::isFinishing);
        return next();
    }

    private static void reset(ResetPasswordActivity r, String email) {
        ((EditText) r.findViewById(R.id.etEmail)).setText(email);
        r.findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * The listener is registered before the activity is built so the first fetch is not missed; it
     * sets the flag on any finished request with DevicesTag, success or error, and is never
     * removed from the queue.
     */
    private static DevicesActivity devices() {
        boolean[] fetched = {false};
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(
                r -> fetched[0] |= DevicesActivity.DevicesTag.equals(r.getTag()));
        DevicesActivity d = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        TestSupport.idleUntil(() -> fetched[0]);
        return d;
    }

    private static EditDeviceActivity editor(int accId) {
        return Robolectric.buildActivity(EditDeviceActivity.class, new Intent(app(), EditDeviceActivity.class)
                .putExtra("editing", true).putExtra("account_id", accId)).setup().get();
    }

    /**
     * A PopupMenu supplies a real Menu for the activity to inflate its options into; the item is
     * then selected by id, and findItem returns null for an id that is absent.
     */
    private static void menu(Activity a, int id) {
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(m.findItem(id));
    }

    private static void fill(Activity e, String name, String deviceId, String ip, String pw) {
        ((EditText) e.findViewById(R.id.etName)).setText(name);
        ((EditText) e.findViewById(R.id.etDeviceId)).setText(deviceId);
        ((EditText) e.findViewById(R.id.etLocalIp)).setText(ip);
        ((EditText) e.findViewById(R.id.etPassword)).setText(pw);
    }

    /**
     * Confirms the dialog that the delete action opens, then waits for the editor to finish and
     * checks the success toast.
     */
    private static void delete(EditDeviceActivity e) {
        menu(e, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(e::isFinishing);
        assertEquals("Device Deleted Successfully.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null unless the latest dialog is an AlertDialog that is still showing, so other
     * dialogs and dismissed ones read as null.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /**
     * Writes the row straight through DatabaseHelper, so the server never learns of this device;
     * the id is read back by device id.
     */
    private static int addLocal(String deviceId) {
        AccountSpec a = new AccountSpec();
        a.setDeviceId(deviceId);
        a.setName("Old");
        a.setLocalIp("10.0.0.9");
        a.setPort("8000");
        a.setPw("1234");
        a.setTimeout("30");
        new DatabaseHelper(app()).addAccount(a);
        return accId(deviceId);
    }

    /**
     * findAccount returns null for an unknown id, so calling this after deletion throws
     * NullPointerException.
     */
    private static int accId(String deviceId) {
        return new DatabaseHelper(app()).findAccount(deviceId).getAccId();
    }

    /**
     * Zones and lights are linked to an account by selectedId, so counting matches per row id.
     */
    private static long zones(int accId) {
        return new ZoneDatabaseHandler(app()).getZone().stream().filter(z -> z.getSelectedId() == accId).count();
    }

    private static long lights(int accId) {
        return new LightDatabaseHandler(app()).getLight().stream().filter(l -> l.getSelectedId() == accId).count();
    }
}

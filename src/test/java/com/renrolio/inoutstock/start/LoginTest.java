/*
 * Runs LoginActivity against a WmsStubServer on a free local port, with the licence granted first
 * so the login screen is usable. setUp registers one server user and points SyncPrefs at the
 * server; tearDown closes any MainActivity a test opened and stops the server. Each step fills the
 * user and password fields and clicks the login button, then polls for a toast, for the screen to
 * finish, or for a dialog, because the login result arrives asynchronously. After a finished
 * login, the started-activity queue is drained and MainActivity is launched from the intent found
 * there.
 */
package com.renrolio.inoutstock.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.LocalAdminPrefs;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.renrolio.inoutstock.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wmsstub.WmsStubServer;

/**
 * LoginActivity against the WMS stand-in server. Online: a wrong password is refused, the right one opens
 * MainActivity and, with "remember password" ticked, the next login screen is filled in. Local standalone (offered
 * when the server says the device is not bound): the first use creates the local admin, later logins verify it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Created in every setUp and stopped in every tearDown.
     */
    private WmsStubServer server;
    /**
     * Set only when a test launches MainActivity, so tearDown may pass null, which
     * StartScreens.close ignores.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.grantLicence();
        // Port 0 lets the server pick a free port; server.port() reads it back to build the base
        // URL.
        server = WmsStubServer.start(0);
        server.addUser("zhang", "pw123456", "admin");
        SyncPrefs.setBaseUrl(AppHost.app(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        StartScreens.close(main);
        server.stop();
    }

    @Test
    public void onlineLoginRefusesAWrongPasswordThenOpensMainAndRemembersThePassword() throws Exception {
        LoginActivity login = AppHost.start(LoginActivity.class);
        CheckBox remember = login.findViewById(R.id.cb_remember_password);
        // Starts unticked, so the filled fields checked at the end can only come from this test's
        // login.
        assertFalse(remember.isChecked());

        submit(login, "zhang", "wrong-pw");
        assertTrue(AppHost.waitUntil(() -> login.getString(R.string.login_error_invalid_credentials)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000L));
        assertFalse(login.isFinishing());
        // The refused attempt must leave no session behind.
        assertFalse(SyncPrefs.isLoggedIn(login));

        // Ticked before the correct login so the credentials are stored along with that login.
        remember.setChecked(true);
        submit(login, "zhang", "pw123456");
        assertTrue(AppHost.waitUntil(login::isFinishing, 10_000L));
        assertTrue(SyncPrefs.hasValidRemoteSession(login));
        assertEquals("zhang", SyncPrefs.getLoginUser(login));
        // Kept in the field so tearDown destroys it.
        main = openStarted(MainActivity.class);
        assertFalse(main.get().isFinishing());
        assertNotNull(main.get().findViewById(R.id.bottom_nav));

        // A new LoginActivity, not the finished one, so the filled fields must come from the saved
        // preferences.
        LoginActivity again = AppHost.start(LoginActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remember_password)).isChecked());
        assertEquals("zhang", text(again, R.id.et_user));
        assertEquals("pw123456", text(again, R.id.et_pwd));
    }

    @Test
    public void unboundDeviceOffersLocalAdminCreatedOnFirstUseThenVerified() throws Exception {
        // With the device unbound, a valid online login ends in the standalone offer instead of a
        // remote session.
        server.setDeviceBinding("unbound");

        LoginActivity first = switchToLocal();
        // No local admin exists yet, so the button offers to create one.
        assertEquals(first.getString(R.string.login_local_create), text(first, R.id.btn_login));
        submit(first, "admin", "12345");
        // The five-character password is refused at once with the minimum-length toast, and no
        // local admin is stored.
        AppHost.idle(0);
        assertEquals(first.getString(R.string.login_local_password_min), ShadowToast.getTextOfLatestToast());
        assertFalse(LocalAdminPrefs.isConfigured(first));
        submit(first, "admin", "admin123");
        assertTrue(AppHost.waitUntil(first::isFinishing, 10_000L));
        assertEquals(first.getString(R.string.login_local_setup_success), ShadowToast.getTextOfLatestToast());
        assertTrue(SyncPrefs.isLocalStandaloneSession(first));
        main = openStarted(MainActivity.class);
        assertFalse(main.get().isFinishing());
        // Closed here rather than in tearDown because main is reassigned by the later login.
        StartScreens.close(main);
        SyncPrefs.clearSession(AppHost.app()); // logged out, as the Me tab does

        // The server still reports the device unbound, so the offer appears again, this time with
        // the local admin already configured.
        LoginActivity later = switchToLocal();
        assertEquals(later.getString(R.string.login_local_sign_in), text(later, R.id.btn_login));
        // The stored admin name prefills the user field.
        assertEquals("admin", text(later, R.id.et_user));
        submit(later, "admin", "admin999");
        assertTrue(AppHost.waitUntil(() -> later.getString(R.string.login_local_invalid_credentials)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000L));
        assertFalse(later.isFinishing());
        // The wrong local password leaves no session of any kind.
        assertFalse(SyncPrefs.isLoggedIn(later));
        submit(later, "admin", "admin123");
        assertTrue(AppHost.waitUntil(later::isFinishing, 10_000L));
        assertTrue(SyncPrefs.isLocalStandaloneSession(later));
        main = openStarted(MainActivity.class);
        assertFalse(main.get().isFinishing());
    }

    /** An online login of a server user on this unbound device, and the offered switch to standalone accepted. */
    private LoginActivity switchToLocal() throws Exception {
        LoginActivity login = AppHost.start(LoginActivity.class);
        submit(login, "zhang", "pw123456");
        String offer = login.getString(R.string.login_local_prompt_message);
        Dialog[] prompt = new Dialog[1];
        // Each poll captures the latest dialog and succeeds only for a showing AlertDialog whose
        // message view holds the standalone offer text, so unrelated dialogs are passed over until
        // the offer appears.
        boolean offered = AppHost.waitUntil(() -> (prompt[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog
                && prompt[0].isShowing() && prompt[0].findViewById(android.R.id.message) != null
                && offer.contentEquals(((TextView) prompt[0].findViewById(android.R.id.message)).getText()), 10_000L);
        assertTrue("standalone not offered; toast: " + ShadowToast.getTextOfLatestToast(), offered);
        ((AlertDialog) prompt[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals(login.getString(R.string.login_local_header), text(login, R.id.tv_login_header));
        return login;
    }

    private static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Starts, as Android would, the last screen of the given class the app asked for. */
    private static <T extends android.app.Activity> ActivityController<T> openStarted(Class<T> cls) throws Exception {
        // Unlike the helper in DeviceAuthTest, this drains the whole queue and keeps the last
        // matching intent.
        Intent found = null;
        Intent next;
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        assertNotNull(cls.getSimpleName() + " was not started", found);
        // setup() takes the activity through create, start and resume; the 50 ms idle then runs
        // the work it posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, found).setup();
        AppHost.idle(50);
        return controller;
    }
}

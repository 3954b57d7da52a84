/*
 * Drives LoginActivity on a fresh Host. logIn fills in e-mail, password and subscription number,
 * taps the button and waits for the toast; the tests then read the stored login from the user
 * preferences through prefs. The tests cover a granted login, a refused one, an unreachable server
 * and the demo button.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.LoginAction;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.stubs.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Host host;
    /**
     * Set by start and used by logIn and by the finishing checks.
     */
    private LoginActivity login;

    /** Login granted: it is stored, announced, and closes the screen after the delay. */
    @Test
    public void grantedLoginIsStoredAndClosesTheScreen() throws Exception {
        start();
        // The granted toast is the app's success string. The three stored values are joined with
        // spaces so one assert compares them all.
        logIn("secret2", host.app.getString(R.string.login_successfull));
        assertEquals("ben@example.com secret2 S-1", prefs(LoginAction.USER_EMAIL) + " "
                + prefs(LoginAction.USER_PASSWORD) + " " + prefs(LoginAction.USER_SUBSCRIPTION_NUMBER));
        // The screen stays open until the configured close delay has passed; the extra 500 covers
        // the run.
        assertFalse(login.isFinishing());
        host.run(host.app.getResources().getInteger(R.integer.validate_always_login_close_delay) + 500);
        assertTrue(login.isFinishing());
    }

    /** Login refused: the login is cleared; server unreachable: it is kept; the toast says why. */
    @Test
    public void refusedLoginIsClearedUnreachableKept() throws Exception {
        start();
        logIn("wrong", "Unknown e-mail or wrong password.");
        // prefs returns null for a missing key, so "" means the e-mail is stored empty, not
        // removed.
        assertEquals("", prefs(LoginAction.USER_EMAIL));
        // With the server stopped, the second attempt cannot reach it; finally restarts the
        // server.
        PublisherServer.start().stop();
        try {
            logIn("secret2", host.app.getString(R.string.no_network));
        } finally {
            PublisherServer.start();
        }
        // The password from the unreachable attempt is kept, although it was never checked.
        assertEquals("secret2", prefs(LoginAction.USER_PASSWORD));
        host.run(1500);
        // Neither failure closes the screen.
        assertFalse(login.isFinishing());
    }

    /** Demo button: it downloads the customer's newest demo issue and opens it in the reader. */
    @Test
    public void demoButtonOpensTheNewestDemo() throws Exception {
        start().findViewById(R.id.login_demo_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SpreadActivity, 20000));
        // The newest demo for north is catalog 106, stored in the database before the reader
        // opens.
        assertTrue(DatabaseHelper.getDatabaseHelper(host.app).getCatalog("north", 106) != null);
    }

    private LoginActivity start() throws Exception {
        host = new Host(true);
        host.startActivity(new Intent(host.app, LoginActivity.class));
        return login = host.top();
    }

    private String prefs(String key) {
        // Mode 0 is MODE_PRIVATE; the null default tells a missing key apart from an empty value.
        return host.app.getSharedPreferences(LoginAction.USER_PREFERENCES, 0).getString(key, null);
    }

    private void logIn(String password, String toast) throws Exception {
        // Clears earlier toasts, so getLatestToast becomes non-null only for this attempt's reply.
        ShadowToast.reset();
        ((TextView) login.findViewById(R.id.login_email)).setText("ben@example.com");
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        ((TextView) login.findViewById(R.id.login_subscription_number)).setText("S-1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 15000));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}

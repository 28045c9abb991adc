/*
 * Signs in through the real form against the server that AppTestCase starts and checks what
 * LoginActivity leaves behind. That covers the intent it starts, the default preferences, the
 * saved reports, the remembered form, the toasts for refused sign-ins, and the extras that make it
 * finish at once.
 */
package al.logic.android.mcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void signInSavesTheUserAndOpensTheMenu() {
        Intent menu = nextStarted(signIn("demo", "demo123", false));
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("demo", menu.getStringExtra("al.logic.mcore.username"));
        assertEquals("7", menu.getStringExtra("user_id"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("Demo", prefs.getString("al.logic.mcore.company_name", null));
        assertEquals("demo", prefs.getString("al.logic.mcore.username", null));
        assertEquals("7", prefs.getString("user_id", null));
        // The demo user's ten reports survive the round trip through saveReports and getReports.
        assertEquals(10, SettingsManager.getReports(RuntimeEnvironment.getApplication()).size());
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoReportsAreRefused() {
        assertNull(nextStarted(signIn("demo", "wrong", false)));
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // An empty password is stopped in the click handler before any request. The button stays
        // enabled, so signIn's wait returns at once.
        assertNull(nextStarted(signIn("demo", "", false)));
        assertEquals("Enter your user name and password.", ShadowToast.getTextOfLatestToast());
        // guest is accepted but has no usable report lines, which gives NO_PERMS.
        assertNull(nextStarted(signIn("guest", "guest1", false)));
        assertEquals("You have no reports.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedUserFindsTheFormFilledAndLogoutClearsThePassword() {
        signIn("demo", "demo123", true);
        // A fresh activity fills the form from the remembered values in onCreate.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("demo", again.usernameInput.getText().toString());
        assertEquals("demo123", again.passwordInput.getText().toString());
        assertTrue(again.rememberInput.isChecked());

        // A LOGOUT start keeps the username but not the password.
        Intent logout = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("LOGOUT", true);
        LoginActivity afterLogout = Robolectric.buildActivity(LoginActivity.class, logout).setup().get();
        assertEquals("demo", afterLogout.usernameInput.getText().toString());
        assertEquals("", afterLogout.passwordInput.getText().toString());

        // Signing in without remember clears the al.logic.mcore file, so the saved password is
        // gone.
        signIn("demo", "demo123", false);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("al.logic.mcore", Context.MODE_PRIVATE)
                .contains("al.logic.mcore.password"));
    }

    @Test
    public void exitExtrasFinish() {
        for (String extra : new String[] { "EXIT", "EXIT_FOR_VERSION" }) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra(extra, true);
            // create() alone is enough, because finish() is called inside onCreate. The normal
            // start below must not finish.
            assertTrue(extra, Robolectric.buildActivity(LoginActivity.class, intent).create().get().isFinishing());
        }
        assertFalse(Robolectric.setupActivity(LoginActivity.class).isFinishing());
    }
}

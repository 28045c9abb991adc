/*
 * Robolectric tests of the settings screen and of the password form it opens. openSettings starts
 * SettingsActivity directly with the signed-in flag and a user name. openPasswordForm clicks the
 * change-password entry and builds the PasswordConfigActivity that click starts. submit fills in
 * the form, waits for the result dialog, and returns its text. One test checks that choosing
 * Albanian changes the menu labels, the title and the chart's axis names. The others check a
 * successful password change and the refusals.
 */
package al.logic.android.mcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import al.logic.android.mcore.menufragments.PasswordConfigFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The language setting and the password change. */
public class SettingsTest extends AppTestCase {

    /**
     * SettingsActivity puts its SettingsFragment into android.R.id.content through the platform
     * fragment manager, not the support one.
     */
    public static SettingsFragment openSettings(boolean logged) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.LOGGED_KEY, logged).putExtra("al.logic.mcore.username", "demo");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void choosingAlbanianGivesAlbanianTitlesAndSendsSq() {
        SettingsFragment settings = openSettings(false);
        // When opened without the signed-in flag, the screen has no change_password entry.
        assertNull(settings.findPreference("change_password"));
        ((ListPreference) settings.findPreference("user_lang")).setValue("sq");

        subscribed = true;
        MenuActivity menu = openMenu();
        // Label 0 and the toolbar title are both Albanian once user_lang is "sq".
        assertEquals("Shitjet sipas pikave", menu.labels[0]);
        assertEquals("Shitjet sipas pikave", menu.toolbar.getTitle().toString());
        // Row 9 is the tenth drawer entry, and its chart script must end with the Albanian axis
        // names "Xhiro" and "Fatura".
        String script = awaitScript(showRow(menu, 9), "javascript:createChartColumn(");
        assertTrue(script.endsWith(",\"Xhiro\",\"Fatura\" )"));
    }

    public PasswordConfigFragment openPasswordForm() {
        SettingsFragment settings = openSettings(true);
        // Clicks position 1 of the preference list; the next lines check that this click started
        // PasswordConfigActivity.
        settings.getPreferenceScreen().onItemClick(null, null, 1, 1);
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(PasswordConfigActivity.class.getName(), intent.getComponent().getClassName());
        PasswordConfigActivity activity = Robolectric.buildActivity(PasswordConfigActivity.class, intent).setup().get();
        return (PasswordConfigFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The dialog shown before the click is remembered, so waiting stops only at a newer dialog
     * that is not the progress dialog. The returned text is the last entry of dialogMessages.
     */
    public static String submit(PasswordConfigFragment form, String old, String password, String confirm) {
        Dialog before = ShadowDialog.getLatestDialog();
        form.oldPasswordInput.setText(old);
        form.newPasswordInput.setText(password);
        form.confirmPasswordInput.setText(confirm);
        form.confirmButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != form.progressDialog);
        return dialogMessages().get(dialogMessages().size() - 1);
    }

    @Test
    public void changedPasswordIsKeptAndTheOldOneNoLongerSignsIn() {
        nextStarted(signIn("demo", "demo123", true));
        PasswordConfigFragment form = openPasswordForm();
        assertEquals("Your password has been changed. Sign in again.", submit(form, "demo123", "fresh1", "fresh1"));
        // The new password is written to shared preferences after the reply arrives, so the test
        // waits for "fresh1" to appear under the stored password key.
        await(() -> "fresh1".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("al.logic.mcore", Context.MODE_PRIVATE).getString("al.logic.mcore.password", null)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click so that the LoginActivity start can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(form.getActivity()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("LOGOUT", false));

        // After the change, signing in with the old password starts nothing and shows the
        // wrong-credentials toast.
        assertNull(nextStarted(signIn("demo", "demo123", false)));
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordFormRefusesEmptyMismatchedAndWrongOldPasswords() {
        signIn("demo", "demo123", false);
        PasswordConfigFragment form = openPasswordForm();
        // An empty password and mismatched confirmations are refused on the device itself, and the
        // null progressDialog confirms that no server call was made.
        assertEquals("Enter a new password.", submit(form, "demo123", "", ""));
        assertEquals("The new passwords differ.", submit(form, "demo123", "fresh1", "fresh2"));
        assertNull("no call was made", form.progressDialog);
        // The wrong old password gets past the local checks and is refused by the server instead.
        assertEquals("The server refused the change: check the old password.", submit(form, "wrong", "fresh1", "fresh1"));
    }
}

/*
 * Robolectric tests of MenuActivity, each opening a signed-in menu through the AppTestCase helpers
 * and checking one behaviour. They cover the report drawer with the fragment and title it shows,
 * the settings action, leaving with two back presses, the version check, and the notice shown
 * without a network. Each version test sets the versionDocument field before the menu opens. Those
 * tests poll with await, because the check runs in an AsyncTask held in versionTask.
 * openMenuController keeps the ActivityController so a test can pause and resume the menu, and
 * updateDialog finds the update prompt.
 */
package al.logic.android.mcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import al.logic.android.mcore.menufragments.SalesByCategoriesFragment;
import al.logic.android.mcore.menufragments.SalesByPointsFragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuActivityTest extends AppTestCase {

    @Test
    public void drawerListsTheReportsAndARowClickShowsItsReport() {
        MenuActivity menu = openMenu();
        // The expected labels fix the drawer order the other steps rely on: index 3 is "Sales by
        // category", and index 0 is the report shown before any click.
        assertEquals(Arrays.asList("Sales by points", "Daily sales", "Sales by hour", "Sales by category",
                "Sales by waiters", "Last bills", "Categories", "Turnover by day", "Waiters", "Best-selling articles"),
                Arrays.asList(menu.labels));
        // Without any click, the first entry's fragment and title are already in place once the
        // menu opens.
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SalesByPointsFragment);
        assertEquals("Sales by points", menu.toolbar.getTitle().toString());

        showRow(menu, 3);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SalesByCategoriesFragment);
        assertEquals(3, menu.menuList.getCheckedItemPosition());
        assertEquals("Sales by category", menu.toolbar.getTitle().toString());
        // Picking a row must also close the drawer, not only swap the fragment and check the row.
        assertFalse(menu.drawerLayout.isDrawerOpen(menu.drawerContainer));

        // The title is overwritten with "other" between save and restore, so the final assertion
        // only passes if the title is taken back from the saved Bundle.
        Bundle saved = new Bundle();
        menu.onSaveInstanceState(saved);
        menu.setTitle("other");
        menu.onRestoreInstanceState(saved);
        assertEquals("Sales by category", menu.toolbar.getTitle().toString());
    }

    @Test
    public void toolbarSettingsOpensTheSignedInSettings() {
        MenuActivity menu = openMenu();
        // performIdentifierAction returns true only when the toolbar menu handled the item, so
        // this also proves that the settings item exists.
        assertTrue(menu.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent settings = nextStarted(menu);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is told it was opened by a signed-in user, and is given that user's
        // name under the username extra key.
        assertTrue(settings.getBooleanExtra(SettingsActivity.LOGGED_KEY, false));
        assertEquals("demo", settings.getStringExtra("al.logic.mcore.username"));
    }

    @Test
    public void backPressedTwiceGoesToSignInWithExit() {
        MenuActivity menu = openMenu();
        // The first back press only warns with a toast and starts nothing; the second press starts
        // LoginActivity with EXIT set.
        menu.onBackPressed();
        assertEquals("Press back again to leave.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(menu));
        menu.onBackPressed();
        Intent login = nextStarted(menu);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("EXIT", false));
    }

    @Test
    public void optionalUpdateIsOfferedOncePerMenuAndYesOpensTheStore() {
        // With newest 2 and lowest 1, this document makes the menu offer an update that can be
        // declined.
        versionDocument = "<version><newest>2</newest><lowest>1</lowest></version>";
        ActivityController<MenuActivity> controller = openMenuController();
        MenuActivity menu = controller.get();
        // The check finishes on a background task, so the test waits until the YesNoDialog
        // fragment appears.
        await(() -> updateDialog(menu) != null);
        AlertDialog dialog = (AlertDialog) updateDialog(menu).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the Yes click posted to the main looper; without this, no store
        // intent would be started yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is a market URI naming the app's package id.
        assertEquals("market://details?id=al.logic.android.mcore", store.getDataString());

        // Pausing and resuming runs the check again; waiting for versionTask to finish ensures the
        // second check is complete before asserting that no prompt came back.
        controller.pause().resume();
        await(() -> menu.versionTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(updateDialog(menu));
    }

    @Test
    public void criticalUpdateSendsBackToSignIn() {
        // With newest 3 and lowest 2, the app is sent back to sign-in instead of being offered a
        // choice.
        versionDocument = "<version><newest>3</newest><lowest>2</lowest></version>";
        MenuActivity menu = openMenu();
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // EXIT_FOR_VERSION is what tells the sign-in screen why it was reopened.
        assertTrue(nextStarted(menu).getBooleanExtra("EXIT_FOR_VERSION", false));
    }

    @Test
    public void unreadableVersionDocumentOffersNoUpdate() {
        // A body that does not parse as a version document must end the check quietly: no prompt
        // and no started activity.
        versionDocument = "not a version document";
        MenuActivity menu = openMenu();
        await(() -> menu.versionTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(updateDialog(menu));
        assertNull(nextStarted(menu));
    }

    @Test
    public void noNetworkShowsTheNotice() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after sign-in has produced the menu intent, so only the menu
        // sees it missing.
        Intent intent = nextStarted(signIn("demo", "demo123", false));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        finishPage(menu);
        // A null versionTask shows that the version check was never started without a network.
        assertNull(menu.versionTask);
        assertTrue(dialogMessages().contains("Check your network connection."));
    }

    /**
     * Does the same sign-in and page wait as a test that opens the menu, but returns the
     * controller so lifecycle steps such as pause and resume can be driven afterwards.
     */
    public ActivityController<MenuActivity> openMenuController() {
        Intent intent = nextStarted(signIn("demo", "demo123", false));
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        finishPage(controller.get());
        return controller;
    }

    /**
     * Looks the prompt up by its "YesNoDialog" tag; gives null while no prompt is shown.
     */
    public static DialogFragment updateDialog(MenuActivity menu) {
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
    }
}

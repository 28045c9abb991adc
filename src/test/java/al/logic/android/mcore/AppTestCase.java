package al.logic.android.mcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReportServer;

/** Runs each test against the report server's stand-in, started on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public ReportServer server;
    /** A subscription is a purchase: off, as the stand-in answers, unless a test turns it on. */
    public boolean subscribed = false;
    /** The version document the stand-in serves; null keeps its data file's. */
    public String versionDocument = null;

    @Before
    public void startServer() throws IOException {
        server = new ReportServer(new File("stubs")) {
            @Override
            protected boolean hasSubscription(String kompaniname) {
                return subscribed;
            }

            @Override
            protected String versionDocument() throws IOException {
                return versionDocument != null ? versionDocument : super.versionDocument();
            }
        };
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Api.serverUrlKey, server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets background tasks and the main looper run until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Fills the sign-in form and presses the button; returns the form once its task is done. */
    public LoginActivity signIn(String username, String password, boolean remember) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.usernameInput.setText(username);
        login.passwordInput.setText(password);
        login.rememberInput.setChecked(remember);
        login.signInButton.performClick();
        await(() -> login.signInButton.isEnabled());
        return login;
    }

    /** Signs the demo user in and opens the menu that sign-in starts, its first report loaded. */
    public MenuActivity openMenu() {
        Intent intent = shadowOf(signIn("demo", "demo123", false)).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        finishPage(menu);
        return menu;
    }

    /** Clicks a drawer row and finishes the loading of the report page it shows. */
    public WebView showRow(MenuActivity menu, int position) {
        menu.menuList.performItemClick(null, position, position);
        return finishPage(menu);
    }

    /** Signals that the shown report's chart page finished loading, as the page would. */
    public static WebView finishPage(MenuActivity menu) {
        WebView web = shownWebView(menu);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /** The chart page of the report that the menu shows. */
    public static WebView shownWebView(MenuActivity menu) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        try {
            return (WebView) fragment.getClass().getField("webView").get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows that a page call passes first, as an array or as its JSON text. */
    public static JSONArray rows(String script, String prefix) throws JSONException {
        Object first = new JSONTokener(script.substring(prefix.length())).nextValue();
        return first instanceof JSONArray ? (JSONArray) first : new JSONArray((String) first);
    }

    /** Each row's key value against its number value, in the rows' order. */
    public static Map<String, Double> sums(JSONArray rows, String key, String value) throws JSONException {
        Map<String, Double> sums = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++)
            sums.put(rows.getJSONObject(i).getString(key), rows.getJSONObject(i).getDouble(value));
        return sums;
    }

    /** Waits for the page call that starts with prefix, such as "javascript:createChart(". */
    public static String awaitScript(WebView web, String prefix) {
        await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The messages of the dialogs shown so far, oldest first. */
    public static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return messages;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

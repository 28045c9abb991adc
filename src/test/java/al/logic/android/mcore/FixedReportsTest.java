/*
 * Drives each fixed report from its drawer row against the server that AppTestCase starts, with a
 * subscription on unless a test turns it off. Each test checks the chart function called on the
 * page and the rows it receives. Further tests cover leaving reports before their pages finish,
 * paging recent bills through the page's Android interface, the reply for a company without a
 * subscription, and a reply that is not JSON.
 */
package al.logic.android.mcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ReportServer;

/** Sales by points, daily, by hour, by category, by waiter and recent bills, each from its drawer row. */
public class FixedReportsTest extends AppTestCase {

    @Before
    public void subscribe() {
        subscribed = true;
    }

    @Test
    public void salesByPointsDrawsTheSumPerPoint() throws Exception {
        String prefix = "javascript:createChart(";
        // Row 0 is already shown after openMenu, so no click is needed. The call's last two
        // arguments name the key and value fields.
        String script = awaitScript(shownWebView(openMenu()), prefix);
        assertTrue(script.endsWith(", \"Njesi\", \"Xhiro\")"));
        assertEquals(Map.of("Bar", 4387.5, "Restorant", 11412.5, "Tarraca", 5462.5),
                sums(rows(script, prefix), "Njesi", "Xhiro"));
    }

    @Test
    public void dailySalesDrawsTheSumPerDay() throws Exception {
        String prefix = "javascript:createChartDate(";
        String script = awaitScript(showRow(openMenu(), 1), prefix);
        assertEquals(Map.of("2026-12-15", 6587.5, "2026-12-16", 7987.5, "2026-12-17", 6687.5),
                sums(rows(script, prefix), "Data", "Xhiro"));
    }

    @Test
    public void salesByHourDrawsEachHourWithSales() throws Exception {
        String prefix = "javascript:createChartHour(";
        Map<String, Double> hours = sums(rows(awaitScript(showRow(openMenu(), 2), prefix), prefix), "Ora", "Xhiro");
        // Only hours with sales appear, so the keys have gaps. A set makes their order irrelevant,
        // and the total is compared with a tolerance because the sums are doubles.
        assertEquals(new HashSet<>(Arrays.asList("8", "9", "12", "13", "14", "18", "19", "20", "21")), hours.keySet());
        assertEquals(21262.5, hours.values().stream().mapToDouble(Double::doubleValue).sum(), 0.001);
    }

    @Test
    public void salesByCategoryDrawsTheSumPerCategory() throws Exception {
        String prefix = "javascript:createChart(";
        String script = awaitScript(showRow(openMenu(), 3), prefix);
        assertEquals(Map.of("Embelsira", 3300.0, "Kafe", 1750.0, "Pije", 5562.5, "Ushqim", 10650.0),
                sums(rows(script, prefix), "Kategoria", "Xhiro"));
    }

    @Test
    public void salesByWaiterDrawsTheSumPerWaiter() throws Exception {
        String prefix = "javascript:createChart(";
        String script = awaitScript(showRow(openMenu(), 4), prefix);
        assertEquals(Map.of("Arben", 8650.0, "Blerina", 6237.5, "Dritan", 6375.0),
                sums(rows(script, prefix), "Kamarieri", "Xhiro"));
    }

    @Test
    public void reportsLeftBeforeTheirPagesLoadLetTheNextReportDraw() throws Exception {
        MenuActivity menu = openMenu();
        // Each click replaces the shown report before its page signals finished. The third report
        // must still reach its chart call.
        for (int row : new int[] { 4, 1 }) { // by waiter, then daily: their pages never finish
            menu.menuList.performItemClick(null, row, row);
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitScript(showRow(menu, 3), "javascript:createChart(");
    }

    @Test
    public void recentBillsComeTenAtATimeUntilAnEmptyPage() throws Exception {
        WebView web = showRow(openMenu(), 5);
        // The page's script reaches the fragment through the interface named Android. loadNextData
        // is invoked by reflection, the way the page would call it.
        Object page = shadowOf(web).getJavascriptInterface("Android");
        Method loadNextData = page.getClass().getMethod("loadNextData", String.class);
        loadNextData.setAccessible(true);
        String prefix = "javascript:shtoFaturat(";

        // A starting point later than every bill returns the newest ten, newest first: bill 15
        // down to bill 6.
        loadNextData.invoke(page, "2027-01-01 00:00:00");
        JSONArray first = rows(awaitScript(web, prefix), prefix);
        assertEquals(10, first.length());
        assertEquals(15, first.getJSONObject(0).getInt("NrFatures"));
        assertEquals("2026-12-17T21:00:00", first.getJSONObject(0).getString("Docdate"));
        assertEquals(6, first.getJSONObject(9).getInt("NrFatures"));

        // the page asks again from the last bill it shows
        web.loadUrl("about:blank");
        // Loading about:blank resets the last loaded URL, so awaitScript cannot match the first
        // page's call again. The T in Docdate is swapped for a space to fit queryDateFormat.
        loadNextData.invoke(page, first.getJSONObject(9).getString("Docdate").replace('T', ' '));
        JSONArray second = rows(awaitScript(web, prefix), prefix);
        // Five bills are left, 5 down to 1, fewer than a full page of ten.
        assertEquals(5, second.length());
        assertEquals(5, second.getJSONObject(0).getInt("NrFatures"));
        assertEquals(1, second.getJSONObject(4).getInt("NrFatures"));

        // Asking from the oldest bill ends in a finishedLoading call instead of more rows.
        loadNextData.invoke(page, second.getJSONObject(4).getString("Docdate").replace('T', ' '));
        awaitScript(web, "javascript:finishedLoading()");
    }

    @Test
    public void withoutASubscriptionTheMessageShowsAndNoChart() {
        // This is set before openMenu, because the server's hasSubscription reads the field on
        // each request.
        subscribed = false;
        MenuActivity menu = openMenu();
        await(() -> dialogMessages().contains(ReportServer.NO_SUBSCRIPTION));
        WebView web = shownWebView(menu);
        // The page is loaded with an empty document, and no javascript: call follows it.
        assertEquals("<html></html>", shadowOf(web).getLastLoadData().data);
        assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void anUnreadableReplyShowsTheErrorText() {
        // Sign-in uses the normal base URL first. Only afterwards is the base changed, so the
        // menu's report request gets a reply that is not JSON.
        android.content.Intent intent = nextStarted(signIn("demo", "demo123", false));
        // a reply that is not JSON: the stand-in's version document
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Api.serverUrlKey, server.baseUrl() + "VersionAndroid?reply=").commit();
        finishPage(Robolectric.buildActivity(MenuActivity.class, intent).setup().get());
        // The test waits for the English text of the unreadable-reply toast.
        await(() -> "The server's reply could not be read.".equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Turns a subscription on for every test, opens the menu as the demo user and clicks a drawer row.
 * Each test then checks the chart call that the report page receives: its function name, the rows
 * passed first and, for Top, the trailing labels and the row count.
 */
package al.logic.android.mcore;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import unnamed.MultiReportFragment;
import unnamed.TopReportFragment;

/** The Custom, Multi and Top reports, each from its drawer row. */
public class CustomReportsTest extends AppTestCase {

    @Before
    public void subscribe() {
        subscribed = true;
    }

    @Test
    public void customReportDrawsTheChartItsTypeNames() throws Exception {
        String prefix = "javascript:createChartPie(";
        // Row 6 is the Custom report. Its rows carry Type pie, which leads to createChartPie, and
        // their X to Y sums equal the by-category totals.
        JSONArray rows = rows(awaitScript(showRow(openMenu(), 6), prefix), prefix);
        assertEquals("pie", rows.getJSONObject(0).getString("Type"));
        assertEquals(Map.of("Embelsira", 3300.0, "Kafe", 1750.0, "Pije", 5562.5, "Ushqim", 10650.0),
                sums(rows, "X", "Y"));
    }

    @Test
    public void multiReportDrawsTwoSeries() throws Exception {
        MenuActivity menu = openMenu();
        String prefix = "javascript:createChartMultiColumn(";
        JSONArray rows = rows(awaitScript(showRow(menu, 8), prefix), prefix);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MultiReportFragment);
        assertEquals(Map.of("Arben", 8650.0, "Blerina", 6237.5, "Dritan", 6375.0), sums(rows, "X", "Y"));
        // Z carries the second series, one value for each X.
        assertEquals(Map.of("Arben", 5.0, "Blerina", 5.0, "Dritan", 5.0), sums(rows, "X", "Z"));
    }

    @Test
    public void topReportGetsNoMoreRowsThanItsExtra() throws Exception {
        MenuActivity menu = openMenu();
        String prefix = "javascript:createChartColumn(";
        String script = awaitScript(showRow(menu, 9), prefix);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopReportFragment);
        // The keys of the LinkedHashMap keep the reply's order. This checks both that the largest
        // group comes first and that exactly three rows arrived.
        assertEquals(Arrays.asList("Pice", "Birre", "Sallate"),
                Arrays.asList(sums(rows(script, prefix), "X", "Y").keySet().toArray()));
        assertEquals(8400.0, rows(script, prefix).getJSONObject(0).getDouble("Y"), 0);
        // The chart call ends with the two axis labels.
        assertTrue(script.endsWith(",\"Turnover\",\"Bills\" )"));
    }
}

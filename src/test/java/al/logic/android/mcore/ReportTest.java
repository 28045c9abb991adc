/*
 * Unit tests of Report: parsing a semicolon-separated line of exactly six fields, serializing it
 * back unchanged, and the order that compareReports gives to a list of reports.
 */
package al.logic.android.mcore;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void parseNeedsExactlySixFields() {
        // Five or seven fields both give null; the third field is the category and the sixth is
        // the rank.
        assertNull(Report.parse("a;b;c;d;e"));
        assertNull(Report.parse("a;b;c;d;e;1;g"));
        Report report = Report.parse("Shitjet;Sales;Kategoria;CustomPie;3;7");
        assertEquals("Kategoria", report.getCategory());
        assertEquals(7, report.getRank());
        assertEquals("Shitjet;Sales;Kategoria;CustomPie;3;7", report.serialize());
    }

    @Test
    public void fixedTypesComeFirstInTheirOrderThenByRank() {
        // The six Xhiro and FaturatEFundit types carry ranks 7, 5, 6, 4, 8, 9, yet they sort in a
        // fixed order regardless of rank. Only CustomPie (1), Top (2) and MultiColumn (3) are then
        // ordered by rank.
        String[] types = { "Top", "FaturatEFundit", "CustomPie", "XhiroPerKamarier", "XhiroPerNjesi", "MultiColumn",
                "XhiroPerOre", "XhiroDitore", "XhiroPerKategori" };
        int[] ranks = { 2, 9, 1, 8, 7, 3, 6, 5, 4 };
        List<Report> reports = new ArrayList<>();
        for (int i = 0; i < types.length; i++)
            reports.add(new Report("sq", "en", "", types[i], "", ranks[i]));
        // All ranks are distinct, so the expected order does not depend on how ties are broken.
        Collections.sort(reports, (r1, r2) -> r1.compareReports(r2));
        List<String> sorted = new ArrayList<>();
        for (Report report : reports)
            sorted.add(report.getType());
        assertEquals(Arrays.asList("XhiroPerNjesi", "XhiroDitore", "XhiroPerOre", "XhiroPerKategori", "XhiroPerKamarier",
                "FaturatEFundit", "CustomPie", "Top", "MultiColumn"), sorted);
    }

    @Test
    public void equalRanksCompareEqual() {
        // Two types outside the fixed list with the same rank compare as 0 in both directions, so
        // no type name breaks the tie.
        Report first = new Report("sq", "en", "", "CustomPie", "", 4);
        Report second = new Report("sq", "en", "", "MultiColumn", "", 4);
        assertEquals(0, first.compareReports(second));
        assertEquals(0, second.compareReports(first));
    }
}

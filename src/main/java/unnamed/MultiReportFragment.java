package unnamed;

import al.logic.android.mcore.menufragments.CustomReport;

/**
 * A two-series report: CustomReport's request, task and page, with the chart type that the
 * server's reply names (mline or multicolumn).
 */
public class MultiReportFragment extends CustomReport {

    public static MultiReportFragment newInstance(String companyName, String userId, String category, String type,
            String title) {
        MultiReportFragment fragment = new MultiReportFragment();
        fragment.setArguments(CustomReport.newInstance(companyName, userId, category, type, title).getArguments());
        fragment.setRetainInstance(true);
        return fragment;
    }
}

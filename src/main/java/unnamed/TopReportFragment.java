package unnamed;

import al.logic.android.mcore.menufragments.CustomReport;

/**
 * The groups with the largest turnover: CustomReport's request, task and page, sending the
 * report's extra, the number of rows wanted.
 */
public class TopReportFragment extends CustomReport {

    public static TopReportFragment newInstance(String companyName, String userId, String category, String type,
            String title, String extra) {
        TopReportFragment fragment = new TopReportFragment();
        fragment.setArguments(CustomReport.newInstance(companyName, userId, category, type, title).getArguments());
        fragment.getArguments().putString(extraKey, extra);
        fragment.setRetainInstance(true);
        return fragment;
    }
}

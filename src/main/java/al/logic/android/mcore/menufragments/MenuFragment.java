/*
 * Base class of the report screens. It holds the argument and preference keys and resource ids
 * that subclasses share, a factory that maps a datatype key to a fragment, and the abstract
 * loadReport that each screen implements.
 */
package al.logic.android.mcore.menufragments;

import al.logic.android.mcore.R;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class MenuFragment extends Fragment {

    public static final int errorTitleResId = 2131689505;
    public static final int cancelLabelResId = 2131689503;
    public static final int okLabelResId = 2131689504;

    public static final int reportUrlResId = R.string.url_wv_customReport;
    public static final int loadingMessageResId = 2131689507;

    public static final int emptyReportMessageResId = 2131689508;
    // datatype keys
    public static final String salesByPointsKey = "XhiroPerNjesi";
    public static final String salesByWaitersKey = "XhiroPerKamarier";
    public static final String salesByCategoriesKey = "XhiroPerKategori";
    public static final String salesByHoursKey = "XhiroPerOre";
    public static final String recentBillsKey = "FaturatEFundit";
    public static final String weeklySalesKey = "XhiroDitore";

    // preference keys
    public static final String debugPreferenceKey = "mcore_debug";
    /**
     * Bundle and preference keys. CustomReport reads companyNameKey, userIdKey and extraKey from
     * its arguments, and PasswordConfigFragment reads usernameKey from the default shared
     * preferences.
     */
    public static final String companyNameKey = "al.logic.mcore.company_name";
    public static final String usernameKey = "al.logic.mcore.username";
    public static final String reportExpiredKey = "report_expired";
    public static final String userIdKey = "user_id";
    public static final String extraKey = "extra";


    /**
     * Creates a new fragment based on the datatype key.
     *
     * @param datatypeKey
     * @return MenuFragment instance corresponding to the datatypeKey
     */
    public static MenuFragment createForType(String datatypeKey, Bundle args, String title) {
        // Returns null for any key outside the six cases. A null datatypeKey throws
        // NullPointerException at the String switch. The username is read from args but is not
        // passed to any factory.
        MenuFragment fragment = null;
        String companyName = args.getString(companyNameKey);
        String username = args.getString(usernameKey);
        String userId = args.getString(userIdKey);
        switch (datatypeKey) {
            case recentBillsKey:
                fragment = RecentBillsFragment.newInstance(companyName, userId, title);
                break;

            case salesByPointsKey:
                fragment = SalesByPointsFragment.newInstance(companyName, userId, title);
                break;

            case salesByWaitersKey:
                fragment = SalesByWaitersFragment.newInstance(companyName, userId, title);
                break;

            case salesByCategoriesKey:
                fragment = SalesByCategoriesFragment.newInstance(companyName, userId, title);
                break;

            case salesByHoursKey:
                fragment = SalesByHoursFragment.newInstance(companyName, userId, title);
                break;

            case weeklySalesKey:
                fragment = WeeklySalesFragment.newInstance(companyName, userId, title);
                break;
        }
        return fragment;
    }

    /**
     * Subclasses call this to fetch their data. A fragment with nothing to load may leave it
     * empty.
     */
    public abstract void loadReport();

}

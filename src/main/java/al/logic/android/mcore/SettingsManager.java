/*
 * Keeps the signed-in user's reports in the default preferences, one Report.serialize line each.
 */
package al.logic.android.mcore;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsManager {

	public static final String reportsKey = "reports";

	public static void saveReports(Context context, List<Report> reports) {
		StringBuilder lines = new StringBuilder();
		for (Report report : reports)
			lines.append(report.serialize()).append('\n');
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(reportsKey, lines.toString()).apply();
	}

	// lines that do not parse as a report are left out
	public static ArrayList<Report> getReports(Context context) {
		ArrayList<Report> reports = new ArrayList<Report>();
		for (String line : PreferenceManager.getDefaultSharedPreferences(context).getString(reportsKey, "").split("\n")) {
			Report report = Report.parse(line);
			if (report != null)
				reports.add(report);
		}
		return reports;
	}
}

/*
 * Puts the language saved under "user_lang" (sq or en) in force for a context's resources; with
 * no choice saved the device's language stays.
 */
package al.logic.android.mcore;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Language {

	public static void apply(Context context) {
		String language = PreferenceManager.getDefaultSharedPreferences(context).getString("user_lang", "not_selected");
		if (language.equals("not_selected"))
			return;
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(new Locale(language));
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}

/*
 * Where the report server is and how to call it: the base URL comes from the "server_url"
 * preference (default R.string.default_server_url), every call carries the control code, and
 * checkVersion reads the server's version document for this package.
 */
package al.logic.android.mcore;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Api {

	public static final String serverUrlKey = "server_url";

	public static String getServiceUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(serverUrlKey,
				context.getString(R.string.default_server_url));
	}

	public static String getCtl(Context context) {
		return context.getString(R.string.control_code);
	}

	/**
	 * Fills the controller with the newest and the lowest supported version codes of its package,
	 * read from the server's version document (&lt;version&gt;&lt;newest&gt;&lt;lowest&gt;).
	 */
	public static VersionController checkVersion(VersionController controller, Context context)
			throws IOException, URISyntaxException, XmlPullParserException {
		URI uri = new URI(Uri.parse(getServiceUrl(context) + "VersionAndroid").buildUpon()
				.appendQueryParameter("packagename", controller.packageName)
				.appendQueryParameter("ctl", getCtl(context)).build().toString());
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(DataRetriever.retrieve(uri.toString())));
		String tag = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG)
				tag = parser.getName();
			else if (event == XmlPullParser.END_TAG)
				tag = null;
			else if (event == XmlPullParser.TEXT && tag != null) {
				if (tag.equals("newest"))
					controller.newestVersionCode = Integer.parseInt(parser.getText().trim());
				else if (tag.equals("lowest"))
					controller.lowestVersionCode = Integer.parseInt(parser.getText().trim());
			}
		}
		return controller;
	}
}

/*
 * Small helpers shared by the activities and report fragments: logging, short messages and the
 * date formats of the report server's replies and requests.
 */
package al.logic.android.mcore;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Utils {

	// Docdate in the server's replies
	public static final String serverDateFormat = "yyyy-MM-dd'T'HH:mm:ss";
	// dates sent to the server, such as lastdate
	public static final String queryDateFormat = "yyyy-MM-dd HH:mm:ss";

	public static void log(String tag, String text) {
		Log.i(tag, text);
	}

	public static void logDebug(String tag, String text) {
		Log.d(tag, text);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static String formatCalendar(GregorianCalendar calendar) {
		return formatDate(calendar.getTime(), queryDateFormat);
	}

	public static Date parseDate(String text, String format) throws ParseException {
		return new SimpleDateFormat(format, Locale.US).parse(text);
	}

	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format, Locale.US).format(date);
	}
}

/*
 * Fetches a report server reply: a GET on the given URL, or a POST of a form that carries
 * passwords, which stay out of the URL; the body read as UTF-8 text.
 */
package al.logic.android.mcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataRetriever {

	public static final int TIMEOUT_MS = 15000;

	public static String retrieve(String url) throws IOException {
		return retrieve(url, null);
	}

	/** Posts form, an encoded query such as "UserName=a&Password=b", when it is not null. */
	public static String retrieve(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}

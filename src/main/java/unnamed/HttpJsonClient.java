package unnamed;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends form parameters to the backend and reads its JSON answer.
 */
public class HttpJsonClient {
	private static final String TAG = HttpJsonClient.class.getName();
	private static final String DEFAULT_BACKEND = "http://203.0.113.10:8080";

	/**
	 * The backend's address: the system property mapmystress.backend, else the production server.
	 */
	public static String backend() {
		return System.getProperty("mapmystress.backend", DEFAULT_BACKEND);
	}

	/**
	 * Sends the parameters form-encoded, in the body of a POST or the query of a GET, and returns
	 * the answer as a JSONObject, or null when the request or the parsing fails.
	 */
	public JSONObject request(String url, String method, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair param : params) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
				// A null value is sent as an empty one, as "name=".
				if (param.getValue() != null)
					form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}

			// Any method other than exactly "POST" sends the form in the query string. With no
			// parameters, the URL ends in "?".
			boolean post = "POST".equals(method);
			connection = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
			connection.setRequestMethod(method);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}

			// getInputStream throws for an HTTP error status, which returns null like any other
			// failure.
			InputStream in = connection.getInputStream();
			// The \A delimiter makes the whole body one token. An empty body gives "", which
			// JSONObject rejects, so the result is null.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String body = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return new JSONObject(body);
		} catch (Exception e) {
			Log.e(TAG, url + ": " + e.toString());
			return null;
		} finally {
			// This runs on success and failure alike.
			if (connection != null)
				connection.disconnect();
		}
	}
}

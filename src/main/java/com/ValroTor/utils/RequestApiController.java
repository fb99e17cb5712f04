/*
 * Sends one HTTP request per construction and reports the outcome to a listener. The fullest
 * constructor stores its arguments, picks the listener, then either starts an AsyncHttpRequest on
 * the map's "url" entry or, when offline, reports at once. The background task turns the remaining
 * map entries into a form-encoded string and sends it as a GET query or a POST body. It returns
 * the body on HTTP 200 and null otherwise. The request code and loading flag come back unchanged
 * on every callback, so one listener can tell its requests apart.
 */
package com.ValroTor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.ValroTor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RequestApiController {
	private boolean requestLoading;
	private int requestCode = 0;
	private String method;
	private String message;
	private Spanned messagespan;
	private AsyncTaskCompleteListener listener;
	private Map<String, String> map;
	private Activity context;

	/**
	 * Shorter constructors fill the missing trailing arguments with null, so the listener defaults
	 * to the activity and no custom message is set.
	 */
	public RequestApiController(Activity context, Map<String, String> map,
			boolean requestLoading, int requestCode, String method) {
		this(context, map, requestLoading, requestCode, method, null);
	}

	public RequestApiController(Activity context, Map<String, String> map,
			boolean requestLoading, int requestCode, String method,
			AsyncTaskCompleteListener listener) {
		this(context, map, requestLoading, requestCode, method, listener, null);
	}

	public RequestApiController(Activity context, Map<String, String> map,
			boolean requestLoading, int requestCode, String method,
			AsyncTaskCompleteListener listener, String message) {
		this(context, map, requestLoading, requestCode, method, listener,
				message, null);
	}

	public RequestApiController(Activity context, Map<String, String> map,
			boolean requestLoading, int requestCode, String method,
			AsyncTaskCompleteListener listener, String message,
			Spanned messagespan) {
		PreferenceManager.getDefaultSharedPreferences(context);
		this.map = map;
		this.context = context;
		this.requestLoading = requestLoading;
		this.requestCode = requestCode;
		this.method = method;
		this.message = message;
		this.messagespan = messagespan;
		// With no listener given, the activity itself must implement AsyncTaskCompleteListener, or
		// this cast throws ClassCastException.
		if (listener != null)
			this.listener = listener;
		else
			this.listener = (AsyncTaskCompleteListener) context;
		// Offline with the loading flag, the user sees a dialog and onError follows its OK;
		// offline without it, onTaskCompleted gets a null response straight away.
		if (AppUtils.isNetworkAvailable(context)) {

			new AsyncHttpRequest().execute(map.get("url"));
		} else {

			if (requestLoading) {
				showInternetNotAvailDialog(context
						.getString(R.string.connection_lost_message));
			} else
				this.listener.onTaskCompleted(null, requestLoading,
						requestCode);
		}
	}

	private void showInternetNotAvailDialog(String message) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.connection_error_title))
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Both the offline dialog and the failed-request dialog end here, so
						// onError always receives a null error.
						listener.onError(null, requestLoading, requestCode);
					}
				}).show();
	}

	public interface AsyncTaskCompleteListener {
		public void onTaskCompleted(String response, boolean requestLoading,
				int requestCode);

		public void onError(Object error, boolean requestLoading,
				int requestCode);
	}

	class AsyncHttpRequest extends AsyncTask<String, Void, String> {

		private static final char PARAMETER_DELIMITER = '&';
		private static final char PARAMETER_EQUALS_CHAR = '=';
		ProgressDialog pDialog;

		protected void onPreExecute() {
			if (requestLoading) {
				pDialog = new ProgressDialog(context);
				// A plain message wins over a spanned one; in the spanned case the dialog is
				// replaced by one that ProgressDialog.show has already displayed.
				if (message != null)
					pDialog.setMessage(message);
				else if (messagespan != null)
					pDialog = ProgressDialog.show(context, "", messagespan);
				else
					pDialog.setMessage("Loading...");
				// Not cancelable, so the dialog stays until onPostExecute dismisses it.
				pDialog.setCancelable(false);

				pDialog.show();
			}
			super.onPreExecute();
		}

		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;

			// The url entry is removed from the caller's own map so it is not sent as a parameter.
			map.remove("url");
			try {
				String postParameters;
				// For GET the query string is appended with no separator added, e.g. a base ending
				// in "?" plus "a=1&b=2".
				if (method.equals(AppConstant.M_GET)) {
					postParameters = createQueryStringForParameters(map);
					L.e("Requested URL >> " + params[0] + postParameters);

					URL url = new URL(params[0] + postParameters);
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();

				} else {
					URL url = new URL(params[0]);
					conn = (HttpURLConnection) url.openConnection();
					postParameters = createQueryStringForParameters(map);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					// Fixed-length streaming sends the body without buffering and expects exactly
					// this many bytes to be written.
					conn.setFixedLengthStreamingMode(postParameters.getBytes().length);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");

					PrintWriter out = new PrintWriter(conn.getOutputStream());
					out.print(postParameters);
					out.close();
					L.e("Requested URL >> " + params[0] + postParameters);
				}
				// Any status but 200, and any exception below, yields null, which onPostExecute
				// reports as a timeout.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return getContent(conn.getInputStream());
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String result) {
			if (requestLoading && pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (result != null) {

				try {
					System.out.println("Responce ---> " + result);

					// Exceptions thrown by the listener are caught and only printed, so a failing
					// handler does not end the task abnormally.
					listener.onTaskCompleted(result, requestLoading,
							requestCode);
				} catch (Exception e) {
					e.printStackTrace();

				}
			} else {

				showInternetNotAvailDialog(context
						.getString(R.string.connection_timeout));

			}
			super.onPostExecute(result);
		}

		public String createQueryStringForParameters(
				Map<String, String> parameters) {

			StringBuilder parametersAsQueryString = new StringBuilder();
			if (parameters != null) {

				boolean firstParameter = true;

				// Pairs follow the map's key iteration order; only values are URL-encoded, e.g.
				// {q: "a b"} gives "q=a+b".
				for (String parameterName : parameters.keySet()) {
					if (!firstParameter) {
						parametersAsQueryString
								.append(PARAMETER_DELIMITER);
					}

					parametersAsQueryString.append(parameterName)
							.append(PARAMETER_EQUALS_CHAR)
							.append(URLEncoder.encode(parameters.get(parameterName)));

					firstParameter = false;
				}
			}
			return parametersAsQueryString.toString();
		}

		private String getContent(InputStream is) throws IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String data = "";
			StringBuilder sb = new StringBuilder();

			// readLine drops line breaks, so a multi-line body comes back joined into one line.
			while ((data = br.readLine()) != null) {
				sb.append(data);
			}
			data = sb.toString();
			is.close();
			br.close();

			return data;
		}

	}
}

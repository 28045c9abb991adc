/*
 * Draws a sales-by-date chart in a WebView. onCreateView loads the weekly chart page and calls
 * loadReport, which starts a WeeklySalesTask for the SalesDateAndroid URL. The task parses the
 * JSON on a worker thread and spins until onPageFinished sets pageLoaded. onPostExecute then shows
 * an error or passes the array to the page's createChartDate. onDestroyView cancels the task,
 * which also stops the spin.
 */
package al.logic.android.mcore.menufragments;

import al.logic.android.mcore.Api;
import al.logic.android.mcore.DataRetriever;
import al.logic.android.mcore.MenuActivity;
import al.logic.android.mcore.R;
import al.logic.android.mcore.Utils;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

public class WeeklySalesFragment extends MenuFragment {

	public WeeklySalesTask dataTask;

	// Controls
	public WebView webView;
	public LinearLayout contentLayout;
	public ProgressBar progressBar;

	// State
	public volatile boolean pageLoaded = false;
	/**
	 * Static, so all instances share one title: the shortTitle from the most recent newInstance
	 * call.
	 */
	public static String title;

	public static WeeklySalesFragment newInstance(String companyName,
			String userId, String shortTitle) {
		title = shortTitle;

		WeeklySalesFragment fragment = new WeeklySalesFragment();
		Bundle args = new Bundle();
		args.putString("al.logic.mcore.company_name", companyName);
		args.putString("user_id", userId);
		// loadReport reads these two values back. setRetainInstance keeps this object across
		// configuration changes, so onCreateView can run on it again.
		fragment.setArguments(args);

		// Fragment setup
		fragment.setRetainInstance(true);

		return fragment;
	}

	@Override
	public void loadReport() {
		// Get ready to load new information
		contentLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// Load report data
		dataTask = new WeeklySalesTask();

		String companyName = getArguments().getString("al.logic.mcore.company_name");

		// Values are encoded by appendQueryParameter; company "Acme" sends
		// kompaniname=AcmeSalesByDate.
		Uri builder = Uri
				.parse(Api.getServiceUrl(getActivity())
						+ "SalesDateAndroid").buildUpon()
				.appendQueryParameter("kompaniname", companyName + "SalesByDate")
				.appendQueryParameter("userid",
						getArguments().getString("user_id"))
				.appendQueryParameter("ctl", Api.getCtl(getActivity()))
				.appendQueryParameter("lang", getString(R.string.language)).build();
		
		Utils.log("MCORE", "Url:" + builder.toString());

		// execute works once per AsyncTask, hence the new WeeklySalesTask created above.
		dataTask.execute(builder.toString());
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A retained instance can still hold true from the previous view. The reset forces the
		// task to wait for the page loaded below.
		pageLoaded = false;

		View view = inflater.inflate(R.layout.fragment_webview, container,
				false);		
		((MenuActivity) getActivity()).toolbar
				.setTitle(title);

		contentLayout = view.findViewById(R.id.layMain);
		progressBar = view.findViewById(R.id.progressBar);

		webView = view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				markPageLoaded();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return false;
			}
		});

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		// loadReport starts the download while this page loads. Whichever finishes last decides
		// when the chart is drawn.
		webView.loadUrl(getString(R.string.url_wv_weeklySales));
		loadReport();

		return view;
	}

	// //////////////////////////////////////////////////
	// Exit fragment
	// //////////////////////////////////////////////////
	@Override
	public void onDestroyView() {
		// cancel(true) makes isCancelled true, releasing the wait loop. A cancelled task gets
		// onCancelled rather than onPostExecute.
		if (dataTask != null)
			dataTask.cancel(true);

		super.onDestroyView();
	}

	// //////////////////////////////////////////////////
	// Thread methods
	// //////////////////////////////////////////////////

	public void markPageLoaded() {
		pageLoaded = true;
	}

	/**
	 * The volatile field lets this worker-thread read see markPageLoaded's write from the UI
	 * thread.
	 */
	public synchronized boolean isPageLoaded() {
		return pageLoaded;
	}

	// //////////////////////////////////////////////////
	// Data retriever
	// //////////////////////////////////////////////////
	public class WeeklySalesTask extends AsyncTask<String, Void, String> {

		/**
		 * Set by doInBackground and read by onPostExecute; AsyncTask guarantees the write is
		 * visible there.
		 */
		public boolean messageShown = false;

		@Override
		public String doInBackground(String... params) {

			try {

				String jsonData = DataRetriever.retrieve(params[0]);
				final JSONArray array = new JSONArray(jsonData);

				// A non-empty array whose first Mesazhi is not "Ka Abonim" is shown as a message.
				// An empty array goes on to be drawn. A missing Mesazhi throws, and the result is
				// null.
				if (array.length() > 0
						&& !array.getJSONObject(0).getString("Mesazhi")
								.equals("Ka Abonim")) {
					clearWebView();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								((MenuActivity) getActivity())
										.showErrorDialog(
												array.getJSONObject(0)
														.getString("Mesazhi"),
												getActivity());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

					messageShown = true;
				}

				// Spins the worker thread until onPageFinished sets pageLoaded, so createChartDate
				// is not called before the page defines it, or until onDestroyView cancels the task.
				while (!isPageLoaded() && !isCancelled()) {
					// Wait for the page to load
				}

				// The parsed array is serialized again; onPostExecute pastes it unquoted, so the
				// page receives an array, not a string.
				return array.toString();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public void onPostExecute(String data) {
			// After an error dialog, the spinner stays and the content stays hidden.
			if (messageShown)
				return;

			try {

				// null means the download, the parse or the key lookup threw.
				if (data == null) {
					Utils.showMessage(getActivity(), getResources().getString(
							R.string.dlg_error_serialization));
					progressBar.setVisibility(View.GONE);
					return;
				}

				// Display the UI
				progressBar.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				String jsChartString = "javascript:createChartDate("
						+ data.replace("%", "\\u0025") + ")";

				webView.loadUrl(jsChartString);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		}
	}

	public void clearWebView() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.loadData("<html></html>", "text/html", "utf-8");
			}
		});
	}
}

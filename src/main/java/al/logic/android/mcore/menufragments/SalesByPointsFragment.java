/*
 * Draws a sales-by-point chart in a WebView. onCreateView loads the chart page and calls
 * loadReport, which starts a PointsSalesTask for the service URL. The task downloads the JSON on a
 * worker thread, then waits until onPageFinished has set pageLoaded before it returns.
 * onPostExecute then either shows an error or calls the page's createChart through a javascript:
 * URL. onDestroyView cancels the task, which also ends the wait.
 */
package al.logic.android.mcore.menufragments;

import al.logic.android.mcore.Api;
import al.logic.android.mcore.DataRetriever;
import al.logic.android.mcore.Language;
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
import org.json.JSONObject;

public class SalesByPointsFragment extends MenuFragment {

	public PointsSalesTask dataTask;

	// Controls
	public WebView webView;
	public LinearLayout contentLayout;
	public ProgressBar progressBar;

	// State
	public volatile boolean pageLoaded = false;
	/**
	 * Static, so every instance shares it: the toolbar shows the shortTitle of the latest
	 * newInstance call.
	 */
	public static String title;

	public static SalesByPointsFragment newInstance(String companyName,
			String userId, String shortTitle) {
		title = shortTitle;

		SalesByPointsFragment fragment = new SalesByPointsFragment();
		Bundle args = new Bundle();
		args.putString("al.logic.mcore.company_name", companyName);
		args.putString("user_id", userId);
		// loadReport reads both strings back from these arguments. A retained instance survives
		// configuration changes, so onCreateView can run again on the same object.
		fragment.setArguments(args);

		// Fragment setup
		fragment.setRetainInstance(true);

		return fragment;
	}

	@Override
	public void loadReport() {
		// Passing true also deletes the disk cache files, not only the in-memory cache.
		webView.clearCache(true);

		// Get ready to load new information
		contentLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// Load report data
		dataTask = new PointsSalesTask();

		String companyName = getArguments().getString("al.logic.mcore.company_name");

		// appendQueryParameter encodes each value; company "Acme" gives
		// kompaniname=AcmeTurnoverByUnits.
		Uri builder = Uri
				.parse(Api.getServiceUrl(getActivity())
						+ "SalesByPointAndroid")
				.buildUpon()
				.appendQueryParameter("kompaniname",
						companyName + "TurnoverByUnits")
				.appendQueryParameter("userid",
						getArguments().getString("user_id"))
				.appendQueryParameter("ctl", Api.getCtl(getActivity()))
				.appendQueryParameter("lang", getString(R.string.language))
				.build();
	
		// An AsyncTask can be executed only once, hence the new PointsSalesTask on each call.
		dataTask.execute(builder.toString());
	}

	@Override
	@SuppressLint({ "NewApi", "InlinedApi" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Language.apply(getActivity());
		
		// A retained instance keeps its old value. Without this reset, the new task could skip the
		// wait and call createChart before the new page exists.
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

		webView.loadUrl(getString(R.string.url_wv_pointSales));

		loadReport();

		return view;
	}

	// //////////////////////////////////////////////////
	// Exit fragment
	// //////////////////////////////////////////////////
	@Override
	public void onDestroyView() {
		// cancel(true) interrupts the worker and makes isCancelled true, which ends the wait loop.
		// A cancelled task gets onCancelled instead of onPostExecute, so nothing is drawn into a
		// destroyed view.
		if (dataTask != null)
			dataTask.cancel(true);

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	// //////////////////////////////////////////////////
	// Thread methods
	// //////////////////////////////////////////////////

	public void markPageLoaded() {
		pageLoaded = true;
	}

	/**
	 * pageLoaded is volatile, so the write that markPageLoaded makes on the UI thread reaches the
	 * polling worker thread.
	 */
	public synchronized boolean isPageLoaded() {
		return pageLoaded;
	}

	// //////////////////////////////////////////////////
	// Data retriever
	// //////////////////////////////////////////////////
	public class PointsSalesTask extends AsyncTask<String, Void, String[]> {

		public boolean messageShown = false;

		@Override
		public String[] doInBackground(String... params) {

			try {

				String jsonData = DataRetriever.retrieve(params[0]);
				final JSONArray array = new JSONArray(jsonData);

				// A first object whose Mesazhi differs from "Ka Abonim" counts as a server
				// message. An empty array skips this test and is drawn. A first object without
				// Mesazhi throws, and the task ends with null.
				if (array.length() > 0
						&& !array.getJSONObject(0).getString("Mesazhi")
								.equals("Ka Abonim")) {
					// Called on the worker thread; clearWebView posts to the UI thread, since
					// WebView calls must run there.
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

				// The background thread spins here until onPageFinished sets pageLoaded, so the
				// chart call is never issued before the page that defines createChart exists, or
				// until onDestroyView cancels the task. It also runs after an error message was queued.
				while (!isPageLoaded() && !isCancelled()) {
					// Wait for the page to load
				}

				String[] response = { jsonData,
						"Njesi",
						"Xhiro" };
				return response;
			} catch (Exception e) {
				// Any failure in the download, the JSON parse or the key lookup yields null, which
				// onPostExecute reports as a serialization error.
				return null;
			}
		}

		@Override
		public void onPostExecute(String[] data) {
			// After an error dialog was queued, the views stay as loadReport left them: content
			// hidden, spinner showing.
			if (messageShown) {
				return;
			}

			try {

				if (data == null) {
					// Only the spinner is hidden; contentLayout stays GONE.
					Utils.showMessage(getActivity(), getResources().getString(
							R.string.dlg_error_serialization));
					progressBar.setVisibility(View.GONE);
					return;
				}

				// Display the UI
				progressBar.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				String escapedData = JSONObject.quote(data[0]).replace("%",
						"\\u0025");

				String jsChartString = "javascript:createChart(" + escapedData
						+ ", \"" + data[1] + "\", \"" + data[2] + "\")";

				webView.loadUrl(jsChartString);
			} catch (Exception e) {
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

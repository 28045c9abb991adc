/*
 * Draws a sales-by-waiter chart in a WebView. onCreateView loads the chart page and calls
 * loadReport, which starts a WaitersSalesTask for the SalesWaiterAndroid URL. The task fetches the
 * JSON on a worker thread and spins until onPageFinished sets pageLoaded. onPostExecute then shows
 * an error or calls the page's createChart through a javascript: URL. onDestroyView cancels the
 * task, which ends the spin as well.
 */
package al.logic.android.mcore.menufragments;

import al.logic.android.mcore.Api;
import al.logic.android.mcore.DataRetriever;
import al.logic.android.mcore.MenuActivity;
import al.logic.android.mcore.R;
import al.logic.android.mcore.Utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

public class SalesByWaitersFragment extends MenuFragment {

	public WaitersSalesTask dataTask;

	// Controls
	public WebView webView;
	public LinearLayout contentLayout;
	public ProgressBar progressBar;

	// State
	public volatile boolean pageLoaded = false;
	/**
	 * Static and shared by every instance; onCreateView shows whichever shortTitle the last
	 * newInstance call stored.
	 */
	public static String title;

	public static SalesByWaitersFragment newInstance(String companyName,
			String userId, String shortTitle) {
		title = shortTitle;

		SalesByWaitersFragment fragment = new SalesByWaitersFragment();
		Bundle args = new Bundle();
		args.putString("al.logic.mcore.company_name", companyName);
		args.putString("user_id", userId);
		// loadReport reads the company name and user id back from these arguments. Because the
		// instance is retained across configuration changes, onCreateView may run again on the
		// same object.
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
		dataTask = new WaitersSalesTask();

		String companyName = getArguments().getString("al.logic.mcore.company_name");

		// Each value is URL-encoded; company "Acme" becomes kompaniname=AcmeTurnoverByWaiters.
		Uri builder = Uri
				.parse(Api.getServiceUrl(getActivity())
						+ "SalesWaiterAndroid")
				.buildUpon()
				.appendQueryParameter("kompaniname",
						companyName + "TurnoverByWaiters")
				.appendQueryParameter("userid",
						getArguments().getString("user_id"))
				.appendQueryParameter("ctl", Api.getCtl(getActivity()))
				.appendQueryParameter("lang", getString(R.string.language))
				.build();
		
		Utils.log("MCORE", "Url:" + builder.toString());
		// A new task object is needed for every call, because an AsyncTask executes only once.
		dataTask.execute(builder.toString());

	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The retained instance may still hold true from an earlier page. Resetting it makes the
		// new task wait for the page reloaded below.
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

		// This loads the same chart page resource as the points report. loadReport then downloads
		// the data while the page is loading.
		webView.loadUrl(getString(R.string.url_wv_pointSales));

		loadReport();

		return view;
	}

	/**
	 * Builds a dialog with the message and no buttons. Creating and showing it needs the UI
	 * thread.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		builder.create().show();
	}

	// //////////////////////////////////////////////////
	// Exit fragment
	// //////////////////////////////////////////////////
	@Override
	public void onDestroyView() {
		// cancel(true) sets isCancelled, ending the wait loop. The cancelled task then receives
		// onCancelled, not onPostExecute.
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
	 * Because pageLoaded is volatile, the worker sees the UI thread's write from markPageLoaded.
	 */
	public synchronized boolean isPageLoaded() {
		return pageLoaded;
	}

	// //////////////////////////////////////////////////
	// Data retriever
	// //////////////////////////////////////////////////
	public class WaitersSalesTask extends AsyncTask<String, Void, String[]> {

		/**
		 * Written on the worker thread and read in onPostExecute; AsyncTask makes doInBackground's
		 * writes visible there.
		 */
		public boolean messageShown = false;
		
		@Override
		public String[] doInBackground(String... params) {

			try {

				String jsonData = DataRetriever.retrieve(params[0]);
				final JSONArray array = new JSONArray(jsonData);

				// The error branch runs only if the array is non-empty and the first object's
				// Mesazhi is not "Ka Abonim". If Mesazhi is missing, getString throws, and the
				// result is null.
				if (array.length() > 0
						&& !array.getJSONObject(0).getString("Mesazhi")
								.equals("Ka Abonim")) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// This already runs on the UI thread, yet clearWebView posts another
							// Runnable, so the page is emptied after this dialog is shown.
							clearWebView();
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

				// Busy-waits until the chart page reports onPageFinished, as createChart only exists
				// once that page is loaded, or until onDestroyView cancels the task.
				while (!isPageLoaded() && !isCancelled()) {
					// Wait for the page to load
				}

				// data[0] keeps the raw JSON text; the two constants become createChart's second
				// and third arguments.
				String[] response = { jsonData, "Kamarieri", "Xhiro" };
				return response;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public void onPostExecute(String[] data) {
			Utils.log("MCore", Boolean.toString(messageShown));
			
			// After an error dialog, nothing is drawn, and the spinner stays visible.
			if (messageShown)
				return;
			
			try {

				if (data == null) {
					Utils.showMessage(getActivity(), getResources().getString(
							R.string.dlg_error_serialization));
					// contentLayout stays GONE, so only the error message is left.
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
				webView.loadData("<html></html>", "text/html",
					"utf-8");
			}
		});
	}
}

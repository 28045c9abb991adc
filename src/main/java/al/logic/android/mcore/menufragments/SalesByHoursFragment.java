/*
 * Shows sales by hour as a chart in a WebView. The fragment reuses the category layout but loads
 * its own chart page. onCreateView starts that page load and calls loadReport, which builds the
 * SalesHoursAndroid URL and runs LoadHoursTask. The task fetches the JSON and waits until
 * onPageFinished sets pageLoaded. onPostExecute then passes the array directly as a JavaScript
 * literal to createChartHour. If the first item's "Mesazhi" is not "Ka Abonim", the page is
 * cleared and the message is shown in a dialog.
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

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class SalesByHoursFragment extends MenuFragment {

	public ProgressBar progressBar;
	public LinearLayout contentLayout;
	public WebView webView;
	public LoadHoursTask hoursTask;
	/**
	 * Volatile because the UI thread sets it and the task's loop reads it.
	 */
	public volatile boolean pageLoaded=false;
	/**
	 * Static, shared by all instances and set by the latest newInstance call.
	 */
	public static String title;

	public static SalesByHoursFragment newInstance(String companyName, String userId, String shortTitle) {
		SalesByHoursFragment f = new SalesByHoursFragment();
		Bundle args = new Bundle();
		title = shortTitle;
		args.putString("al.logic.mcore.company_name", companyName);
		args.putString("user_id", userId);
		f.setArguments(args);
		f.setRetainInstance(true);
		return f;
	}

	/**
	 * Requires the views from onCreateView, since it hides content and shows progress before
	 * starting the task.
	 */
	@Override
	public void loadReport() {
		contentLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		hoursTask=new LoadHoursTask();

		String kompaniName = getArguments().getString("al.logic.mcore.company_name");

		Uri uri = Uri.parse(Api.getServiceUrl(getActivity())+"SalesHoursAndroid").buildUpon()
				.appendQueryParameter("kompaniname", kompaniName + "SalesByHour")
				.appendQueryParameter("userid", getArguments().getString("user_id"))
				.appendQueryParameter("ctl", Api.getCtl(getActivity()))
				.appendQueryParameter("lang", getString(R.string.data_provider_lang))
				.build();
		String url = uri.toString();

		hoursTask.execute(url);
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset because a retained fragment keeps this field while its new WebView reloads the
		// page.
		pageLoaded=false;
		// Uses the category layout, so the same view IDs are looked up below.
		View view = inflater.inflate(R.layout.fragment_sales_by_categories, container, false);

		((MenuActivity) getActivity()).toolbar.setTitle(title);

		contentLayout=view.findViewById(R.id.content_layout);
		progressBar=view.findViewById(R.id.progress_bar);

		webView = view.findViewById(R.id.performance_web_view);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {

				super.onPageFinished(view, url);
				// Lets the waiting task go on, so createChartHour exists before it is called.
				onPageLoaded();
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
		webView.loadUrl(getString(R.string.mCoreLink_LoadHours));
		// Called after the views are bound and the page load is started.
		loadReport();
		return view;
	}

	public void showMessage(String message) {
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
		b.setMessage(message);
		b.create().show();
	}

	@Override
	public void onDestroyView() {
		if (hoursTask != null) {
			// Also ends the task's wait loop through isCancelled.
			hoursTask.cancel(true);
		}
		super.onDestroyView();
	}

	public void onPageLoaded(){
		pageLoaded=true;
	}
	public synchronized boolean isPageLoaded(){
		return pageLoaded;
	}

	public class LoadHoursTask extends AsyncTask<String, Void, String> {

		public boolean messageShown=false;

		@Override
		public String doInBackground(String... params) {
			try {
				String data = DataRetriever.retrieve(params[0]);
				Utils.logDebug("MC",data);
				final JSONArray items=new JSONArray(data);

				if(items.length()>0&&!items.getJSONObject(0).getString("Mesazhi").equals("Ka Abonim")){
					clearWebView();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								((MenuActivity)getActivity()).showErrorDialog(items.getJSONObject(0).getString("Mesazhi"),getActivity());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// The task still returns the array, but onPostExecute returns early when this
					// is set.
					messageShown=true;
				}
				// Wait until the chart page has finished loading
				while(!isPageLoaded() && !isCancelled()){}
				// Re-serialising the parsed array gives valid JSON text to insert into the
				// JavaScript call.
				return items.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after any fetch or parse failure; onPostExecute shows the loading error.
			return null;
		}

		@Override
		public void onPostExecute(String data) {
			if(messageShown){
				return;
			}
			try{
				if (data == null) {
					Utils.showMessage(getActivity(), getResources().getString(R.string.error_loading_data));
					progressBar.setVisibility(View.GONE);
				}else {
					progressBar.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					webView.loadUrl("javascript:createChartHour(" + data.replace("%", "\\u0025") + ")");
				}
			}catch (Exception ex){

			}
		}
	}

	/**
	 * Posts to the UI thread because the background task calls it.
	 */
	public void clearWebView(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadData("<html></html>", "text/html", "utf-8");
			}
		});
	}
}

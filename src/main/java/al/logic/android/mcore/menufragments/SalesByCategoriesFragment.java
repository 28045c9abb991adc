/*
 * Shows turnover by category as a chart in a WebView. onCreateView loads the chart page from a
 * string resource and at once calls loadReport, which builds the service URL and starts
 * LoadCategoriesTask. The task fetches the JSON and then waits until onPageFinished sets
 * pageLoaded. onPostExecute then passes the data and two label strings to createChart. If the
 * first item's "Mesazhi" is anything other than "Ka Abonim", the page is cleared and that message
 * is shown in a dialog instead.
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

public class SalesByCategoriesFragment extends MenuFragment {

	public LoadCategoriesTask categoriesTask;
	public WebView webView;
	public LinearLayout contentLayout;
	public ProgressBar progressBar;
	/**
	 * Volatile because it is written on the UI thread and polled by the background task.
	 */
	public volatile boolean pageLoaded=false;
	/**
	 * Static, so the latest newInstance call sets the toolbar title for every instance.
	 */
	public static String title;
	public static SalesByCategoriesFragment newInstance(String companyName, String userId, String shortTitle) {
		SalesByCategoriesFragment f = new SalesByCategoriesFragment();
		title = shortTitle;
		Bundle args = new Bundle();
		args.putString("al.logic.mcore.company_name", companyName);
		args.putString("user_id", userId);
		f.setArguments(args);
		f.setRetainInstance(true);
		return f;
	}

	/**
	 * Touches contentLayout and progressBar, so it may run only after onCreateView has bound them.
	 */
	@Override
	public void loadReport() {
		contentLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		categoriesTask=new  LoadCategoriesTask();
		String kompaniName = getArguments().getString("al.logic.mcore.company_name");

		Uri uri = Uri.parse(Api.getServiceUrl(getActivity())+"CategoryAndroid").buildUpon()
				.appendQueryParameter("kompaniname", kompaniName + "TurnoverByCategory")
				.appendQueryParameter("userid", getArguments().getString("user_id"))
				.appendQueryParameter("ctl", Api.getCtl(getActivity()))
				.appendQueryParameter("lang", getString(R.string.data_provider_lang))
				.build();
		String url = uri.toString();
		Utils.logDebug("MCORE","Url:"+url);

		categoriesTask.execute(url);
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset for each new view, because a retained fragment keeps this field while the new
		// WebView loads the page again.
		pageLoaded=false;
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
				// Releases the background task's wait, so createChart is not called before the
				// page defines it.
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

		webView.loadUrl(getString(R.string.mCoreLink_LoadCategories));
		// Called after the views are assigned and the page load has started; the task waits for
		// that load to finish.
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
		if (categoriesTask != null) {
			// Cancelling also ends the wait loop, because it checks isCancelled.
			categoriesTask.cancel(true);
		}
		super.onDestroyView();
	}

	public void onPageLoaded(){
		pageLoaded=true;
	}
	public synchronized boolean isPageLoaded(){
		return pageLoaded;
	}

	public class LoadCategoriesTask extends AsyncTask<String, Void, String[]> {

		public boolean messageShown=false;

		@Override
		public String[] doInBackground(String... params) {
			try {
				String data = DataRetriever.retrieve(params[0]);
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
					// The task still returns data, but onPostExecute ignores it when this flag is
					// set.
					messageShown=true;
				}
				// Wait until the chart page has finished loading
				while(!isPageLoaded() && !isCancelled()){}
				// data[0] is the raw JSON text; the other two strings are labels passed to the
				// chart.
				return new String[]{data,"Kategoria","Xhiro"};
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		public void onPostExecute(String[] data) {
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
					String javaScript="javascript:createChart(" + JSONObject.quote(data[0]).replace("%", "\\u0025")
							+", " + JSONObject.quote(data[1]) + ", " + JSONObject.quote(data[2])+")";
					Utils.logDebug("MCore",  data[1] + ":" + data[2]);
					webView.loadUrl(javaScript);
				}
			}catch (Exception ex){

			}
		}
	}

	/**
	 * Runs from the background task, so the blank page is loaded on the UI thread.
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

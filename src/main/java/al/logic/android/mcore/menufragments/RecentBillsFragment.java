/*
 * Shows the recent bills in a WebView page named by a string resource, and the page asks for more
 * through the "Android" JavaScript object. Each request starts a LoadBillsTask that fetches one
 * page of bills from the service on a background thread. buildUrl and the task share startFrom and
 * lastDate, so a repeated request for the same date continues after the last bill already loaded.
 * The task's result is shown in one of three ways: the server's message in an error dialog, a call
 * to finishedLoading() when the list is empty, or the JSON array passed to shtoFaturat.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentBillsFragment extends MenuFragment {
    public static final String TAG = RecentBillsFragment.class.getSimpleName();
    /**
     * Page size, sent as the count query parameter.
     */
    public static final String PAGE_COUNT = "10";
    /**
     * Static, so it is set by the latest newInstance call and shared by every instance;
     * onCreateView uses it for the toolbar title.
     */
    public static String title;
    public LinearLayout contentLayout;

    public ProgressBar progressBar;
    public WebView webView;
    public LoadBillsTask loadTask;
    /**
     * Saved under "refresh" in onSaveInstanceState; nothing in this class sets it to true.
     */
    public boolean refreshed = false;
    /**
     * Date of the last bill loaded, in query format. It starts as the current date, is replaced
     * after each non-empty page, and is read by buildUrl when the same start date is requested
     * twice.
     */
    public String lastDate = Utils.formatCalendar(new GregorianCalendar());
    /**
     * Date sent in the previous request, or null before the first one.
     */
    public String startFrom = null;

    public static RecentBillsFragment newInstance(String companyName, String userId, String shortTitle) {
        RecentBillsFragment f = new RecentBillsFragment();
        title = shortTitle;
        Bundle args = new Bundle();
        args.putString("al.logic.mcore.company_name", companyName);
        args.putString("user_id", userId);
        f.setArguments(args);
        // A retained fragment survives configuration changes, so startFrom and lastDate keep their
        // values across rotation.
        f.setRetainInstance(true);
        return f;
    }

    @Override
    @SuppressLint({"NewApi", "JavascriptInterface"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recent_bills, container, false);
        ((MenuActivity) getActivity()).toolbar.setTitle(title);
        contentLayout = view.findViewById(R.id.content_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.performance_web_view);
        // Needed both for the page's calls to loadNextData and for the javascript: URLs that
        // onPostExecute loads.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

        });

        // WebView calls these methods on its own background thread, not the UI thread. Each
        // loadNextData call replaces loadTask, so onDestroyView can cancel only the latest task.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void loadNextData(String startFrom) {
                loadTask = new LoadBillsTask();
                loadTask.execute(startFrom);
            }

            @JavascriptInterface
            public void log(String tag, String msg) {
                Log.d(tag, msg);
            }
        }, "Android");

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Loading the page fetches no bills here; data arrives only after the page calls
        // loadNextData.
        try {

            String url = getString(R.string.mCoreLink_LoadBills);
            webView.loadUrl(url);
            Log.d(TAG, "MCoreLoadBills: ");

        } catch (Exception ex) {
            Log.d(TAG, "MCore Error Bills: " + ex.toString());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it will not touch
        // views that are already gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("refresh", refreshed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadReport() {
        ((MenuActivity) getActivity()).showSelectedReport();
    }

    /**
     * For example, a first call with date D1 sends D1 and stores it. If the page asks for D1
     * again, the request uses lastDate, say D2 taken from the last bill, and stores D2. A call
     * with any other date D3 sends D3 unchanged.
     */
    public String buildUrl(String date) {

        if (startFrom == null) {
            startFrom = date;
        } else if (startFrom.equals(date)) {
            // The same date was requested again, so continue from the last loaded bill
            Log.d(TAG, "startFrom equals lastUsedDate:" + startFrom);
            Log.d(TAG, "lastDate Is:" + lastDate);
            date = lastDate;
        }
        // Stores the date actually sent, so that a repeat of it is caught next time.
        startFrom = date;

        Log.d(TAG, "startFrom:" + date);

        Uri uri = Uri.parse(Api.getServiceUrl(getActivity()) + "LastOrderNewAndroidV2").buildUpon()
                .appendQueryParameter("count", PAGE_COUNT)
                .appendQueryParameter("lastdate", date)
                .appendQueryParameter("kompaniname", getArguments().getString("al.logic.mcore.company_name") + "LastOrders")
                .appendQueryParameter("userid", getArguments().getString("user_id"))
                .appendQueryParameter("ctl", Api.getCtl(getActivity()))
                .appendQueryParameter("lang", getString(R.string.data_provider_lang))
                .build();
        String url = uri.toString();
        Log.d(TAG, "MCoreURL:" + url);
        return url;
    }

    public class LoadBillsTask extends AsyncTask<String, Void, String> {

        public boolean messageShown = false;

        @Override
        public String doInBackground(String... startFrom) {
            String mcoreData;
            try {
                // startFrom[0] is the date string the page passed to loadNextData.
                mcoreData = DataRetriever.retrieve(buildUrl(startFrom[0]));
                Log.d(TAG, "McoreData:" + mcoreData);
                final JSONArray items = new JSONArray(mcoreData);

                // Any value of the first item's "Mesazhi" other than "Ka Abonim" is treated as a
                // server message. If that field is missing, getString throws, which ends in a null
                // result.
                if (items.length() > 0 && !items.getJSONObject(0).getString("Mesazhi").equals("Ka Abonim")) {
                    clearWebView();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ((MenuActivity) getActivity()).showErrorDialog(items.getJSONObject(0).getString("Mesazhi"), getActivity());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                    // Makes onPostExecute skip all view updates, because the dialog is already
                    // queued.
                    messageShown = true;
                } else {
                    if (items.length() > 0) {
                        // The last item's Docdate is converted from the server format to the query
                        // format and becomes the next continuation point.
                        String dateStr = new JSONObject(items.get(items.length() - 1).toString()).get("Docdate").toString();
                        lastDate = Utils.formatDate(Utils.parseDate(dateStr, Utils.serverDateFormat), Utils.queryDateFormat);
                        Log.d(TAG, "lastDate set: " + lastDate);
                    } else {
                        // An empty array means there are no more bills; onPostExecute recognises
                        // this marker string.
                        return "NO_MORE_INVOICES";
                    }
                }
                return items.toString();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any fetch or parse failure reaches here, and onPostExecute reports it as a loading
            // error.
            return null;
        }

        @Override
        public void onPostExecute(String data) {
            if (messageShown) {
                return;
            }
            try {
                if (data == null) {
                    Utils.showMessage(getActivity(), getResources().getString(R.string.error_loading_data));
                    progressBar.setVisibility(View.GONE);
                } else if (data.equals("NO_MORE_INVOICES")) {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    webView.loadUrl("javascript:finishedLoading()");

                } else {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    webView.loadUrl("javascript:shtoFaturat(" + data.replace("%", "\\u0025") + ")");
                }
            } catch (Exception ex) {
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Called from the background task, so the WebView is cleared on the UI thread.
     */
    public void clearWebView() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webView.loadData("<html></html>", "text/html", "utf-8");
            }

        });
    }
}

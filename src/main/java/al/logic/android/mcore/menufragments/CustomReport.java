/*
 * Shows a chart report from the server inside a WebView fragment. newInstance puts the report
 * name, company suffix and title in static fields and the company and user ids in the arguments.
 * onCreateView sets up the WebView, loads the chart page and calls loadReport, which builds the
 * request URL and starts a ReportLoadTask. The task fetches and parses the reply in the background
 * and waits until onPageFinished sets pageLoaded. onPostExecute then chooses a JavaScript chart
 * function from the reply's lowercased "Type" and runs it in the page. The static fields are
 * shared by every instance, so a later newInstance call changes what an existing fragment requests
 * on its next load.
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
import android.preference.PreferenceManager;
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

public class CustomReport extends MenuFragment {
    /**
     * Kept so that onDestroyView can cancel a load that is still running.
     */
    public ReportLoadTask reportTask;
    public LinearLayout contentLayout;
    public ProgressBar progressBar;
    public WebView webView;
    public static WebView sharedWebView;
    /**
     * Set only by newInstance and sent as the ReportName query parameter, so every CustomReport
     * instance requests the most recently set name.
     */
    public static String reportName;
    // appended to the company name in the report request
    public static String companyNameSuffix;
    /**
     * Shown as the toolbar title in onCreateView.
     */
    public static String reportTitle;

    /**
     * These values are compared with the reply's "Type" field after lowercasing, so "Pie" matches
     * PIE_TYPE. Any other type leaves the script empty.
     */
    public static final String PIE_TYPE = "pie";
    public static final String LINE_TYPE = "line";
    public static final String MLINE_TYPE = "mline";
    public static final String COLUMN_TYPE = "column";
    public static final String MULTICOLUMN_TYPE = "multicolumn";

    /**
     * The static fields are written before the fragment exists, while the company and user ids
     * travel in the argument bundle under MenuFragment's keys. setRetainInstance(true) keeps the
     * instance, and so its arguments, across configuration changes.
     */
    public static CustomReport newInstance(String companyName, String userId, String newReportName, String companySuffix, String customRepTittle) {
        reportName = newReportName;
        Utils.log("method test",newReportName);
        companyNameSuffix = companySuffix;
        reportTitle=customRepTittle;
        Utils.log("Test",companyName+" "+userId);
        CustomReport fragment = new CustomReport();
        Bundle args = new Bundle();
        args.putString(companyNameKey, companyName);
        args.putString(userIdKey, userId);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public CustomReport(){}

    @Override
    public void loadReport() {
        // Any exception while building the URL is only printed, which leaves the progress bar
        // showing and the content hidden.
        try {
            contentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // An AsyncTask can execute only once, so each call creates a new task.
            reportTask = new ReportLoadTask();



            // Uri.Builder percent-encodes each value. For example, company "A" with suffix "_1" is
            // sent as kompaniname=A_1.
            Uri.Builder request = Uri.parse(Api.getServiceUrl(getActivity()) + "CustomReportAndroid")
                    .buildUpon()
                    .appendQueryParameter("kompaniname", getArguments().getString(companyNameKey) + companyNameSuffix)
                    .appendQueryParameter("userid", getArguments().getString(userIdKey))
                    .appendQueryParameter("lang", getString(R.string.language))
                    .appendQueryParameter("ReportName", reportName)
                    .appendQueryParameter("ctl", Api.getCtl(getActivity()));
            // a Top report also sends how many rows it wants
            if (getArguments().getString(extraKey) != null)
                request.appendQueryParameter("count", getArguments().getString(extraKey));
            String url = request.build().toString();
            Utils.log("MCORE", "Url:" + url);


            reportTask.execute(url);
        }catch (Exception e){e.printStackTrace();}

    }

        /**
         * Clears pageLoaded before loading the chart page, so the task waits for this view's page
         * and not for one from an earlier view.
         */
        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // init gui
            pageLoaded = false;
            final View view = inflater.inflate(R.layout.fragment_custom_report, container, false);
            ((MenuActivity) getActivity()).toolbar.setTitle(reportTitle);
            contentLayout = view.findViewById(R.id.sales_in_points_content);
            progressBar = view.findViewById(R.id.sales_in_points_progress);
            webView = view.findViewById(R.id.sales_points_webView);
            // JavaScript must be on, because the chart is drawn by javascript: calls into the
            // loaded page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Setting the flag here releases the background task's wait, so the chart
                    // script runs only after the page's functions exist.
                    markPageLoaded();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    // Links are loaded in this same WebView instead of being handed to another
                    // app.
                    view.loadUrl(url);
                    return false;
                }

            });
            // The wide viewport and overview mode fit the page to the screen width. Pinch zoom
            // stays on while the zoom buttons are hidden.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            //load the chart page
            webView.loadUrl(getString(R.string.url_wv_customReport));
            // The request starts in parallel with the page load, and the task itself waits for the
            // page to finish loading.
            loadReport();
            return view;
        }

        @Override
        public void onDestroyView() {
            // cancel(true) interrupts the task and makes isCancelled() true, which ends the wait
            // loop. A cancelled task gets onCancelled instead of onPostExecute.
            if (reportTask != null)
                reportTask.cancel(true);
            super.onDestroyView();
        }

        public class ReportLoadTask extends AsyncTask<String, Void, String[]> {

        /**
         * Set on the background thread when the server's message has been shown, so onPostExecute
         * does not draw a chart over it.
         */
        public boolean messageShown = false;

        @Override
        public String[] doInBackground(String... urls) {
            try {
                String response = DataRetriever.retrieve(urls[0]);

                final JSONArray array = new JSONArray(response);

                // An empty array skips this check. In that case getJSONObject(0) below throws, the
                // catch returns null, and the user sees the loading error.
                if (array.length() > 0 && (!array.getJSONObject(0).getString("Mesazhi").equals("Ka Abonim"))) {
                    // Empties the page behind the message dialog.
                    clearWebView();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((MenuActivity) getActivity()).showErrorDialog(array.getJSONObject(0).getString("Mesazhi"), getActivity());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    messageShown = true;
                }

                // A missing "Type", "Emri", "EmriEn", "EmriZ" or "EmriY" key throws JSONException,
                // and the whole load then returns null.
                String typeOfReport = array.getJSONObject(0).getString("Type").toLowerCase();
                String strData = array.getJSONObject(0).toString();
                String[] dataArray = strData.split(",");

                // Fixed labels passed as the X and Y arguments of every chart function, together
                // with "Z" in retVal[5].
                String x = "X";
                String y = "Y";
                Utils.log("MCore service : ", x+" "+y);
                String emri = array.getJSONObject(0).getString("Emri");
                String emriEn = array.getJSONObject(0).getString("EmriEn");
                String Emriz = array.getJSONObject(0).getString("EmriZ");
                String EmriY = array.getJSONObject(0).getString("EmriY");

                // Any language other than "sq", including the default "not_selected", switches the
                // title to EmriEn.
                String Lang = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("user_lang", "not_selected");

                if (!Lang.equalsIgnoreCase("sq"))
                    emri = emriEn;
                // wait until the chart page has finished loading
                while (!isPageLoaded() && !isCancelled()){}
                // The result layout is fixed and onPostExecute reads it by position: 0 is the raw
                // response, 1 the type, 2 the title, 3 to 5 are "X", "Y" and "Z", 6 is EmriY and 7
                // is EmriZ.
                String[] retVal = new String[8];
                retVal[0] = response;
                retVal[1] = typeOfReport;
                retVal[2] = emri;
                retVal[3] = x;
                retVal[4] = y;
                retVal[5] = "Z";
                retVal[6] = EmriY;
                retVal[7] = Emriz;
                return retVal;
            }catch (Exception e){
                return null;
            }

        }

        @Override
        public void onPostExecute(String[] result) {
            if(messageShown) return;
            try {
                // On a null result the spinner is hidden but the content stays hidden too, so only
                // the toast explains the failure.
                if (result == null) {
                    String toastText = getResources().getString(R.string.error_loading_data);
                    Utils.showMessage(getActivity(), toastText);
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                Utils.log("EmriLang : ",result[2]);
                Utils.log("MCoreType",result[1] +"="+result[1].equals("line"));

                String script = "";
                switch(result[1]){
                    case LINE_TYPE:
                        // The response is a JSON array and so a valid JavaScript literal, which is
                        // why it is inserted unquoted. JSONObject.quote wraps the title and
                        // escapes it, so Sales "A" becomes "Sales \"A\"".
                        script = "javascript:createChart("+result[0]+",\""+result[3]+"\",\""+result[4]+"\","+JSONObject.quote(result[2])+")";
                        break;
                    case MLINE_TYPE:
                        // Multi-line and column charts also get the Z label and the EmriY and
                        // EmriZ names, both quoted the same way as the title.
                        script = "javascript:createChartMultiLine("+result[0]+",\""+result[3]+"\",\""+result[4]+"\",\""+result[5]+"\","+JSONObject.quote(result[6])+","+JSONObject.quote(result[7])+" )";
                        break;
                    case MULTICOLUMN_TYPE:
                        Utils.log("MCORECUSTOMREP","result[0]:"+result[0]);
                        Utils.log("MCORECUSTOMREP","result[3]:"+result[3]);
                        Utils.log("MCORECUSTOMREP","result[4]:"+result[4]);
                        Utils.log("MCORECUSTOMREP","result[5]:"+result[5]);
                        Utils.log("MCORECUSTOMREP","result[6]:"+result[6]);
                        Utils.log("MCORECUSTOMREP","result[7]:"+result[7]);
                        // Multi-column and pie charts receive only the data and the X and Y
                        // labels.
                        script = "javascript:createChartMultiColumn("+result[0]+",\""+result[3]+"\",\""+result[4]+"\")";
                        break;
                    case PIE_TYPE:
                        script = "javascript:createChartPie("+result[0]+",\""+result[3]+"\",\""+result[4]+"\")";
                        break;
                    case COLUMN_TYPE:
                        Utils.log("MCORECUSTOMREP","result[0]:"+result[0]);
                        Utils.log("MCORECUSTOMREP","result[3]:"+result[3]);
                        Utils.log("MCORECUSTOMREP","result[4]:"+result[4]);
                        Utils.log("MCORECUSTOMREP","result[5]:"+result[5]);
                        Utils.log("MCORECUSTOMREP","result[6]:"+result[6]);
                        Utils.log("MCORECUSTOMREP","result[7]:"+result[7]);
                        script = "javascript:createChartColumn("+result[0]+",\""+result[3]+"\",\""+result[4]+"\",\""+result[5]+"\","+JSONObject.quote(result[6])+","+JSONObject.quote(result[7])+" )";
                        break;

                }
                Utils.log("FP web",script);
                // a javascript: URL is percent-decoded, and "%" stands only in the reply's strings
                webView.loadUrl(script.replace("%", "\\u0025"));
            }catch (Exception e){e.printStackTrace();}

        }
    }

    /**
     * Written on the UI thread by markPageLoaded and read on the task's thread through
     * isPageLoaded. volatile makes the write visible to the waiting loop.
     */
    public volatile boolean pageLoaded = false;

    public void markPageLoaded() {
        pageLoaded = true;
    }

    public synchronized boolean isPageLoaded() {
        return pageLoaded;
    }
    /**
     * WebView methods must run on the UI thread, and this is called from doInBackground, so the
     * empty page is posted with runOnUiThread.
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

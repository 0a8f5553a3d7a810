/*
 * Shows a statistics page in a WebView, downloaded as HTML and cached in the private file
 * statn.html. onCreateView reads the ad and ssl flags from the gk JSON setting. After the view
 * exists, setupViews waits 300 ms, inflates the WebView and banner, shows a loading page and then
 * the cached file, and starts StatsLoadTask. The task downloads on a background thread and
 * rewrites the cache when the body is accepted. Back on the main thread it shows the file again,
 * now with an error page on failure, and loads an ad when enabled.
 */
package brirovel.marksix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatsFragment extends Fragment {

    private WebView webView;
    private AdView adView;
    private boolean fetching;
    /**
     * Zero at creation, so the first download always proceeds; only a saved download moves it
     * forward, which makes later calls within five minutes skip the network.
     */
    private long lastFetchTime;
    private boolean statAdEnabled = false;
    private boolean sslEnabled = false;

    private FirebaseAnalytics analytics;

    public static String statUrl = "https://app-server.example/static/stat.txt";
    public static String secureStatUrl = "https://secure-server.example/data/stat.txt";
    public static String alternateStatUrl = "https://app-server.example/static/stat.txt";

    private View rootView;
    private boolean statsLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(getActivity());
        SharedPreferences settings = getActivity().getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
        String gjson = settings.getString("gk", "{}");
        // If gk is missing or unparsable, both flags keep their false defaults.
        try {
            Gson gson = new Gson();
            M6GK mark6Settings = gson.fromJson(gjson, M6GK.class);
            statAdEnabled = mark6Settings.stat_ad_enable;
            sslEnabled = mark6Settings.ssl;
        } catch (Exception e) {
            // ignore parsing exceptions
        }
        rootView = inflater.inflate(R.layout.stat, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser && analytics != null)
            analytics.logEvent("view_stats", null);
        if (isVisibleToUser && adView != null)
            adView.resume();
        if (isVisibleToUser && adView != null)
            adView.pause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews(view);
    }

    public void setupViews(View view) {
        // Bound to the looper of the calling thread, which is the main thread in onViewCreated, so
        // the delayed runnable may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ViewStub stub = (ViewStub) rootView.findViewById(R.id.webstub);
                webView = (WebView) stub.inflate();

                adView = new AdView(rootView.getContext());
                ViewGroup adLayout = (ViewGroup) rootView.findViewById(R.id.ad);
                if (adLayout != null) {
                    adLayout.addView(adView);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                }
                if (!statAdEnabled) {
                    adLayout.setVisibility(View.GONE);
                }

                webView.setBackgroundColor(android.graphics.Color.BLACK);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setHorizontalScrollBarEnabled(false);
                webView.loadData("<html><body bgcolor='black'><font color='white'>Loading....</font></body></html>", "text/html", "utf-8");

                // Shows any earlier cached copy straight away; false keeps the loading page if no
                // cache file exists yet.
                showStatsFromFile(false);

                StatsLoadTask gt = new StatsLoadTask();
                gt.execute("");

            }
        }, 300);
    }

    private class StatsLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread, since downloadStats makes a blocking HTTP request.
            downloadStats();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Back on the main thread; true replaces the loading page with the error page when no
            // cache file can be read, even though download failures themselves are silent.
            showStatsFromFile(true);
            if (statAdEnabled)
                loadAd();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
    }

    public void loadAd() {
        // Main looper, so the ad request runs on the UI thread whichever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }, 500);
    }

    /**
     * Reads the whole cache file in one read sized by available(); the asset base URL lets
     * relative references in the page resolve against bundled assets. Does nothing before the
     * WebView is inflated.
     */
    public void showStatsFromFile(boolean showError) {
        if (webView != null) {
            if (!statsLoaded) {
                statsLoaded = true;
            }
            try {
                FileInputStream fis = getActivity().openFileInput("statn.html");
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();

                webView.loadDataWithBaseURL("file:///android_asset/", new String(buffer), "text/html", "utf-8", "");
            } catch (Exception e) {
                e.printStackTrace();
                if (showError) {
                    webView.loadDataWithBaseURL("file:///android_asset/", "<html><body>載入錯誤，請檢查網絡連線</body></html>", "text/html", "utf-8", "");
                }
            }
        }
    }

    /**
     * Runs on StatsLoadTask's background thread. A call within five minutes of the last saved
     * download returns at once: a call 2 minutes after a save does nothing, and one 6 minutes
     * after downloads again.
     */
    public void downloadStats() {
        long diff = System.currentTimeMillis() - lastFetchTime;
        if (diff < 1000 * 60 * 5) {
            fetching = false;
            return;
        }
        // Any exception inside this block is swallowed, so failures show only as an unchanged
        // cache file.
        try {
            byte[] buffer = new byte[512];

            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest;
            // ssl takes priority; otherwise the urlSetting field of MarkSixActivity picks the
            // alternate address when it equals "1".
            if (sslEnabled)
                getRequest = new HttpGet(secureStatUrl);
            else 
                if (MarkSixActivity.urlSetting.equals("1"))
                    getRequest = new HttpGet(alternateStatUrl);
                else
                    getRequest = new HttpGet(statUrl);

            // As a side effect this also reloads DataFetcher's url and ssl settings.
            DataFetcher.initUserAgent(getActivity()); // initialize the user agent used for this request
            getRequest.setHeader("User-Agent", DataFetcher.userAgent);
            HttpResponse getResponse = client.execute(getRequest);
            final StatusLine statusLine = getResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                InputStream is = getResponse.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read;
                while ((read = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }

                String result = new String(baos.toByteArray());
                // Only bodies containing the marker replace the cache, so a rejected or failed
                // download leaves the previous file and lastFetchTime untouched and the next call
                // tries again.
                if (result.contains("BRIROVEL")) {
                    // Write to web cache file
                    FileOutputStream fos = getActivity().openFileOutput("statn.html", Context.MODE_PRIVATE);
                    fos.write(baos.toByteArray());
                    fos.flush();
                    fos.close();

                    lastFetchTime = System.currentTimeMillis();
                }
                is.close();
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
        }
        fetching = false;
    }
}

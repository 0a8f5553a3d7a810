/*
 * Shows past draws fetched from a server as a JSON array of comma-separated rows, with a banner
 * ad. onCreate sets up the views and starts a HistoryLoadTask at once. The task downloads and
 * parses the rows in the background. Through a weak reference to the activity, it then replaces
 * the progress view with the list, or shows an error text and lets a tap on the progress view
 * start a fresh task. The ad loads after a delay and follows the activity's pause, resume and
 * destroy calls.
 */
package brirovel.marksix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class History100Activity extends Activity {
    /**
     * Posts the ad request to the main looper 1200 ms later. It reads the adView field, so it must
     * only be called after that field is assigned and added to a container, as onCreate does.
     */
    public void loadAdDelayed() {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
            }
        }, 1200L);
    }

    private TextView messageView;
    private View progressView;
    private ListView listView;
    /**
     * An AsyncTask can be executed only once, so this instance serves the first load and each
     * retry builds a new HistoryLoadTask.
     */
    private AsyncTask loadTask = new HistoryLoadTask(this);
    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.title_activity_history100);
        this.setContentView(R.layout.activity_history100);
        ThemeApplier.applyTheme(this);
        // On API 35 and above, the padding view receives the system bar and display cutout insets
        // through applyInsets. Below that, the layout's own padding stands.
        if (Build.VERSION.SDK_INT >= 35) {
            View paddingView = findViewById(R.id.histpadding);
            ViewCompat.setOnApplyWindowInsetsListener(paddingView, (v, insets) -> {
                return applyInsets(v, insets);
            });
        }
        ((TextView) findViewById(R.id.title)).setText(R.string.title_activity_history100);

        messageView = (TextView) findViewById(R.id.message);
        listView = (ListView) findViewById(R.id.myListView);
        progressView = findViewById(R.id.progressbar_view);
        adView = new AdView(this);
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad);
        if (adContainer != null) {
            adContainer.addView(adView);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            loadAdDelayed();
        }


        progressView.setClickable(false);

        // tapping the progress area retries the download after a load error
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new HistoryLoadTask(History100Activity.this)).execute("");
            }
        });
        // runOnUiThread runs the action at once when called on the UI thread, as here, so the
        // first download starts during onCreate.
        History100Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	loadTask.execute(new String[]{""});
            }
        });
        
    }

    // applies the window insets as padding of the given view
    private static WindowInsetsCompat applyInsets(View v,
                                        WindowInsetsCompat insets) {
            // Combines system bars and cutout so the content clears both. Returning CONSUMED stops
            // these insets from being dispatched further to child views.
            androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            v.setVisibility(View.VISIBLE);
            return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Success is carried by the loaded flag, not the Boolean result: doInBackground returns null
     * on every path and onPostExecute checks loaded alone.
     */
    private static class HistoryLoadTask extends AsyncTask<String, Object, Boolean> {
        /**
         * Held weakly so a pending download does not keep a closed activity in memory. Each UI
         * callback rereads it after isActivityAlive.
         */
        private WeakReference<History100Activity> activityRef;
        private boolean loaded = false;
        /**
         * Filled with HistoryEntry objects on the background thread and read in onPostExecute,
         * which AsyncTask runs after doInBackground returns.
         */
        private List entries;
        private String url = "https://app-server.example/m6histjson.php";
        
        HistoryLoadTask(History100Activity context) {
            this.activityRef = new WeakReference<History100Activity>(context);
        }        
        
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                final URL u = new URL(url);
                final URLConnection c = u.openConnection();
                // A connect or read stall beyond 4000 ms throws, ends in the catch below and
                // leaves loaded false.
                c.setConnectTimeout(4000); 
                c.setReadTimeout(4000);                 
                // Decodes with the platform default charset and reads one char at a time until end
                // of stream.
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                int ch;
                StringBuilder sb = new StringBuilder();
                while ((ch = in.read()) != -1) {
                    sb.append((char)ch);
                }                
                in.close();
                final String jsonStr = sb.toString();
                
                Gson gson = new Gson();
                String[] results = gson.fromJson(jsonStr, String[].class);

                entries = new ArrayList();
                int i;
                for(i=0;i<results.length;i++) {
                    String []parts = TextUtils.split(results[i],",");
                    // Rows with fewer than nine fields are skipped and fields past the ninth are
                    // ignored. For the row "A,B,1,2,3,4,5,6,7" the title becomes "A期 (B)", and the
                    // trimmed values 1 to 7 pass through MarkSixWidget.formatNumber with the
                    // current theme into image1 to image7.
                    if (parts.length < 9)
                        continue;
                    HistoryEntry entry = new HistoryEntry();
                    entry.title = parts[0] + "期 ("+parts[1] + ")";
                    entry.image1 = MarkSixWidget.formatNumber(parts[2].trim(), MarkSixActivity.themeSetting);
                    entry.image2 = MarkSixWidget.formatNumber(parts[3].trim(), MarkSixActivity.themeSetting);
                    entry.image3 = MarkSixWidget.formatNumber(parts[4].trim(), MarkSixActivity.themeSetting);
                    entry.image4 = MarkSixWidget.formatNumber(parts[5].trim(), MarkSixActivity.themeSetting);
                    entry.image5 = MarkSixWidget.formatNumber(parts[6].trim(), MarkSixActivity.themeSetting);
                    entry.image6 = MarkSixWidget.formatNumber(parts[7].trim(), MarkSixActivity.themeSetting);
                    entry.image7 = MarkSixWidget.formatNumber(parts[8].trim(), MarkSixActivity.themeSetting);
                    entries.add(entry);                    
                }
                // Reached only after every row is parsed. Any exception before here, such as a
                // network error or malformed JSON, keeps it false.
                loaded = true;
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }            
            return null;
        }
        
        protected boolean isActivityAlive() {
            History100Activity activity = activityRef.get();
            return !(activity == null || activity.isFinishing());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isActivityAlive()) {
                return;
            }
            History100Activity activity = activityRef.get();
            activity.progressView.setVisibility(ViewGroup.VISIBLE);
            activity.listView.setVisibility(ViewGroup.GONE);
            loaded = false;
        }

        @Override
        protected void onPostExecute(Boolean result)   {
            if (!isActivityAlive()) {
                return;
            }
            History100Activity activity = activityRef.get();
            // On failure the progress view stays visible with the error text, and is made
            // clickable so a tap can start a new task.
            if (!loaded) {
                activity.messageView.setText(R.string.loaderror);
                activity.progressView.setClickable(true);
                return;
            }
            
            activity.progressView.setVisibility(ViewGroup.GONE);
            activity.listView.setVisibility(ViewGroup.VISIBLE);            
            
            // A new adapter is built on each success, so a retry replaces the whole list.
            HistoryAdapter adapter = new HistoryAdapter(activity, R.layout.histlist, entries);
            activity.listView.setAdapter(adapter);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the download thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute.
        if (loadTask != null)
        	loadTask.cancel(true);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}

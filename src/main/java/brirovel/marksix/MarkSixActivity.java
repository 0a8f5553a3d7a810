/*
 * Main screen for showing draw results. It builds a four-page tabbed pager and has buttons that
 * open the settings, location and verify screens or force a reload. Most setup runs in a
 * short-delayed main-thread post after onCreate, which wires the views, reminders, Firebase
 * analytics and messaging, then checks the cached draw data. Each onResume starts a once-a-day
 * background fetch, loads preferences into static fields and re-checks the cache. A reload runs
 * ReloadTask on a Timer thread, which writes fetched data to the MARKSIXWIDGET_Prefs store and
 * posts to messageHandler to restore the reload button. The static updating flag and the
 * reloadTask field together allow only one reload at a time.
 */
package brirovel.marksix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MarkSixActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Set once when the class is loaded, not per activity instance, so it keeps its value across
     * activity recreation in the same process.
     */
    public static long startTime = System.currentTimeMillis();
    /**
     * Holds six titles, but the pager asks for only four pages; getPageTitle indexes modulo the
     * array length.
     */
    private static final String[] tabTitles = new String[]{" 最新一期 ", " 過往百期 ", " 發達金幣 ", " 統計資料 ", "Playlists", "Genres"};
    /**
     * Shared between instances and the reload thread: onClick sets it before scheduling
     * ReloadTask, ReloadTask clears it when done, and the delayed setup in setupPager resets it.
     */
    public static boolean updating = false;
    /**
     * Holds themeSetting as it was when the settings screen was opened from onClick.
     */
    public static int savedTheme = 0;
    /**
     * Filled by loadPreferences from the default preference store; stored text that is not a
     * number leaves these at 0.
     */
    public static int goldSetting = 0;
    public static int themeSetting = 0;
    public static String urlSetting;
    /**
     * Static, so checkCacheAndReload and messageHandler reach them through the class; they are
     * only assigned in initViews, inside the delayed setup.
     */
    private static View reloadButton;
    private static View progressBar;
    private View verifyButton;
    private View settingButton;
    private View mapButton;
    private Context context = this;
    private Timer timer;
    /**
     * Non-null while a reload is scheduled or running, and with updating it blocks a second
     * reload. A TimerTask can be scheduled only once, so ReloadTask nulls this at its end and the
     * next click builds a fresh one.
     */
    private TimerTask reloadTask;
    private FirebaseAnalytics analytics;
    private BadgeHelper badgeHelper;

    /**
     * Every button routes to this activity's onClick, which tells them apart by reference.
     */
    private void initViews() {

        settingButton = findViewById(R.id.settingBtn);
        settingButton.setOnClickListener(this);

        mapButton = findViewById(R.id.mapBtn);
        mapButton.setOnClickListener(this);

        verifyButton = findViewById(R.id.verifyBtn);
        verifyButton.setOnClickListener(this);

        reloadButton = findViewById(R.id.reloadBtn);
        reloadButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * badgeHelper stays null until the delayed setup creates it, so a pause before then does
     * nothing.
     */
    private void stopBadging() {
        if (badgeHelper != null)
            badgeHelper.setCount(0);
    }

    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsets) {

        // Inset the padding of the view by the window insets

        androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // Each side gets the larger of the system-bar and cutout insets, e.g. a 63 px status bar
        // with no cutout gives a top padding of 63.
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        view.setVisibility(View.VISIBLE);

        // Consume the insets so they don't keep passing down to descendant views.

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Must run after analytics and badgeHelper are set, as the setupPager runnable does, because
     * analytics is used without a null check. Each axis takes the larger of the display-metrics
     * size and the real display size, so space under system bars is counted: metrics 1080 by 2160
     * with a real size of 1080 by 2340 reports "2340x1080", height first.
     */
    private void sendAnalyticsProperties() {
        int h = getResources().getDisplayMetrics().heightPixels;
        int w = getResources().getDisplayMetrics().widthPixels;

        final int SDK_INT = Build.VERSION.SDK_INT;

        Point realSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(realSize);
        w = Math.max(w, realSize.x);
        h = Math.max(h, realSize.y);

        String currentlocale = getResources().getConfiguration().locale.toString();

        // The Badging property is written only once badgeHelper exists.
        if (badgeHelper != null) {
            if (badgeHelper.isSupported(this)) {
                analytics.setUserProperty("Badging", "true");
            } else
                analytics.setUserProperty("Badging", "false");
        }
        analytics.setUserProperty("locale", currentlocale);
        analytics.setUserProperty("SDKVER", "" + SDK_INT);
        analytics.setUserProperty("screenSize", h + "x" + w);
        analytics.setUserProperty("BRAND", "" + Build.BRAND);
        analytics.setUserProperty("MODEL", "" + Build.MODEL);
    }

    /**
     * Decides from the cached comma-separated record whether to start a reload, and does so
     * through onClick so the single-reload guard applies. It returns at once while reloadButton is
     * null.
     */
    private void checkCacheAndReload() {
        if (reloadButton == null)
            return;
        boolean dueUpdate = false;
        SharedPreferences prefs = getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        String str = null;
        if (prefs != null)
            str = prefs.getString("cache", "");
        if (str != "") {
            String[] strings = TextUtils.split(str, ",");
            // A cache with fewer than 14 fields returns without reloading. Field 13 is a due date;
            // two characters or fewer count as none, and an unparseable or already-passed date
            // marks a reload as due.
            if (strings.length > 13) {
                String dueDateString = strings[13].length() > 2 ? strings[13] : "";
                Date dueDate = TimeAlarm.parseDate(dueDateString);
                if (dueDate == null || System.currentTimeMillis() > dueDate.getTime()) {
                    dueUpdate = true;
                }
                // With 15 or more fields, a "$" in field 14 means the cache is current, and the
                // reload is skipped unless due. For example, a 15-field record with "$" and a
                // future due date returns, while the same record after its due date reloads. A
                // record of exactly 14 fields always reloads.
                if (strings.length > 14) {
                    String drawDate = strings[14];
                    if (drawDate != null && drawDate.contains("$") && !dueUpdate)
                        return;
                }
            } else
                return;
        }
        onClick(reloadButton);
    }

    /**
     * Called from each onResume, so values changed on the settings screen are picked up on return.
     * The broadcast sends the update action so registered receivers can refresh with the new
     * settings.
     */
    public void loadPreferences() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String gold_setting = sp.getString("gold_setting", "0");
        int i = 0;
        try {
            i = Integer.parseInt(gold_setting);
        } catch (NumberFormatException e) {
        }
        goldSetting = i;

        String theme_setting = sp.getString("theme_setting", "0");
        i = 0;
        try {
            i = Integer.parseInt(theme_setting);
        } catch (NumberFormatException e) {
        }
        themeSetting = i;

        // Kept as raw text with "0" as the default, unlike the two numeric settings.
        urlSetting = sp.getString("url_setting", "0");
        Intent update_intent = new Intent("brirovel.marksix.update_intent");
        sendBroadcast(update_intent);

    }

    /**
     * The theme is applied at once. The pager, views and services are set up in a main-thread post
     * 5 ms later, so the first checkCacheAndReload from onResume can find reloadButton unset; the
     * runnable repeats that check at its end.
     */
    public void setupPager() {

        ThemeApplier.applyTheme(this);

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                CategoryPagerAdapter adapter = new CategoryPagerAdapter(getSupportFragmentManager());

                ViewPager pager = findViewById(R.id.pager);
                // With four pages, a limit of 4 keeps every page's fragment alive instead of
                // recreating it on swipe.
                pager.setOffscreenPageLimit(4);
                pager.setAdapter(adapter);

                TabLayout indicator = findViewById(R.id.indicator);
                indicator.setTabGravity(TabLayout.GRAVITY_FILL);
                indicator.setupWithViewPager(pager);

                // Must come before checkCacheAndReload below, which returns early while
                // reloadButton is null.
                initViews();

                AlarmScheduler.scheduleReminder(context);

                // Set before sendAnalyticsProperties, which uses it without a null check.
                analytics = FirebaseAnalytics.getInstance(MarkSixActivity.this);

                FirebaseMessaging.getInstance().subscribeToTopic("news")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });

                badgeHelper = new BadgeHelper(MarkSixActivity.this);

                ReportTracker.updateReportActivity(MarkSixActivity.this);
                sendAnalyticsProperties();

                // The static flag can still be true from a reload started by an earlier instance,
                // so it is cleared before the cache check.
                updating = false;
                checkCacheAndReload();
            }
        }, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == settingButton) {
            savedTheme = themeSetting;
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (view == mapButton) {
            Intent intent = new Intent(this, LocationActivity.class);
            startActivity(intent);
        } else if (view == verifyButton) {
            Intent verifyintent = new Intent(this, VerifyActivity.class);
            startActivity(verifyintent);
        } else if (view == reloadButton) {
            if (analytics != null)
                analytics.logEvent("reload", null);
            // Clicks are ignored while a reload is in progress; the button also stays hidden until
            // messageHandler shows it again.
            if (!updating && reloadTask == null) {
                reloadButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                updating = true;
                if (timer == null)
                    timer = new Timer();
                Toast.makeText(this, view.getContext().getResources().getString(R.string.updating),
                        Toast.LENGTH_SHORT).show();

                if (reloadTask == null)
                    reloadTask = new ReloadTask();
                // Runs ReloadTask once on the timer's background thread after 50 ms, which keeps
                // the network calls off the main thread.
                timer.schedule(reloadTask, 50);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.simple_tabs);

        // The padding view is fitted to the system-bar and cutout insets only on API 35 and later,
        // where windows are drawn edge to edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View rootView = findViewById(R.id.statusbar_padding);
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyInsets(v, insets));
        }

        setupPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread, and any reload still scheduled on it.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopBadging();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The daily fetch runs in the background, separately from the cache check below.
        new FetchGkTask().execute("");
        loadPreferences();
        checkCacheAndReload();
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseUserActions.getInstance(getApplicationContext()).end(
                Actions.newView("六合彩結果", "https://lottery-app.example" + "/now"));
    }

    @Override
    public void onStop() {

        FirebaseUserActions.getInstance(getApplicationContext()).end(
                Actions.newView("六合彩結果", "https://lottery-app.example" + "/now"));
        super.onStop();
    }

    /**
     * Page order is 0 recent, 1 history, 2 lucky, 3 stats; any other position also yields a
     * history page.
     */
    class CategoryPagerAdapter extends FragmentPagerAdapter {

        public CategoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // toUpperCase changes only the Latin titles; the Chinese ones pass through unchanged.
            return tabTitles[position % tabTitles.length].toUpperCase();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RecentFragment();
                case 2:
                    return new LuckyFragment();
                case 3:
                    return new StatsFragment();
                case 1:
                default:
                    return new HistoryFragment();
            }
        }
    }

    /**
     * Runs on the Timer thread, and both fetched strings share one editor: the first goes to
     * "cache", which checkCacheAndReload reads, and the second to "history". An exception skips
     * the remaining steps and reports code 10 instead of the success code 1.
     */
    class ReloadTask extends TimerTask {

        @Override
        public void run() {
            String results;


            DataFetcher.initUserAgent(context);

            try {
                results = DataFetcher.getResults();
                SharedPreferences settings = context.getSharedPreferences("MARKSIXWIDGET_Prefs",
                        Context.MODE_PRIVATE);
                String oldResults = settings.getString("cache", "");
                SharedPreferences.Editor editor = settings.edit();
                if (results != "") {
                    editor.putString("cache", results);
                    editor.commit();
                }

                AlarmScheduler.scheduleReminder(context);
                AlarmScheduler.enqueueUpdate(context);

                results = DataFetcher.getLatestResults();
                if (results != "") {
                    editor.putString("history", results);
                    editor.commit();
                }

                Message msg = new Message();
                msg.what = 1;
                messageHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 10;
                messageHandler.sendMessage(msg);

            }
            // Runs after both the success and the failure path. It clears the busy flag,
            // broadcasts the update action and drops reloadTask so the next click can schedule a
            // new task.
            updating = false;
            Intent update_intent = new Intent("brirovel.marksix.update_intent");
            context.sendBroadcast(update_intent);

            if (reloadTask != null)
                reloadTask.cancel();
            reloadTask = null;
        }
    }

    // Reports the result of a reload and restores the reload button.
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Code 10 comes from ReloadTask's failure path, and any other code counts as success;
            // either way the button and the progress bar are swapped back.
            if (msg.what == 10) {
                Toast.makeText(MarkSixActivity.this, "更新失敗，請檢查網絡", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MarkSixActivity.this, "更新完成", Toast.LENGTH_SHORT).show();
            }
            reloadButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Started from each onResume, it writes today's day of month to gk_last_update_day on every
     * run and fetches only when that differs from the stored value. With 5 stored, a run on day 5
     * skips and a run on day 6 fetches. A failed fetch is logged but the day is still committed,
     * so there is no retry until the day number changes.
     */
    class FetchGkTask extends AsyncTask<String, Long, Boolean> {

        protected Boolean doInBackground(String... params) {

            SharedPreferences prefs = getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int lastupdateday = prefs.getInt("gk_last_update_day", 0);
            Calendar now = Calendar.getInstance();
            int currentday = now.get(Calendar.DAY_OF_MONTH);

            int openCount = ReportTracker.getReportActivityCount(MarkSixActivity.this);

            editor.putInt("gk_last_update_day", currentday);
            if (currentday != lastupdateday) {

                try {

                    int deviceid = DeviceId.get(getApplicationContext());
                    int width = 0;
                    int height = 0;
                    int dpi = getResources().getDisplayMetrics().densityDpi;
                    final int SDK_INT = Build.VERSION.SDK_INT;
                    Point realSize = null;
                    height = getResources().getDisplayMetrics().heightPixels;
                    width = getResources().getDisplayMetrics().widthPixels;
                    realSize = new Point();
                    getWindowManager().getDefaultDisplay().getRealSize(realSize);
                    width = Math.max(width, realSize.x);
                    height = Math.max(height, realSize.y);

                    // The query value is the device id, SDK level, height, width, density and
                    // report activity count joined by commas and then URL-encoded as UTF-8. Height
                    // and width use the same larger-of rule as sendAnalyticsProperties.
                    String msg = deviceid + "," + SDK_INT + "," + height + "," + width + "," + dpi;
                    msg += ("," + openCount);
                    String urlStr = "http://stats-server.example/m6gk.php?d=";

                    msg = URLEncoder.encode(msg, "UTF-8");
                    URL url = new URL((urlStr + msg));

                    URLConnection connection = url.openConnection(); // Open
                    // connection
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder resultbuilder = new StringBuilder();
                    int c;
                    // Reads the whole response one character at a time.
                    while ((c = reader.read()) != -1) {
                        resultbuilder.append((char) c);
                    }
                    reader.close();

                    msg = resultbuilder.toString();
                    Gson gson = new Gson();
                    // Malformed JSON makes Gson throw here, so the catch below runs and nothing is
                    // stored under "gk".
                    M6GK MarkSixSettings = gson.fromJson(msg, M6GK.class);
                    editor.putString("gk", msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            editor.commit();

            return null;
        }
    }
}

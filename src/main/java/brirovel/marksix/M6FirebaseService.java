/*
 * Handles incoming push messages by their sender string. A sender containing "front_news" has its
 * "all" value Base64-decoded and saved as front_news. A sender containing "news", which front_news
 * senders also match, may carry a "latest" and "last10" pair. Once both parse, the numbers are
 * compared with the cached copy, and a change updates the cache and history, logs an event and
 * sets the badge to 1. For every message that passes all the checks, the reminder and the update
 * are then scheduled.
 */
package brirovel.marksix;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class M6FirebaseService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String latest = null, last10, numbers;
        String from = message.getFrom();
        if (from != null && from.contains("front_news")) {
            Map<String, String> data = message.getData();
            if (data.size() > 0) {
                String frontnews = data.get("all");
                if (frontnews != null) {                    
                    SharedPreferences settings = getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    byte[] decodedString = Base64.decode(frontnews, Base64.NO_WRAP);
                    // new String(byte[]) decodes with the platform default charset.
                    frontnews = new String(decodedString);
                    editor.putString("front_news", frontnews);
                    editor.commit();
                }
            }
        }        
        if (message.getFrom() != null && message.getFrom().contains("news")) {
            Map<String, String> data = message.getData();
            if (data.size() > 0) {
                latest = data.get("latest");
                last10 = data.get("last10");
                if (latest != null && latest.contains("BRIROVEL_MARKSIX") && last10 != null) {            
                    String [] parts = TextUtils.split(latest, "@");
                    String [] historyParts;
                    String history = null;
                    // Both values must split on '@' into exactly two pieces, or the message is
                    // dropped without scheduling anything.
                    if (parts.length != 2) {
                        return;
                    }
                    historyParts = TextUtils.split(last10, "@");
                    if (historyParts.length != 2) {
                        return;
                    }
                    //numbers are placed at back
                    history = historyParts[1];
                    numbers = parts[1];
                    parts = TextUtils.split(numbers, ",");
                    // The numbers must be exactly 15 comma-separated fields; any other count drops
                    // the message.
                    if (parts.length != 15) {
                        return;
                    }
                    String num;
                    SharedPreferences settings = getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
                    if (settings != null)
                        num = settings.getString("cache", "");
                    else
                        num = null;
                    // Only a change in the numbers text rewrites prefs, logs the event and sets
                    // the badge; a repeat of the same numbers goes straight to scheduling.
                    if (!num.equals(numbers)) {                    
                        SharedPreferences.Editor editor = settings.edit();
                        if (editor != null) {
                            editor.putString("cache", numbers);
                            // History of 20 characters or fewer is not stored; '#' separators
                            // become newlines before saving.
                            if (history != null && history.length() > 20) {
                                history = history.replace("#", "\n");
                                editor.putString("history", history);
                            }
                            editor.commit();
                            FirebaseAnalytics.getInstance(this).logEvent("FCMUpdate", null);
            
                            (new BadgeHelper(this)).setCount(1);
                        }        
                    }
                    
                    // Runs for each message that passed the checks above, whether the numbers
                    // changed or not.
                    AlarmScheduler.scheduleReminder(this);
                    AlarmScheduler.enqueueUpdate(this);
                }
            }            
        }        

    }
}

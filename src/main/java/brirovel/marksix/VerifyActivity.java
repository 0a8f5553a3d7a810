/*
 * Lets the user check Mark Six picks against the latest cached draw. 49 number buttons fill six
 * preview slots, and the sixth distinct pick becomes a scored row in a list. When the "cache"
 * preference holds a draw, the list's first row shows it with its special number. Later rows are
 * picked or stored entries, each titled from computeMatchScore and getPrizeName against
 * cachedNumbers. Long-pressing an entry row opens a dialog that saves it, saves every entry or
 * deletes it through VdbHelper, which also supplies the entries loaded at startup. selectedNumbers
 * is the shared scratch buffer for picking, loading and scoring.
 */
package brirovel.marksix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves as listener for the number buttons, list long-presses and dialog choices,
 * telling them apart by argument type and by dialog identity.
 */
public class VerifyActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    private ListView listView;
    private SimpleAdapter adapter;
    private VdbHelper store;
    private Drawable emptyBackground;
    private AlertDialog itemDialog;
    private AlertDialog deleteDialog;
    private FirebaseAnalytics analytics;
    /**
     * Number of picks in the entry being built, 0 to 5; it returns to 0 when the sixth pick
     * completes the entry.
     */
    private int selected = 0;
    private int[] selectedNumbers = new int[6];
    /**
     * Six main draw numbers then the special number at index 6; they stay all zero when no draw is
     * cached, so no pick from 1 to 49 matches.
     */
    private int[] cachedNumbers = new int[7];
    /**
     * List index of the last long-pressed row, which the dialog actions act on.
     */
    private int selectedPosition = 0;
    /**
     * The number of draw rows at the top of the list: 1 once loadWinningNumbers has added one.
     */
    private int drawRows = 0;
    /**
     * Button ids in order, so index i is the button for number i + 1.
     */
    private int[] buttonViews = {R.id.inputb1, R.id.inputb2, R.id.inputb3, R.id.inputb4, R.id.inputb5,
            R.id.inputb6, R.id.inputb7, R.id.inputb8, R.id.inputb9, R.id.inputb10,
            R.id.inputb11, R.id.inputb12, R.id.inputb13, R.id.inputb14, R.id.inputb15,
            R.id.inputb16, R.id.inputb17, R.id.inputb18, R.id.inputb19, R.id.inputb20,
            R.id.inputb21, R.id.inputb22, R.id.inputb23, R.id.inputb24, R.id.inputb25,
            R.id.inputb26, R.id.inputb27, R.id.inputb28, R.id.inputb29, R.id.inputb30,
            R.id.inputb31, R.id.inputb32, R.id.inputb33, R.id.inputb34, R.id.inputb35,
            R.id.inputb36, R.id.inputb37, R.id.inputb38, R.id.inputb39, R.id.inputb40,
            R.id.inputb41, R.id.inputb42, R.id.inputb43, R.id.inputb44, R.id.inputb45,
            R.id.inputb46, R.id.inputb47, R.id.inputb48, R.id.inputb49};

    private int[] numberViews = {R.id.mvb1, R.id.mvb2, R.id.mvb3, R.id.mvb4, R.id.mvb5, R.id.mvb6,};
    private ImageView[] myViews = new ImageView[6];
    private Button[] myButtons = new Button[49];
    /**
     * Row maps keyed like the adapter's from-keys; "ItemSaved" is "." for stored rows and "" for
     * unsaved ones.
     */
    ArrayList items = new ArrayList<HashMap<String, String>>();

    @Override
    public void onClick(View v) {
        Button reference = (Button) v;
        // Found by button identity; the value stays 50 if the view is not one of the 49 buttons.
        int thisValue = myButtons.length + 1;
        for (int i = 0; i < myButtons.length; i++) {
            if (myButtons[i] == reference) {
                thisValue = i + 1;
                break;
            }
        }
        // A number already picked in the current entry is ignored.
        for (int i = 0; i < selected; i++) {
            if (selectedNumbers[i] == thisValue)
                return;
        }
        selectedNumbers[selected] = thisValue;
        Drawable buttonImage = reference.getBackground();
        // The next preview slot takes the pressed button's background image.
        myViews[selected].setBackgroundDrawable(buttonImage);
        reference.setBackgroundDrawable(buttonImage);
        selected++;
        // The sixth pick resets the counter, adds a scored row from selectedNumbers and clears the
        // previews; later picks overwrite the buffer from index 0.
        if (selected == 6) {
            selected = 0;
            addPickedEntry();
            resetResultImages();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vlayout);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("verify_view", null);
        listView = (ListView) findViewById(R.id.vlist);
        setTitle("六合彩/核對號碼");
        emptyBackground = getResources().getDrawable(R.drawable.bempty);
        adapter = new SimpleAdapter(this, items, R.layout.vlist,
                new String[]{"ItemTitle", "ItemSaved", "Item1", "Item2", "Item3", "Item4", "Item5", "Item6", "Item7"},
                new int[]{R.id.ItemTitle, R.id.ItemSaved, R.id.Item1, R.id.Item2, R.id.Item3, R.id.Item4, R.id.Item5, R.id.Item6, R.id.Item7});
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(false);
        listView.setOnItemLongClickListener(this);
        store = new VdbHelper(this);
        for (int i = 0; i < buttonViews.length; i++) {
            myButtons[i] = (Button) findViewById(buttonViews[i]);
            myButtons[i].setOnClickListener(this);
        }
        for (int i = 0; i < numberViews.length; i++) {
            myViews[i] = (ImageView) findViewById(numberViews[i]);
        }
        // The builder is reused, so the second create picks up the replaced items.
        AlertDialog.Builder bldg = new AlertDialog.Builder(this);
        bldg.setTitle("你想..");
        String items[] = {"儲存", "全部儲存", "刪除", "返回"};
        bldg.setItems(items, this);
        itemDialog = bldg.create();

// The delete one only has two options.
        bldg.setTitle("你想..");
        String items2[] = {"刪除", "返回"};
        bldg.setItems(items2, this);
        deleteDialog = bldg.create();
        // loadWinningNumbers must run before loadSavedEntries so stored entries are scored against
        // the draw and the draw row sits at index 0.
        resetResultImages();
        loadWinningNumbers();
        loadSavedEntries();
    }

    @Override
    public boolean onItemLongClick(AdapterView adptView, View tv, int position, long id) {

        // SimpleAdapter uses the position as the id, so the draw row never opens the dialog.
        if (id >= drawRows) {
            selectedPosition = (int) id;
            itemDialog.show();
        }
        // Returns false, so the long press is not reported as consumed.
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only itemDialog choices are acted on, and which matches the order of its item labels.
        if (dialog == itemDialog) {
            itemDialog.dismiss(); // Lets close it off.
            switch (which) {
                case 0: // Save
                    // Stores the row's text as built by getEntryText and marks the row with ".".
                    store.insertData(getEntryText(selectedPosition));
                    ((HashMap<String, String>) items.get(selectedPosition)).put("ItemSaved", ".");
                    adapter.notifyDataSetChanged();
                    analytics.logEvent("verify_savesingle", null);
                    break;
                case 1: // Save all
                    // Starts after the draw row, if there is one.
                    for (int i = drawRows; i < items.size(); i++) {
                        store.insertData(getEntryText(i));
                        ((HashMap<String, String>) items.get(i)).put("ItemSaved", ".");
                    }
                    adapter.notifyDataSetChanged();
                    analytics.logEvent("verify_saveall", null);
                    break;
                case 2: // Delete
                    // Deletes by the same text the save used, then drops the row from the list.
                    store.deleteData(getEntryText(selectedPosition));
                    items.remove(selectedPosition);
                    adapter.notifyDataSetChanged();
                    analytics.logEvent("verify_delete", null);
                    break;
                case 3:
                    // Just Exit
                    break;
            }
        }
    }

    /**
     * Each stored string is the "a, b, c, d, e, f" text from getEntryText, so splitting on commas
     * and trimming recovers the six numbers. Each is loaded into selectedNumbers, scored and added
     * as a saved row.
     */
    public void loadSavedEntries() {
        List items2 = store.getAllData();
        for (int k = 0; k < items2.size(); k++) {
            String data = (String) items2.get(k);
            String[] data_fields = TextUtils.split(data, ",");
            for (int i = 0; i < selectedNumbers.length; i++) {
                selectedNumbers[i] = Integer.parseInt(data_fields[i].trim());
            }
            HashMap map = new HashMap<String, String>();
            map.put("ItemTitle", getPrizeName(computeMatchScore()));
            map.put("ItemSaved", ".");
            for (int i = 1; i <= 6; i++) {
                map.put("Item" + i, selectedNumbers[i - 1] + "" + (i != 6 ? ", " : ""));
            }
            items.add(map);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Items 1 to 5 carry a ", " suffix and Item6 none, so the result reads like "3, 12, 25, 31,
     * 40, 48".
     */
    public String getEntryText(int index) {
        HashMap map = (HashMap<String, String>) items.get(index);
        String temp = "";
        for (int i = 1; i <= 6; i++) {
            temp = temp + (String) map.get("Item" + i);
        }
        return temp;
    }

    /**
     * Needs a cache record with more than 12 fields; fields 2 to 7 are the main numbers and field
     * 8 the special number. It adds the draw row and sets drawRows.
     */
    public void loadWinningNumbers() {
        SharedPreferences prefs = getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        String retString = (prefs != null) ? prefs.getString("cache", "") : null;
        if (retString != "") {
            String[] data = TextUtils.split(retString, ",");
            if (data.length > 12) {
                cachedNumbers[0] = Integer.parseInt(data[2].trim());
                cachedNumbers[1] = Integer.parseInt(data[3].trim());
                cachedNumbers[2] = Integer.parseInt(data[4].trim());
                cachedNumbers[3] = Integer.parseInt(data[5].trim());
                cachedNumbers[4] = Integer.parseInt(data[6].trim());
                cachedNumbers[5] = Integer.parseInt(data[7].trim());
                cachedNumbers[6] = Integer.parseInt(data[8].trim());
                HashMap map = new HashMap<String, String>();
                map.put("ItemTitle", "特別號碼:" + cachedNumbers[6]);
                map.put("ItemSaved", "");
                for (int i = 1; i <= 6; i++) {
                    map.put("Item" + i, cachedNumbers[i - 1] + "" + (i != 6 ? ", " : ""));
                }
                items.add(map);
                drawRows = 1;
                adapter.notifyDataSetChanged();
            }
        } else {
            cachedNumbers[0] = 0;
        }
    }

    public void resetResultImages() {
        for (int i = 0; i < 6; i++)
            myViews[i].setBackgroundDrawable(emptyBackground);

    }

    /**
     * Scores are whole or half numbers, which float holds exactly, so the equality tests are
     * reliable. Each call logs its result to analytics. 5.5 gives the second prize; 0 or 0.5 falls
     * to "無中奬".
     */
    public String getPrizeName(float paired) {
        Bundle params = new Bundle();
        if (paired == 6) {

            params.putString("VERIFY_RESULT", "中頭奬");
            analytics.logEvent("verify_result", params);
            return "中頭奬";
        } else if (paired == 5.5) {
            params.putString("VERIFY_RESULT", "中二奬");
            analytics.logEvent("verify_result", params);
            return "中二奬";
        } else if (paired == 5) {
            params.putString("VERIFY_RESULT", "中三奬");
            analytics.logEvent("verify_result", params);
            return "中三奬";
        } else if (paired == 4.5) {
            params.putString("VERIFY_RESULT", "中四個半字");
            analytics.logEvent("verify_result", params);
            return "中四個半字($9600)";

        } else if (paired == 4) {
            params.putString("VERIFY_RESULT", "中四個字");
            analytics.logEvent("verify_result", params);
            return "中四個字($640)";
        } else if (paired == 3.5) {
            params.putString("VERIFY_RESULT", "中三個半字");
            analytics.logEvent("verify_result", params);
            return "中三個半字($320)";
        } else if (paired == 3) {
            params.putString("VERIFY_RESULT", "中三個字");
            analytics.logEvent("verify_result", params);
            return "中三個字($40)";
        } else if (paired == 2.5) {
            params.putString("VERIFY_RESULT", "中兩個半字");
            analytics.logEvent("verify_result", params);
            return "中兩個半字(無奬)";
        } else if (paired == 2) {
            params.putString("VERIFY_RESULT", "中兩個字");
            analytics.logEvent("verify_result", params);
            return "中兩個字(無奬)";
        } else if (paired == 1.5) {
            params.putString("VERIFY_RESULT", "中一個半字");
            analytics.logEvent("verify_result", params);
            return "中一個半字(無奬)";
        } else if (paired == 1) {
            params.putString("VERIFY_RESULT", "中一個字");
            analytics.logEvent("verify_result", params);
            return "中一個字(無奬)";
        } else {
            params.putString("VERIFY_RESULT", "無中奬");
            analytics.logEvent("verify_result", params);
            return "無中奬";
        }
    }

    /**
     * Scores the current selectedNumbers and adds them as an unsaved row.
     */
    public void addPickedEntry() {
        HashMap map = new HashMap<String, String>();
        try {
            map.put("ItemTitle", getPrizeName(computeMatchScore()));
            map.put("ItemSaved", "");
            for (int i = 1; i <= 6; i++) {
                map.put("Item" + i, selectedNumbers[(i - 1)] + "" + (i != 6 ? ", " : ""));
            }
            items.add(map);
            adapter.notifyDataSetChanged();
        } catch (NullPointerException npe) {
            Log.i("[Dynamic Items]", "Tried to add null value");
        }
    }

    /**
     * Each pick counts once: 1 if it is among the six main numbers, 0.5 if it is the special one,
     * and break stops further checks. Example: picks 3, 12, 25, 31, 40, 48 against a draw of 3,
     * 12, 25, 31, 7, 9 with special 48 score 4.5.
     */
    public float computeMatchScore() {
// Right, lets compare.
        float retval = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                if (selectedNumbers[i] == cachedNumbers[j]) // found it
                {
                    if (j != 6) {
                        retval = retval + 1;
                    } else {
                        retval = (float) (retval + 0.5);
                    }
                    break;
                }
            }
        }
        return retval;
    }
}

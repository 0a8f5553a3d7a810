/*
 * Draws four rows of six lottery numbers from 1 to 49 behind 24 covered buttons, reveals them on
 * tap, and saves revealed numbers to VdbHelper or shares them as text. MarkSixActivity.goldSetting
 * picks the mode. With 0, all 24 numbers are distinct across the grid and one tap reveals one
 * button. Otherwise each row is drawn and sorted on its own, redrawn when too close to an earlier
 * row, and one tap reveals the whole row. From a stored birthday and the current time, DateProfile
 * yields a sign name and a 0–5 star rating. initViews must run before any click, because it
 * creates the buttons, pool and store.
 */
package brirovel.marksix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class LuckyFragment extends Fragment implements View.OnClickListener {


    /**
     * picks[row][col] is the number hidden under button index row * 6 + col.
     */
    int[][] picks=new int[4][6];
    private Drawable coinDrawable;
    private Drawable ripeDrawable;
    private Button[] numberButtons;
    private Button againButton;
    private VdbHelper numberStore;
    private Random rand;
    private RatingBar starRating;
    private Button birthdayButton;
    private TextView titleText;

    private AdView adView;

    private String birthdayText="";

    private int hitCount=1;


    private Button saveButton;

    private View shareButton;

    private FirebaseAnalytics analytics;

    private String signName;

    /**
     * Order matters: the button at position i here gets tag i, and onClick turns that tag into a
     * row and column of picks.
     */
    private int[] buttonIds={R.id.mf11,R.id.mf12,R.id.mf13,R.id.mf14,R.id.mf15,R.id.mf16,
    R.id.mf21,R.id.mf22,R.id.mf23,R.id.mf24,R.id.mf25,R.id.mf26,
    R.id.mf31,R.id.mf32,R.id.mf33,R.id.mf34,R.id.mf35,R.id.mf36,
    R.id.mf41,R.id.mf42,R.id.mf43,R.id.mf44,R.id.mf45,R.id.mf46};

    /**
     * Empty until initViews gives it 49 slots. resetPool fills slot i with i + 1, and a drawn slot
     * is set to 0 so it cannot be drawn again.
     */
    private int[] pool;

    public LuckyFragment() {
        pool=new int[0];
    }

    private void applyBirthday(String birthday) {
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

        Date d = new Date(System.currentTimeMillis());
        Date d2 = new Date(System.currentTimeMillis());

        try {
            // The birthday string is read as Hong Kong time (+0800). If parsing fails, d keeps the
            // current time, so both profiles are built from now.
            d = sdf.parse(birthday + " +0800");
        }catch(Exception e) {

        }
        System.out.println("####### Date ="+d);

        DateProfile birthProfile = new DateProfile(d.getTime());
        DateProfile nowProfile = new DateProfile(d2.getTime());


        int[] ballNos=new int[5];
        int signScore = birthProfile.baseScore() + nowProfile.combineScore(nowProfile.cycleIndex(), birthProfile.signIndex());
        int signWeight = birthProfile.weight() + nowProfile.weight();

        int[] nowBalls = nowProfile.ballNumbers();
        int[] birthBalls = birthProfile.ballNumbers();
        for (int i = 0; i < 5; i++) {
            ballNos[i] = nowBalls[i] + birthBalls[i];
        }

        // Only a rounded ratio of exactly 1 selects primarySign. For example, 7/5 = 1.4 rounds to
        // 1. If signWeight is 0, float division gives infinity or NaN, which rounds to something
        // other than 1.
        int signRatio = Math.round((float) signScore / signWeight);



        if (signRatio==1) {
            signName = birthProfile.primarySign();
        } else {
            signName = birthProfile.secondarySign();
        }

        // Counts how many of the five ball numbers are at or below luckLimit, so the rating ranges
        // from 0 to 5.
        hitCount = 0;
        int luckLimit = birthProfile.luckScore() + nowProfile.luckBonus(birthProfile.signIndex());
        for (int ii = 0; ii < 5; ii++) {
            if (luckLimit >= ballNos[ii]) {
                hitCount++;
            }
        }

        starRating.setRating(hitCount);

        titleText.setText(
                getResources().getString(R.string.lucky5_notitle)+" "+signName);

        String birthdays="";
        // A birthday of five characters or fewer, such as the one-character default from
        // loadBirthday, shows no date on the button.
        if (!(birthday!=null&&birthday.length()>5)) {
            birthdays="";
        } else {

            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd hh");
            sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            birthdays = sdf2.format(d);
            // The year is masked, so the button shows only month, day and a 12-hour hour,
            // formatted in GMT+8.
            birthdays = "****-" + birthdays;
        }

        birthdayButton.setText(getResources().getString(R.string.lucky5_inputbday)+" "+birthdays);
    }

    public void shareNumbers(String nums) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text starts with the localized label wrapped in # signs, followed by the
        // numbers.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "#"+getString(R.string.myno)+"# "+nums);
        startActivity(Intent.createChooser(sendIntent, "請問分享到那?"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){

            // Relies on a RESULT_OK result carrying a BDAY string extra. The birthday is applied
            // to the screen first and then saved for later launches.
            Bundle extras = data.getExtras();
            String birthday=(String)extras.get("BDAY");
            applyBirthday(birthday);
            saveBirthday(birthday);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics=FirebaseAnalytics.getInstance(getActivity());
        return inflater.inflate(R.layout.random, container, false);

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

        // analytics is null until onCreateView runs, so visibility changes before that are not
        // logged.
        if (isVisibleToUser && analytics != null) {
            analytics.logEvent("view_coin", null);
        }

        if(isVisibleToUser && adView != null) {
            adView.resume();
        }
        if(isVisibleToUser && adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);

    }

    public void onClick(View v) {
        if (v.getTag()!=null){
            // Only number buttons carry tags, which are indexes 0–23. For example, tag 14 gives
            // row 2 and column 2.
            int tapped = ((Integer)v.getTag()).intValue();

            int row = tapped / 6;

            int col = tapped % 6;
            if (MarkSixActivity.goldSetting==1){
                for (int i=0;i<6;i++) {
                    numberButtons[row * 6 + i].setBackgroundDrawable(ripeDrawable);
                    numberButtons[row * 6 + i].setText(Integer.toString(picks[row][i]));
                }
            }else {
                v.setBackgroundDrawable(ripeDrawable);
                ((TextView)v).setText(Integer.toString(picks[row][col]));
            }
            analytics.logEvent("coin_touch", null);
        }
        if (v == shareButton) {
            saveOrShare(false);
            analytics.logEvent("coin_share", null);
        }
        if (v == saveButton) {
            saveOrShare(true);
            analytics.logEvent("coin_save", null);
        }
        // After new numbers are drawn, every button is covered again and its text cleared, so
        // saveOrShare treats nothing as revealed until it is tapped again.
        if (v == againButton) {
            analytics.logEvent("coin_again", null);
            if (MarkSixActivity.goldSetting==0) {
                fillAllNumbers();
            }else{
                fillRandomRows();
            }
            for (int i = 0; i < numberButtons.length; i++) {
                numberButtons[i].setBackgroundDrawable(coinDrawable);
                numberButtons[i].setText("");
            }
        }
    }


    /**
     * Compares earlier rows position by position, which works because generateRow sorts each row.
     * Four or more equal positions count as a duplicate.
     */
    public boolean hasDuplicateRow(int rowNum) {
        for (int otherRow = 0; otherRow < rowNum; otherRow++) {
            int sameNumbers = 0;
            for (int number = 0; number < 6; number++)
                if (picks[rowNum][number] == picks[otherRow][number])
                    sameNumbers++;
            // Example: {1,5,9,20,33,41} against {1,5,9,20,34,42} matches in four positions and
            // counts as a duplicate.
            if (sameNumbers >= 4)
                return true;
        }
        return false;
    }




    /**
     * The one-character default fails the date parse in applyBirthday and is short enough that no
     * date is shown.
     */
    public String loadBirthday() {
        SharedPreferences sp=this.getActivity().getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        return sp.getString("BDAY","'");
    }


    /**
     * In single-button mode, revealed numbers from all 24 buttons are joined in grid order, and
     * exactly six are needed, else a toast is shown and nothing happens. The separator is skipped
     * only after the sixth, giving "a, b, c, d, e, f". In row mode, every row whose six buttons
     * are all revealed is saved or added to the share text, and rows with any blank button are
     * left out.
     */
    public void saveOrShare(boolean save) {
        if (MarkSixActivity.goldSetting!=1) {
            String numbers = "";
            int a = 0;
            for (int i = 0; i < numberButtons.length; i++) {
                String nums = (String) numberButtons[i].getText();
                if (nums.length() > 0) {
                    numbers += nums;
                    if (a != 5) {
                        numbers += ", ";
                    }
                    a++;
                }
            }

            if (a != 6) {
                String toast = "";
                if (a > 6) {
                    toast = "老友，多過六個數喎!";
                } else {
                    toast = "老友，少過六個數喎!";
                }
                Toast.makeText(
                        this.getActivity(), toast, Toast.LENGTH_SHORT).show();
                return;
            }

            if (save) {
                numberStore.insertData(numbers);
                Toast.makeText(
                        this.getActivity(), "已儲存!", Toast.LENGTH_SHORT).show();
                return;
            } else {
                shareNumbers("\n" + numbers);
            }
        } else {
            String cache="";
            for (int i=0;i<4;i++){
                String ro="";
                for (int j=0;j<6;j++){
                    String tx = (String) numberButtons[i*6+j].getText();
                    if (tx!=null&&tx.length()>0) {
                        ro+=tx+(j!=5?", ":"");
                    } else {
                        ro="";
                        break;
                    }
                }
                if (ro.length()>0) {
                    if (save) {
                        numberStore.insertData(ro);
                    } else {
                        cache += "\n" + ro;
                    }
                }

            }
            if (save) {
                Toast.makeText(this.getActivity(), "已儲存!", Toast.LENGTH_SHORT).show();
            } else if (cache.length()>2) {
                shareNumbers(cache);
            }
        }
    }

    /**
     * Order matters here. The rating bar, title and birthday button are looked up before
     * applyBirthday uses them, and pool is given its 49 slots before the first numbers are drawn.
     */
    public void initViews(View layout) {
        starRating=(RatingBar)layout.findViewById(R.id.ratingBar);
        LayerDrawable stars = (LayerDrawable) starRating.getProgressDrawable();
        // Tints the third layer of the rating bar's layered drawable with the star colour.
        stars.getDrawable(2).setTint(getResources().getColor(R.color.star_color));
        starRating.setStepSize(1.0f);
        titleText = (TextView)layout.findViewById(R.id.lucky5_no);
        birthdayButton = (Button)layout.findViewById(R.id.inputbday);
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), LuckyBDayActivity.class);
                startActivityForResult(intent, 0);
                analytics.logEvent("clicked_LUCKYBDAY", null);
            }
        });

        String birthday = loadBirthday();
        applyBirthday(birthday);


        adView = new AdView(layout.getContext());
        ViewGroup adContainer = (ViewGroup) layout.findViewById(R.id.ad);
        if (adContainer != null) {
            adContainer.addView(adView);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            // The ad request is posted to the main thread and sent 500 ms later, after the ad view
            // has been added and configured.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }, 500);
        }


        this.numberStore = new VdbHelper(this.getActivity());

        againButton = (Button) layout.findViewById(R.id.magain);
        againButton.setOnClickListener(this);

        saveButton = (Button) layout.findViewById(R.id.msave);
        saveButton.setOnClickListener(this);

        shareButton = (View) layout.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(this);

        this.rand = new Random(System.currentTimeMillis());

        numberButtons = new Button[buttonIds.length];

        coinDrawable = getResources().getDrawable(R.drawable.mcoin);

        ripeDrawable = getResources().getDrawable(R.drawable.mripe);
        int bIndex = 0;
        for (int i = 0; i < buttonIds.length; i++) {
            numberButtons[bIndex] = (Button) layout.findViewById(buttonIds[i]);
            // The tag is the button's index in numberButtons, which onClick uses to find its row
            // and column.
            numberButtons[bIndex].setTag(bIndex);
            numberButtons[bIndex].setOnClickListener(this);
            bIndex++;
        }
        pool=new int[49];
        if (MarkSixActivity.goldSetting==0) {
            fillAllNumbers();
        } else {
            fillRandomRows();
        }
    }

    /**
     * Each row holds six distinct numbers from 1 to 49 in sorted order. A row is redrawn while it
     * matches an earlier row in four or more positions.
     */
    public void fillRandomRows() {
        for (int i = 0; i < 4; i++) {
            generateRow(i);
            while (hasDuplicateRow(i)){
                generateRow(i);
            }
        }

    }

    public void fillAllNumbers() {
        // The pool is reset once for the whole grid, so all 24 numbers differ, and rows are not
        // sorted.
        resetPool();

        // Pick numbers for picks
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                int index = this.rand.nextInt(49);
                // Rejection sampling: random slots are tried until a non-zero one turns up. At
                // most 24 of the 49 slots are ever used, so a free one always remains.
                while (this.pool[index] == 0) {
                    index = this.rand.nextInt(49);
                }

                this.picks[i][j] = this.pool[index];
                this.pool[index] = 0;
            }
        }
    }

    // Generate one row of six number
    public void generateRow(int rowNum) {
        // The pool is reset for each row, so numbers can repeat across rows but not within a row.
        // Sorting lets hasDuplicateRow compare rows position by position.
        resetPool();

        //pick six numbers for one row
        for (int i = 0; i < 6; i++){
            int index = this.rand.nextInt(49);
            while (this.pool[index] == 0) {
                index = this.rand.nextInt(49);
            }

            this.picks[rowNum][i] = this.pool[index];
            this.pool[index] = 0;
        }
        Arrays.sort(this.picks[rowNum]);
    }

    public void resetPool() {
        for (int i = 0; i < 49; i++)
            this.pool[i] = (i + 1);
    }

    public void saveBirthday(String birthday) {
        SharedPreferences sp=this.getActivity().getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("BDAY", birthday);
        // apply writes asynchronously to the same preferences file that loadBirthday reads.
        edit.apply();
    }
}

/*
 * Lets the user pick a birthday and time on wheels that each hold a zero-based index. The code
 * maps indexes to values: year plus 1920, month and day plus 1, and hour and minute as they are. A
 * change on the year or month wheel rebuilds the day wheel to fit that month, keeping the chosen
 * day where it still fits. Every adapter paints one item blue as a reference point, such as the
 * current month or today's day. OK reads the wheels, logs an analytics event and returns the text.
 */
package brirovel.marksix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Birthday form. It returns the chosen date and time in the "BDAY" extra with RESULT_OK.
 */
public class LuckyBDayActivity
  extends Activity
{
  WheelView monthWheel;
  WheelView yearWheel;
  WheelView dayWheel;
  WheelView hourWheel;
  WheelView minWheel;
  WheelView zoneWheel;
  // numeric wheel adapter that highlights one item
  private class HighlightNumericAdapter extends NumericWheelAdapter
  {
    /**
     * Zero-based adapter index to paint, not the value: the year adapter runs from 1920 to 2020,
     * so index 60 marks 1980.
     */
    int highlightItem;
    /**
     * Index of the item being built, written by getItem just before configureTextView reads it.
     */
    int position;
    
    public HighlightNumericAdapter(Context context, int minValue, int maxValue, int currentItem)
    {
      super(context, minValue, maxValue);
      highlightItem = currentItem;
      setTextSize(16);
    }
    
    @Override
    public View getItem(int index, View convertView, ViewGroup parent)
    {
      // configureTextView compares against the index stored here, so it must be set before
      // super.getItem builds the view.
      position = index;
      return super.getItem(index, convertView, parent);
    }    
    @Override
    protected void configureTextView(TextView view)
    {
      super.configureTextView(view);
      if (position == highlightItem)
      {
        // An opaque blue marks the highlighted item.
        view.setTextColor(0xFF0000F0);
      }
      view.setTypeface(Typeface.SANS_SERIF);
    }
  }
  
  // text wheel adapter that highlights one item
  private class HighlightArrayAdapter
    extends ArrayWheelAdapter<String>
  {
    int highlightItem;
    int position;
    
    public HighlightArrayAdapter(Context context, String[] items, int currentItem)
    {
      super(context, items);
      highlightItem = currentItem;
      setTextSize(16);
    }
    
    @Override
    public View getItem(int index, View convertView, ViewGroup parent)
    {
      // Stored before super.getItem for the same reason as in the numeric adapter.
      position = index;
      return super.getItem(index, convertView, parent);
    }    
    @Override
    protected void configureTextView(TextView view)
    {
      super.configureTextView(view);
      if (position == highlightItem)
      {
        view.setTextColor(0xFF0000F0);
      }
      view.setTypeface(Typeface.SANS_SERIF);
    }
  }
  
  public int year = 1980;
  public int month = 12;
  public int day = 12;
  public int hour = 12;
  public int minute = 12;
  public int zoneOffset = 0;
  private FirebaseAnalytics analytics;
  
  /**
   * Maps wheel indexes to values, writes them into the public fields and formats without zero
   * padding, so hour index 9 and minute index 5 give "9:5:00". It logs entered_bday on each call.
   * analytics is assigned at the end of onCreate, before any OK press can reach here.
   */
  private String buildBirthdayString()
  {
    this.year = (this.yearWheel.getCurrentItem() + 1920);
    this.month = (this.monthWheel.getCurrentItem() + 1);
    this.day = (this.dayWheel.getCurrentItem() + 1);
    this.hour = this.hourWheel.getCurrentItem();
    this.minute = this.minWheel.getCurrentItem();
    String date = this.year + "/" + this.month + "/" + this.day;
    String time = date + " " + this.hour + ":" + this.minute + ":00";
    this.analytics.logEvent("entered_bday", null);
    return time;
  }
  
  void updateDayWheel(WheelView yearWheel, WheelView monthWheel, WheelView dayWheel)
  {
    Calendar calendar = Calendar.getInstance();
    // MONTH is 0-based, like the wheel index. The highlight marks today's day of month. Day 1 is
    // set before the year and month, so that a short month does not roll over into the next one.
    int today = calendar.get(Calendar.DAY_OF_MONTH);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.YEAR, 1920 + yearWheel.getCurrentItem());
    calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
    // Length of the chosen month in the chosen year: year index 80 (2000) with month index 1 gives
    // 29.
    int max_d = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    // A fresh adapter replaces the old one each time; when today's day exceeds max_d, no item gets
    // highlighted.
    dayWheel.setViewAdapter(new HighlightNumericAdapter(this, 1, max_d, today - 1));
    
    // Clamps the selection: with index 30 selected and max_d 29, curDay = min(29, 31) = 29, so the
    // wheel moves to index 28. A day that fits keeps its index.
    int curDay = Math.min(max_d, dayWheel.getCurrentItem() + 1);
    dayWheel.setCurrentItem(curDay - 1);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bdayform);
    setTitle(R.string.input_hints);
    
    Calendar calendar = Calendar.getInstance();
    // Shared by the year and month wheels, so a change on either rebuilds the day wheel.
    OnWheelChangedListener listener = new OnWheelChangedListener()
    {
      @Override
      public void onChanged(WheelView wheel, int oldValue, int newValue)
      {
        LuckyBDayActivity.this.updateDayWheel(LuckyBDayActivity.this.yearWheel, LuckyBDayActivity.this.monthWheel, LuckyBDayActivity.this.dayWheel);
      }
    };
    monthWheel = ((WheelView)findViewById(R.id.month));
    yearWheel = ((WheelView)findViewById(R.id.year));
    dayWheel = ((WheelView)findViewById(R.id.day));
    hourWheel = ((WheelView)findViewById(R.id.hour));
    minWheel = ((WheelView)findViewById(R.id.mins));
    zoneWheel = ((WheelView)findViewById(R.id.tz));
    
    View okButton = findViewById(R.id.lucky5_form_ok);
    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String resultBday = LuckyBDayActivity.this.buildBirthdayString();
        Intent intent = new Intent();
        intent.putExtra("BDAY", resultBday);
        LuckyBDayActivity.this.setResult(RESULT_OK, intent);
        LuckyBDayActivity.this.finish();
      }
    });
    String[] monthItems = getResources().getStringArray(R.array.num_months);
    String[] hourItems = getResources().getStringArray(R.array.num_hours);
    String[] minItems = getResources().getStringArray(R.array.num_mins);
    String[] zoneItems = getResources().getStringArray(R.array.num_tz);
    
    int curMonth = calendar.get(Calendar.MONTH);
    
    this.monthWheel.setViewAdapter(new HighlightArrayAdapter(this, monthItems, 
      curMonth));
    this.monthWheel.setCurrentItem(curMonth);
    // Added after setCurrentItem, so only later changes trigger rebuilds; the first rebuild is
    // called directly below.
    this.monthWheel.addChangingListener(listener);
    
    // Index 60 (1980) is both the starting item and the highlight.
    this.yearWheel.setViewAdapter(new HighlightNumericAdapter(this, 1920, 2020, 60));
    this.yearWheel.setCurrentItem(60);
    this.yearWheel.addChangingListener(listener);
    
    // Hour and minute highlight index 0 and are given no starting item here.
    this.hourWheel.setViewAdapter(new HighlightArrayAdapter(this, hourItems, 0));
    
    this.minWheel.setViewAdapter(new HighlightArrayAdapter(this, minItems, 0));
    
    this.zoneWheel.setViewAdapter(new HighlightArrayAdapter(this, zoneItems, 
      4));
    this.zoneWheel.setCurrentItem(4);
    
    // The day adapter must exist before its item is set. The year starts at 1980, a leap year, so
    // today's day of month always fits the current month.
    updateDayWheel(this.yearWheel, this.monthWheel, this.dayWheel);
    this.dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
    
    this.analytics = FirebaseAnalytics.getInstance(this);
  }
}

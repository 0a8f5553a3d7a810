/*
 * Fills a list with past draws parsed from the "history" shared preference, adds a footer button
 * that opens History100Activity, and shows a banner ad. Loading runs on HistoryLoadTask:
 * doInBackground reads and parses the stored text, and onPostExecute puts the entries into the
 * list through an adapter. A load starts in onCreate and again for each update broadcast. The
 * receiver is registered in onCreate and unregistered in onDestroy. setMenuVisibility logs an
 * analytics event and pauses or resumes the ad as the tab's visibility changes.
 */
package brirovel.marksix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the draw history stored in shared preferences as a list, and reloads it whenever the
 * "brirovel.marksix.update_intent" broadcast arrives.
 */
public class HistoryFragment extends Fragment
{
	private ListView historyListView;
	private Button openHistoryButton;
	private AdView adView;
	private FirebaseAnalytics analytics;
	
	/**
	 * The same instance is registered and later unregistered, so it is created once with the
	 * fragment.
	 */
	private HistoryUpdateReceiver historyUpdateReceiver = new HistoryUpdateReceiver();
	
	class HistoryUpdateReceiver extends BroadcastReceiver
	{  	
		@Override
	  	public void onReceive(Context context, Intent intent)
		{			
			// The argument passes through doInBackground to loadHistory, which ignores it and
			// reads a fixed preference key instead.
			String historyStatus = "history";
			new HistoryLoadTask().execute(historyStatus);
		}
  	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String historyStatus = "history";
		// This first load can finish before onViewCreated assigns historyListView. In that case
		// showHistory sets no adapter, and the list fills only on the next broadcast.
		new HistoryLoadTask().execute(historyStatus);
		
		IntentFilter updateActionFilter = new IntentFilter("brirovel.marksix.update_intent");
		// From API 34 on, a runtime receiver must state whether it is exported. RECEIVER_EXPORTED
		// lets broadcasts from outside the app arrive as well.
		if (Build.VERSION.SDK_INT >= 34) {
			getActivity().registerReceiver(historyUpdateReceiver, updateActionFilter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(historyUpdateReceiver, updateActionFilter);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		analytics = FirebaseAnalytics.getInstance(getActivity());
		return inflater.inflate(R.layout.history, container, false);
	}
	
	@Override
	public void onDestroyView()
	{		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so both calls must stay matched.
		getActivity().unregisterReceiver(historyUpdateReceiver);
		if (adView != null)
			adView.destroy();
	}
	
	@Override
	public void setMenuVisibility(boolean isVisibleToUser)
	{
		super.setMenuVisibility(isVisibleToUser);
		
		// analytics stays null until onCreateView has run, so no event is logged before then.
		if ((isVisibleToUser) && (analytics != null)) {
			Bundle params = null;
	        analytics.logEvent("view_history", params);
		}
		
		// The ad is resumed when the fragment becomes visible and paused when it is hidden.
		if (isVisibleToUser) {
			if (adView != null) { adView.resume(); }
		}
		if (!isVisibleToUser) {
			if (adView != null) { adView.pause(); }
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		historyListView = (ListView) view.findViewById(R.id.myListView);
		openHistoryButton = new Button(view.getContext());
		// The footer is added before showHistory sets the adapter. Older Android versions accept
		// footers only before setAdapter.
		historyListView.addFooterView(openHistoryButton);
		
		String buttonText = view.getContext().getResources().getString(R.string.open_100_history);
		openHistoryButton.setText(buttonText);
		openHistoryButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
                Intent intent = new Intent();
                intent.setClass(v.getContext(), History100Activity.class);
                v.getContext().startActivity(intent);
                
                Bundle params = null;
    	        // analytics is set in onCreateView, which runs before onViewCreated, so it is
    	        // already set by the time the button can be clicked.
    	        analytics.logEvent("clicked_view100", params);
			}
		});

		// The AdView is created even when the layout has no ad container. In that case it gets no
		// size or unit id, but the delayed load below still runs.
		adView = new AdView(view.getContext());
		
		ViewGroup adContainer = view.findViewById(R.id.ad);
		if (adContainer != null) {
			adContainer.addView(adView);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		}
		
		// Load the ad after a short delay.
		Handler adHandler = new Handler(Looper.getMainLooper());
        adHandler.postDelayed(new Runnable() { public void run() {
        	AdRequest adRequest = new AdRequest.Builder().build();
    		adView.loadAd(adRequest);
        } }, 500);
	}
	

	
	/**
	 * AsyncTask is used raw, so doInBackground and onProgressUpdate take Object arrays and cast
	 * their elements.
	 */
	private class HistoryLoadTask extends AsyncTask 
	{
		/**
		 * Each task instance starts with an empty list, so a reload replaces the shown entries
		 * instead of adding to them.
		 */
		List items = new ArrayList();
		
    	protected String loadHistory(String... strings)
    	{
    		if (getActivity() == null)
    			return "";
    		
    		SharedPreferences prefs = getActivity().getSharedPreferences(
    				"MARKSIXWIDGET_Prefs", 
    				Context.MODE_PRIVATE);
    		
    		String historyText = null;
    		if (prefs != null) {
    			historyText = prefs.getString("history", "");
    		}

    		if (historyText != "")
    		{
    			String[] records = TextUtils.split(historyText, "\n");
    			// Fewer than 10 stored lines adds no entries at all, so, for example, 9 lines give
    			// an empty list.
    			if (records.length >= 10)
    			{
    				for (int i=0; i<records.length;i++)
    				{
    					String[] record = TextUtils.split(records[i], ",");
    					// Lines with fewer than 9 fields are skipped. For example,
    					// "A,B,1,2,3,4,5,6,7" gives title "A期 (B)" and numbers from fields 2 to 8.
    					if (record.length >= 9)
    					{
    						HistoryEntry entry = new HistoryEntry();
    				        entry.title   = record[0] + "期" + " (" + record[1] + ")";
    				        entry.image1 = MarkSixWidget.formatNumber(record[2].trim(), MarkSixActivity.themeSetting);
    				        entry.image2 = MarkSixWidget.formatNumber(record[3].trim(), MarkSixActivity.themeSetting);
    				        entry.image3 = MarkSixWidget.formatNumber(record[4].trim(), MarkSixActivity.themeSetting);
    				        entry.image4 = MarkSixWidget.formatNumber(record[5].trim(), MarkSixActivity.themeSetting);
    				        entry.image5 = MarkSixWidget.formatNumber(record[6].trim(), MarkSixActivity.themeSetting);
    				        entry.image6 = MarkSixWidget.formatNumber(record[7].trim(), MarkSixActivity.themeSetting);
    				        entry.image7 = MarkSixWidget.formatNumber(record[8].trim(), MarkSixActivity.themeSetting);
    				        items.add(entry);
    					}
    				}
    			}
    		}
    		
        	return "";
    	}

    	protected void showHistory(String result)
    	{
    		if (items ==null)
    			return;
    		
	        // If getActivity() gives null by the time loading finishes, the list is left untouched.
	        if (getActivity() == null)
	        	return;
	        
	        HistoryAdapter adapter = new HistoryAdapter(getActivity(), R.layout.histlist, items);
			
	        if (historyListView != null)
	        {
	        	historyListView.setAdapter(adapter);
	        }        
    	}
    	
    	protected void updateProgress(Void... values)
    	{
    	}
    	
        protected Object doInBackground(Object[] params)
        {
        	String[] arg = new String[params.length];
        	for (int i=0; i<params.length; i++)
        	{
        		// A non-String argument would throw ClassCastException here on the background
        		// thread.
        		arg[i] = (String)params[i];
        	}
        	return loadHistory(arg);
        }
		
		@Override
        protected void onPostExecute(Object result)
		{
			// Runs on the main thread, which is why the adapter is set in showHistory and not in
			// loadHistory.
			showHistory((String)result);
		}
		
		@Override
        protected void onPreExecute()
		{
		}
		
		@Override
        protected void onProgressUpdate(Object[] values)
		{
			Void[] cast = new Void[values.length];
        	for (int i=0; i<values.length; i++)
        	{
        		cast[i] = (Void)values[i];
        	}
			updateProgress(cast);
		}
	}
}

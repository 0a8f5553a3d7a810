/*
 * Shows the latest draw result, parsed from a comma-separated string cached in the
 * "MARKSIXWIDGET_Prefs" preferences, together with optional news cards, a banner ad, an app tray
 * popup and an about dialog. onCreateView reads the JSON "gk" setting into the feature flags, and
 * onViewCreated reads those flags to decide which widgets to build. onViewCreated also calls
 * refreshFromCache to fill the views and registers UpdateReceiver, so a later update broadcast
 * fills them again; onDestroy unregisters it. rootView, the flags and shareText are shared between
 * these steps, so onCreateView has to run before anything that looks up views or reads the flags.
 */
package brirovel.marksix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecentFragment extends Fragment implements OnClickListener {

	/**
	 * Built by refreshFromCache from the cached draw; shareResult sends whatever is here, which
	 * stays empty if no cache has been parsed yet.
	 */
	private String shareText = "";

	private ImageView shareButton;
	private ImageView appTrayButton;
	private ImageView aboutButton;
	private Dialog aboutDialog;
	private AdView adView;
	/**
	 * These defaults hold whenever the "gk" settings cannot be parsed in onCreateView.
	 */
	private boolean appTrayEnabled = false;
	private boolean frontAdEnabled = true;
	private boolean frontAdBottom = false;
	private boolean chinesePrice = false;
	/**
	 * Number of news cards to fill; zero turns off both news loading and the news topic
	 * subscription.
	 */
	private int frontNewsCount = 0;
	
	/**
	 * Set in onCreateView; setTextById, setImageById and showNews all look views up from it.
	 */
	private View rootView;
	private FirebaseAnalytics analytics;
	private AnchoredPopup popupTray;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	private int animDuration = 500;
	private View notitButton;


	/**
	 * Registered in onViewCreated and unregistered in onDestroy, so those two calls must stay
	 * paired.
	 */
	private UpdateReceiver updateReceiver = new UpdateReceiver();
	/**
	 * Cancels every notification this app has posted; it is called each time this screen's view is
	 * created.
	 */
	public static void cancelNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

	}

	/**
	 * Turns a cached ball value and the current theme into a drawable through MarkSixWidget, so
	 * rootView must already be inflated.
	 */
	public void setImageById(int imageViewId, String resourceIdStr) {
		int resourceId = MarkSixWidget.getBallImageId(resourceIdStr, MarkSixActivity.themeSetting);
		ImageView iw = (ImageView) rootView.findViewById(imageViewId);
		iw.setImageResource(resourceId);
	}

	public void setTextById(int textViewId, String value) {
		TextView tv = (TextView) rootView.findViewById(textViewId);
		tv.setText(value);
	}

	public void shareResult() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "六合彩攪珠結果");
        startActivity(Intent.createChooser(shareIntent, "請問分享到那?"));
	}
	
    /**
     * Reads the saved news list off the UI thread, then fills up to four prebuilt cards in the
     * inflated layout and appends them to the news holder.
     */
    private class NewsLoadTask extends AsyncTask<String, String, String> {
    	M6News[] news = null;
    	LinearLayout newsHolder;
    	View newsCards;
        /**
         * These four arrays are parallel: index i names the card, title, description and image
         * views of the i-th card.
         */
        int[] cardIds = new int[] { R.id.cardview1, R.id.cardview2, R.id.cardview3, R.id.cardview4 };
        int[] cardTitleIds = new int[] { R.id.cardview1_title, R.id.cardview2_title, R.id.cardview3_title, R.id.cardview4_title};
        int[] cardDescIds = new int[] { R.id.cardview1_desc, R.id.cardview2_desc, R.id.cardview3_desc, R.id.cardview4_desc};
        int[] cardImageIds = new int[] { R.id.cardview1_image, R.id.cardview2_image, R.id.cardview3_image, R.id.cardview4_image};
        int[] firstCardId = new int[] { R.id.cardview1 };
        int[] firstCardTitleId = new int[] { R.id.cardview1_title };
        
        /**
         * Only the news field is produced here; the returned string is passed along but showNews
         * does not use it.
         */
        protected String doInBackground(String... params) {
        	Context cx = getActivity();
        	if(null == cx) {
        		return "";
        	}
            SharedPreferences settings;
            try {
                settings = getActivity().getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
            }catch(Exception e) {
                return "";
            }            
            
            // With no saved value the default "[]" parses to an empty array, and a parse failure
            // leaves news null; showNews returns early in both cases.
            String saveNews = settings.getString("front_news", "[]");
            
        	Gson gson = new Gson();
        	try {
        		news = gson.fromJson(saveNews, M6News[].class);
        	}catch (Exception e) {
        		e.printStackTrace();
        	}
            return "";

        }
        protected void showNews(String s) {
        	if(null == news || news.length == 0) {
        		return;
        	}
        	newsHolder = (LinearLayout)rootView.findViewById(R.id.news_holder);
        	// A fresh copy of the card layout is inflated on each run and added to the holder, so
        	// running the task twice would show the cards twice.
        	newsCards =  View.inflate(rootView.getContext(), R.layout.fivecards, null);

            // Filled cards are capped by the saved list length, the front_news setting and the
            // four cards of the layout.
            // Cards past that count keep their state from the layout.
            for(int i = 0; i < news.length && i < frontNewsCount && i < cardIds.length; i++) {
            	CardView cv = (CardView) newsCards.findViewById(cardIds[i]);
            	// The link is stored in the view tag so that one shared-style listener can read
            	// the URL of whichever card was tapped.
            	cv.setTag(news[i].link);
            	cv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
			        	analytics.logEvent("clicked_news", null);
			            String url = v.getTag().toString();
			            Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setData(Uri.parse(url));
			            startActivity(intent);
						
					}
				});
                cv.setVisibility(View.VISIBLE);
                TextView tv = (TextView)cv.findViewById(cardTitleIds[i]);
                tv.setText(news[i].title);
                tv = (TextView)cv.findViewById(cardDescIds[i]);
                tv.setText(news[i].desc);
                
                ImageView iv = (ImageView)cv.findViewById(cardImageIds[i]);
                Picasso.get().load(news[i].image).into(iv);
            }
           
            // Runs in onPostExecute on the UI thread, which is why view changes are allowed here.
            newsHolder.addView(newsCards);
			newsHolder.setVisibility(View.VISIBLE);
        }
        
        protected void onPostExecute(String s) {
        	showNews(s);
		}

    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// let's ignore requestCode for now
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Only loads settings and builds the popup; button wiring and data filling wait for
	 * onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		analytics = FirebaseAnalytics.getInstance(getActivity());

		rootView = inflater.inflate(R.layout.recent, container, false);
		
		SharedPreferences settings = getActivity().getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
		String gkf = settings.getString("gk", "{}");
		M6GK ms;
		try {

			Gson gson = new Gson();
			// If parsing throws partway, the flags assigned before the failure keep their parsed
			// values and the rest keep their field defaults.
			ms =  gson.fromJson(gkf, M6GK.class);
			appTrayEnabled = ms.app_tray_enable;
			frontAdEnabled = ms.front_ad_enable;
			frontAdBottom = ms.front_ad_bottom;
			chinesePrice =ms.chinese_price;
			frontNewsCount = ms.front_news;
			// Subscribes this device to the "front_news" messaging topic only when news cards are
			// enabled.
			if(frontNewsCount > 0) {
				FirebaseMessaging.getInstance().subscribeToTopic("front_news");
			}

		}catch (Exception e) {
			//unable to read settings
		}

		// Landscape turns off the app tray and moves the ad to the top container, whatever the
		// settings say.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			appTrayEnabled = false;
			frontAdBottom = false;
		}

		// popupTray is only created here, so the tray button handler depends on this flag having
		// been true.
		if(appTrayEnabled == true) {
			RelativeLayout popup_custom_layout = (RelativeLayout)inflater.inflate(R.layout.popup_custom_layout, null);
			popupTray = new AnchoredPopup(getActivity(), R.style.PopupAnimation, popup_custom_layout, popup_custom_layout);
			popup_custom_layout.findViewById(R.id.lunarcal_app).setOnClickListener(this);
			popup_custom_layout.findViewById(R.id.gfortune_app).setOnClickListener(this);
			popup_custom_layout.findViewById(R.id.jpcal_app).setOnClickListener(this);
			popup_custom_layout.findViewById(R.id.plife_app).setOnClickListener(this);
		}
		
		return rootView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered, so this depends on onViewCreated
		// having registered it first.
		getActivity().unregisterReceiver(updateReceiver);
		if (adView != null) {
			adView.destroy();
		}
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Each time this page becomes visible, a view_recent event is logged once analytics has
		// been set up by onCreateView.
		if (menuVisible) {
			if(analytics != null) {
				analytics.logEvent("view_recent", null);
			}
        }
		if (menuVisible) {
			if (adView != null) {
				adView.resume();
			}
        }
		if (menuVisible) {
			if (adView != null) {
				adView.pause();
			}
        }

	}
	
	// implement onRequestPermissionsResult
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		cancelNotifications(getActivity());
		shareButton = (ImageView) view.findViewById(R.id.shareBtn);
		aboutButton = (ImageView) view.findViewById(R.id.aboutBtn);
		appTrayButton = (ImageView) view.findViewById(R.id.appBtn);
		shareButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		appTrayButton.setOnClickListener(this);
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(animDuration);
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(animDuration);
		// notitButton has to be assigned before refreshFromCache runs, since that method sets its
		// visibility and skips the step while it is null.
		notitButton = (View) view.findViewById(R.id.notitBtn);
		refreshFromCache();

		System.out.println("ONVIEW");
		// On API level 34 and above a runtime-registered receiver must state whether it is
		// exported; older levels use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			getActivity().registerReceiver(updateReceiver,
					new IntentFilter("brirovel.marksix.update_intent"), Context.RECEIVER_EXPORTED);
		}else {
			getActivity().registerReceiver(updateReceiver,
					new IntentFilter("brirovel.marksix.update_intent"));
           }

		aboutDialog = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.about_title) + " v"+getString(R.string.versionName)).setMessage(R.string.about_msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).setNeutralButton(R.string.tc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Context c = getContext();
				if(null == c) {
					return;
				}
                try {
                    c.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("http://developer-site.example/privacy-tc.html")));
                }catch (Exception e) {
                    //ignore exception
                }
                analytics.logEvent("clicked_tc", null);

			}
		}
		).create();

		// Opens the settings screen; its result comes back to onActivityResult, which only hands
		// it to the superclass.
		notitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intentToSetting = new Intent(v.getContext(), SettingActivity.class);
				startActivityForResult(intentToSetting, 1);
				analytics.logEvent("clicked_notificon", null);
			}
		});

		
		if(appTrayEnabled) {
			appTrayButton.setVisibility(View.VISIBLE);
		}else {
			appTrayButton.setVisibility(View.INVISIBLE);
		}		
		// The container id depends on frontAdBottom; if the layout lacks that container, no ad
		// view is attached and no ad is loaded.
		if(frontAdEnabled) {
			adView = new AdView(view.getContext());
			ViewGroup ad = (ViewGroup) view.findViewById(frontAdBottom ? R.id.adbottom : R.id.ad);
			if (ad != null) {
				ad.addView(adView);
				adView.setAdSize(AdSize.BANNER);
				
				if(frontAdBottom) {
					adView.setAdUnitId("YOUR_BOTTOM_AD_UNIT_ID");
				}else {
					adView.setAdUnitId("YOUR_TOP_AD_UNIT_ID");
				}
				loadAd();
			}
		}
		final View nextView = (View) view.findViewById(R.id.mnext);

		// The listener removes itself on the first layout pass, so cold start is reported once per
		// view creation, measured from MarkSixActivity.startTime.
		nextView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				nextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				long diff = System.currentTimeMillis() - MarkSixActivity.startTime;
				reportColdStart(diff);
			}
		});
		
		// The Runnable runs on the main looper after a three second delay and gives up if the
		// fragment is no longer attached to an activity.
		if(frontNewsCount > 0) {
			//load news in separate thread
            Handler handler = new Handler ();
            Runnable r=new Runnable(){
                public void run() {
                    // To change the UI from another thread you have to call runOnUiThread
                	Activity au = getActivity();
                	if(null == au) {
                		return;
                	}
                	au.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                			new NewsLoadTask().execute("");
                        }
                    });
                }
            };
            handler.postDelayed(r, 3*1000L);
			
			
		}

	}

	/**
	 * The share, tray and about buttons are matched by view, then the tray entries by id; each
	 * tray entry launches or installs a fixed package.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(shareButton)) {
			shareResult();
			analytics.logEvent("share_result", null);

		}

		if (v.equals(appTrayButton)) {
			popupTray.showNear(appTrayButton);
			analytics.logEvent("clicked_apptray", null);
		}
		if (v.equals(aboutButton)) {
			aboutDialog.show();
			analytics.logEvent("about_dialog", null);
			
		}
		switch (v.getId()) {
		case R.id.lunarcal_app:
			launchOrInstallApp("com.android.lunarcal");
			break;
		case R.id.gfortune_app:
			launchOrInstallApp("com.brirovel.gfortune");
			break;
		case R.id.jpcal_app:
			launchOrInstallApp("com.brirovel.jpsales");
			break;
		case R.id.plife_app:
			launchOrInstallApp("com.brirovel.plife");
			break;
		}
	}

	/**
	 * Walks the string from the right and puts a comma before every third character when the
	 * character to its left is a digit. For example "$12345678" becomes "$12,345,678": no comma
	 * goes before the leading "$" because it is not a digit. The counter resets only when a comma
	 * is added.
	 */
	public String formatAmount(String rawStr) {
		
		StringBuffer sb = new StringBuffer(rawStr);
		String retStr = "";
		int len = sb.length();
		
		int csize = 0;
		for(int i = len - 1; i >= 0; i--){
			csize++;
			retStr = sb.charAt(i)+ retStr;
			if(csize == 3 && i >= 1 && Character.isDigit(sb.charAt(i - 1))) {
				retStr = ","+retStr;
				csize = 0;
			}
		}
		return retStr;
	}
	
	/**
	 * Turns "dd/MM/yyyy" into a Traditional Chinese month, day and weekday form; unparsable input
	 * is returned unchanged.
	 */
	public String formatDrawDate(String rawStr) {
		try {
			SimpleDateFormat  df=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			Date d;
			d= df.parse(rawStr);
			df= new SimpleDateFormat  ("M月d日(E)",Locale.TRADITIONAL_CHINESE );
			return df.format(d);
		}catch(Exception e) {
			
		}
		return rawStr;
		
	}
	
	/**
	 * The input uses a 12-hour clock with an AM/PM marker parsed in the US locale, and the output
	 * uses the Chinese morning/afternoon marker. Unlike formatDrawDate, a parse failure gives
	 * "N/A".
	 */
	public String formatCutoffDate(String rawStr) {
		try {
			SimpleDateFormat  df=new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
			Date d;
			d= df.parse(rawStr);
			df= new SimpleDateFormat  ("M月d日(E) ah:mm",Locale.TRADITIONAL_CHINESE );
			return df.format(d);
		}catch(Exception e) {
			return "N/A";
		}
		
	}
	
	/**
	 * Cached fields by index: 0 draw number, 1 draw date, 2 to 8 the six numbers and the special
	 * number, 9 unused, 10 to 12 the first to third prize as "amount/count", 13 next sales cutoff,
	 * 14 next jackpot estimate. Fields 13 and 14 are optional.
	 */
	@SuppressWarnings("deprecation")
	public void refreshFromCache() {

		String cache = null;
		String[] drawResult;
		int dresIndex = 0;
		String ndate;
		String cprice = "";
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences settings = null;
		try {
			settings = getActivity().getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
		}catch(Exception e) {
			//ignore exception
		}
    	// The reminder shortcut is shown only while reminders are turned off in the default
    	// preferences.
    	if(notitButton != null && defaultPrefs != null) {
        	if(defaultPrefs.getBoolean("reminder_enable", false) != true) {
        		notitButton.setVisibility(View.VISIBLE);
        	}else {
        		notitButton.setVisibility(View.INVISIBLE);
        	}
        }
		
		if (settings != null) {
			cache = settings.getString("cache", "");
		}

		if (cache != "") {
			drawResult = TextUtils.split(cache, ",");
			// At least 13 fields are needed, which covers everything up to the third prize.
			if (drawResult.length > 12) {
				String dstr = "第"+drawResult[dresIndex++].trim()+"期  "+formatDrawDate(drawResult[dresIndex++].trim());
				setTextById(R.id.mdate, dstr);
				setImageById(R.id.mb1, drawResult[dresIndex++].trim());
				setImageById(R.id.mb2, drawResult[dresIndex++].trim());
				setImageById(R.id.mb3, drawResult[dresIndex++].trim());
				setImageById(R.id.mb4, drawResult[dresIndex++].trim());
				setImageById(R.id.mb5, drawResult[dresIndex++].trim());
				setImageById(R.id.mb6, drawResult[dresIndex++].trim());
				setImageById(R.id.mb7, drawResult[dresIndex++].trim());
				
				// The seven numbers are read back by offsets from dresIndex, which now points just
				// past the special number.
				shareText = "六合彩 "
						+ dstr
						+ "  " + "中獎號碼:"+ drawResult[dresIndex - 7].trim() + ", "
						+ drawResult[dresIndex - 6].trim() + ", " + drawResult[dresIndex - 5].trim() +", "+ drawResult[dresIndex - 4].trim() + ", "
						+ drawResult[dresIndex - 3].trim() + ", " + drawResult[dresIndex - 2].trim() + " 特別號碼: "
						+ drawResult[dresIndex - 1].trim()+ " ";
				String[] s;
				String ws;
				// the field after the special number is not shown
				dresIndex++;
				// The split must give exactly two parts, amount and winner count; any other shape
				// shows N/A. Only the first prize is added to shareText.
				s = TextUtils.split(drawResult[dresIndex++].trim(), "/");
				if (s.length == 2) {
					// A one-character amount is treated as no winner. For example "8000000/2"
					// shows a prize of 8,000,000 shared by 2 winning tickets.
					if(s[0].length() == 1) {
						ws = "頭 獎: 無人中";
						shareText += "頭獎無人中";
					}else {
						ws = "頭 獎: 獎金 "+formatAmount(s[0]) + " / " + s[1] + " 注中";
						shareText += ws;
					}
				} else {
					ws = "頭 獎: N/A";
				}
				shareText += " https://lottery-site.example/now";
				setTextById(R.id.mwin1, ws);

				s = TextUtils.split(drawResult[dresIndex++].trim(), "/");
				if (s.length == 2) {
					if(s[0].length() == 1) {
						ws = "二 獎: 無人中";
					}else {
						ws = "二 獎: 獎金 "+formatAmount(s[0]) + " / " + s[1] + " 注中";
					}
				} else {
					ws = "二 獎: N/A";
				}
				setTextById(R.id.mwin2, ws);

				s = TextUtils.split(drawResult[dresIndex++].trim(), "/");
				if (s.length == 2) {
					if(s[0].length() == 1) {
						ws = "三 獎: 無人中";
					}else {
						ws = "三 獎: 獎金 "+formatAmount(s[0]) + " / " + s[1] + " 注中";
					}
					
				} else {
					ws = "三 獎: N/A";
				}
				setTextById(R.id.mwin3, ws);
				if (drawResult.length > 13) {
					ndate = drawResult[dresIndex++];
					// A cutoff field shorter than two characters leaves the mnext text as it was.
					if(ndate.length() < 2) {
						ndate = "N/A";
					}
					//else: ndate contain valid date
					else {
						ndate = formatCutoffDate(ndate);
						setTextById(R.id.mnext, "下期截止售票: " + ndate);
					}

				}
				// The estimate field is replaced by "N/A" when it is too short, so the
				// formatAmount fallback below shows that text.
				if (drawResult.length > 14) {
					cprice = drawResult[dresIndex];
					if(cprice.length() < 2) {
						cprice = "N/A";
						drawResult[dresIndex] = cprice;
					}
					int price = -1;
					try { 
						// A value that cannot be parsed leaves price at -1, which forces the plain
						// formatted display.
						price = Integer.parseInt(cprice.replace("$", ""));
					} catch( NumberFormatException e) { 
					}
					cprice = "";
					// Breaks the amount into hundred-millions, ten-millions and millions digits.
					// For example 123456789 gives yi 1, sw 2, bw 3, which reads as 1億2千3百萬, and
					// 30000000 gives 3千萬. Amounts under one million leave cprice empty.
					if(price > 0) {
						int yi = price/100000000;
						int sw = price/10000000-yi*10;
						int bw = price/1000000-yi*100-sw*10;
						cprice += yi > 0 ? yi+"億": "";
						cprice += sw > 0 ? sw+"千": "";
						cprice += bw > 0 ? bw+"百": "";
						cprice += sw > 0 || bw > 0 ? "萬": "";
					}
					
					if (chinesePrice && price > 0) {
						setTextById(R.id.mnprice, "下期估計彩金: "+cprice);
					} else {
						setTextById(R.id.mnprice, "下期估計彩金: "+formatAmount(drawResult[dresIndex]));
						View v = (View) this.getActivity().findViewById(R.id.mnprice);
						if(v != null) {
							// The tap only sets the flag; the Chinese form appears at the next
							// refreshFromCache, for example after an update broadcast.
							v.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View arg0) {
									chinesePrice = true;
								}
							});
						}

					}
					
					
				}

			}

		}
	}

	/**
	 * Starts the package if it has a launch intent, otherwise opens its store page; a failure to
	 * open the store page is ignored. The two paths log different analytics events.
	 */
	public void launchOrInstallApp(String packageName) {
		Bundle params = new Bundle();
		params.putString("packageName", packageName);

		Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// We found the activity now start the activity
			startActivity(intent);
			analytics.logEvent("launchapp", params);
		} else {
			Uri uri =  Uri.parse("market://details?id=" + packageName);
			analytics.logEvent("marketapp", params);
			try {
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}catch (Exception e) {
				//ignore exception
			}
		}
	}

	/**
	 * adView must be non-null when the delayed runnable fires, so this is only called right after
	 * the ad view is created in onViewCreated.
	 */
	public void loadAd() {
		// load the ad after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);
			}
		}, 500);
		
	}

	public void reportColdStart(long startDurationMs) {
		if (analytics == null) {
			return;
		}

		final long bucketSize = 500;
		// Rounds up to the next multiple of 500 ms, never down. For example 1234 ms gives (2 + 1)
		// * 500 = 1500, and exactly 1000 ms also gives 1500.
		int category = (int) (((startDurationMs / bucketSize) + 1) * bucketSize);

		Bundle params = new Bundle();
		params.putInt("bucket", category);
		analytics.logEvent("coldStart", params);
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and refreshFromCache can
	 * update views directly.
	 */
	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MARK6", "receiver - update screen");
			refreshFromCache();
			
		}
	}
	
}

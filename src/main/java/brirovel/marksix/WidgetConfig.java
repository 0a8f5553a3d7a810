/*
 * Widget setup screen: it reads the widget id from the launch intent, lets the user pick a
 * background through a radio group, and stores the pick on confirmation. Pressing the button saves
 * the skin value to "MARKSIXWIDGET_Prefs", returns RESULT_OK with the widget id, starts
 * MarkSixWidget.UpdateService and closes the screen.
 */
package brirovel.marksix;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WidgetConfig extends Activity {
    int widgetId;
    /**
     * Stays 0 if the user confirms without touching the radio group, the same value that bg100
     * sets.
     */
    int skin=0;
    private FirebaseAnalytics analytics;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, widgetId keeps its field default of 0 rather than INVALID_APPWIDGET_ID.
        if (extras!=null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        setContentView(R.layout.config);

        RadioGroup radio = (RadioGroup) findViewById(R.id.skin);
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton rb = findViewById(checkedId);
                // The mapping runs in reverse: bg0 gives 5, bg20 gives 4, and so on down to bg100
                // giving 0. Any id not listed also gives 0.
                switch(rb.getId()){
                    case R.id.bg0:
                        skin=5;
                        break;
                    case R.id.bg20:
                        skin=4;
                        break;
                    case R.id.bg40:
                        skin=3;
                        break;
                    case R.id.bg60:
                        skin=2;
                        break;
                    case R.id.bg80:
                        skin=1;
                        break;
                    case R.id.bg100:
                        skin=0;
                        break;
                    default:
                        skin=0;
                }



            }
        });

        analytics=FirebaseAnalytics.getInstance(this);

        analytics.logEvent("widgets_create", null);

        findViewById(R.id.my_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultValue = new Intent();

                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The result has to carry the same widget id that the launch intent supplied, so
                // it goes back to the widget host.
                setResult(RESULT_OK, resultValue);

                SharedPreferences.Editor editor = getSharedPreferences("MARKSIXWIDGET_Prefs", MODE_PRIVATE).edit();
                editor.putInt("Skin", skin);
                // commit writes synchronously, so the chosen skin is stored before the update
                // service is started.
                editor.commit();

                Context context = WidgetConfig.this;
                Intent intent = new Intent(context, MarkSixWidget.UpdateService.class);
                context.startService(intent);
                finish();
            }
        });

    }


}

/*
 * Builds the home-screen widget's views and links its three tap targets to three activities: the
 * microphone button, the text field and the icon. The layout and click bindings are pushed to all
 * instances of this provider at once, through its ComponentName rather than through the IDs passed
 * in.
 */
package com.dranolor.matt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class DranoLorWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		ComponentName watchWidget = new ComponentName(context, DranoLorWidget.class);

		// open main activity when press icon
		Intent intent = new Intent(context, MainActivity.class);
		// click mic go to start stt activity
		Intent intentSTT = new Intent(context, StartSTTActivity.class);
		// click textview go to start text activity
		Intent intentText = new Intent(context, StartTextActivity.class);
				
		// Each PendingIntent uses request code 0, but their intents name different activities, so
		// the system keeps three separate intents.
		PendingIntent mySay = PendingIntent.getActivity(context, 0, intentSTT, 0);
		PendingIntent myText = PendingIntent.getActivity(context, 0, intentText, 0);
		
		PendingIntent myIcon = PendingIntent.getActivity(context, 0, intent, 0);
		// всем объектам назначаем обработчики при нажатии
		updateViews.setOnClickPendingIntent(R.id.widget_btn_sayit, mySay);
		updateViews.setOnClickPendingIntent(R.id.widget_icon, myIcon);
		updateViews.setOnClickPendingIntent(R.id.widget_textview, myText);
		// обновляем
		appWidgetManager.updateAppWidget(watchWidget, updateViews);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

}

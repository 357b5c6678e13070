/*
 * Draws a home-screen widget with two images, one shown when the service is on and one when it is
 * off, and toggles that service when either is tapped. Each handled broadcast builds fresh views
 * with buildUpdate and pushes them to every instance of this provider. The on/off state comes from
 * SessionHandler, except for the enabled and disabled notifications, which carry it in the action
 * itself.
 */
package com.torravik.ly.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.torravik.ly.R;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.toolkit.AppStarter;

public class WidgetController extends AppWidgetProvider{
	
	public static final String WIDGET_TOGGLE_NOTIFICATION = "WidgetToggleNotification";
	
	public static final String WIDGET_ENABLED_NOTIFICATION = "WidgetEnabledNotification";
	public static final String WIDGET_DISABLED_NOTIFICATION = "WidgetDisabledNotification";
	public static final String SERVICE_STATE_CHANGE = "ServiceStateChange";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs before any action check, on every broadcast this receiver gets.
		AppStarter.startAppLight(context);

		String action = intent.getAction();
		
		if(action.equals(WIDGET_ENABLED_NOTIFICATION) || // Enabled
		   action.equals(WIDGET_DISABLED_NOTIFICATION) || // Disabled
		   AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)		   // this may be more than one widget, so update all
		  ){
			
			RemoteViews updateViews;
				if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)){
				updateViews =	buildUpdate(context, SessionHandler.Singlton().serviceShouldRun());
			}else{
				// Here the action alone decides: WIDGET_ENABLED_NOTIFICATION gives true and the
				// enabled image, WIDGET_DISABLED_NOTIFICATION gives false.
				updateViews =	buildUpdate(context, !action.equals(WIDGET_DISABLED_NOTIFICATION));
			}
			
			ComponentName thisWidget = new ComponentName(context, WidgetController.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Updating by ComponentName replaces the views of all widgets of this provider at
			// once.
			manager.updateAppWidget(thisWidget, updateViews);

		}else if(action.equals(WIDGET_TOGGLE_NOTIFICATION)){
			//Toggle service state
			if(SessionHandler.Singlton().eulaRead()){

				// Until eulaRead is true nothing changes, not even the widget. The stored flag
				// flips before the service is stopped or started, and the views then read it back.
				if(SessionHandler.Singlton().serviceShouldRun()){
					//Kill current service instance
					SessionHandler.Singlton().setServiceShouldRun(false);
				
					Driving.killService();
				}else{	
					SessionHandler.Singlton().setServiceShouldRun(true);
					AppStarter.startService();
				}
			
				RemoteViews updateViews = buildUpdate(context, SessionHandler.Singlton().serviceShouldRun());
				
				ComponentName thisWidget = new ComponentName(context, WidgetController.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.updateAppWidget(thisWidget, updateViews);
			}
			
			super.onReceive(context, intent);
		}else if(action.equals(SERVICE_STATE_CHANGE)){
			//Service state change
			RemoteViews updateViews = buildUpdate(context, SessionHandler.Singlton().serviceShouldRun());
			
			ComponentName thisWidget = new ComponentName(context, WidgetController.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
		}else{
			super.onReceive(context, intent);
		}
	}
	
	private RemoteViews buildUpdate(Context context, boolean serviceState){
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		// Update the image view
		if(serviceState){
			//Set the state to enabled
			updateViews.setViewVisibility(R.id.widget_image_disabled, View.INVISIBLE);
			// Exactly one image is visible at a time; INVISIBLE keeps the hidden image's layout
			// space.
			updateViews.setViewVisibility(R.id.widget_image_enabled, View.VISIBLE);
		}else{
			//Set the state to disabled
			updateViews.setViewVisibility(R.id.widget_image_disabled, View.VISIBLE);
			updateViews.setViewVisibility(R.id.widget_image_enabled, View.INVISIBLE);
		}
		
		//Setup our widget action button
		Intent i = new Intent(context, WidgetController.class);
		i.setAction(WIDGET_TOGGLE_NOTIFICATION);
				
		// Request code 0 and no flags, so every build yields a PendingIntent for the same toggle
		// Intent; tapping either image broadcasts WIDGET_TOGGLE_NOTIFICATION back to this class.
		PendingIntent p = PendingIntent.getBroadcast(context, 0, i, 0);
		
		updateViews.setOnClickPendingIntent(R.id.widget_image_disabled, p);
		updateViews.setOnClickPendingIntent(R.id.widget_image_enabled, p);
		
		return updateViews;
	}
}

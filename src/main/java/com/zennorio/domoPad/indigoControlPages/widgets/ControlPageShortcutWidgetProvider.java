/*
 * Keeps home-screen shortcut widgets linked to saved control page definitions. onUpdate reads each
 * widget's stored JSON configuration through SettingsHelper, parses it into a definition and hands
 * it to updateWidget. updateWidget builds the launch intent, wraps it in a PendingIntent and
 * pushes new RemoteViews to the widget. onDeleted removes the stored configuration of widgets the
 * user takes off the screen. updateWidget is static, so it can run without a provider instance.
 */
package com.zennorio.domoPad.indigoControlPages.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageWebDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;

public class ControlPageShortcutWidgetProvider extends AppWidgetProvider 
{
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
  { 
    for (int i=0; i<appWidgetIds.length; i++) 
    {
      //load the config data
      IndigoControlPageDefinition cpDefinition=IndigoControlPageDefinition.fromJSONRepresentation(SettingsHelper.getWidgetConfiguration(context, appWidgetIds[i]));
      // Each widget is refreshed on its own; a null definition from the parse is passed through
      // as-is, and updateWidget handles it.
      updateWidget(context, appWidgetManager, appWidgetIds[i], cpDefinition);
    }
    
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
  
  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    for (int i=0;i<appWidgetIds.length; i++)
    {
      // Clears the per-widget settings entry so removed widgets leave no configuration behind.
      SettingsHelper.deleteWidgetConfiguration(context, appWidgetIds[i]);
    }
    super.onDeleted(context, appWidgetIds);
  }
  
  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, IndigoControlPageDefinition cpDefinition)
  {
    //create the intent
    Intent buttonIntent = null;
    // With no definition, the widget opens the control page list and shows the list title instead
    // of a page name.
    if (cpDefinition==null)
    {
      buttonIntent=new Intent(context, IndigoControlPageListActivity.class);
    }
    else
    {
      //control page type 1 is a web control page
      if (cpDefinition.getControlPageType()==1)
      {
        // Only type 1 opens the web display; any other value, for example 2, goes to the native
        // display below.
        buttonIntent=new Intent(context, IndigoControlPageWebDisplayActivity.class);
        buttonIntent.putExtra("CPDEFINITION", (cpDefinition));
      }
      else
      {
        buttonIntent=new Intent(context, IndigoControlPageNativeDisplayActivity.class);
        buttonIntent.putExtra("CPDEFINITION", (cpDefinition));      
      }
    }
    // The widget id is also used below as the PendingIntent request code, so each widget gets its
    // own PendingIntent, and FLAG_UPDATE_CURRENT replaces that widget's extras rather than another
    // widget's.
    buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

    //create the pending intent for FLAG_UPDATE_CURRENT
    PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, appWidgetId, buttonIntent,PendingIntent.FLAG_UPDATE_CURRENT | 0x04000000);

    //update the views
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_controlpage_shortcut);
    views.setTextViewText(R.id.widgetControlPageShortcutText, cpDefinition==null ? context.getString(R.string.indigoControlPages_listing_activity_title) : cpDefinition.getControlPageName());
    // Only the icon receives the click intent; the text view has no click handler.
    views.setOnClickPendingIntent(R.id.widgetControlPageShortcutIcon, buttonPendingIntent);
    
    //push widget update to surface
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }
}

package com.zennorio.domoPad.indigoControlPages.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageListFragment;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageListFragmentListener;
import com.zennorio.domoPad.indigoControlPages.widgets.ControlPageShortcutWidgetProvider;

/**
 * Control page list with nested folder navigation. A tap opens the page in the view method chosen
 * in the settings; the context menu opens it native or web. Started with an app widget id (as the
 * shortcut widget's configure activity) a tap instead makes the page that widget's shortcut.
 */
public class IndigoControlPageListActivity extends NavDrawerActivity implements IndigoListItemFragmentListener<IndigoControlPageDefinition>, IndigoControlPageListFragmentListener {
    /**
     * Also the prefix of the per-folder fragment tags and back stack names, e.g. "ControlPageListView950".
     */
    private final String CONTROLPAGE_LIST_FRAGMENT_TAG = "ControlPageListView";

    /** The widget being configured, or INVALID_APPWIDGET_ID for the plain list */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public IndigoControlPageListActivity() {
        mOptionsMenuId = R.menu.indigo_datascreens;
        mSupportsDebugOperations = true;
        mStartFragmentTags.add(CONTROLPAGE_LIST_FRAGMENT_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_listactivity);

        // Leaving the widget configuration without picking a page cancels the widget
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        }

        // After recreation the fragment manager restores the list fragments itself
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.indigoListMainContent, new IndigoControlPageListFragment(), CONTROLPAGE_LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    //  returning to parent directory
    @Override
    public void onParentDirectorySelected() {
        getSupportFragmentManager().popBackStack();
    }

    //  folder view
    @Override
    public void onIndigoItemDirectorySelected(IndigoControlPageDefinition newDirectoryItem) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(CONTROLPAGE_LIST_FRAGMENT_TAG + newDirectoryItem.getIndigoItemId());
        ft.replace(R.id.indigoListMainContent, IndigoControlPageListFragment
                        .newInstance(newDirectoryItem.getIndigoItemId(), newDirectoryItem.getControlPageName()),
                CONTROLPAGE_LIST_FRAGMENT_TAG + newDirectoryItem.getIndigoItemId());
        ft.commit();
    }

    //  tap on a page
    @Override
    public void onIndigoItemImmediateActivity(IndigoControlPageDefinition targetDataItem) {
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The row's icon set the page type from the view method preference
            onWebPageViewRequested(targetDataItem, targetDataItem.getControlPageType());
        } else {
            // Store the page as the widget's configuration and show it on the widget
            SettingsHelper.setWidgetConfiguration(this, mAppWidgetId, targetDataItem.getJSONRepresentation());
            ControlPageShortcutWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), mAppWidgetId, targetDataItem);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
            finish();
        }
    }

    @Override
    public void onIndigoItemDetailsRequested(IndigoControlPageDefinition targetDataItem) {
        //  the control page list offers no details
    }

    /**
     * Opens the page in the web view (mode 1) or the native view (mode 2).
     */
    @Override
    public void onWebPageViewRequested(IndigoControlPageDefinition webPageDefinition, int viewMode) {
        Intent pageIntent = new Intent(this, viewMode == IndigoControlPageDefinition.TYPE_WEB ?
                IndigoControlPageWebDisplayActivity.class : IndigoControlPageNativeDisplayActivity.class);
        pageIntent.putExtra(IndigoControlPageNativeDisplayActivity.CPDEFINITION_PARCABLE_INTENT, webPageDefinition);
        startActivity(pageIntent);
    }

    //  called from ActionBar refresh button: refresh the folder shown
    @Override
    protected boolean onActionBarRefreshClicked() {
        IndigoControlPageListFragment shownList = (IndigoControlPageListFragment) getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent);
        if (shownList != null) {
            shownList.requestUpdateItemList();
        }
        return true;
    }
}

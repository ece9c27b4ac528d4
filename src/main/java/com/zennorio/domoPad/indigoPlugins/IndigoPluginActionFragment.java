package com.zennorio.domoPad.indigoPlugins;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoPlugins.dataAccess.IndigoPlugin;

/**
 * Dialog fragment offering the actions available for an Indigo plugin.
 */
public class IndigoPluginActionFragment extends DomoPadDialogFragment implements View.OnClickListener {

    /**
     * The host activity must implement this; onAttach() throws if it does not.
     */
    public interface IndigoPluginActionDialogListener {

        /**
         * actionCommand is the enable, disable or reload command string taken from the plugin in
         * onClick().
         */
        void onActionExecuted(IndigoPlugin indigoPlugin, String actionCommand);

    }


    //the plugin this dialog acts on
    protected IndigoPlugin mIndigoPlugin;

    //used to fire events to attached activities
    protected IndigoPluginActionDialogListener mEventListener;

    //used to set up Google Analytics screen tracking
    private static final String ANALYTICS_NAME = "IndigoPlugins~ActionDialog";


    //creates a new instance of this fragment for the given plugin
    public static IndigoPluginActionFragment createInstance(IndigoPlugin indigoItem) {
        // The plugin is set on the field directly, so after the fragment is recreated it comes
        // back only from the saved state read in onCreate().
        IndigoPluginActionFragment fragment = new IndigoPluginActionFragment();
        fragment.mIndigoPlugin = indigoItem;
        fragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor. The analytics
     * name is therefore set here as well as in createInstance().
     */
    public IndigoPluginActionFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setup the dialog style
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        //populate from state if available
        if (savedInstanceState != null) {
            // This key must match the one written in onSaveInstanceState().
            mIndigoPlugin = savedInstanceState.getParcelable("mIndigoPlugin");
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //hook up the listener to catch events, if setup correctly
        try {
            // A failed cast is rethrown with a message naming the activity and the interface it
            // must implement.
            mEventListener = (IndigoPluginActionDialogListener)activity;
        } catch (ClassCastException ex) {
            //the supporting activity has not been set up correctly, stop everything
            throw new ClassCastException(activity.toString() + " must implement IndigoPluginActionDialogListener");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.fragment_indigo_plugins_action, container, false);

        //actions are not allowed against the demo server
        boolean enableActions = !SettingsHelper.getIndigoServerAddress(getActivity()).isDemoServer();

        //set data item icon
        ImageView pluginTypeIcon = (ImageView)fragmentRoot.findViewById(R.id.indigoPluginTypeIcon);
        // mIndigoPlugin must be non-null here. It comes from createInstance() or from the saved
        // state.
        if (mIndigoPlugin.getIsEnabled()) {
            pluginTypeIcon.setImageResource(R.drawable.listitem_icon_plugin_enabled);
        } else {
            pluginTypeIcon.setImageResource(R.drawable.listitem_icon_plugin_disabled);
        }

        //set plugin info
        TextView pluginName = (TextView)fragmentRoot.findViewById(R.id.indigoPluginName);
        pluginName.setText(mIndigoPlugin.getPluginName());
        TextView pluginVersion = (TextView)fragmentRoot.findViewById(R.id.indigoPluginVersion);
        pluginVersion.setText(String.format("v%s", mIndigoPlugin.getPluginVersion()));

        //status
        TextView pluginStatus = (TextView)fragmentRoot.findViewById(R.id.indigoPluginCurrentStatus);
        // The checks run in priority order. System plugin wins over demo server, which wins over
        // the enabled state.
        if (mIndigoPlugin.isSystemPlugin()) {
            pluginStatus.setText(R.string.indigoPlugins_actions_status_systemPlugin);
        } else if (!enableActions)
        {
            pluginStatus.setText(R.string.upgradeApp_notification_demoServer);
        } else if (mIndigoPlugin.getIsEnabled()) {
            pluginStatus.setText(R.string.indigoPlugins_actions_status_enabled);
        } else {
            pluginStatus.setText(R.string.indigoPlugins_actions_status_disabled);
        }

        //setup plugin action buttons
        Button restartButton = (Button)fragmentRoot.findViewById(R.id.indigoPluginRestart);
        Button disableButton = (Button)fragmentRoot.findViewById(R.id.indigoPluginDisable);
        Button enableButton = (Button)fragmentRoot.findViewById(R.id.indigoPluginEnable);
        // Only buttons that get this fragment as click listener stay usable. An enabled plugin
        // allows disable and restart; a disabled one allows only enable.
        if (mIndigoPlugin.isSystemPlugin() || !enableActions)
        {
            //disable all available buttons - system plugins can't be shut down, and demo server doesn't allow actions
            restartButton.setEnabled(false);
            disableButton.setEnabled(false);
            enableButton.setEnabled(false);
        } else if (mIndigoPlugin.getIsEnabled()) {
            //disable enable button since plugin is running
            disableButton.setOnClickListener(this);
            restartButton.setOnClickListener(this);
            enableButton.setEnabled(false);
        } else {
            //disable disable and restart button
            disableButton.setEnabled(false);
            restartButton.setEnabled(false);

            enableButton.setOnClickListener(this);
        }

        return fragmentRoot;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key read back in onCreate().
        super.onSaveInstanceState(outState);

        //save
        outState.putParcelable("mIndigoPlugin", mIndigoPlugin);
    }


    @Override
    public void onClick(View view) {
        // Each case forwards one of the plugin's command strings. The listener dismisses the
        // dialog and sends the command.
        switch (view.getId()) {
            case R.id.indigoPluginEnable:
                //start the plugin
                mEventListener.onActionExecuted(mIndigoPlugin, mIndigoPlugin.getEnablePluginCommand());

                break;
            case R.id.indigoPluginDisable:
                //stop the plugin
                mEventListener.onActionExecuted(mIndigoPlugin, mIndigoPlugin.getDisablePluginCommand());

                break;
            case R.id.indigoPluginRestart:
                //restart the plugin
                mEventListener.onActionExecuted(mIndigoPlugin, mIndigoPlugin.getReloadPluginCommand());

                break;
        }
    }

}

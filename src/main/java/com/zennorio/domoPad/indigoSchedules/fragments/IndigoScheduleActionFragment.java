package com.zennorio.domoPad.indigoSchedules.fragments;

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
import com.zennorio.domoPad.indigoSchedules.dataAccess.IndigoSchedule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Dialog that shows one schedule's state and offers enable, disable or execute. The choice goes to
 * the hosting activity through IndigoScheduleActionDialogListener.
 */
public class IndigoScheduleActionFragment extends DomoPadDialogFragment implements View.OnClickListener
{
    protected IndigoSchedule mIndigoSchedule;
    protected IndigoScheduleActionDialogListener mEventListener;

    /**
     * Interface used to communicate a selected action on a Indigo Schedule has been selected
     */
    public interface IndigoScheduleActionDialogListener
    {
        /**
         * Fired when the user has selected an action to execute on a schedule
         * @param varIndigoSchedule The Indigo Schedule the selected action was for
         * @param action The action that was selected.  Will be enable, disable or execute
         */
        void onActionExecuted(IndigoSchedule varIndigoSchedule, String action);
    }

    private static final String ANALYTICS_NAME = "IndigoSchedules~ActionDialog";

    public IndigoScheduleActionFragment()
    {
        mGoogleAnalyticsScreenName = IndigoScheduleActionFragment.ANALYTICS_NAME;
        mDialogLayoutWidthResource = R.dimen.deviceActionView_popupDialog_width;
    }

    /**
     * Factory method used to create a new instance of this Fragment
     * @param varIndigoSchedule The Indigo Schedule used to populate the fragment details
     */
    public static IndigoScheduleActionFragment createInstance(IndigoSchedule varIndigoSchedule)
    {
        IndigoScheduleActionFragment newFragment = new IndigoScheduleActionFragment();
        // The schedule is set on the field, not in fragment arguments. When the framework
        // recreates the fragment it uses the empty constructor, so the schedule comes back only
        // through the "mIndigoSchedule" key saved in onSaveInstanceState.
        newFragment.mIndigoSchedule = varIndigoSchedule;
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        if(savedInstanceState != null)
        {
            // This key must match the one written in onSaveInstanceState.
            mIndigoSchedule = savedInstanceState.getParcelable("mIndigoSchedule");
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the listener. If it does not, attaching fails with
            // a ClassCastException that names the activity.
            mEventListener = (IndigoScheduleActionDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement IndigoScheduleActionDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_indigo_schedules_action, container, false);

        //There are a few scenario's for which icon will be used
        boolean demoServer = SettingsHelper.getIndigoServerAddress(getActivity()).isDemoServer();
        ImageView icon = (ImageView)fragmentView.findViewById(R.id.indigoScheduleTypeIcon);
        if(mIndigoSchedule.getIsEnabled()) { icon.setImageResource(R.drawable.listitem_icon_schedule_enabled); }
        else { icon.setImageResource(R.drawable.listitem_icon_schedule_disabled); }

        //Set the schedule name
        TextView scheduleName = (TextView)fragmentView.findViewById(R.id.indigoScheduleName);
        scheduleName.setText(mIndigoSchedule.getScheduleName());

        //Setup the next execution time, and then the current status
        TextView nextExecution = (TextView)fragmentView.findViewById(R.id.indigoNextExecution);
        DateFormat fmtDate = SimpleDateFormat.getDateTimeInstance();
        // The date and time style follows the device locale, but the zone is fixed to GMT, so the
        // next trigger time is not shifted to the device's zone.
        fmtDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        nextExecution.setText(fmtDate.format(mIndigoSchedule.getNextTriggerActual()));

        TextView scheduleStatus = (TextView)fragmentView.findViewById(R.id.indigoScheduleCurrentStatus);
        // On the demo server, the demo notice replaces the enabled or disabled status text.
        if(demoServer) { scheduleStatus.setText(R.string.upgradeApp_notification_demoServer); }
        else if(mIndigoSchedule.getIsEnabled()) { scheduleStatus.setText(R.string.indigoSchedules_actions_status_enabled); }
        else { scheduleStatus.setText(R.string.indigoSchedules_actions_status_disabled); }

        //Setup the actions the user can take
        Button executeButton = (Button)fragmentView.findViewById(R.id.indigoScheduleExecute);
        Button disableButton = (Button)fragmentView.findViewById(R.id.indigoScheduleDisable);
        Button enableButton = (Button)fragmentView.findViewById(R.id.indigoScheduleEnable);

        // On the demo server all three buttons are disabled and get no click listener, so onClick
        // never runs for them.
        if(demoServer)
        {
            executeButton.setEnabled(false);
            disableButton.setEnabled(false);
            enableButton.setEnabled(false);
        }
        else if(mIndigoSchedule.getIsEnabled())
        {
            //Current state is enabled so can disable or execute it now
            disableButton.setOnClickListener(this);
            // Only the buttons that fit the current state get this fragment as a listener. Execute
            // is offered whether the schedule is enabled or not.
            executeButton.setOnClickListener(this);
            enableButton.setEnabled(false);
        }
        else
        {
            //Current state is disabled so can only enable or execute now
            disableButton.setEnabled(false);
            executeButton.setOnClickListener(this);
            enableButton.setOnClickListener(this);
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back after recreation.
        outState.putParcelable("mIndigoSchedule", mIndigoSchedule);
    }

    @Override
    public void onClick(View v)
    {
        // The listener receives the strings "disable", "execute" or "enable". Clicks from any
        // other view id are ignored.
        switch (v.getId())
        {
            case R.id.indigoScheduleDisable:
                mEventListener.onActionExecuted(mIndigoSchedule, "disable");
                break;

            case R.id.indigoScheduleExecute:
                mEventListener.onActionExecuted(mIndigoSchedule, "execute");
                break;

            case R.id.indigoScheduleEnable:
                mEventListener.onActionExecuted(mIndigoSchedule, "enable");
                break;
        }

    }
}

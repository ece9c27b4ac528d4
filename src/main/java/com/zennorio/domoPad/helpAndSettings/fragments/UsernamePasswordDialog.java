package com.zennorio.domoPad.helpAndSettings.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;

public class UsernamePasswordDialog extends DomoPadDialogFragment
{
	public interface CredentialsDialogListener
	{
		void onLoginClick(String username, String password);
	}

	protected CredentialsDialogListener mInteractionListener;

	/**
	 * Call this before show(). The listener is not saved with the fragment, so after recreation
	 * the login button only dismisses.
	 */
	public void setInteractionListener(CredentialsDialogListener listener)
	{
		mInteractionListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// create the AlertDialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// get the inflater and inflate the layout for the dialog so that we can get options selected by the user
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The parent is null because AlertDialog supplies the container; the fields are read from
		// this layout at click time.
		final View dialogLayout = inflater.inflate(R.layout.fragment_settings_logincredentials, null);

		// set the dialog layout and buttons
		builder.setView(dialogLayout)
			   .setPositiveButton(R.string.preferences_connectionCategory_credentialsDialog_loginBtn, new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int id)
				   {
					   // login button clicked
					   if (mInteractionListener != null)
					   {
						   // Empty fields are passed as empty strings, never null.
						   mInteractionListener.onLoginClick(((EditText)dialogLayout.findViewById(R.id.username)).getText().toString(),
															 ((EditText)dialogLayout.findViewById(R.id.password)).getText().toString());
					   }

					   getDialog().dismiss();
				   }
			   })
			   .setNegativeButton(R.string.standardText_dialog_cancel, new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int id)
				   {
					   // Cancel skips the listener, so the stored credentials stay unchanged.
					   UsernamePasswordDialog.this.getDialog().cancel();
				   }
			   });

		// Create the AlertDialog object and return it
		return builder.create();
	}
}

/*
 * Shows a dialog that asks for a new folder name in one text field and reports OK or Cancel to the
 * hosting activity, which must implement NewFolderDialogListener. The listener is expected to read
 * the name back through getEnteredText. The typed text is saved to the instance state bundle and
 * put back when the dialog is rebuilt, such as after a rotation.
 */
package com.melbelix.pro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melbelix.pro.R;

public class NewFolderDialog extends DialogFragment {
	
	public interface NewFolderDialogListener {
		void onNewFolderOK(NewFolderDialog dialog);
		void onNewFolderCancel(NewFolderDialog dialog);
	}
	
	private Context mContext;
	private NewFolderDialogListener mListener;
	EditText promptView = null;
	
	private static final String STATE_TEXT = "text";

	public static NewFolderDialog newInstance() {
		return new NewFolderDialog();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		
		try {
			// The host activity is the only listener; if it does not implement the interface, the
			// rethrown exception names the activity so the failure points at the host.
			mListener = (NewFolderDialogListener)  activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NewFolderDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
						
		// The field is rebuilt on every onCreateDialog call, so getEnteredText works only after
		// this has run at least once.
		promptView = new EditText(mContext);
		
		promptView.setHint(R.string.hint_new_folder);
		
		if(savedInstanceState != null){
			// A bundle without the key gives an empty field rather than null text.
			promptView.setText(savedInstanceState.getString(STATE_TEXT, ""));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		// Chain together various setter methods to set the dialog characteristics
		builder.setTitle(mContext.getString(R.string.title_new_folder));
		builder.setView(promptView);
		
		// Add action buttons
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onNewFolderOK(NewFolderDialog.this);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onNewFolderCancel(NewFolderDialog.this);
			}
		});

		return builder.create();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves whatever is typed so the restore branch in onCreateDialog can put it back.
		savedInstanceState.putString(STATE_TEXT, getEnteredText());
	}
	
	
	public String getEnteredText()
	{	
		return promptView.getText().toString();
	}

}

/*
 * Builds a dialog for entering a new position or editing an existing one, with fields for name,
 * distance, delta, pass time, start and finish flags, speed, percent and pause. newInstance stores
 * the given Position as a string in the arguments, and onCreateDialog parses it back and fills the
 * controls once through prepareView. It then attaches either an edit button set (OK, Delete,
 * Cancel) or an enter set (OK, Cancel). Each button calls the hosting activity, which is expected
 * to call getEnteredPosition to turn the controls back into a new Position.
 * updateControlsVisibility keeps the start, finish and speed controls consistent with the DS flag
 * and the check boxes, and it runs on start and on every check box click.
 */
package com.melbelix.pro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melbelix.pro.Position;
import com.melbelix.pro.R;
import com.melbelix.pro.views.EditDouble;
import com.melbelix.pro.views.EditInteger;
import com.melbelix.pro.views.EditTime;

public class PositionDialog extends DialogFragment {
	
	/**
	 * Enter and edit have separate callbacks so the receiver can tell which mode produced the
	 * click.
	 */
	public interface PositionDialogListener {
		void onPositionEnterOK(PositionDialog dialog);
		void onPositionEnterCancel(PositionDialog dialog);
		void onPositionEditOK(PositionDialog dialog);
		void onPositionEditDelete(PositionDialog dialog);
		void onPositionEditCancel(PositionDialog dialog);
	}
	
	private Context mContext;
	private PositionDialogListener mListener;
	private View promptView = null;
	
	/**
	 * These three are read again from the arguments on every onCreateDialog, so they need no entry
	 * in the saved instance state.
	 */
	Position edited = null;
	boolean isEdited = false;
	boolean isDS = false;
	
	static final String STATE_EDITED = "edited";
	static final String STATE_IS_EDITED = "isEdited";
	static final String STATE_IS_DS = "isDS";
	
	public static PositionDialog newInstance(final Position a_edited, boolean a_isDS, boolean a_isEdited) {
		PositionDialog r = new PositionDialog();
		Bundle args = new Bundle();
		// a_edited must be non-null, and its string form must be one the Position(String)
		// constructor used in onCreateDialog can parse back.
		args.putString(STATE_EDITED, a_edited.toString());
		args.putBoolean(STATE_IS_EDITED, a_isEdited);
		args.putBoolean(STATE_IS_DS, a_isDS);
		r.setArguments(args);
		return r;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		
		try {
			// The cast fails at attach time, with the activity named in the message, rather than
			// on the first button click.
			mListener = (PositionDialogListener)  activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PositionDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        LayoutInflater li = LayoutInflater.from(mContext);
		
        edited = new Position(getArguments().getString(STATE_EDITED));
        isEdited = getArguments().getBoolean(STATE_IS_EDITED);
        isDS = getArguments().getBoolean(STATE_IS_DS);
        
        promptView = li.inflate(R.layout.positionpromptdialog, null);
		
        // Controls are filled from edited only on a fresh dialog; on recreation the values are
        // left to the dialog's restored view state, so the user's edits are not overwritten by the
        // original position.
        if(savedInstanceState == null) {
        	prepareView();
        }
		
		
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(promptView);
        
        // Edit mode adds a neutral Delete button; enter mode has only OK and Cancel.
        if(isEdited)
        {
        	builder.setTitle(mContext.getString(R.string.title_edit_position));
        	builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				mListener.onPositionEditOK(PositionDialog.this);
    			}
    		});
        	builder.setNeutralButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				mListener.onPositionEditDelete(PositionDialog.this);
    			}
    		});
        	builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				mListener.onPositionEditCancel(PositionDialog.this);
    			}
    		});
        }
        else
        {
        	builder.setTitle(mContext.getString(R.string.title_enter_position));
        	builder.setView(promptView);
        	builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				mListener.onPositionEnterOK(PositionDialog.this);
    			}
    		});
        	builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				mListener.onPositionEnterCancel(PositionDialog.this);
    			}
    		});
        }
		
		AlertDialog ad = builder.create();
		// resize the dialog when the soft keyboard is shown
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		return ad;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		// This also covers recreation, where prepareView was skipped: it reattaches the check box
		// listeners and sets the visibility that getEnteredPosition depends on.
		updateControlsVisibility();
	}


	/**
	 * Shared by both check boxes, so any toggle of start or finish recomputes which controls are
	 * shown.
	 */
	private View.OnClickListener checkBoxesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateControlsVisibility();
		}
	};
	
	
	/**
	 * Reads every control into a new Position and returns null as soon as an expected control is
	 * missing from the layout. Each custom field is re-parsed from its text before its value is
	 * read, so text typed but not yet committed is still picked up.
	 */
	public Position getEnteredPosition()
	{
		Position position;
		
		// read all values
		String name;
		EditText positionName = (EditText) promptView.findViewById(R.id.position_name);
		if(positionName != null)
		{
			name = positionName.getText().toString();
		}
		else
		{
			return null;
		}
		
		Double distance;
		EditDouble positionDistance = (EditDouble) promptView.findViewById(R.id.position_distance);
		if(positionDistance != null)
		{
			// in case changed but not read by this method
			positionDistance.updateValueFromText();
			
			distance = positionDistance.getValue();
		}
		else
		{
			return null;
		}
		
		Double distanceDelta;
		EditDouble positionDelta = (EditDouble) promptView.findViewById(R.id.position_delta);
		if(positionDelta != null)
		{
			positionDelta.updateValueFromText();
			
			distanceDelta = positionDelta.getValue();
		}
		else
		{
			return null;
		}
		
		Integer passTime;
		int hms_passTime;
		EditTime positionPassTime = (EditTime) promptView.findViewById(R.id.position_pass_time);
		if(positionPassTime != null)
		{
			// in case changed but not read by this method
			positionPassTime.updateValueFromText();
			
			passTime = positionPassTime.getValue();
			// Position takes the pass time as an int, so an empty pass time field is passed on as
			// -1.
			if(passTime != null) hms_passTime = passTime; else hms_passTime = -1;
		}
		else
		{
			return null;
		}
		
		boolean isStart;
		CheckBox positionIsStart = (CheckBox) promptView.findViewById(R.id.position_isStart);
		if(positionIsStart != null)
		{
			// A hidden check box counts as unchecked, so a check state left on a hidden box never
			// reaches the Position.
			isStart = (positionIsStart.getVisibility() == View.VISIBLE) && positionIsStart.isChecked();
		}
		else
		{
			return null;
		}

		boolean isFinish;
		CheckBox positionIsFinish = (CheckBox) promptView.findViewById(R.id.position_isFinish);
		if(positionIsFinish != null)
		{
			isFinish = (positionIsFinish.getVisibility() == View.VISIBLE) && positionIsFinish.isChecked();
		}
		else
		{
			return null;
		}
		
		Double vDS = null;
		Integer percent = null;
		
		LinearLayout speedControls = (LinearLayout) promptView.findViewById(R.id.speed_controls);
		// Speed and percent are read only while their row is VISIBLE; when it is INVISIBLE both
		// stay null in the Position.
		if(speedControls.getVisibility() == View.VISIBLE)
		{
			EditDouble positionSpeed = (EditDouble) promptView.findViewById(R.id.position_speed);
			if(positionSpeed != null)
			{
				// in case changed but not read by this method
				positionSpeed.updateValueFromText();
				
				vDS = positionSpeed.getValue();
			}
			else
			{
				return null;
			}
			
			EditInteger positionPercent = (EditInteger) promptView.findViewById(R.id.position_percent);
			if(positionPercent != null)
			{
				// in case changed but not read by this method
				positionPercent.updateValueFromText();
				
				percent = positionPercent.getValue();
			}
			else
			{
				return null;
			}
		}
		
		final EditTime positionPause = (EditTime) promptView.findViewById(R.id.position_pause);
		if(positionPause != null)
		{
			// in case changed but not read by this method
			positionPause.updateValueFromText();
			
			Integer pause = positionPause.getValue();
			
			// This dialog never sets the isTC flag, so it is always false here.
			position = new Position(
					name,				//final String a_name,
					distance,			//final Double a_distance,
					distanceDelta,		//final Double a_distanceDelta,
					vDS,				//final Double a_vDS,
					percent,			//final Integer a_percent,
					pause,    			//final Integer a_pause,
					hms_passTime,      	//final int a_hms_passTime,
					false,				//final boolean a_isTC,
					isStart,			//final boolean a_isStart,
					isFinish			//final boolean a_isFinish
					);
		} 
		else
		{
			return null;
		}

		
		return position;
	}

	
	
	/**
	 * Copies each field of edited into its control, or blanks and unchecked boxes when edited or
	 * its name is null, attaches the check box listener, and applies the visibility rules once.
	 * Controls missing from the layout are skipped.
	 */
	private void prepareView()
	{
		EditText positionName = (EditText) promptView.findViewById(R.id.position_name);
		if(positionName != null) {
			if(edited != null && edited.name != null) {
				positionName.setText(edited.name);
			} else {
				positionName.setText("");
			}
		}
		
		EditDouble positionDistance = (EditDouble) promptView.findViewById(R.id.position_distance);
		if(positionDistance != null) {
			if(edited != null) {
				positionDistance.setValue(edited.distance);
			} else {
				positionDistance.setValue(null);
			}
		}

		EditDouble positionDelta = (EditDouble) promptView.findViewById(R.id.position_delta);
		if(positionDelta != null) {
			if(edited != null) {
				positionDelta.setValue(edited.distanceDelta);
			} else {
				positionDelta.setValue(null);
			}
		}
		
		EditTime passTime = (EditTime) promptView.findViewById(R.id.position_pass_time);
		if(passTime != null) {
			if(edited != null) {
				passTime.setValue(edited.hms_passTime);
			} else {
				passTime.setValue(null);
			}
		}

		CheckBox isStart = (CheckBox) promptView.findViewById(R.id.position_isStart);
		if(isStart != null) {
			if(edited != null) {
				isStart.setChecked(edited.isStart);
			} else {
				isStart.setChecked(false);
			}
			// Also attached in updateControlsVisibility, which covers the recreated case where
			// this method does not run.
			isStart.setOnClickListener(checkBoxesListener);

		}
        
        CheckBox isFinish = (CheckBox) promptView.findViewById(R.id.position_isFinish);
        if(isFinish != null) {
            if(edited != null) {
            	isFinish.setChecked(edited.isFinish);
            } else {
            	isFinish.setChecked(false);
            }
            isFinish.setOnClickListener(checkBoxesListener);
        }
        
        EditDouble speed = (EditDouble) promptView.findViewById(R.id.position_speed);
        if(speed != null) {
            if(edited != null) {
            	speed.setValue(edited.vDS);            
            } else {
            	speed.setValue(null);
            }
        }
           
        EditInteger percent = (EditInteger) promptView.findViewById(R.id.position_percent);
        if(percent != null) {
            if(edited != null) {
            	percent.setValue(edited.percent);            
            } else {
            	percent.setValue(null);
            }
        }
        
        EditTime pause = (EditTime) promptView.findViewById(R.id.position_pause);
        if(pause != null) {
            if(edited != null) {
            	pause.setValue(edited.pause);            
            } else {
            	pause.setValue(null);
            }
        }
        
        // Applies the rules to the values just loaded, so an edited non-DS position that had start
        // checked opens with the speed row visible.
        updateControlsVisibility();
        
	}
	
	
	private void updateControlsVisibility() 
	{
		CheckBox isStart = (CheckBox) promptView.findViewById(R.id.position_isStart);
        CheckBox isFinish = (CheckBox) promptView.findViewById(R.id.position_isFinish);
        LinearLayout speedControls = (LinearLayout) promptView.findViewById(R.id.speed_controls);
       
        // If any of the three controls is absent, visibility is left untouched and no listeners
        // are attached.
        if(isStart == null || isFinish == null || speedControls == null) return;
        
        // These are attached here as well as in prepareView because a recreated dialog skips
        // prepareView.
        isStart.setOnClickListener(checkBoxesListener);
        isFinish.setOnClickListener(checkBoxesListener);
        	
        // In DS mode, start is offered only on a finish position; outside DS mode it is always
        // offered. A hidden start is also unchecked.
        if(isDS && !isFinish.isChecked()) {
        	isStart.setVisibility(View.GONE);
        	isStart.setChecked(false);
        } else {
        	isStart.setVisibility(View.VISIBLE);
        }
        
    	// Speed and percent are shown in DS mode when finish is unchecked, or whenever start is
    	// checked. For example, in DS mode with finish unchecked, start is hidden and the speed
    	// row is shown. Outside DS mode with start checked, the speed row is also shown. Outside
    	// DS mode with start unchecked, the row becomes INVISIBLE, so it keeps its space in the
    	// layout.
    	if ((isDS && !isFinish.isChecked()) || isStart.isChecked()) {
    		speedControls.setVisibility(View.VISIBLE);
    		
    		
    	} else {
    		speedControls.setVisibility(View.INVISIBLE);
    		
    	}


        // Finish is offered only in DS mode; outside it the box is hidden and unchecked, so the
        // start rules above never see a stale finish check.
        if(isDS)
        {
        	isFinish.setVisibility(View.VISIBLE);
        }
        else
        {
        	isFinish.setVisibility(View.GONE);
        	isFinish.setChecked(false);
        }
	}
}

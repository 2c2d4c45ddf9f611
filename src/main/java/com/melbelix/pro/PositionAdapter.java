/*
 * Feeds the roadbook's positions to a list as cards and, while a position is active, splices one
 * extra progress row in right after it. getItemId turns each list row back into a roadbook index,
 * with the progress row mapping to -1. getView binds that Position's distances, deltas, speed,
 * pause, pass time and icon into a recycled card. update(Status) writes live values into the
 * shared progress view and moves the active index. The edit methods forward to the Roadbook, clear
 * the selection and redraw. Each click listener keeps the roadbook index of its row and opens
 * dialogs on MainActivity or toggles the card's toolbar.
 */
package com.melbelix.pro;

import android.annotation.SuppressLint;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

public class PositionAdapter extends BaseAdapter {
	/**
	 * Hosting activity: it supplies the dialogs, the FAB, the odometer and the live distance used
	 * by the listeners.
	 */
	private MainActivity mContext = null;
	/**
	 * One progress view, inflated once and shared. getView returns it for the row after the active
	 * position, and update(Status) writes into it in place, so its identity is compared in
	 * getView.
	 */
	private View progress = null;
	private Roadbook mRoadbook = null;
	
	/**
	 * Roadbook index of the current position from the last Status, or -1 for none. When it is 0 or
	 * more, the list has one row more than the roadbook.
	 */
	private int activeIndex = -1;
	/**
	 * Roadbook index whose card shows its toolbar and raised elevation, or -1 when nothing is
	 * selected.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Cached child views of one position card. It is stored as the card's tag so a recycled card
	 * skips the findViewById lookups.
	 */
	static class ViewHolder{
		CardView card;
		View clickable;
		TextView tv_distance;
		TextView tv_distanceDelta;
		TextView tv_positionDescription;
		TextView tv_comments;
		TextView tv_passTime;
		ImageView iv_positionIcon;
		ImageButton iAmHere;
		Button insert, edit;
		Toolbar positionToolbar;
	}

	public PositionAdapter(MainActivity ctx, Roadbook r){
		this.mContext = ctx;
		this.mRoadbook = r;
		
		progress = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		// Runs the roadbook calculation once before the first draw; Roadbook.recalculate reports a
		// Status only when its context is MainActivity.
		mRoadbook.recalculate();
	}
	  
	@Override
	public int getCount() {
		// Example: with 5 positions and activeIndex 2 there are 6 rows. Rows 0 to 2 are positions
		// 0 to 2, row 3 is progress, and rows 4 and 5 are positions 3 and 4.
		return (activeIndex < 0)?(mRoadbook.size()):(mRoadbook.size() + 1);
	}
	  
	@Override
	public int getViewTypeCount() {
		// Type 0 for position cards and type 1 for the progress row, so the list recycles the two
		// kinds apart.
		return 2;
	}
	  	 
	@Override
	public int getItemViewType(int position) {
		// Only the row directly after the active position is type 1, matching getItemId's -1
		// mapping.
		return (activeIndex >= 0 && position == activeIndex + 1)?1:0;
	}
	  
	@Override
	public Object getItem(int position) {
		// Takes a roadbook index, not a list row, so getView converts the row first. An index of
		// -1 returns null, which getView reads as the progress row.
		return (position >= 0)?(mRoadbook.get(position)):null;
	}

	// The progress row sits right after the active position and maps to -1.
	@Override
	public long getItemId(int position) {
		// Traced with activeIndex 2: rows 0 to 2 give 0 to 2, row 3 gives -1, and row 4 gives 3,
		// since later rows are shifted back by one.
		return (activeIndex < 0)?position:(position <= activeIndex)?position:((position == activeIndex + 1)?-1:position - 1);
	}
	  
	@SuppressLint("InflateParams") @Override
	public View getView(int i, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// posIndex is the roadbook index used below by getDSState and by every listener created
		// for this card.
		int posIndex = (int)getItemId(i);
		Position pos = (Position)getItem(posIndex);

		if (pos != null){
	  		ViewHolder holder;
	  		StringBuilder comments = new StringBuilder();

	  		// The progress view carries no ViewHolder tag, so if the list hands it back it is
	  		// never reused as a card; a fresh card is inflated instead.
	  		if(convertView == null || convertView == progress){
	  			convertView = inflater.inflate(R.layout.position, null);
	  			holder = new ViewHolder();
	  			holder.card = (CardView)convertView.findViewById(R.id.positionCard);
	  			holder.clickable = convertView.findViewById(R.id.positionClickable); 
	  			holder.tv_distance = (TextView)convertView.findViewById(R.id.distance);
	  			holder.tv_distanceDelta = (TextView)convertView.findViewById(R.id.distanceDelta);
	  			holder.tv_positionDescription = (TextView)convertView.findViewById(R.id.positionDescription);
	  			holder.tv_comments = (TextView)convertView.findViewById(R.id.pComments);
	  			holder.tv_passTime = (TextView)convertView.findViewById(R.id.passTime);
	  			holder.iv_positionIcon = (ImageView)convertView.findViewById(R.id.positionIcon);	 
	  			holder.iAmHere = (ImageButton)convertView.findViewById(R.id.iAmHere);
	  			holder.insert = (Button)convertView.findViewById(R.id.insert);
	  			holder.edit = (Button)convertView.findViewById(R.id.edit);
	  			holder.positionToolbar = (Toolbar)convertView.findViewById(R.id.positionToolbar);
	  			convertView.setTag(holder);
	  		}else{
	  			holder = (ViewHolder)convertView.getTag();
	  		}

	  		// A stored distance takes precedence over a calculated one. Each has its own text
	  		// style so the reader can tell which is shown.
	  		if (pos.distance != null){
	  			holder.tv_distance.setText(String.format("%.2f", pos.distance));
	  			holder.tv_distance.setTextAppearance(mContext, R.style.textAppearanceDistance);
	  		} else if (pos.calculatedDistance != null){
	  			holder.tv_distance.setText(String.format("%.2f", pos.calculatedDistance));
	  			holder.tv_distance.setTextAppearance(mContext, R.style.textAppearanceDistanceCalculated);
	  		}else{
	  			holder.tv_distance.setText("");
	  		}
	  		
	  		// When both exist and differ by more than 0.05, the error style replaces the one set
	  		// above. For example, 12.30 stored against 12.40 calculated differs by 0.10 and is
	  		// flagged.
	  		if (pos.distance != null && pos.calculatedDistance != null && Math.abs(pos.distance - pos.calculatedDistance) > 0.05){
	  			holder.tv_distance.setTextAppearance(mContext, R.style.textAppearanceDistanceError);
	  		}

	  		// Same precedence for the delta. The "%+.2f" format always shows the sign, so 1.5
	  		// prints as +1.50.
	  		if (pos.distanceDelta != null){
	  			holder.tv_distanceDelta.setText(String.format("%+.2f", pos.distanceDelta));
	  			holder.tv_distanceDelta.setTextAppearance(mContext, R.style.textAppearanceDelta);
	  		} else if (pos.calculatedDistanceDelta != null){
	  			holder.tv_distanceDelta.setText(String.format("%+.2f", pos.calculatedDistanceDelta));
	  			holder.tv_distanceDelta.setTextAppearance(mContext, R.style.textAppearanceDeltaCalculated);
	  		}else{
	  			holder.tv_distanceDelta.setText("");
	  		}

	  		// The error style also marks any negative delta, stored first, then calculated. A
	  		// stored delta of -0.30 is flagged even when there is no calculated delta.
	  		if (pos.distanceDelta != null && pos.calculatedDistanceDelta != null && Math.abs(pos.distanceDelta - pos.calculatedDistanceDelta) > 0.05){
	  			holder.tv_distanceDelta.setTextAppearance(mContext, R.style.textAppearanceDeltaError);
	  		}else if (pos.distanceDelta != null && pos.distanceDelta < 0){
	  			holder.tv_distanceDelta.setTextAppearance(mContext, R.style.textAppearanceDeltaError);
	  		}else if (pos.calculatedDistanceDelta != null && pos.calculatedDistanceDelta < 0){
	  			holder.tv_distanceDelta.setTextAppearance(mContext, R.style.textAppearanceDeltaError);
	  		}

			if (pos.name != null){
				holder.tv_positionDescription.setText(pos.name);
			}else{
				holder.tv_positionDescription.setText("");
			}

	  		// cas records that a speed was written, so the pause text gets one more space in front
	  		// of it.
	  		boolean cas = false;
	  		if(pos.vDS != null && pos.percent != null){
		  		cas = true;
		  		// The speed is vDS scaled by percent. For example, vDS 40.0 at percent 90 gives
		  		// 36.0.
		  		double speed = pos.vDS * pos.percent / 100;
		  		comments.append(String.format(mContext.getString(R.string.cas_format), speed)).append(" ");
	  		}
			
			// pause is in seconds and zero counts as none. 5400 gives 01:30, and 3725 gives
			// 01:02:05; seconds are shown only when they are nonzero.
			if(pos.pause != null && pos.pause != 0){
				int hours = pos.pause / 3600;
				int seconds = pos.pause % 3600;
				int minutes = seconds / 60;
				seconds = seconds % 60;
				String pause;
				if(seconds == 0)
					pause = String.format("%02d:%02d", hours, minutes);
				else
					pause = String.format("%02d:%02d:%02d", hours, minutes, seconds);

				if (cas){
					comments.append(' ');
				}
				comments.append(String.format(mContext.getString(R.string.pause_format), pause));
			}

			holder.tv_comments.setText(comments);
			
			// hms_passTime is seconds since midnight, and a negative value means no pass time.
			// Example: 50730 splits into 14, 5 and 30.
			if(pos.hms_passTime >= 0){
				int hours = pos.hms_passTime / 3600;
				int seconds = pos.hms_passTime % 3600;
				int minutes = seconds / 60;
				seconds = seconds % 60;
				// Full hh:mm:ss with no deviation when getDSState is true for the previous index
				// but there is no perfect time, or for a start that is not also a finish. For
				// index 0 the lookup at -1 runs no loop and returns false.
				if((getDSState(posIndex - 1) && pos.hms_perfectTime < 0) || (pos.isStart && !pos.isFinish)){
					holder.tv_passTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
				}else if(getDSState(posIndex - 1) && pos.hms_perfectTime >= 0 && !pos.isTC){
					// The signed difference between the normalised perfect time and the pass time
					// is coloured: red when above zero, green at zero, orange below. It is shown
					// as, for example, (+12).
					int delta = Calculator.timeSignedDiff(Calculator.timeNormalise(pos.hms_perfectTime), pos.hms_passTime);
					String color;
					if (delta > 0) color = "#F44336"; else if(delta == 0) color = "#4CAF50"; else color = "#FF9800";
					holder.tv_passTime.setText(Html.fromHtml(String.format("%02d:%02d:%02d <font color=\"%s\">(%+d)</color>", hours, minutes, seconds, color, delta)));
				}else{
					// Every other case shows only hours and minutes.
					holder.tv_passTime.setText(String.format("%02d:%02d", hours, minutes));
				}
			}else{
				holder.tv_passTime.setText("");
			}

			// The order sets precedence: a TC row gets the TC icon even if it is also flagged as
			// start or finish.
			if (pos.isTC){
				holder.iv_positionIcon.setVisibility(View.VISIBLE);
				holder.iv_positionIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tc));
			} else if (pos.isStart && !pos.isFinish){
				holder.iv_positionIcon.setVisibility(View.VISIBLE);
				holder.iv_positionIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_start));
			} else if (pos.isStart && pos.isFinish){
				holder.iv_positionIcon.setVisibility(View.VISIBLE);
				holder.iv_positionIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_sf));
			} else if (pos.isFinish){
				holder.iv_positionIcon.setVisibility(View.VISIBLE);
				holder.iv_positionIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_finish));
			} else{
				holder.iv_positionIcon.setVisibility(View.GONE);
			}

			// One EditClickListener serves both the edit button and a long press on the card.
			EditClickListener ecl = new EditClickListener(posIndex);
			holder.iAmHere.setOnClickListener(new IAmHereClickListener(posIndex));
			holder.insert.setOnClickListener(new InsertClickListener(posIndex));
			
			// TC rows hide the edit button, and showEditor refuses them as well.
			if (pos.isTC){
				holder.edit.setVisibility(View.GONE);
			}else{
				holder.edit.setVisibility(View.VISIBLE);
				holder.edit.setOnClickListener(ecl);
			}

			// Listeners are replaced on every bind because a recycled card may now show a
			// different index.
			holder.clickable.setOnClickListener(new PositionClickListener(posIndex));
			holder.clickable.setOnLongClickListener(ecl);

			// Only the selected index shows its toolbar and gets elevation 8 rather than 2.
			if (posIndex == selectedIndex){
				holder.positionToolbar.setVisibility(View.VISIBLE);
				holder.card.setCardElevation(8.0f);
			}else{
				holder.positionToolbar.setVisibility(View.GONE);
				holder.card.setCardElevation(2.0f);
			}
			
			// Forces a new layout pass on the recycled card, since text and visibility may have
			// changed size.
			convertView.forceLayout();
		}else{
			// A null item means this is the progress row, so the shared view is returned whatever
			// convertView was.
			convertView = progress;
		}

		return convertView;
	}
	  
	
	/**
	 * Writes the status straight into the shared progress view instead of going through getView.
	 * Views missing from the progress layout are skipped.
	 */
	public void update(Calculator.Status s){
		TextView tv_currentDelta = (TextView)progress.findViewById(R.id.currentDelta);
		TextView tv_reverseCounter = (TextView)progress.findViewById(R.id.reverseCounter);
		ProgressBar percentage = (ProgressBar)progress.findViewById(R.id.percentage); 

		if(tv_currentDelta != null){
			tv_currentDelta.setText(String.format("%+.2f", s.currentDelta));
    	}
    	
		if(tv_reverseCounter != null){
    		// A negative percentage blanks the reverse counter and fills the bar to 100.
    		if(s.percentage >= 0)
    			tv_reverseCounter.setText(String.format("%+.2f", s.reverseCounter));
    		else
    			tv_reverseCounter.setText("");
    	}
    	
		if(percentage != null){
    		if(s.percentage >= 0)
    			percentage.setProgress(s.percentage);
    		else
    			percentage.setProgress(100);
    	}

		// The full list is rebuilt only when the active index moves, since that shifts the
		// progress row and changes getCount.
		if(s.currentPosition != this.activeIndex){
			this.activeIndex = s.currentPosition;
			notifyDataSetChanged();
		}
	}

	/**
	 * Selecting a card hides the activity's FAB, and deselect shows it again.
	 */
	private void selectIndex(int index){
		selectedIndex = index;
		mContext.hideFAB();
	}
	
	private void deselect(){
		selectedIndex = -1;
		mContext.showFAB();
	}

	public boolean getDSState(int index){
		return mRoadbook.getDSState(index);
	}

	public int getCurrentPosition(){
		return activeIndex;
	}
	
	/**
	 * Inherits vDS from earlier rows through Roadbook.getvDS. With activeIndex -1 no row is read
	 * and null is returned.
	 */
	public Double getCurrent_vDS(){
		return getvDS(activeIndex);
	}
	
	public Double getvDS(int index){
		return mRoadbook.getvDS(index);
	}
	
	/**
	 * With activeIndex -1 the roadbook falls back to 100.
	 */
	public Integer getCurrentPercent(){
		return getPercent(activeIndex);
	}

	public Integer getPercent(int index){
		return mRoadbook.getPercent(index);
	}
	
	/**
	 * The Roadbook places the new position after index. Each edit clears the selection before the
	 * redraw, since indexes after it may have shifted.
	 */
	public void insert(int index, Position p){
		mRoadbook.insertPosition(index, p);
		deselect();
		notifyDataSetChanged();
	}
	
	public void delete(int index){
		mRoadbook.deletePosition(index);
		deselect();
		notifyDataSetChanged();
	}
	
	public void update(int index, Position p){
		mRoadbook.updatePosition(index, p);
		deselect();
		notifyDataSetChanged();
	}

	public void undo(){
		mRoadbook.undoLastEdit();
		deselect();
		notifyDataSetChanged();
	}

	/**
	 * A tap on an unselected card selects it; a tap on the selected card deselects it.
	 */
	private class PositionClickListener implements View.OnClickListener{
		private int mIndex = 0;

		public PositionClickListener(int index){
			mIndex = index;
		}

		@Override
		public void onClick(View v){
			if (mIndex != selectedIndex){
				selectIndex(mIndex);
				notifyDataSetChanged();
			}else{
				deselect();
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Opens the enter dialog with a draft row prefilled from the row it belongs to.
	 */
	private class InsertClickListener implements View.OnClickListener{
		private int mIndex = 0;
		
		public InsertClickListener(int index){
			mIndex = index;
		}

		@Override
		public void onClick(View v){
			Double currentDistance = null;
			int hms_currentTime = -1;
			Position p = (Position)getItem(mIndex);

			Integer percent = getPercent(mIndex);
			
			// The draft distance is this row's distance plus its delta, for example 10.00 + 2.50 =
			// 12.50. Otherwise, only for the active row, it uses the activity's live distance and
			// the clock time; 14:05:30 gives 50730.
			if (p != null && p.distance != null && p.distanceDelta != null){
				currentDistance = p.distance + p.distanceDelta;
			}else if (mIndex == activeIndex){
				Calendar c = Calendar.getInstance();
	        	hms_currentTime = (c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR_OF_DAY)*3600);
	        	if (mContext != null){
		        	currentDistance = mContext.currentInnerDistance;
	        	}
			}
			
			// Besides distance, percent and time, the draft's arguments are null or false. This
			// dialog gets getDSState of the row itself, while the edit dialog gets that of the
			// previous row.
			Position e = new Position(null, currentDistance, null, null, percent, null, hms_currentTime, false, false, false);
			mContext.showPositionEnterDialog(mIndex, e, getDSState(mIndex));
		}
	}

	private class EditClickListener implements View.OnLongClickListener, View.OnClickListener{
		private int mIndex = 0;
		
		public EditClickListener(int index){
			mIndex = index;
		}

		@Override
		public boolean onLongClick(View v) {
			showEditor();
			return true;
		}

		@Override
		public void onClick(View v) {
			showEditor();
		}

		private void showEditor(){
			Position p = (Position)getItem(mIndex);
			if (!p.isTC)
				mContext.showPositionEditDialog(mIndex, p, getDSState(mIndex - 1));
		}
	}

	private class IAmHereClickListener implements View.OnClickListener{
		int mIndex = 0;
		
		public IAmHereClickListener(int index){
			mIndex = index;
		}

		@Override
		public void onClick(View v) {
			// A copy is changed, so the undo snapshot keeps the position as it was.
			Position p = new Position(getItem(mIndex).toString());

			// A stored distance resets the odometer to it; otherwise the row takes the activity's
			// live distance.
			if (p.distance != null){
				mContext.setOdometer(p.distance);
			}else{
				p.distance = mContext.currentInnerDistance;
			}
			// TC rows keep their pass time, and every other row is stamped with the current time
			// of day in seconds.
			if (!p.isTC){
				Calendar c = Calendar.getInstance();
		        p.hms_passTime = (c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR_OF_DAY)*3600);
			}

			// Goes through Roadbook.updatePosition, which takes the undo snapshot before the
			// change.
			update(mIndex, p);
		}
	};
	
}

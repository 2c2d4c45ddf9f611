/*
 * Holds the ordered list of Positions and converts it to and from JSON for files, bundles and a
 * one-step undo. Each edit first saves the whole list as JSON into undoString and writes an
 * autosave file. It then changes the list, runs Calculator.preCalculate and calls recalculate.
 * recalculate passes the activity's live distance and the time of day to Calculator.calculate and
 * hands the Status to MainActivity. The lookup methods walk backwards from an index so that rows
 * inherit values from earlier ones.
 */
package com.melbelix.pro;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Roadbook {
	Context mContext;
	ArrayList<Position> roadbook;
	/**
	 * JSON of the list before the last edit, or null when there is nothing to undo. Only one step
	 * is kept, and undoing clears it.
	 */
	String undoString = null;

	public Roadbook(Context ctx){
		mContext = ctx;
		
		roadbook = new ArrayList<Position>();
		roadbook.add(0, new Position(mContext.getString(R.string.caption_tc_start), 0.0, null, null, null, null, 43200, true, false, false));
		roadbook.add(1, new Position(mContext.getString(R.string.caption_tc_finish), 60.0, null, null, null, null, 46800, true, false, false));
		undoString = null;		

		// Only preCalculate runs here. The other constructors also recalculate through fromString.
		Calculator.preCalculate(roadbook);
	}
	
	public Roadbook(Context ctx, File dir, String file) throws JSONException, IOException{
		this.mContext = ctx;
		
		File f = new File(dir, file);
		BufferedReader in = new BufferedReader(new FileReader(f));

		StringBuilder sb = new StringBuilder();
		String s;
		while ((s = in.readLine()) != null) {
			// readLine strips line ends, so each line gets a newline added back.
			sb.append(s).append("\n");
		}
		in.close();
		
		fromString(sb.toString());
		undoString = null;
	}
	
	public Roadbook(Context ctx, String jsonArray) throws JSONException{
		this.mContext = ctx;
		fromString(jsonArray);
		undoString = null;
	}
	
	public Roadbook(Context ctx, Bundle savedInstancestate) throws JSONException {
		this(ctx, savedInstancestate.getString("roadbook", ""));
	}
	
	public synchronized void saveInstanceState(Bundle savedInstanceState){
		savedInstanceState.putString("roadbook", toString());
	}

	public synchronized Position get(int index){
		return roadbook.get(index);
	}

	public synchronized int size(){
		return roadbook.size();
	}

	@Override
	public synchronized String toString(){
		String res = "";
		
		try{			
			JSONArray arr = new JSONArray();
			for (int i = 0; i < roadbook.size(); ++i) {
				Position pos = roadbook.get(i);
				arr.put(i, pos.toJSON());
			}
			// The JSON is indented by 4 spaces. If a JSONException occurs, an empty string is
			// returned.
			res = arr.toString(4);
		}catch(JSONException e){
		}
		return res;
	}

	/**
	 * The new list is built apart and swapped in only after every entry has parsed. A parse error
	 * leaves the current list as it was.
	 */
	private synchronized void fromString(String jsonRoadbook) throws JSONException{
		ArrayList<Position> newRoadbook = new ArrayList<Position>();
		JSONArray arr = new JSONArray(jsonRoadbook); 
		for(int i = 0; i < arr.length(); ++i){
			JSONObject jsonPos = arr.getJSONObject(i);
			Position pos = new Position(jsonPos);
			newRoadbook.add(i, pos);
		}
		roadbook = newRoadbook;
		Calculator.preCalculate(roadbook);
		recalculate();
	}
	
	public synchronized void saveToFile(File dir, String file) throws IOException{
		File f = new File(dir, file);
		String res = toString();

		FileWriter out = new FileWriter(f);
		out.write(res);
		out.close();
	}
	
    private synchronized void autosave(){
    	boolean dirReady = true;
		File root = Environment.getExternalStorageDirectory();
		// Falls back to the system root directory when external storage can't be read.
		if (!root.canRead())
			root = Environment.getRootDirectory();
	
		File myDir = new File(root, "Navigator");
		if (!myDir.isDirectory()){
			// If the folder can't be created, the autosave is skipped. Write errors are caught, so
			// the edit still goes ahead.
			if (!myDir.mkdir()){
				dirReady  = false;
			}
		}
		if (dirReady){
			try{
				saveToFile(myDir, "autosave.rbk");
			}catch(Exception e){
			};
		}
    }

	public synchronized void undoLastEdit(){
		if (undoString != null){
			try{
				fromString(undoString);
				undoString = null;
			}catch(JSONException e){
			}
		}
	}

	/**
	 * Walks back from index to the nearest row flagged as start or finish. It returns true if a
	 * start comes first and false on a finish or at the list's beginning; a row with both flags
	 * counts as a start. With rows start, a, finish, b: index 1 gives true and index 3 gives
	 * false.
	 */
	public synchronized boolean getDSState(int index){
		boolean res = false;
		for(int i = index; i >= 0; --i){
			Position p = roadbook.get(i);
			if(p.isStart) {
				res = true;
				break;
			}else if(p.isFinish){
				break;
			}
		}
		return res;
	}
	
	/**
	 * Returns the nearest non-null vDS at or before index, or null if none exists or index is
	 * negative.
	 */
	public synchronized Double getvDS(int index){
		Double vDS = null;
		for(int i = index; i >= 0 && vDS == null; --i){
			Position p = roadbook.get(i);
			vDS = p.vDS;
		}
		return vDS;
	}
	
	public synchronized Integer getPercent(int index){
		Integer percent = null;
		for(int i = index; i >= 0 && percent == null; --i){
			Position p = roadbook.get(i);
			percent = p.percent;
		}
		// With no percent on this row or any earlier one, 100 is used.
		if (percent == null)
			percent = 100;
		return percent;
	}
	
	/**
	 * Replaces the row in place; index must lie within the list.
	 */
	public synchronized void updatePosition(int index, Position p){
		if (p != null){
			undoString = toString();
			autosave();

			roadbook.remove(index);
			roadbook.add(index, p);
			
			Calculator.preCalculate(roadbook);
			recalculate();
		}
	}
	
	public synchronized void deletePosition(int index){
		// Refuses to delete the last remaining row. The removed row's delta is added to the
		// previous row's, so deltas 2.0 and 3.0 become 5.0 on the previous row.
		if (roadbook.size() > 1){
			undoString = toString();
			autosave();

			if (roadbook.get(index).distanceDelta != null && index > 0 && roadbook.get(index - 1).distanceDelta != null)
				roadbook.get(index - 1).distanceDelta += roadbook.get(index).distanceDelta;

			roadbook.remove(index);

			Calculator.preCalculate(roadbook);
			recalculate();
		}
	}
	
	public synchronized void insertPosition(int index, Position p){
		if(p != null){
			undoString = toString();
			autosave();

			// The new row goes after index, so it lands at index + 1.
			roadbook.add(index + 1, p);

			if (roadbook.get(index).distanceDelta != null){
				double prevDelta = roadbook.get(index).distanceDelta;
				// A new row with a distance but no delta splits the previous row's delta. For
				// example, previous row at 10.0 with delta 5.0 and new row at 12.0 give deltas 2.0
				// and 3.0. The split is skipped if the new row lies before the previous row or
				// beyond its delta.
				if (roadbook.get(index).distance != null && p.distance != null  && p.distanceDelta == null ){
					double newDelta = p.distance - roadbook.get(index).distance;
					if(newDelta >= 0 && prevDelta > newDelta){
						roadbook.get(index).distanceDelta = newDelta;
						p.distanceDelta = prevDelta - newDelta;
					}
				}
			}
			
			Calculator.preCalculate(roadbook);
			recalculate();
		}
	}
	
	public synchronized void recalculate(){
		// Runs only when the context is MainActivity. A null Status is not reported.
		if (mContext instanceof MainActivity){
			double dfs = ((MainActivity)mContext).currentInnerDistance;
        	Calendar c = Calendar.getInstance();
        	int hms_currentTime = (c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR_OF_DAY)*3600);
			Calculator.Status r = Calculator.calculate(roadbook, dfs, hms_currentTime);
			if (r != null){
				((MainActivity)mContext).onLateTimeChanged(r);
			}
		}
	}

}

/*
 * Builds an alert dialog around a folder browser. onCreateDialog picks the starting folder (saved
 * state first, then arguments) and wires the filter spinner and the list. showLocation rebuilds
 * the list whenever the folder or the filter changes, and openEntry either moves to another folder
 * or copies a file name into the edit field. The buttons only notify the host, which then reads
 * the folder, the name and the operation from this dialog. The views exist only after
 * onCreateDialog, so those reads belong in the callbacks.
 */
package com.melbelix.pro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbelix.pro.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Picks a folder and a file name to save to or load from. It lists the current folder's
 * sub-folders (ending in '/', with ".." to go up) and the files that pass the chosen filter; a
 * tap on a file puts its name in the file name field. The host activity gets OK, New folder and
 * Cancel through FileSelectorDialogListener.
 */
public class FileSelectorDialog extends DialogFragment {

	/**
	 * Implemented by the host; every callback passes this dialog so the host can read the folder,
	 * the name and the operation from it.
	 */
	public interface FileSelectorDialogListener {
		void onFileSelectorOK(FileSelectorDialog dialog);
		void onFileSelectorNewFolder(FileSelectorDialog dialog);
		void onFileSelectorCancel(FileSelectorDialog dialog);
	}

	/**
	 * Bundle keys; STATE_PATH is written both as an argument and as saved state, and the saved one
	 * wins on recreation.
	 */
	static final String STATE_PATH = "path";
	static final String STATE_OPERATION = "operation";
	static final String STATE_FILTERS = "fileFilters";
	static final String ALL_FILES = "*.*";
	static final String PARENT = "..";

	private Context mContext;
	private FileSelectorDialogListener mListener;
	/**
	 * The folder shown; set in onCreateDialog, moved by openEntry and saved by
	 * onSaveInstanceState.
	 */
	private File currentLocation;
	private TextView pathView;
	private EditText fileName;
	private Spinner filter;
	/**
	 * Rows in order: ".." when a parent exists, then sub-folders with a trailing '/', then the
	 * files that pass the filter.
	 */
	private ArrayAdapter<String> entries;

	/**
	 * operation: 0 save, 1 load. A null path opens at external storage.
	 */
	public static FileSelectorDialog newInstance(String path, int operation, String[] fileFilters) {
		// Everything goes into the arguments bundle, which the framework keeps when it recreates
		// the fragment, so the dialog needs no constructor parameters.
		FileSelectorDialog r = new FileSelectorDialog();
		Bundle args = new Bundle();
		args.putString(STATE_PATH, path);
		args.putInt(STATE_OPERATION, operation);
		args.putStringArray(STATE_FILTERS, fileFilters);
		r.setArguments(args);
		return r;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		// The host must implement the listener; a failed cast here names the activity, long before
		// any button is pressed.
		try {
			mListener = (FileSelectorDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FileSelectorDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The folder shown survives recreation; the file name and filter are restored with the
		// dialog's views.
		String path = (savedInstanceState != null)
				? savedInstanceState.getString(STATE_PATH) : getArguments().getString(STATE_PATH);
		currentLocation = (path != null) ? new File(path) : Environment.getExternalStorageDirectory();

		View promptView = LayoutInflater.from(mContext).inflate(R.layout.file_selector, null);
		pathView = (TextView) promptView.findViewById(R.id.fs_path);
		fileName = (EditText) promptView.findViewById(R.id.fs_file_name);

		filter = (Spinner) promptView.findViewById(R.id.fs_filter);
		filter.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
				getArguments().getStringArray(STATE_FILTERS)));
		filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showLocation();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Empty until showLocation fills it; showLocation must run after both the spinner and this
		// adapter exist, since it reads the one and fills the other.
		entries = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
		ListView list = (ListView) promptView.findViewById(R.id.fs_list);
		list.setAdapter(entries);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEntry(entries.getItem(position));
			}
		});
		showLocation();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Only operation 1 gives the load title; every other value, including 0, gives the save
		// title.
		builder.setTitle(getOperation() == 1 ? R.string.title_load : R.string.title_save);
		builder.setView(promptView);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onFileSelectorOK(FileSelectorDialog.this);
			}
		});
		if (getOperation() == 0) {
			// New folder belongs to saving: the host reopens the selector as a save after it.
			builder.setNeutralButton(R.string.title_new_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mListener.onFileSelectorNewFolder(FileSelectorDialog.this);
				}
			});
		}
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onFileSelectorCancel(FileSelectorDialog.this);
			}
		});
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(STATE_PATH, currentLocation.getAbsolutePath());
	}

	private void openEntry(String entry) {
		// ".." is listed only when a parent exists, so getParentFile is not null here.
		if (entry.equals(PARENT)) {
			currentLocation = currentLocation.getParentFile();
			showLocation();
		} else if (entry.endsWith("/")) {
			// The trailing '/' is cut off to get the child name, so the entry "maps/" opens
			// currentLocation/maps.
			currentLocation = new File(currentLocation, entry.substring(0, entry.length() - 1));
			showLocation();
		} else {
			fileName.setText(entry);
		}
	}

	private void showLocation() {
		pathView.setText(currentLocation.getAbsolutePath());
		entries.clear();
		if (currentLocation.getParentFile() != null) {
			entries.add(PARENT);
		}
		File[] files = currentLocation.listFiles();
		// listFiles returns null for an unreadable folder or one that is not a directory; the list
		// then shows only "..".
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// Folders come before files, and every folder is shown whatever the filter.
		for (File f : files) {
			if (f.isDirectory()) {
				entries.add(f.getName() + "/");
			}
		}
		// Null when the filter array is empty, and passes lets every file through in that case.
		String chosen = (String) filter.getSelectedItem();
		for (File f : files) {
			if (f.isFile() && passes(f.getName(), chosen)) {
				entries.add(f.getName());
			}
		}
	}

	/**
	 * A filter other than the all-files entry is matched as a case-insensitive ending, so
	 * "Route.KML" passes ".kml".
	 */
	private static boolean passes(String name, String chosenFilter) {
		return chosenFilter == null || chosenFilter.equals(ALL_FILES)
				|| name.toLowerCase().endsWith(chosenFilter.toLowerCase());
	}

	public int getOperation() {
		return getArguments().getInt(STATE_OPERATION);
	}

	public File getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Valid only after onCreateDialog has built the field; the text is returned as typed and may
	 * be empty.
	 */
	public String getSelectedFileName() {
		return fileName.getText().toString();
	}
}

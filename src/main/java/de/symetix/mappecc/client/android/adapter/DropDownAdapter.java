package de.symetix.mappecc.client.android.adapter;

import android.widget.ArrayAdapter;

import de.symetix.mappecc.client.android.ui.BaseActivity;

import java.util.LinkedList;

/**
 * Adapter of a drop-down item: each row is the given layout, a TextView showing the entry's value.
 */
public class DropDownAdapter extends ArrayAdapter<SpinnerEntry> {

	public DropDownAdapter(BaseActivity activity, int layout, LinkedList<SpinnerEntry> entries) {
		super(activity, layout, entries);
	}
}

/*
 * Draws each row of the study mode dialog from a list of Boolean flags, one per row, giving each
 * row its title, icon and radio state. The text and icon come from the row position alone, and the
 * flag at that position only decides whether the radio button is checked.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.belrenex.android.bookshelf.R;

/**
 * Responsible for rendering each list item in flashcard mode dialog.
 */
public class ModeListAdapter extends ArrayAdapter<Boolean> {
	/**
	 * Holds the same list passed to the superclass; getView reads the checked flag for each row
	 * from it.
	 */
	private ArrayList<Boolean> modes;

	public ModeListAdapter(Context context, int textViewResourceId,
			ArrayList<Boolean> objects) {
		super(context, textViewResourceId, objects);
		this.modes = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses the recycled row when the list offers one and inflates a new row only when there
		// is none.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.mode_list_item, null);
		}

		Boolean checked = modes.get(position);
		TextView title = (TextView) view
				.findViewById(R.id.modeListItemText);
		ImageView icon = (ImageView) view
				.findViewById(R.id.modeListItemIcon);
		RadioButton radio = (RadioButton) view
				.findViewById(R.id.modeListItemRadio);

		switch (position) {
		case 0:
			title.setText(R.string.lesson_mode_passive);
			icon.setImageResource(R.drawable.passive_fc_mode_icon);
			radio.setChecked(checked.booleanValue());
			break;
		case 1:
			title.setText(R.string.lesson_mode_active);
			icon.setImageResource(R.drawable.active_fc_mode_icon);
			radio.setChecked(checked.booleanValue());
			break;
		// Position 2 and any higher position all get the fill-in-the-blank text and icon.
		default:
			title.setText(R.string.lesson_mode_blank);
			icon.setImageResource(R.drawable.fib_fc_mode_icon);
			radio.setChecked(checked.booleanValue());
		}

		return view;
	}
}

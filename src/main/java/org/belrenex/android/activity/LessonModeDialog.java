/*
 * Shows a single-choice dialog of the three study modes with the current mode preselected, and
 * reports the picked mode to a ModeSelectListener. Clicks are handled on the dialog's ListView
 * instead of through dialog buttons, so one tap both reports the mode and dismisses the dialog.
 */
package org.belrenex.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.belrenex.android.model.StudyMode;
import org.belrenex.android.bookshelf.R;

/***
 * Handles flashcard mode selection dialog.
 */
public class LessonModeDialog {
	public static void show(Context context, StudyMode mode,
			final ModeSelectListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.lesson_mode_title);
		// Maps the mode to a row: passive gives 0, fib gives 2, and every other mode, active
		// included, gives 1.
		int modeIndex = 1;
		if (mode.equals(StudyMode.passive))
			modeIndex = 0;
		else if (mode.equals(StudyMode.fib))
			modeIndex = 2;
		// One flag per row, with only the current mode's row true; ModeListAdapter reads these
		// flags to check each row's radio button.
		ArrayList<Boolean> modes = new ArrayList<Boolean>();
		modes.add(modeIndex == 0);
		modes.add(modeIndex == 1);
		modes.add(modeIndex == 2);
		ModeListAdapter modeList = new ModeListAdapter(context,
				R.layout.mode_list_item, modes);
		// The click listener passed here is null because the ListView listener below does the
		// work.
		builder.setSingleChoiceItems(modeList, modeIndex, null);
		final AlertDialog alert = builder.create();

		// not using dialog default button. instead using the listener 
		// to handle the clicks.
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Row positions follow the same order as modeIndex: 0 passive, 1 active, 2 fib;
				// any other position reports nothing but still dismisses the dialog.
				switch (position) {
				case 0:
					listener.onModeSelected(StudyMode.passive);
					break;
				case 1:
					listener.onModeSelected(StudyMode.active);
					break;
				case 2:
					listener.onModeSelected(StudyMode.fib);
					break;
				}
				alert.dismiss();
			}
		};

		if (alert.getListView() != null) {
			alert.getListView().setOnItemClickListener(clickListener);
		}
		alert.show();
	}

	public interface ModeSelectListener {
		void onModeSelected(StudyMode mode);
	}
}

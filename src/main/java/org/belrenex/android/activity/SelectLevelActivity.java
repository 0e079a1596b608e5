/*
 * Lists difficulty levels with checkboxes and saves the user's toggles. LevelLoader reads the
 * levels from VocabRepository in the background and fills both the levels list and the adapter.
 * Each row's checkbox writes its state into its Difficulty and records that item in
 * selectedLevels. onPause passes that set to VocabRepository.saveDifficultySelection.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Difficulty;

public class SelectLevelActivity extends BaseActivity {

	private SelectLevelActivity.LevelAdapter adapter;
	private List<Difficulty> levels;
	/**
	 * Gains every level toggled here, checked or unchecked, so each Difficulty's own selected flag
	 * holds its final state; duplicates collapse by Difficulty's equals and hashCode.
	 */
	private Set<Difficulty> selectedLevels;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_level);
		selectedLevels = new HashSet<Difficulty>();
		// Started before the adapter is built, but onPostExecute runs on the main thread only
		// after onCreate returns, so adapter is set by then.
		new LevelLoader().execute();
		
		ListView checkBoxListView = (ListView) findViewById(R.id.lvSelectLevel);
		checkBoxListView.setItemsCanFocus(false);
		
		this.adapter = new LevelAdapter(); 
		checkBoxListView.setAdapter(adapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, so toggles made before leaving the screen are stored.
		VocabRepository.saveDifficultySelection(this.selectedLevels);
		
		
	}


	private static class LevelViewHolder {
		TextView nameView;
		CheckBox checkBox;
	}
	
	
	
	public class LevelAdapter extends ArrayAdapter<Difficulty> {

		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public LevelAdapter() {
			super(getApplicationContext(), R.layout.select_level_row);
		}
		
		/**
		 * Indexes levels instead of calling getItem. The two agree because onPostExecute assigns
		 * levels before adding each entry, in the same order.
		 */
		@Override
		public synchronized View getView(final int position, View convertView, ViewGroup parent) {
			final Difficulty item = levels.get(position);
			final String levelName = item.getName();
			
			SelectLevelActivity.LevelViewHolder holder;
			
			if (convertView == null) {
				holder = new SelectLevelActivity.LevelViewHolder();
				convertView = inflater.inflate(R.layout.select_level_row, null);
				
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxLevel);
				holder.nameView = (TextView) convertView.findViewById(R.id.nameLevel);
				convertView.setTag(holder);
				
			}else{
				holder = (SelectLevelActivity.LevelViewHolder) convertView.getTag();
			}
			
			// The old listener goes first, or setChecked would report this row's state to the
			// level the recycled row showed before.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(item.isSelected());
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.setSelected(isChecked);
					selectedLevels.add(item);
				}});
			
			holder.nameView.setText(levelName);
			
			return convertView;
		}

	}
	
	
	private final class LevelLoader extends AsyncTask<Void, Void, List<Difficulty>> {

		@Override
		protected List<Difficulty> doInBackground(
				Void... params) {
			
			return VocabRepository.getDifficulties();
			
		}

		@Override
		protected void onPostExecute(
				List<Difficulty> aResult) {
			super.onPostExecute(aResult);
			// Assigned before the adds, since getView reads levels for every position the adapter
			// reports.
			levels = aResult;
			for (Difficulty levelItem : levels) {
				adapter.add(levelItem);
			}
		}

	
		
	}
}

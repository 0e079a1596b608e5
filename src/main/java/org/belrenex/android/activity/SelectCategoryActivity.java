/*
 * Lists product categories with checkboxes and saves the user's toggles. CategoryLoader reads the
 * categories from VocabRepository in the background and fills both the categories list and the
 * adapter. Each row's checkbox writes its state into its ProductCategory and records that item in
 * selectedCategories. onPause passes that set to VocabRepository.saveCategorySelection.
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
import org.belrenex.android.model.ProductCategory;

public class SelectCategoryActivity extends BaseActivity {

	private SelectCategoryActivity.CategoryAdapter adapter;
	private List<ProductCategory> categories;
	/**
	 * Gains every category toggled on this screen, checked or unchecked, so each item's own
	 * selected flag carries its final state; duplicates collapse by ProductCategory's equals and
	 * hashCode.
	 */
	private Set<ProductCategory> selectedCategories;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_category);
		selectedCategories = new HashSet<ProductCategory>();
		// Started before the adapter exists, but onPostExecute runs on the main thread only after
		// onCreate returns, so adapter is set by then.
		new CategoryLoader().execute();
		
		ListView categoryList = (ListView) findViewById(R.id.lvSelectCategory);
		categoryList.setItemsCanFocus(false);
		
		this.adapter = new CategoryAdapter(); 
		categoryList.setAdapter(adapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, so toggles made before leaving the screen are stored even if it is
		// never destroyed.
		VocabRepository.saveCategorySelection(this.selectedCategories);
		
	}


	private static class CategoryViewHolder {
		TextView nameView;
		CheckBox checkBox;
	}
	
	
	
	public class CategoryAdapter extends ArrayAdapter<ProductCategory> {

		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public CategoryAdapter() {
			super(getApplicationContext(), R.layout.select_category_row);
		}
		
		/**
		 * Reads from categories rather than getItem. Both hold the same items in the same order,
		 * because onPostExecute assigns the list before adding each entry to the adapter.
		 */
		@Override
		public synchronized View getView(final int position, View convertView, ViewGroup parent) {
			final ProductCategory item = categories.get(position);
			final String categoryName = item.getName();
			
			SelectCategoryActivity.CategoryViewHolder holder;
			
			if (convertView == null) {
				holder = new SelectCategoryActivity.CategoryViewHolder();
				convertView = inflater.inflate(R.layout.select_category_row, null);
				
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxCategory);
				holder.nameView = (TextView) convertView.findViewById(R.id.nameCategory);
				convertView.setTag(holder);
				
			}else{
				holder = (SelectCategoryActivity.CategoryViewHolder) convertView.getTag();
			}
			
			// The old listener goes first, or setChecked would report this row's state to the
			// category the recycled row showed before.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(item.isSelected());
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.setSelected(isChecked);
					selectedCategories.add(item);
				}});
			
			holder.nameView.setText(categoryName);
			
			return convertView;
		}

	}
	
	
	private final class CategoryLoader extends AsyncTask<Void, Void, List<ProductCategory>> {

		@Override
		protected List<ProductCategory> doInBackground(
				Void... params) {
			
			return VocabRepository.getProductCategories();
			
		}

		@Override
		protected void onPostExecute(
				List<ProductCategory> aResult) {
			super.onPostExecute(aResult);
			// Assigned before the adds, since getView indexes categories for every position the
			// adapter reports.
			categories = aResult;
			for (ProductCategory categoryItem : categories) {
				adapter.add(categoryItem);
			}
		}

	
		
	}
}

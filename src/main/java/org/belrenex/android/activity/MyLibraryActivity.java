/*
 * Shows two lists on one screen: the user's own books (MY mode) and purchasable products (STORE
 * mode), switched by two buttons and narrowed by an optional search panel. Data arrives through
 * content observers: each start requests products, the product callback requests books, and the
 * book callback reads both lists from VocabRepository and redraws the list for the current mode.
 * The search filter works on title and author lists kept index-aligned with the loaded lists. Row
 * icons load one at a time through single-use observers that find their ImageView by row position
 * in a map for the current mode. Every observer is unregistered on stop and destroy.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.facebook.FacebookPostActivity;
import org.belrenex.android.model.Book;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.Statistic;
import org.belrenex.android.preference.Preferences;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;
import org.belrenex.android.util.prefs.PreferenceStore;

public class MyLibraryActivity extends FacebookPostActivity {

	/**
	 * Its visibility is the search-mode flag: onKeyDown and both mode buttons check whether it is
	 * VISIBLE or GONE.
	 */
	private View searchPanel;

	/**
	 * Both lists stay null until LibraryObserver first runs, and each later callback replaces them
	 * whole; every reader null-checks them.
	 */
	private List<Product> products;
	private List<Book2> books;

	private ListView productListView;
	private ListView bookListView;

	private BookAdapter bookAdapter;
	private ProductAdapter productAdapter;

	private TextView noResultView;
	
	/**
	 * Row position to icon view for the rows drawn so far; a pending icon load uses this to find
	 * the view it should fill.
	 */
	private Map<Integer, ImageView> productIconViews;
	private Map<Integer, ImageView> bookIconViews;
	/**
	 * Keyed by the mode that was current when a row was drawn; IconLoadObserver looks up the map
	 * for the mode current at delivery time.
	 */
	private Map<ViewMode, Map<Integer, ImageView>> iconViewsByMode;
	
	private Button myButton;
	private Button buyButton;

	/**
	 * Loading runs as a chain: onStart fetches Product into productObserver (a ProductObserver),
	 * which then fetches Book2 into bookObserver (a LibraryObserver), which reloads both
	 * lists and redraws.
	 */
	private final LibraryObserver bookObserver = new LibraryObserver(new Handler());
	private final ProductObserver productObserver = new ProductObserver(new Handler());

	private EditText searchText;

	/**
	 * Menu item ids, matched again in onOptionsItemSelected; they only need to be distinct within
	 * this menu.
	 */
	private final int MENU_LEVEL = 0;
	private final int MENU_CATEGORY = 1;
	private final int MENU_SEARCH = 3;

	/**
	 * Decides which adapter refreshList and filterResults fill and which map icon loads look in.
	 */
	private ViewMode viewMode = ViewMode.MY;
	
	// Icon loads remove themselves on the notifying thread while the UI thread adds or loops.
	private List<ContentObserver> iconObservers = new CopyOnWriteArrayList<ContentObserver>();
	
	/**
	 * LinkedHashSet keeps matches in list order and holds each index once, so a product whose
	 * title and author both contain the filter is listed once.
	 */
	private Set<Integer> matchingProductIndexes = new LinkedHashSet<Integer>();
	/**
	 * These text lists are index-aligned with products and books; filterResults reads
	 * productTitles.get(i) for every i below products.size(), so they are rebuilt each time the
	 * lists are replaced.
	 */
	private List<String> productTitles = new ArrayList<String>();
	private List<String> productAuthors = new ArrayList<String>();
	private Set<Integer> matchingBookIndexes = new LinkedHashSet<Integer>();
	private List<String> bookTitles = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.appstore);

		noResultView = (TextView) findViewById(R.id.tvNoResult);

		bookListView = (ListView) findViewById(R.id.bookList);
		productListView = (ListView) findViewById(R.id.productList);

		// This progress stays up until LibraryObserver finishes or an observer reports a message.
		showProgressById(R.string.loading);
		productAdapter = new ProductAdapter();
		productListView.setItemsCanFocus(false);
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Book item = productAdapter.getItem(position);
				// The product list is only filled from products, so the cast holds for every row.
				Product product = (Product) item;
				openProductDetails(product.getId().longValue());
			}
		});
		productListView.setAdapter(productAdapter);
		
		bookAdapter = new BookAdapter();
		bookListView.setItemsCanFocus(false);
		
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					Book item = bookAdapter.getItem(position);
					Book2 book = (Book2) item;
					openBookChapters(book.getId());	
			}
		});
		bookListView.setAdapter(bookAdapter);
		
		myButton = (Button) findViewById(R.id.btnAppstoreMy);
		buyButton = (Button) findViewById(R.id.btnAppstoreBuy);

		// The screen opens in MY mode, and the buttons are painted to match so that the pressed
		// look agrees with viewMode.
		viewMode = ViewMode.MY;
		myButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.store_list_my_button_pressed));
		buyButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.store_list_all_button));

		searchPanel = findViewById(R.id.panelAppstoreSearch);
		searchText = (EditText) findViewById(R.id.etAppstoreSearch);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// filterResults reads the whole text from searchText itself, which is why other
				// callers pass null and zeros.
				filterResults(s, start, before, count);
			}
		});

		Bundle aBundle = getIntent().getBundleExtra("vocab_bundle");
		if (aBundle != null) {
			boolean showStatistics = aBundle
					.getBoolean("isShowLSU", false);
			// The statistics popup is requested through the caller's bundle; the flag is reset in
			// that bundle before the task starts.
			if (showStatistics) {
				aBundle.putBoolean("isShowLSU", false);
				new LoadStatisticsTask().execute();
			}
		}

      showLoadingProgress();

      // Checks purchases at creation, ahead of the first list load started in onStart.
      VocabApplication.getInstance().getBillingService().checkPurchases();

      com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackPageView("My Library screen");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only an intent marked as coming from the reader changes anything: the screen switches to
		// the full store list and the buttons are repainted for STORE.
		if (intent != null && intent.getBundleExtra("vocab_bundle") != null) {
			if (intent.getBundleExtra("vocab_bundle").getBoolean(
					"isComeFromReader")) {
				productAdapter.clear();
				showProducts();
				viewMode = ViewMode.STORE;

				com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackPageView("Store screen");

				myButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.store_list_my_button));
				buyButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.store_list_all_button_pressed));
			}
		}
	}

	private void filterResults(CharSequence s, int start, int before, int count) {
		//nothing to filter when both lists are empty
		if (((products == null || products.size() == 0)
				&& (books == null || books.size() == 0))) {
		} else {
			matchingProductIndexes.clear();
			matchingBookIndexes.clear();
			Editable filterText = searchText.getText();
			//show all items if no search criteria
			if (filterText == null || filterText.toString().trim().length() == 0) {
				refreshList();
			} else {
				//Cycle every products element filter is looked for
				//in any of product Title or Author.
				if(products != null) {
					// Matching is a case-insensitive substring test: the filter "war" matches the
					// title "War and Peace" because "war and peace" contains "war".
					for (int i = 0; i < products.size(); i++) {
						String title = productTitles.get(i);
						if (title.toLowerCase().contains(filterText.toString().toLowerCase()))
							matchingProductIndexes.add(i);
						String author = productAuthors.get(i);
						if (author.toLowerCase().contains(filterText.toString().toLowerCase()))
							matchingProductIndexes.add(i);
					}
				}
				
				//Cycle every books element filter is looked for
				//in any of book Title.
				if(books != null) {
					for (int i = 0; i < books.size(); i++) {
						String title = bookTitles.get(i);
						if (title.toLowerCase().contains(filterText.toString().toLowerCase()))
							matchingBookIndexes.add(i);
					}
				}
				
				//If no matches indexes - clear the Adapter.
				if(viewMode.equals(ViewMode.STORE)) {
					productAdapter.clear();
					if (matchingProductIndexes.isEmpty()) {
						noResultView.setVisibility(View.VISIBLE);
						noResultView.setText(R.string.search_no_result);
					} else
						noResultView.setVisibility(View.GONE);
				} else {
					bookAdapter.clear();
					if (matchingBookIndexes.isEmpty()) {
						noResultView.setVisibility(View.VISIBLE);
						noResultView.setText(R.string.search_no_result);
					} else
						noResultView.setVisibility(View.GONE);
				}
				//Add the matched items into the Adapter directly.
				if(viewMode.equals(ViewMode.STORE)) {
					for (Integer index : matchingProductIndexes) {
						Product product = products.get(index);
						productAdapter.add(product);
					}
					for (Integer index : matchingBookIndexes) {
						Book2 book = books.get(index);
						bookAdapter.add(book);
					}
				} else if(viewMode.equals(ViewMode.MY)) {
					for (Integer index : matchingBookIndexes) {
						Book2 book = books.get(index);
						bookAdapter.add(book);
					}
				}
			}
		}
	}

	/**
	 * The caller makes sure the list is not null; the two output lists grow in step, so index i in
	 * both belongs to products.get(i).
	 */
	private void loadProductText(List<Product> products) {
		productTitles.clear();
		productAuthors.clear();
		for (Product product : products) {
			productTitles.add(product.getTitle());
			productAuthors.add(product.getAuthor());
		}
	}	
	
	/**
	 * A null list leaves bookTitles empty, matching a null books field.
	 */
	private void loadBookTitles(List<Book2> books) {
		bookTitles.clear();
		if(books != null) {
			for (Book2 book : books) {
				bookTitles.add(book.getName());
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes an open search panel instead of leaving the screen; any other key, or back
		// with the panel hidden, goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (searchPanel.getVisibility() != View.GONE)) {
			onSearchButtonClick(getCurrentFocus());
			handled = true;
		} else {
				handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only productObserver is unregistered here, while onStop also unregisters bookObserver.
		getApplicationContext().getContentResolver().unregisterContentObserver(
				productObserver);
		
		// The copy-on-write list lets this loop run while icon observers remove themselves from
		// other threads.
		for (ContentObserver anObserver : iconObservers) {
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(anObserver);
		}
		
		dismissProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Fresh maps on each start drop every position-to-view link from before the stop, so late
		// loads for old rows find nothing.
		productIconViews = new HashMap<Integer, ImageView>();
		bookIconViews = new HashMap<Integer, ImageView>();
		iconViewsByMode = new HashMap<ViewMode, Map<Integer, ImageView>>();
		// Starts the load chain; the product callback leads to the book fetch, so both lists are
		// always replaced together.
		ResourceProcessor.fetchResourceById(Product.class, null, productObserver);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Marks the activity as resumed; the reminder below and the statistics popup check this
		// before showing.
		resumed = true;

         // The username task runs only when the user is neither logged in nor has a username set.
         if(!PreferenceStore.isLoggedIn(this) && !PreferenceStore.isUsernameSet(this))
         {
            new SetUsernameAsEmailTask().execute(this);
         }
         
			// Shown at most once, because the flag is marked right after the popup is shown.
			if (!Preferences.isReminderShown(this) && this.resumed) {

				PopupDialogs.createLabeledChoicePopup(this,
						getString(R.string.email_help_popup_title),
						getString(R.string.reminder_popup_text),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								//go to login/registration screen
								String dictionaryId = VocabRepository.getReaderDictionaryText();
								Bundle bundle = new Bundle();
								bundle.putString("dictionaryId", dictionaryId);
								Intent intent = new Intent(getApplicationContext(),
										CreationAccountActivity.class);
								intent.putExtra("vocab_bundle", bundle);
								startActivity(intent);
								finish();
							}
						}, null).show();
				
				Preferences.markReminderShown(this);
			}
	}	
	
	@Override
	protected void onStop() {
		super.onStop();

		// Unregistering here keeps callbacks from reaching the views while stopped; onStart
		// registers again through a new fetch.
		getApplicationContext().getContentResolver().unregisterContentObserver(productObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(bookObserver);
		
		for (ContentObserver anObserver : iconObservers) {
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(anObserver);
		}
		
		dismissProgress();
	}

	private void openProductDetails(Long id) {
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		// The details screen reads the product id as a Long under the key "ac".
		intent.putExtra("ac", id);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_CATEGORY, 0, R.string.app_store_category_button_text)
				.setIcon(R.drawable.icon_category);
		menu.add(0, MENU_LEVEL, 0, R.string.app_store_level_button_text)
				.setIcon(R.drawable.icon_level);
		menu.add(0, MENU_SEARCH, 0, R.string.menu_item_search)
				.setIcon(R.drawable.search_category);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; only this menu's three items count as consumed.
		super.onOptionsItemSelected(item);

		Intent anIntent = null;
		boolean consumed = false;
		switch (item.getItemId()) {
		case MENU_LEVEL:
			anIntent = new Intent(getApplicationContext(),
					SelectLevelActivity.class);
			startActivity(anIntent);
			consumed = true;
			break;

		case MENU_CATEGORY:
			anIntent = new Intent(getApplicationContext(),
					SelectCategoryActivity.class);
			startActivity(anIntent);
			consumed = true;
			break;
		case MENU_SEARCH:
			// Search in the menu toggles the panel the same way as the search button.
			onSearchButtonClick(getCurrentFocus());
			consumed = true;
			break;
		default:
			consumed = false;
			break;
		}

		return consumed;
	}

	private void openBookChapters(Long aBookID) {
		Intent anIntent = null;
		Bundle aBundle = new Bundle();
		// The chapter screen gets the book id, with the statistics flag off.
		aBundle.putBoolean("isShowLSU", false);
		aBundle.putLong("bookID", aBookID);
		anIntent = new Intent(getApplication(), ChapterSelection.class);
		anIntent.putExtra("vocab_bundle", aBundle);
		startActivity(anIntent);
	}

	/**
	 * On My button clicked, if not selected yet, replacing listAdapter with
	 * another one
	 */
	public void onMyButtonClick(View v) {
		// Clicking the mode already shown does nothing, so the list is not rebuilt needlessly.
		if (!ViewMode.MY.equals(viewMode)) {
			com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackPageView("My Library screen");
			
			// Icon loads still pending for the product list are unregistered so they cannot draw
			// into book rows.
			for (ContentObserver anObserver : iconObservers) {
				getApplicationContext().getContentResolver().unregisterContentObserver(anObserver);
			}
			
			bookAdapter.clear();
			showBooks();
			// The mode is set before the filter is reapplied so that filterResults fills the book
			// adapter.
			viewMode = ViewMode.MY;
			if (searchPanel.getVisibility() == View.VISIBLE)
				filterResults(null, 0, 0, 0);
			myButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.store_list_my_button_pressed));
			buyButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.store_list_all_button));

			com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackEvent(
					"ON_VIEW_MODE_CHANGED",
					"Mode", ViewMode.MY.toString(), 0);
			FlurryAgent.logEvent("ON_VIEW_MODE_CHANGED",
					Collections.singletonMap("Mode",
							ViewMode.MY.toString()));

		}
	}

	public void onBuyButtonClick(View v) {
		// Mirrors onMyButtonClick for STORE: icon loads stop, the product list is refilled, the
		// filter is reapplied if the panel is open and the buttons are repainted.
		if (!ViewMode.STORE.equals(viewMode)) {
			com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackPageView("Store screen");

			for (ContentObserver anObserver : iconObservers) {
				getApplicationContext().getContentResolver().unregisterContentObserver(anObserver);
			}
			
			
			productAdapter.clear();
			showProducts();			
			viewMode = ViewMode.STORE;
			if (searchPanel.getVisibility() == View.VISIBLE)
				filterResults(null, 0, 0, 0);
			myButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.store_list_my_button));
			buyButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.store_list_all_button_pressed));

			com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackEvent(
					"ON_VIEW_MODE_CHANGED",
					"Mode", ViewMode.STORE.toString(), 0);
			FlurryAgent.logEvent("ON_VIEW_MODE_CHANGED",
					Collections.singletonMap("Mode",
							ViewMode.STORE.toString()));

		}
	}

	/**
	 * Clears and refills only the adapter for the current mode; the other adapter keeps its rows.
	 */
	private void refreshList() {
		switch (viewMode) {
		case MY:
			bookAdapter.clear();
			showBooks();
			break;
		case STORE:
			productAdapter.clear();
			showProducts();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the book list, loads every product and shows the filter message when the list is null
	 * or empty and VocabRepository.hasSelectionChanged() is true.
	 */
	private void showProducts() {
		bookListView.setVisibility(View.GONE);
		if (products != null) {
			for (Product b : products) {
				productAdapter.add(b);
			}
		}
		
		if ((products == null || products.isEmpty())
				& VocabRepository.hasSelectionChanged()) {
			noResultView.setVisibility(View.VISIBLE);
			noResultView.setText(R.string.filter_no_result);
		} else {
			noResultView.setVisibility(View.GONE);
		}
		
		productListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Book counterpart of showProducts, with the same rule for the filter message.
	 */
	private void showBooks() {
		productListView.setVisibility(View.GONE);
		
		if (books != null) {
			for (Book2 b : books) {
				bookAdapter.add(b);
			}
		}
		
		if ((books == null || books.isEmpty()) & VocabRepository.hasSelectionChanged()) {
			noResultView.setVisibility(View.VISIBLE);
			noResultView.setText(R.string.filter_no_result);
		} else {
			noResultView.setVisibility(View.GONE);
		}

		bookListView.setVisibility(View.VISIBLE);
	}

	public void onSearchButtonClick(View v) {
		
		View itemsListView = findViewById(R.id.rlLibraryEntityList);
		// The list's top margin is moved by the height of the top bar drawable so the panel does
		// not cover the list.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)(itemsListView.getLayoutParams());
		
    	int height = getResources().getDrawable(R.drawable.top_bar_w_shadow).getMinimumHeight();
		if (searchPanel.getVisibility() == View.GONE) {
			// Opening adds the height and closing takes it away, so each open must be followed by
			// a close: with a height of 48 the top margin goes 0, 48, 0.
			mlp.setMargins(mlp.leftMargin, mlp.topMargin + height, mlp.rightMargin, mlp.bottomMargin);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(
				    INPUT_METHOD_SERVICE);
			imm.showSoftInput(getCurrentFocus(), 0);
			searchPanel.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			// Reopening applies the text already in the box, so the previous search comes back at
			// once.
			filterResults(null, 0, 0, 0);
			
		} else {
			mlp.setMargins(mlp.leftMargin, mlp.topMargin - height, mlp.rightMargin, mlp.bottomMargin);
			searchPanel.setVisibility(View.GONE);
			// Closing restores the full list for the current mode, whatever the box still holds.
			refreshList();
		}
	}

	private enum ViewMode {
		MY, STORE
	}

	/**
	 * Adapter subclass
	 */
	private class BookAdapter extends ArrayAdapter<Book> {

		private LayoutInflater inflater;

		/**
		 * Book rows and product rows inflate the same layout; each adapter shows only its own
		 * section of it.
		 */
		public BookAdapter() {
			super(getApplicationContext(), R.layout.appstore_row);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			Book item = getItem(position);
			
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.appstore_row, null);
			}
			// Only this section is made visible here, and the row's other section is left as it
			// was.
			rowView.findViewById(R.id.llBook).setVisibility(View.VISIBLE);
			
			ImageView bookIcon = (ImageView) rowView.findViewById(R.id.bookIcon);
			TextView  bookTitle  = (TextView)rowView.findViewById(R.id.bookTitle);
			TextView  bookAuthor = (TextView)rowView.findViewById(R.id.bookAuthor);
			ProgressBar bookProgress  = (ProgressBar)rowView.findViewById(R.id.bookProgress);			
					
			// A recycled row may have been registered under another position before. That entry
			// is dropped, so the old position's icon load does not reach this row, and the view is
			// re-added below under this position.
			bookIconViews.values().remove(bookIcon);
			
			Book2 book = (Book2) item;
			bookTitle.setText(book.getName());
			bookAuthor.setText(book.getAuthor());
			
			//drop image from previous
			bookIcon.setImageBitmap(null);
			
			bindProgress(bookProgress, book.getStatistic());
			
			if (book.getIcon() != null) {
				// One observer per drawn row with an icon; it is notified when the file is fetched
				// and fills the view stored under this position.
				IconLoadObserver anObserver = new IconLoadObserver(position,
						book.getIcon().getImage());
				iconObservers.add(anObserver);
				ResourceProcessor.fetchFile(book.getIcon().getImage(), anObserver);
			}
			
			// Stored after the observer is created; the callback looks the view up only later,
			// when the fetch notifies it.
			bookIconViews.put(position, bookIcon);
			
			// Registers the book map under the current mode so that icon loads in MY mode find
			// these views.
			iconViewsByMode.put(viewMode, bookIconViews);
			
			return rowView;
		}

		/**
		 * Primary progress covers known plus repetition words and secondary only known: total 100,
		 * known 30, repetition 20 gives max 100, progress 50, secondary 30.
		 */
		private void bindProgress(ProgressBar aProgressBar, Statistic aStatistics) {
			if (aProgressBar != null && aStatistics != null) {
				aProgressBar.setMax(aStatistics.getTotal());
				aProgressBar.setProgress(aStatistics.getMyknowledge() + aStatistics.getRepetition());
				aProgressBar.setSecondaryProgress(aStatistics.getMyknowledge());
			}
		}
	}
	
	/**
	 * Adapter subclass
	 */
	private class ProductAdapter extends ArrayAdapter<Book> {

		private LayoutInflater inflater;

		public ProductAdapter() {
			super(getApplicationContext(), R.layout.appstore_row);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public synchronized View getView(int position, View convertView, final ViewGroup parent) {
			Book item = getItem(position);
			
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.appstore_row, null);
			}
			// Same row layout as BookAdapter; only the product section is made visible here.
			rowView.findViewById(R.id.llProduct).setVisibility(View.VISIBLE);
			
			ImageView productIcon = (ImageView) rowView.findViewById(R.id.productIcon);
			TextView  productTitle  = (TextView)rowView.findViewById(R.id.productTitle);
			TextView  productAuthor = (TextView)rowView.findViewById(R.id.productAuthor);
			TextView  productPrice  = (TextView)rowView.findViewById(R.id.productPrice);
			
			// Drops any earlier position entry for this recycled view, as in BookAdapter.
			productIconViews.values().remove(productIcon);
			
			Product product = (Product) item;
			productTitle.setText(product.getTitle());
			productAuthor.setText(product.getAuthor());
			String price = product.getFullPrice();
			// A null full price shows the "free" text instead.
			productPrice.setText(price != null ? price : getString(R.string.product_free));
			
			//drop image from previous
			productIcon.setImageBitmap(null);
			
			if (product.getIcon() != null) {
				IconLoadObserver anObserver = new IconLoadObserver(position,
						product.getIcon().getImage());
				iconObservers.add(anObserver);
				ResourceProcessor.fetchFile(product.getIcon().getImage(), anObserver);
			}
			
			productIconViews.put(position, productIcon);
			
			iconViewsByMode.put(viewMode, productIconViews);
			
			return rowView;
		}
	}

	/**
	 * Single-use observer for one icon file: after one notification it fills the view at itemId
	 * and unregisters.
	 */
	private class IconLoadObserver extends ContentObserver {

		private Integer itemId;
		private String imageUrl;

		public IconLoadObserver(Integer aItemId, String aImageUrl) {
			// A null handler makes onChange run on the notifying thread, which is why the view
			// work is posted to the UI thread.
			super(null);
			itemId = aItemId;
			imageUrl = aImageUrl;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ImageView anIconView = null;
					
					try {
						// The map is looked up by the mode current when the post runs, not the
						// mode at request time.
						if (iconViewsByMode != null && iconViewsByMode.get(viewMode) != null) {
							anIconView = iconViewsByMode.get(viewMode).get(itemId);
						}
						if (anIconView != null) {
							InputStream in = FileCache.openInputStream(imageUrl,
									getApplicationContext(), FileCache.StorageType.CACHE_FILE);
							anIconView.setImageBitmap(BitmapFactory.decodeStream(in));
							in.close();
							// The entry is removed after a successful set, so a later notification
							// for the same position finds no view.
							iconViewsByMode.get(viewMode).remove(itemId);
						}
					} catch (IOException e) {
						Logger.warn("File not found in cache" + imageUrl);
					}
					
				}
			});
			// Removal and unregistering happen right after posting, on the notifying thread, which
			// is why iconObservers is a copy-on-write list.
			iconObservers.remove(this);
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(this);
		}
	}

	private class LibraryObserver extends ToastObserver {

		public LibraryObserver(Handler aHandler) {
			super(aHandler);
		}

		/**
		 * Last step of the load chain: both lists are read here, their text lists are rebuilt, and
		 * the redraw is posted to the UI thread.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			books = VocabRepository.getBooks();
			products = VocabRepository.getPurchasableProducts();
			
			// Each text list is rebuilt only for a non-null result, so a null keeps the previous
			// titles while the matching field becomes null.
			if (books!= null){
				loadBookTitles(books);
			}
			if (products != null){
				loadProductText(products);
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refreshList();
				}
			});
			
			dismissProgress();
		}

		@Override
		public void onMessageShown(String aMessage) {
			super.onMessageShown(aMessage);
			dismissProgress();
		}
	}
	
	private class ProductObserver extends ToastObserver {

		public ProductObserver(Handler aHandler) {
			super(aHandler);
			
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			ResourceProcessor.fetchResourceById(Book2.class, null, bookObserver);
		}

		@Override
		public void onMessageShown(String aMessage) {
			super.onMessageShown(aMessage);
			dismissProgress();
		}
	}
	
   /**
    * Computes overall statistics off the UI thread and shows them in a popup with a link that
    * posts to Facebook.
    */
   private final class LoadStatisticsTask extends
		AsyncTask<Void, Void, Statistic> {

	private int	reviewCount;

	@Override
	protected Statistic doInBackground(Void... params) {
		// The count of new items is read before status changes are committed, so it reflects the
		// state from before the commit.
		reviewCount = VocabRepository.countNewItems();
		VocabRepository.commitStatusChanges();
		return VocabRepository.getOverallStats();
	}

	@Override
	protected void onPostExecute(Statistic aStatistics) {
		super.onPostExecute(aStatistics);
		
		// All values default to zero, so a null statistic still gives a popup with zeros.
		Integer repetitionPercent = 0;
		int wordsCountToLearn = 0;
		int myknowledgeCountToLearn = 0;
		int known         = 0;
		if (aStatistics != null) {
			repetitionPercent = aStatistics.getRepetition();
			wordsCountToLearn = aStatistics.getTotal();
			// The same sum as the progress bars: repetition 20 plus known 30 gives 50.
			myknowledgeCountToLearn =aStatistics.getRepetition() +aStatistics.getMyknowledge();
			known         = aStatistics.getMyknowledge();
		}
		
		// The popup is shown only while the activity counts as resumed.
		if (resumed) {
			//Display a statistic in Popup control.
			PopupDialogs.createDoublePopup(MyLibraryActivity.this, resources.getString(R.string.statistic_popup_caption_text), repetitionPercent,
			        reviewCount, wordsCountToLearn, myknowledgeCountToLearn, known, 
			        String.valueOf(aStatistics), null,
			        new View.OnClickListener() 
				{
					public void onClick(View v) {
					    com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().trackEvent("My Library screen", "ON_STAT_FACEBOOK_LINK_TAPPED", null, 0);
				        FlurryAgent.logEvent("ON_STAT_FACEBOOK_LINK_TAPPED");
				        // The link publishes a post through the inherited Facebook support, after
				        // the tap is logged to both analytics services.
				        publishPost();
	                }
		                		
                }).show();
		}
	}
}
}

/*
 * Shows one book's chapters, followed by its purchasable sub-products, in a list whose rows change
 * with each chapter's download and learning state. onResume reads the book id and asks
 * ResourceProcessor for the book and for banners. BookObserver then loads the book from
 * VocabRepository, picks a row to highlight and refills the adapter on the UI thread. Tapping a
 * download button fetches a chapter's text and dictionary while a LoaderTimer animates a spinner.
 * Each arrival refreshes the list, and a rebind that finds the chapter ready stops the spinner and
 * may open the Reader.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.activity.widget.HintAnimator;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.billing.ObserverCallback;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.ProductInfo;
import org.belrenex.android.model.Statistic;
import org.belrenex.android.model.SubProduct;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;

public class ChapterSelection extends InAppBillingActivity {
	private ChapterAdapter adapter;

	/**
	 * Row index of the chapter whose status button gets the hint animation, or -1 when loadBook
	 * found none; it is reset together with partialChapterIndex on every book load.
	 */
	private int currentChapterIndex;
	/**
	 * Row of a chapter that is ready but under 100 percent progress, whose play button gets the
	 * hint instead, or -1; each load sets at most one of the two indexes.
	 */
	private int partialChapterIndex;
	/**
	 * -1 when the book has no sub-products; loadBook sets 0 when it has some, and getView may then
	 * move it to chapters.size(), the first sub-product row, whose price icon gets the hint.
	 */
	private int subProductIndex;
	/**
	 * Reset on each resume, so stopLoader opens the Reader at most once per visit, for the first
	 * chapter whose loader it removes.
	 */
	private boolean autoOpened;
	/**
	 * Book id used for retrieving chapters
	 */
	private Long bookId;
	private Book2 book;

	/**
	 * Created with the activity on the main thread, so runnables posted here, including
	 * LevelTicker updates and refreshAdapter, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private final BookObserver bookObserver = new BookObserver(handler);
	private final BannerObserver bannerObserver = new BannerObserver();

	private List<Chapter> chapters = new ArrayList<Chapter>();
	private List<SubProduct> subProducts;
	private ListView chapterList;

	/**
	 * These values are the cases in getView's switch and must stay below viewTypeCount, because
	 * ListView recycles rows by type.
	 */
	private final int chapterViewType = 0;
	private final int subProductViewType = 1;
	private final int viewTypeCount = 2;

	/**
	 * One LoaderTimer per downloading chapter id; startLoader replaces an existing one instead of
	 * adding a second, and stopLoader and onDestroy cancel them.
	 */
	private List<LoaderTimer> timers = new ArrayList<LoaderTimer>();

	/**
	 * Holds both Chapter and SubProduct items; each row's type comes from getItemViewType, so a
	 * recycled view always carries a holder filled for its own kind.
	 */
	private class ChapterAdapter extends ArrayAdapter {
		final int viewTypeTotal = 2;

		private LayoutInflater inflater;

		public ChapterAdapter() {
			super(ChapterSelection.this, R.layout.ch_selection_raw);
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			if (item instanceof SubProduct) {
				return subProductViewType;
			} else {
				return chapterViewType;
			}
		}

		/**
		 * Builds a holder only for a new row and fills only the fields of that row's type. It then
		 * binds the row: a chapter gets a status from isChapterReady and its statistics, and a
		 * sub-product gets its title, price and a purchase listener.
		 */
		public synchronized View getView(final int position, View convertView, ViewGroup parent) {
			final Object item = getItem(position);
			int type = getItemViewType(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case chapterViewType:
					convertView = inflater.inflate(R.layout.ch_selection_raw, null);
					holder.chapterLayout = convertView.findViewById(R.id.llChapter);
					holder.chapterLayout.setVisibility(View.VISIBLE);
					holder.chapterName = (TextView) convertView.findViewById(R.id.tvChapterName);
					holder.statusButton = (Button) convertView.findViewById(R.id.btnChapterStatus);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pbChapterProgress);
					holder.playButton = (ImageView) convertView.findViewById(R.id.ivPlayerButton);
					holder.statisticsText = (TextView) convertView.findViewById(R.id.tvChapterStatistics);
					holder.statusLayoutAlt = (RelativeLayout) convertView.findViewById(R.id.rlChapterStatus);
					holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.rlChapterStatus);
					break;
				case subProductViewType:
					convertView = inflater.inflate(R.layout.ch_selection_raw, null);
					holder.subProductLayout = convertView.findViewById(R.id.llSubProduct);
					holder.subProductLayout.setVisibility(View.VISIBLE);
					holder.subProductPlayButton = (ImageView) convertView.findViewById(R.id.ivPlayerButtonSubProduct);
					holder.subProductName = (TextView) convertView.findViewById(R.id.tvSubProductName);
					holder.priceText = (TextView) convertView.findViewById(R.id.tvBtnPriceText);
					holder.priceIcon = (ImageView) convertView.findViewById(R.id.ivBtnPrice);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item instanceof Chapter) {
				// Chapters are added before sub-products, so a chapter's adapter position also
				// indexes the chapters list.
				final Chapter bookChapter = chapters.get(position);
				// Status 2 keeps the download button; a ready chapter gets 0 when it has lessons,
				// else 1. For example, a ready chapter with total 12 binds as 0, and one with
				// total 0 binds as 1.
				int status = 2;
				if (isChapterReady(bookChapter.getId())) {
					if (bookChapter.getStatistics().getTotal() > 0) {
						status = 0;
					} else {
						status = 1;
						Logger.debug("Chapter " + position + " has no lessons");
					}
				}
				bindStatus(status, bookChapter, holder);

				// Only one row gets the hint animation, chosen by the indexes loadBook set.
				if (currentChapterIndex == position) {
					loaderAnimator.start(handler, holder.statusButton);
				} else if (partialChapterIndex == position) {
					loaderAnimator.start(handler, holder.playButton);
				} else if (subProductIndex == 0 && currentChapterIndex == -1 && partialChapterIndex == -1) {
					subProductIndex = chapters.size();
				}
			} else if (item instanceof SubProduct) {
				final SubProduct subProduct = (SubProduct) getItem(position);
				holder.subProductName.setText(subProduct.getTitle());
				holder.priceText.setText(subProduct.getFullPrice());
				holder.subProductPlayButton.setImageLevel(1000);
				// The listener is replaced on every bind, so a recycled price view always buys the
				// product of its current row.
				holder.priceText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GoogleAnalyticsTracker.getInstance().trackEvent("Chapter list screen", "# of purchases attempts", null, 0);
						FlurryAgent.logEvent("# of purchases attempts");
						startPurchase(((SubProduct) item).getProductid());
					}
				});

				if (subProductIndex == position) {
					loaderAnimator.start(handler, holder.priceIcon);
				}
			}
			return convertView;
		}

		class ViewHolder {
			View chapterLayout;
			View subProductLayout;

			TextView chapterName;
			ImageView playButton;
			Button statusButton;
			ProgressBar progressBar;
			TextView statisticsText;
			RelativeLayout statusLayout;
			RelativeLayout statusLayoutAlt;

			ImageView subProductPlayButton;
			TextView subProductName;
			TextView priceText;
			ImageView priceIcon;
		}

		/**
		 * Resets the padding and visibility first, because the holder may come from a row bound
		 * with another status.
		 */
		private void bindStatus(int status, final Chapter chapter, final ViewHolder holder) {
			holder.chapterName.setText(chapter.getName());
			holder.statisticsText.setVisibility(View.VISIBLE);
			holder.statusLayout.setPadding(0, 0, 0, 0);
			switch (status) {
			case 0:
				// Reaching status 0 or 1 means the chapter's data is stored, so this is where a
				// running download's spinner ends and stopLoader may open the Reader.
				stopLoader(chapter.getId());
				holder.statusButton.setBackgroundDrawable(resources.getDrawable(R.drawable.chapter_selection_btn));
				holder.statusButton.setVisibility(View.VISIBLE);
				holder.statusButton.setEnabled(true);
				holder.statisticsText.setVisibility(View.VISIBLE);
				holder.statisticsText.setText(formatProgress(chapter.getStatistics().getMyknowledge(), chapter
						.getStatistics().getTotal()));
				final Long chapterTextId = chapter.getId();
				holder.statusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        FlurryAgent.logEvent("# of go to exercises button");
						GoogleAnalyticsTracker.getInstance().trackEvent("Chapter list screen", "# of go to exercises button", null, 0);
						// Opens LessonActivity with the chapter id in the same "vocab_bundle"
						// extra layout that openReader uses.
						Intent intent = new Intent(getApplication(), LessonActivity.class);
						Bundle bundle = new Bundle();
						bundle.putLong("bookChapterId", chapterTextId);
						intent.putExtra("vocab_bundle", bundle);
						ChapterSelection.this.startActivity(intent);
					}
				});
				holder.progressBar.setVisibility(View.VISIBLE);
				updateProgress(holder.progressBar, chapter.getStatistics());
				// Maps progress 0..100 onto image level 0..180 with integer math: 50 percent gives
				// 90, and 33 gives 5940 / 100 = 59.
				holder.playButton.setImageLevel(chapter.getProgress().getProgress() * 180 / 100);
				break;
			case 1:
				stopLoader(chapter.getId());
				holder.statusButton.setVisibility(View.INVISIBLE);
				holder.statisticsText.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				updateProgress(holder.progressBar, chapter.getStatistics());
				holder.playButton.setImageLevel(chapter.getProgress().getProgress() * 180 / 100);
				break;
			case 2:
				// A running timer means this row is being rebound mid-download, so it shows a
				// fresh spinner drawable, and startLoader swaps the old timer for one that
				// animates the new drawable.
				LoaderTimer currentTimer = findLoader(chapter.getId());
				if (currentTimer == null) {
					holder.statusButton.setBackgroundDrawable(resources.getDrawable(R.drawable.chapter_selection_download_btn));
					holder.statusButton.setVisibility(View.VISIBLE);
					holder.statusButton.setEnabled(true);
					holder.statisticsText.setText(resources.getString(R.string.download_button_text));
				} else {
					holder.statisticsText.setVisibility(View.INVISIBLE);
					LevelListDrawable levelDrawable = (LevelListDrawable) resources.getDrawable(R.drawable.loader);
					holder.statusButton.setBackgroundDrawable(levelDrawable);
					holder.statusButton.setVisibility(View.VISIBLE);
					// Ten density-independent pixels; at density 1.5 this becomes 15 px.
					int rightPadding = (int) (10 * resources.getDisplayMetrics().density);
					holder.statusLayout.setPadding(0, 0, rightPadding, 0);
					startLoader(levelDrawable, chapter.getId());
				}
				holder.statusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Disabling the button first keeps a second tap from starting another pair
						// of fetches.
						holder.statusButton.setEnabled(false);

						holder.statisticsText.setVisibility(View.INVISIBLE);
						LevelListDrawable levelDrawable = (LevelListDrawable) resources.getDrawable(R.drawable.loader);
						holder.statusButton.setBackgroundDrawable(levelDrawable);
						int rightPadding = (int) (10 * resources.getDisplayMetrics().density);
						holder.statusLayout.setPadding(0, 0, rightPadding, 0);
						startLoader(levelDrawable, chapter.getId());

						// Two fetches run, one per content type; isChapterReady needs both URIs
						// present, so the row leaves status 2 only after the later one is stored
						// and refreshAdapter rebinds it.
						ResourceProcessor.fetchResourceById(TextContent.class, chapter.getId(), new ToastObserver(
								handler) {
							private final Long chapterId = chapter.getId();

							@Override
							public void onChange(boolean selfChange) {
								super.onChange(selfChange);
								Logger.info("ChapterText received");
								// The observer unregisters itself after its first change, so each
								// fetch refreshes the list once.
								getApplicationContext().getContentResolver().unregisterContentObserver(this);
								refreshAdapter();
							}

							@Override
							public void onMessageShown(String message) {
								super.onMessageShown(message);
								// The timer is removed here, so the next bind finds no loader and
								// shows the download button again; the openReader call inside
								// stopLoader does nothing unless the chapter is already ready.
								stopLoader(chapterId);
								refreshAdapter();
							}
						});
						ResourceProcessor.fetchResourceById(ContentBundle.class, chapter.getId(),
								new ToastObserver(handler) {
									private final Long chapterId = chapter.getId();

									@Override
									public void onChange(boolean selfChange) {
										super.onChange(selfChange);
										Logger.info("ReaderDictionary received");
										getApplicationContext().getContentResolver().unregisterContentObserver(this);
										refreshAdapter();
									}

									@Override
									public void onMessageShown(String message) {
										super.onMessageShown(message);
										stopLoader(chapterId);
										refreshAdapter();
									}
								});
					}
				});
				holder.progressBar.setVisibility(View.GONE);
				holder.playButton.setImageLevel(1000);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ch_selection);
		handleIntent(intent);
		adapter = new ChapterAdapter();
		chapterList = (ListView) findViewById(R.id.lvChapterSelectionList);
		// Lets a tap on a whole row reach the item listener, while the status and price views keep
		// their own click listeners.
		chapterList.setItemsCanFocus(false);
		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				if (item instanceof Chapter) {
					// A chapter that is not ready ignores the row tap; its download button starts
					// the fetch instead.
					openReader(((Chapter) item).getId());
				} else if (item instanceof SubProduct) {
					startPurchase(((SubProduct) item).getProductid());
				}
			}
		});
		chapterList.setAdapter(adapter);

		FlurryAgent.logEvent("Chapter list screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Chapter list screen");

	}

	/**
	 * Does nothing unless both the chapter text and the dictionary are stored.
	 */
	private void openReader(Long chapterId) {
		if (isChapterReady(chapterId)) {
			Intent intent = new Intent(getApplication(), Reader.class);
			Bundle bundle = new Bundle();
			bundle.putLong("bookChapterId", chapterId);
			bundle.putBoolean("cameFromChapterSelection", true);
			intent.putExtra("vocab_bundle", bundle);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		autoOpened = false;
		// Reread on every resume, since onNewIntent may have replaced the intent; it expects a
		// "vocab_bundle" extra holding a "bookID" long.
		bookId = getIntent().getBundleExtra("vocab_bundle").getLong("bookID");
        // These fetches register bookObserver and bannerObserver; onPause unregisters both, so
        // list updates arrive only while the screen is resumed.
        ResourceProcessor.fetchResource(ContentUris.withAppendedId(UriContract.ChapterUri.BOOK_CHAPTER_URI, bookId), bookObserver);
		ResourceProcessor.fetchResourceById(ProductInfo.class, null, bannerObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApplicationContext().getContentResolver().unregisterContentObserver(bookObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(bannerObserver);
		loaderAnimator.stop();
	}

	@Override
	protected void onDestroy() {
		// The loaders' timer threads outlive the screen unless they are cancelled here.
		for (LoaderTimer timer : timers) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads the book id from the intent, so the new one replaces the old.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
	}

	/**
	 * A null part prints as 0: (3, 10) gives "3/10", and (null, 10) gives "0/10".
	 */
	private String formatProgress(Integer current, Integer max) {
		String currentStr = current == null ? "0" : String.valueOf(current);
		String maxStr = max == null ? "0" : String.valueOf(max);
		return currentStr + "/" + maxStr;
	}

	/**
	 * Loads a cached image into one view when its file arrives. It is built with a null handler,
	 * so onChange is not tied to the UI thread, and the view update goes through runOnUiThread.
	 */
	private final class CoverImageObserver extends ContentObserver {
		private ImageView imageView;
		private String imageUrl;

		public CoverImageObserver(ImageView imageView, String imageUrl) {
			super(null);
			this.imageView = imageView;
			this.imageUrl = imageUrl;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try (InputStream image = FileCache.openInputStream(imageUrl, getApplicationContext(),
							FileCache.StorageType.CACHE_FILE)) {
						imageView.setImageBitmap(BitmapFactory.decodeStream(image));
					} catch (IOException e) {
						Logger.warn("File not found in cache" + imageUrl);
					}
				}
			});
			// Unregisters after the first change, so the image is decoded once per fetch.
			getApplicationContext().getContentResolver().unregisterContentObserver(this);
		}
	}

	/**
	 * Reloads the book on either a content change or a showMessage callback, so both paths refresh
	 * the header and list from the repository.
	 */
	private final class BookObserver extends ContentObserver implements ObserverCallback {
		public BookObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			loadBook();
		}

		@Override
		public void showMessage(String message) {
			loadBook();
		}

		private void loadBook() {
			// The header and adapter updates below are posted through runOnUiThread, so the UI is
			// touched only from the UI thread.
			book = VocabRepository.getResource(Book2.class, bookId);
			if (book != null) {
				subProducts = VocabRepository.getSubProducts(book.getAppStoreProductId());

				// First pass picks the first chapter with lessons still unknown; for example,
				// statistics 10/10 followed by 3/10 select index 1.
				currentChapterIndex = -1;
				partialChapterIndex = -1;
				int index = 0;
				for (Chapter chapter : book.getChapters()) {
					Statistic statistic = chapter.getStatistics();
					if (statistic != null && statistic.getTotal() > 0
							&& statistic.getMyknowledge() < statistic.getTotal()) {
						currentChapterIndex = index;
						break;
					}
					index++;
				}
				// This runs only when no chapter has unknown lessons. The first chapter under 100
				// percent becomes the current row if its data is missing and the partial row if it
				// is present. If every chapter is complete, both indexes stay -1.
				if (currentChapterIndex == -1) {
					index = 0;
					for (Chapter chapter : book.getChapters()) {
						if (chapter.getProgress().getProgress() < 100) {
							if (!isChapterReady(chapter.getId())) {
								currentChapterIndex = index;
								break;
							} else {
								partialChapterIndex = index;
								break;
							}
						}
						index++;
					}
				}

				final TextView bookName = (TextView) findViewById(R.id.tvBookName);
				final TextView bookStatistics = (TextView) findViewById(R.id.tvBookStatistics);
				final ProgressBar bookProgress = (ProgressBar) findViewById(R.id.pbBookProgress);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						bookName.setText("  " + book.getName() + "  ");

						if (book.getStatistic() != null) {
							updateProgress(bookProgress, book.getStatistic());
							bookStatistics.setText(book.getStatistic().toString());
						}
						// Clearing both the adapter and chapters before refilling keeps their
						// positions aligned, which getView relies on.
						adapter.clear();

						chapters.clear();
						chapters.addAll(book.getChapters());

						for (Chapter chapter : chapters) {
							adapter.add(chapter);
						}
					}
				});

				// Reset before sub-products are queued; their runnable follows the chapter
				// runnable, so sub-product rows start at position chapters.size().
				subProductIndex = -1;
				if (subProducts != null) {
					subProductIndex = 0;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (SubProduct subProduct : subProducts) {
								adapter.add(subProduct);
							}
						}
					});
				}
			} else {
				// With no stored book the list keeps its previous rows, and only a popup reports
				// the failure.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PopupDialogs.createPopup(getApplicationContext(),
								getResources().getString(R.string.book_loading_failed_popup_tittle),
								getResources().getString(R.string.book_loading_failed_popup_content));
					}
				});
			}

		}
	}

	/**
	 * A chapter is ready only when both the reader dictionary and the chapter text exist for its
	 * id; a chapter with just one of them is still shown as not downloaded.
	 */
	private boolean isChapterReady(Long chapterId) {
        return VocabRepository.exists(ContentUris.withAppendedId(UriContract.ReaderDictionaryUri.CONTENT_URI, chapterId))
                && VocabRepository.exists(ContentUris.withAppendedId(UriContract.ChapterTextUri.CONTENT_URI, chapterId));
	}

	/**
	 * The bar's max is the total, its primary value is known plus repetition, and its secondary
	 * value is known alone. For example, total 20, known 5 and repetition 3 give 8, with 5
	 * beneath. A null bar or null statistics leaves it unchanged.
	 */
	private void updateProgress(ProgressBar progressBar, Statistic statistic) {
		if (progressBar != null && statistic != null) {
			progressBar.setMax(statistic.getTotal());
			progressBar.setProgress(statistic.getMyknowledge() + statistic.getRepetition());
			progressBar.setSecondaryProgress(statistic.getMyknowledge());
		}
	}

	private HintAnimator loaderAnimator = new HintAnimator();

	private void startLoader(LevelListDrawable loader, Long chapterId) {
		// Stops the hint animation so it does not run beside the spinner.
		loaderAnimator.stop();
		LoaderTimer timer = findLoader(chapterId);
		// Any timer already on this chapter is cancelled before the new one is added, which keeps
		// at most one timer per id.
		if (timer == null) {
			timers.add(new LoaderTimer(loader, chapterId).start());
		} else {
			timer.cancel();
			timers.remove(timer);
			timers.add(new LoaderTimer(loader, chapterId).start());
		}
	}

	/**
	 * Ids are compared by long value, because comparing two Long objects with == would compare
	 * references. The first match ends the search, an id with no timer changes nothing, and the
	 * first removal after a resume also tries openReader.
	 */
	private void stopLoader(Long chapterId) {
		for (int i = 0; i < timers.size(); i++) {
			LoaderTimer loader = timers.get(i);
			if (loader.getChapterId().longValue() == chapterId.longValue()) {
				loader.cancel();
				timers.remove(i);
				if (!autoOpened) {
					autoOpened = true;
					openReader(chapterId);
				}
				break;
			}
		}
	}

	/**
	 * Each LoaderTimer owns its own timer thread, which ticks the drawable from start until
	 * cancel.
	 */
	private class LoaderTimer extends Timer {
		private final LevelListDrawable loader;
		private final Long chapterId;

		public LoaderTimer(LevelListDrawable loader, Long chapterId) {
			this.loader = loader;
			this.chapterId = chapterId;
		}

		public LoaderTimer start() {
			// The first tick comes at once, and then one every 100 ms.
			scheduleAtFixedRate(new LevelTicker(handler), 0, 100);
			return this;
		}

		private class LevelTicker extends TimerTask {
			/**
			 * The level steps 1, 2, ... 10, 0 and repeats, one step per tick, so a full cycle
			 * takes 1.1 seconds.
			 */
			private final int levelCount = 11;
			private int level;
			private Handler handler;

			public LevelTicker(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {
				level++;
				level %= levelCount;
				// The tick runs on the timer thread, so setLevel is posted to the handler to
				// change the drawable on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						loader.setLevel(level);
					}
				});
			}

		}

		public Long getChapterId() {
			return chapterId;
		}
	}

	/**
	 * Returns null when no timer has this id; it matches by long value like stopLoader.
	 */
	private LoaderTimer findLoader(Long chapterId) {
		LoaderTimer timer = null;
		for (LoaderTimer t : timers) {
			if (t.getChapterId().longValue() == chapterId.longValue()) {
				timer = t;
				break;
			}
		}
		return timer;
	}

	/**
	 * The banner picked last; it stays null until banners arrive, and openBanner ignores null.
	 */
	private ProductInfo bannerProduct;

	/**
	 * Tap counters accumulate for this activity instance and are sent to both trackers on each
	 * onStop without being reset.
	 */
	private int generalBannerTaps;
	private int facebookBannerTaps;

	private final class BannerObserver extends ContentObserver {
		public BannerObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			List<ProductInfo> banners = VocabRepository.getBanners();
			if (banners != null && !banners.isEmpty()) {
				ImageView bannerView1 = (ImageView) findViewById(R.id.banner1);
				int size = banners.size();
				double rand = Math.random();
				// Math.random is below 1, so the index stays within 0..size-1; for example, size 3
				// and 0.7 give 2.1, which truncates to 2.
				int index = (int) (rand * size);
				bannerProduct = banners.get(index);
				CoverImageObserver imgFileObserver = new CoverImageObserver(bannerView1, bannerProduct
						.getProductimage().getImage());
				ResourceProcessor.fetchFile(bannerProduct.getProductimage().getImage(), imgFileObserver);
			}
		}
	}

	public void onBanner1Click(View view) {
		openBanner(bannerProduct);
		generalBannerTaps++;
	}
	
	public void onBanner2Click(View view){
        facebookBannerTaps++;
		publishPost();
	}

	/**
	 * A banner tied to a product opens its details screen with the id that getProductId maps into
	 * extra "ac"; any other banner opens its purchase URL with a VIEW intent.
	 */
	private void openBanner(ProductInfo bannerProduct) {
		if (bannerProduct != null) {
			if (bannerProduct.getBgproductid() != null) {
				Intent intent = new Intent(this, ProductDetailsActivity.class);
				intent.putExtra("ac",
						VocabRepository.getProductId(bannerProduct.getBgproductid()));
				startActivity(intent);
			} else {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(bannerProduct.getPurchaseurl())));
			}
		}
	}

	@Override
	protected void onStop() {
		GoogleAnalyticsTracker.getInstance().trackEvent("Book description screen", "# of times tapped on facebook banner", null, facebookBannerTaps);
		FlurryAgent.logEvent("Book description screen", Collections.singletonMap("# of times tapped on facebook banner", String.valueOf(facebookBannerTaps)));
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Book description screen", "# of times tapped on general banners", null, generalBannerTaps);
		FlurryAgent.logEvent("Book description screen", Collections.singletonMap("# of times tapped on general banners", String.valueOf(generalBannerTaps)));
		super.onStop();
	}
	
	/**
	 * Posted so that callers on any thread can refresh; the rebind re-evaluates every row's
	 * status.
	 */
	private void refreshAdapter() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPurchaseFinished(String productId) {
		super.onPurchaseFinished(productId);
		// Activated content ids 0 and 1 are used as the book id and the chapter id. The book's
		// chapters are fetched again only for a purchase belonging to this book with a chapter id
		// other than null or -1; bookObserver then lists the bought chapter instead of its price.
		Long bookId = VocabRepository.getActivatedContentId(productId, 0);
		// equals is false for a null lookup, so a purchase with no activated book id leaves this
		// screen unchanged.
		if (this.bookId.equals(bookId)) {
			Long chapterId = VocabRepository.getActivatedContentId(productId, 1);
			if (chapterId != null && chapterId != -1) {
				// The observer unregisters itself after the first change; the reload itself
				// reaches the list through bookObserver.
				ResourceProcessor.updateResource(ContentUris.withAppendedId(UriContract.ChapterUri.BOOK_CHAPTER_URI, bookId), new ToastObserver(handler) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						getApplicationContext().getContentResolver().unregisterContentObserver(this);
					}
				});
			}
		}
	}
}

/*
 * Shows one product's details and lets the user try or buy it. onResume asks ResourceProcessor to
 * fetch the product whose id came in the "ac" intent extra. BookObserver then reads that product
 * from VocabRepository and fills the views on the UI thread, starting one ImageObserver for each
 * icon or image file. The try button either posts a request, which PurchaseTryObserver follows up
 * and hands to PurchaseObserver, or opens the free app's purchase URL. A finished purchase also
 * ends in PurchaseObserver, which opens chapter selection and closes this screen. onPause and
 * onDestroy unregister the book observer and the pending image observers.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductCategory;
import org.belrenex.android.model.PurchaseOption;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;

public class ProductDetailsActivity extends InAppBillingActivity {
	
	/**
	 * Read from the "ac" extra, and -1 when that extra is missing; it is passed unchanged to both
	 * the fetch and the repository lookup.
	 */
	private Long bookId;
	/**
	 * Set only in BookObserver.onChange from the repository; onTryClick reads its purchase
	 * options.
	 */
	private Product book;
	/**
	 * Holds the observers of image fetches that have not reported yet, so pause and destroy can
	 * unregister them.
	 */
	private List<ContentObserver> imageObservers = new CopyOnWriteArrayList<ContentObserver>();
	/**
	 * The Handler is built while the activity is constructed, so ContentObserver posts this
	 * observer's change callbacks to that thread's looper.
	 */
	private final BookObserver bookObserver = new BookObserver(new Handler());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appstore_product);
		this.bookId = getIntent().getLongExtra("ac", -1L);
		
		FlurryAgent.logEvent("Book description screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Book description screen");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().getContentResolver().unregisterContentObserver(this.bookObserver);
		for(ContentObserver curObserver: this.imageObservers) {
			getApplicationContext().getContentResolver().unregisterContentObserver(curObserver);
		}
		this.unregisterObservers();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here means no change callbacks reach the observers while the screen is
		// paused; onResume starts a new fetch with bookObserver.
		getApplicationContext().getContentResolver().unregisterContentObserver(this.bookObserver);
		for(ContentObserver curObserver: this.imageObservers) {
			getApplicationContext().getContentResolver().unregisterContentObserver(curObserver);
		}
		this.unregisterObservers();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetches on every resume, not only on create, so the details are read again each time the
		// screen comes back.
		ResourceProcessor.fetchResourceById(Product.class, this.bookId, bookObserver);
		this.showLoadingProgress();
	}
	
	/**
	 * Option 1 is used when it has a product id: its id and ac are posted to the purchased-product
	 * URI for that ac, and PurchaseTryObserver follows up. Otherwise option 0, if present, has its
	 * purchase URL opened with ACTION_VIEW. The analytics events are logged in every case, even
	 * when neither branch runs.
	 */
	public void onTryClick(View aButton) {
		final PurchaseOption freeReader = this.book.findPurchaseOption(1);
		final PurchaseOption freeApp = this.book.findPurchaseOption(0);
		if(freeReader != null && freeReader.getProductid() != null) {
			Bundle bun = new Bundle();
			bun.putString("productId", freeReader.getProductid());
			bun.putString("productAC", freeReader.getAc());
			this.showLoadingProgress();
			ResourceProcessor.postBundle(bun, Uri.withAppendedPath(UriContract.PurchasedProductUri.CONTENT_URI, freeReader.getAc()), new PurchaseTryObserver(freeReader.getAc(), new Handler()));
		} else if(freeApp != null) {
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeApp.getPurchaseurl()));
			this.startActivity(browserIntent);
		}
		GoogleAnalyticsTracker.getInstance().trackEvent("Book description screen", "#of TRY", null, 0); 
		FlurryAgent.logEvent("Book description screen", Collections.singletonMap("#of TRY", "") );
	}
	
	/**
	 * Passes the id in a "vocab_bundle" bundle under "bookID", then finishes this screen so back
	 * does not return to the details.
	 */
	private void openChapterSelection(Long aBookId) {
		Bundle bundle = new Bundle();
		bundle.putLong("bookID", aBookId);
		Intent intent =  new Intent(this.getApplication(), ChapterSelection.class);
		intent.putExtra("vocab_bundle", bundle);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * Maps the purchased product id to a content id through VocabRepository. Null means there is
	 * nothing to open and the flow stops. Otherwise the book list is updated and PurchaseObserver
	 * opens chapter selection once it changes.
	 */
	@Override
	public void onPurchaseFinished(String aProductId) {
		super.onPurchaseFinished(aProductId);
		final Long activatedContentId = VocabRepository.getActivatedContentId(aProductId, 0);
		if(activatedContentId != null) {
			showProgressMessage(getString(R.string.progress_downloading_book_text));
			ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, new PurchaseObserver(new Handler(), activatedContentId));
		}
	}
	
	
	/**
	 * Last step of both purchase paths. One change means the book update finished, so it stops
	 * observing and opens chapter selection for the stored id. A shown message stops observing
	 * without navigating.
	 */
	private final class PurchaseObserver extends ToastObserver {
		private Long purchasedBookId;
		
		public PurchaseObserver(Handler aHandler, Long aPurchasedBookId) {
			super(aHandler);
			this.purchasedBookId = aPurchasedBookId;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getContentResolver().unregisterContentObserver(this);
			unregisterObservers();
			openChapterSelection(this.purchasedBookId);
		}
		
		@Override
		public void showMessage(String aMessage) {
			super.showMessage(aMessage);
			getContentResolver().unregisterContentObserver(this);
			unregisterObservers();
		}
	}
	
	/**
	 * Watches the post made for the free-reader option. On change it resolves the content id by
	 * the option's ac. If an id is found, it hands over to a PurchaseObserver that uses the same
	 * inherited handler; if not, the flow ends here.
	 */
	private final class PurchaseTryObserver extends ToastObserver {
		private String productAc;
		
		private PurchaseTryObserver(String aProductAC, Handler aHandler) {
			super(aHandler);
			this.productAc = aProductAC;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getContentResolver().unregisterContentObserver(this);
			final Long activatedContentId = VocabRepository.getActivatedContentIdByAc(productAc, 0);
			if(activatedContentId != null) {
				ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, new PurchaseObserver(handler, activatedContentId));
			}
		}
		
		@Override
		public void showMessage(String aMessage) {
			unregisterObservers();
			super.showMessage(aMessage);
		}
	}
	
	/**
	 * Built with a null handler, so onChange may run off the main thread; the bitmap is set
	 * through runOnUiThread. It handles one change, then removes itself from imageObservers, which
	 * is safe against the main thread's loops over it.
	 */
	private class ImageObserver extends ContentObserver {
		private ImageView imageView;
		private String imageUrl;
		
		public ImageObserver(ImageView aImageView, String anImageUrl) {
			super(null);
			this.imageView = aImageView;
			this.imageUrl = anImageUrl;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			runOnUiThread(new Runnable() {
				@Override public void run() {
					try {
						// An IOException from opening leaves the view unchanged; one from close
						// comes after the bitmap was set. Either way it is only logged.
						InputStream in = FileCache.openInputStream(imageUrl, ProductDetailsActivity.this.getApplicationContext(), FileCache.StorageType.CACHE_FILE);
						imageView.setImageBitmap(BitmapFactory.decodeStream(in));
						in.close();
					} catch (IOException e) {
						Logger.warn("File not found in cache" + imageUrl);
					}
				}
			});
			imageObservers.remove(this);
		}
	}
	
	/**
	 * Receives the product fetch result: it reads the Product on the handler's thread, then builds
	 * the whole UI in one runOnUiThread block.
	 */
	private class BookObserver extends ToastObserver {
		public BookObserver(Handler aHandler) {
			super(aHandler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			book = VocabRepository.getResource(Product.class, bookId);
			final PurchaseOption freeReaderOption = book.findPurchaseOption(1);
			book.findPurchaseOption(3);
			book.findPurchaseOption(2);
			final PurchaseOption freeAppOption = book.findPurchaseOption(0);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The try frame is hidden only when option 1 has no product id and option 0
					// has no non-empty purchase URL.
					if((freeReaderOption == null || freeReaderOption.getProductid() == null)
						&& (freeAppOption == null || freeAppOption.getPurchaseurl() == null || freeAppOption.getPurchaseurl().length() == 0)) {
						
						findViewById(R.id.tryButtonFrame).setVisibility(View.GONE);
					}
					
					ImageView imvImageIcon = (ImageView) findViewById(R.id.productIcon);
					ImageView imvImageOne = (ImageView) findViewById(R.id.productImage1);
					ImageView imvImageTwo = (ImageView) findViewById(R.id.productImage2);
					TextView txtProductTitle = (TextView) findViewById(R.id.productTitle);
					TextView txtProductAuthor = (TextView) findViewById(R.id.productAuthor);
					TextView txtProductDifficulty = (TextView) findViewById(R.id.productDifficulty);
					TextView txtProductCategory = (TextView) findViewById(R.id.productCategory);
					TextView txtProductDescription = (TextView) findViewById(R.id.productDesc);
					TextView txtProductDurationAndCopyright = (TextView) findViewById(R.id.productDurationCopyright);
					
					txtProductTitle.setText(book.getTitle());
					txtProductAuthor.setText(book.getAuthor());
					txtProductDifficulty.setText(book.getDifficulty().getName());
					txtProductCategory.setText(BookObserver.this.joinCategoryNames(book.getCategories()));
					txtProductDescription.setText(book.getFulldescription());
					txtProductDurationAndCopyright.setText(
							ProductDetailsActivity.this.getString(R.string.product_duration, book.getLength()) + 
							" \u2022 " + ProductDetailsActivity.this.getString(R.string.product_copyright_by));
					
					// Up to three file fetches start: the icon and the first two entries of
					// getImages. Each observer goes into imageObservers before its fetch starts,
					// so a pause can unregister it.
					if(book.getIcon() != null) {
						ImageObserver iconObserver = new ImageObserver(imvImageIcon, book.getIcon().getImage());
						imageObservers.add(iconObserver);
						ResourceProcessor.fetchFile(book.getIcon().getImage(), iconObserver);
					}
					if(book.getImages() != null && book.getImages().size() > 0) {
						ImageObserver imageObserver = new ImageObserver(imvImageOne, book.getImages().get(0).getImage());
						imageObservers.add(imageObserver);
						ResourceProcessor.fetchFile(book.getImages().get(0).getImage(), imageObserver);
						
						if(book.getImages().size() > 1) {
							ImageObserver secondImageObserver = new ImageObserver(imvImageTwo, book.getImages().get(1).getImage());
							imageObservers.add(secondImageObserver);
							ResourceProcessor.fetchFile(book.getImages().get(1).getImage(), secondImageObserver);
						}
					}
					
					unregisterObservers();

				}
			});
	
		}
		/**
		 * When a message is shown instead of a change, the observers are still dropped through the
		 * inherited unregisterObservers.
		 */
		@Override
		public void onMessageShown(String aMessage) {
			super.onMessageShown(aMessage);
			unregisterObservers();
		}
		
		/**
		 * Joins names with a bare comma and no trailing one, in the set's iteration order. For A,
		 * B, C the comma is appended only while cnt < 2, giving "A,B,C". A null or empty set
		 * yields an empty builder, which setText accepts as a CharSequence.
		 */
		private StringBuilder joinCategoryNames(Set<ProductCategory> aCategorySet) {
			StringBuilder categoryNames = new StringBuilder();
			if(aCategorySet != null) {
				int cnt = 0;
				for(ProductCategory curCategory: aCategorySet) {
					categoryNames.append(curCategory.getName());
					if(cnt < (aCategorySet.size() - 1)) {
						categoryNames.append(",");
					}
					cnt++;
				}
			}
			return categoryNames;
		}
		
	}
}

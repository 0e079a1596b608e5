/*
 * Builds themed Dialog popups from layout resources: a statistics popup, plain and two-button
 * message popups, a paged hint popup and a popup whose parts depend on a type number. Each method
 * sets the content view, finds its views by id, fills texts and wires click listeners that dismiss
 * the dialog, then returns it without calling show(), so the caller shows it. The popup layout
 * serves the one-button, two-button and refill variants, which differ in which buttons they make
 * visible and wire.
 */
package org.belrenex.android.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.belrenex.android.bookshelf.R;

public class PopupDialogs {
	
	/**
	 * Fills the statistics popup: learning and toLearn become decimal text, statisticsStr is shown
	 * as given, and the progress bar is scaled to total. OK and Share each dismiss the dialog
	 * first and then run their listener if it is not null.
	 */
	public static Dialog createDoublePopup(final Context context, String title, int learning, int toLearn, int total,
										   int myKnowledge, int repetition, String statisticsStr, 										   
										   OnClickListener clickListener, OnClickListener share) {
		
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		
		result.setContentView(R.layout.popup_double);
		
		Button okBtn = (Button) result.findViewById(R.id.btnOk);
				
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				result.dismiss();
				
				if(clickListener != null) clickListener.onClick(v);
			}
		});
		
		Button shareButton = (Button) result.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				result.dismiss();
				
				if(share != null) share.onClick(v);
			}
		});
		
		TextView titleTV = (TextView) result.findViewById(R.id.tvPopupTitle);
		titleTV.setText(title);
		
		TextView learningTV = (TextView) result.findViewById(R.id.tvPopupStatistics1);
		learningTV.setText(String.valueOf(learning));
		
		TextView toLearnTV = (TextView) result.findViewById(R.id.tvPopupStatistics2);
		toLearnTV.setText(String.valueOf(toLearn));
		
		TextView statisticsTV = (TextView) result.findViewById(R.id.tvPopupStatistics3);
		statisticsTV.setText(statisticsStr);
		
		// The bar shows myKnowledge as primary and repetition as secondary progress against a
		// maximum of total; with total 100, myKnowledge 30 and repetition 50 the first fill
		// reaches 30 and the second 50.
		ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.pbPopupProgress);
		progressBar.setMax(total);
		progressBar.setProgress(myKnowledge);
		progressBar.setSecondaryProgress(repetition);
		
		return result;
	}
	
	
	/**
	 * One-button message popup whose OK only dismisses; no caller callback is involved.
	 */
	public static Dialog createPopup(Context context, String title, String content) {

		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		
		result.setContentView(R.layout.popup);
		
		Button okBtn = (Button) result.findViewById(R.id.btnOk);
				
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				result.dismiss();
			}
		});
		
		TextView tvPopupTitle = (TextView) result.findViewById(R.id.tvPopupTitle);
		tvPopupTitle.setText(title);
		
		TextView tvPopupContent = (TextView) result.findViewById(R.id.tvPopupContent);
		tvPopupContent.setText(content);
		
		return result;
	}
	
	/**
	 * Refills a dialog the caller already owns with the popup layout, replacing its previous
	 * content view and any OK listener set on it before. Unlike createDoublePopup, the listener
	 * runs before the dismiss.
	 */
	public static Dialog fillPopup(Context context, String title, String content, final OnClickListener clickListener,
			final Dialog result, boolean removeClickListeners) {
		result.setContentView(R.layout.popup);
		
		Button okBtn = (Button) result.findViewById(R.id.btnOk);
				
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener != null) clickListener.onClick(v);
				
				result.dismiss();
			}
		});
		
		TextView tvPopupTitle = (TextView) result.findViewById(R.id.tvPopupTitle);
		tvPopupTitle.setText(title);
		
		TextView tvPopupContent = (TextView) result.findViewById(R.id.tvPopupContent);
		tvPopupContent.setText(content);
		
		return result;
	}
	
	/**
	 * Two-button variant of the popup layout: hides the single OK button and shows the llBtnOk and
	 * llBtnCancel views, whose buttons run their listener, if given, and then dismiss.
	 */
	public static Dialog createChoicePopup(Context context, String title, String content, 
										   final OnClickListener okClickListener, final OnClickListener cancelClickListener) {
		
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		
		result.setContentView(R.layout.popup);
		
		result.findViewById(R.id.btnOk).setVisibility(View.GONE);

		result.findViewById(R.id.llBtnOk).setVisibility(View.VISIBLE);
				
		result.findViewById(R.id.btnPlainOk).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(okClickListener != null) okClickListener.onClick(v);
				
				result.dismiss();
			}
		});

		result.findViewById(R.id.llBtnCancel).setVisibility(View.VISIBLE);
		
		result.findViewById(R.id.btnPlainCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cancelClickListener != null) cancelClickListener.onClick(v);
				
				result.dismiss();
			}
		});
		
		TextView tvPopupTitle = (TextView) result.findViewById(R.id.tvPopupTitle);
		tvPopupTitle.setText(title);
		
		TextView tvPopupContent = (TextView) result.findViewById(R.id.tvPopupContent);
		tvPopupContent.setText(content);
		
		return result;
	}
	
	/**
	 * Same as createChoicePopup except that the two buttons get the create_account_btn_text and
	 * btn_later_text labels.
	 */
	public static Dialog createLabeledChoicePopup(Context context, String title, String content, 
			   final OnClickListener okClickListener, final OnClickListener cancelClickListener) {

		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);

		result.setContentView(R.layout.popup);

		result.findViewById(R.id.btnOk).setVisibility(View.GONE);

		result.findViewById(R.id.llBtnOk).setVisibility(View.VISIBLE);

		((Button) result.findViewById(R.id.btnPlainOk)).setText(R.string.create_account_btn_text);
		result.findViewById(R.id.btnPlainOk).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(okClickListener != null) okClickListener.onClick(v);

				result.dismiss();
			}
		});

		result.findViewById(R.id.llBtnCancel).setVisibility(View.VISIBLE);

		((Button) result.findViewById(R.id.btnPlainCancel)).setText(R.string.btn_later_text);
		result.findViewById(R.id.btnPlainCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cancelClickListener != null) cancelClickListener.onClick(v);

				result.dismiss();
			}
		});

		TextView tvPopupTitle = (TextView) result.findViewById(R.id.tvPopupTitle);
		tvPopupTitle.setText(title);

		TextView tvPopupContent = (TextView) result.findViewById(R.id.tvPopupContent);
		tvPopupContent.setText(content);

		return result;
	}


	
	/**
	 * Shows a sequence of hint pages, each a pair of drawable resource id and string resource id.
	 * The list must hold at least one page, since page 0 is read unconditionally; an empty list
	 * throws IndexOutOfBoundsException. With one page only OK is shown; otherwise Next steps
	 * through the pages. Skip and OK only dismiss.
	 */
	public static Dialog createHintPopup(final Context context, final List<Pair<Integer, Integer>> contentSequence) {

		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		
		result.setContentView(R.layout.hint);
		
		final ImageView imageHint = (ImageView) result.findViewById(R.id.ivHintImage);
		final TextView textHint = (TextView) result.findViewById(R.id.tvHintContent);	
		
		final Button btnSkip = (Button)result.findViewById(R.id.btnSkip);
		final Button btnNext = (Button)result.findViewById(R.id.btnNext);
		final Button btnOk = (Button)result.findViewById(R.id.btnOK);
		
		// A single page needs no paging, so Skip and Next are hidden and no Next listener is set.
		if (contentSequence.size() == 1){	
			btnSkip.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
		}
		else{
			// page is the page now shown. Next moves to page+1, and on the last page it swaps Skip and
			// Next for OK, so page never goes past size-1. With 3 pages: 0, then 1, then 2 with OK.
			btnNext.setOnClickListener(new View.OnClickListener() {
				
				private int page = 0;
				
				@Override
				public void onClick(View v) {
					page ++;
					
					imageHint.setImageDrawable(context.getResources().getDrawable(contentSequence.get(page).first));
					textHint.setText(contentSequence.get(page).second);

					if(contentSequence.size() - 1 == page) {
						btnSkip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
						btnOk.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		// Page 0 is loaded here for both branches; the Next listener then loads pages from 1 on.
		imageHint.setImageDrawable(context.getResources().getDrawable(contentSequence.get(0).first));
		textHint.setText(contentSequence.get(0).second);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				result.dismiss();
			}
		});
		
		btnSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				result.dismiss();
			}
		});
		
		
		// Lets the hint text scroll inside its view when it is longer than the view's height.
		textHint.setMovementMethod( ScrollingMovementMethod.getInstance());
		
		return result;
	}
	
	
	/**
	 * Shows one section of the popup_small layout chosen by type, 0 to 4; any other type returns
	 * the dialog with only the layout set and no listeners. content is used by types 0, 2, 3 and
	 * 4. In types 2 and 3 each of the two buttons runs its own listener when given, and otherwise
	 * is relabelled with get_more_btn_text and falls back to btnClickListener; every button
	 * dismisses the dialog before any listener runs.
	 */
	public static Dialog createTypedPopup(final Context context, final Spanned content, final int type, 
										  final OnClickListener btnOpenLessonClickListener,
										  final OnClickListener btnReadNextChapterClickListener,
										  final OnClickListener btnClickListener) {			
		
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		
		result.setContentView(R.layout.popup_small);
						
		TextView contentTV;
		
		Button btnOpenLesson;
		Button btnReadNextChapter;
		
		switch (type) {
			case 0: // copyright notice
		
				contentTV = (TextView) result.findViewById(R.id.tvHintContentCopyright);
				contentTV.setText(content);
				
				result.findViewById(R.id.rlPopupStateCopyright).setVisibility(View.VISIBLE);
				
				Button btnOk = (Button) result.findViewById(R.id.btnOK);
				btnOk.setVisibility(View.VISIBLE);
				btnOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						result.dismiss();
					}
				});
								
				break;
			// The legend ignores content and all three listeners; its OK only dismisses.
			case 1: // legend
				result.findViewById(R.id.tlLegend).setVisibility(View.VISIBLE);
				Button btnOkHint = (Button) result.findViewById(R.id.btnOK);
				btnOkHint.setVisibility(View.VISIBLE);
				btnOkHint.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
					}
				});
				break;
			case 2: // open lesson / read next chapter
				
				// Types 2, 3 and 4 share the reminder text view and the two buttons btnOpenLesson
				// and btnReadNextChapter, differing only in labels and click targets.
				contentTV = (TextView) result.findViewById(R.id.tvHintContentReminder);
				contentTV.setText(content);
				contentTV.setVisibility(View.VISIBLE);
				
				btnOpenLesson = (Button) result.findViewById(R.id.btnOpenLesson);
				btnOpenLesson.setVisibility(View.VISIBLE);
				
				// A missing lesson listener changes the label here, and the click handler below
				// then falls back to btnClickListener; for example, with
				// btnOpenLessonClickListener null and btnClickListener set, the button reads
				// get_more_btn_text and a tap dismisses and then runs btnClickListener.
				if(btnOpenLessonClickListener == null) {
					btnOpenLesson.setText(R.string.get_more_btn_text);
				}

				btnOpenLesson.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
						
						if(btnOpenLessonClickListener != null) {
							btnOpenLessonClickListener.onClick(v);
						}
						else if(btnClickListener != null) {
							btnClickListener.onClick(v);
						}
					}
				});
				
				btnReadNextChapter = (Button) result.findViewById(R.id.btnReadNextChapter);
				btnReadNextChapter.setVisibility(View.VISIBLE);
				
				if(btnReadNextChapterClickListener == null) {
					btnReadNextChapter.setText(R.string.get_more_btn_text);
				}

				btnReadNextChapter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
						
						if(btnReadNextChapterClickListener != null) {
							btnReadNextChapterClickListener.onClick(v);
						}
						else if(btnClickListener != null) {
							btnClickListener.onClick(v);
						}
					}
				});
				
				break;
			case 3: // open lesson / buy
				
				contentTV = (TextView) result.findViewById(R.id.tvHintContentReminder);
				contentTV.setText(content);
				contentTV.setVisibility(View.VISIBLE);

				btnOpenLesson = (Button) result.findViewById(R.id.btnOpenLesson);
				btnOpenLesson.setVisibility(View.VISIBLE);
				
				if(btnOpenLessonClickListener == null) {
					btnOpenLesson.setText(R.string.get_more_btn_text);
				}
				
				btnOpenLesson.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
						
						if(btnOpenLessonClickListener != null) {
							btnOpenLessonClickListener.onClick(v);
						}
						else if(btnClickListener != null) {
							btnClickListener.onClick(v);
						}
					}
				});
				
				btnReadNextChapter = (Button) result.findViewById(R.id.btnReadNextChapter);
				btnReadNextChapter.setVisibility(View.VISIBLE);
				
				// Unlike type 2, a given listener also relabels this button with popup_buy_btn.
				if(btnReadNextChapterClickListener == null) {
					btnReadNextChapter.setText(R.string.get_more_btn_text);
				}
				else {
					btnReadNextChapter.setText(R.string.popup_buy_btn);
				}

				btnReadNextChapter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
						
						if(btnReadNextChapterClickListener != null) {
							btnReadNextChapterClickListener.onClick(v);
						}
						else if(btnClickListener != null) {
							btnClickListener.onClick(v);
						}
					}
				});
				
				break;				
			case 4: // close / get more
				contentTV = (TextView) result.findViewById(R.id.tvHintContentReminder);
				contentTV.setText(content);
				contentTV.setVisibility(View.VISIBLE);

				btnOpenLesson = (Button) result.findViewById(R.id.btnOpenLesson);
				btnOpenLesson.setVisibility(View.VISIBLE);
				// Here the first button is always labelled close and only dismisses, so
				// btnOpenLessonClickListener is not used.
				btnOpenLesson.setText(R.string.close);
				
				btnOpenLesson.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
					}
				});
				
				btnReadNextChapter = (Button) result.findViewById(R.id.btnReadNextChapter);
				btnReadNextChapter.setVisibility(View.VISIBLE);
				
				// btnReadNextChapterClickListener only decides the label in this type; a tap
				// always goes to btnClickListener, if any.
				if(btnReadNextChapterClickListener == null) {
					btnReadNextChapter.setText(R.string.get_more_btn_text);
				}
				
				btnReadNextChapter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						result.dismiss();
						
						if(btnClickListener != null) {
							btnClickListener.onClick(v);
						}
					}
				});
				

				break;
			default:
				break;
		}		
		
		return result;
	}
}

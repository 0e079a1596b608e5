/*
 * Places up to three reusable icon buttons (audio, image, details) into five placeholder slots
 * inside a container. It also shows one of three line images, chosen by how many buttons are
 * shown. The constructor inflates the buttons once and looks up the lines and slots. After that,
 * each showCards call clears and rebuilds the arrangement from scratch. The buttons are public
 * fields, so callers attach their own click handling to the same instances that get moved between
 * slots.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.util.Logger;

public class CardButtons {

    private View container;

    private ImageView cardLine1;
    private ImageView cardLine2;
    private ImageView cardLine3;

    private ViewGroup cardLineSlot1;
    private ViewGroup cardLineSlot2;
    private ViewGroup cardLineSlot3;
    private ViewGroup cardLineSlot4;
    private ViewGroup cardLineSlot5;

    public ImageButton audioButton;
    public ImageButton imageButton;
    public ImageButton detailsButton;


    public CardButtons(View container) {
        this.container = container;
        LayoutInflater inflater = (LayoutInflater) this.container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent means the root's layout_ attributes are not applied. Each
        // button takes its layout params from the slot it is added to. These three instances are
        // reused by every showCards call.
        audioButton = (ImageButton) inflater.inflate(R.layout.card_audio_button, null);
        detailsButton = (ImageButton) inflater.inflate(R.layout.card_details_button, null);
        imageButton = (ImageButton) inflater.inflate(R.layout.card_image_button, null);

        cardLine1 = (ImageView) this.container.findViewById(R.id.lesson_cardLine_1);
        cardLine2 = (ImageView) this.container.findViewById(R.id.lesson_cardLine_2);
        cardLine3 = (ImageView) this.container.findViewById(R.id.lesson_cardLine_3);

        cardLineSlot1 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_1);
        cardLineSlot2 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_2);
        cardLineSlot3 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_3);
        cardLineSlot4 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_4);
        cardLineSlot5 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_5);
    }


    /**
     * Places the visible buttons into the card line slots:
     * 1 icon  : line 1  -  slot 3
     * 2 icons : line 2  -  slot 2, 4
     * 3 icons : line 3  -  slot 1, 3, 5
     */
    public void showCards(boolean showAudio, boolean showImage, boolean showDetails) {

        // A view can have only one parent, and addView throws if it already has one. Every slot is
        // therefore emptied before the reused buttons are placed again.
        cardLineSlot1.removeAllViews();
        cardLineSlot2.removeAllViews();
        cardLineSlot3.removeAllViews();
        cardLineSlot4.removeAllViews();
        cardLineSlot5.removeAllViews();

        // All lines start hidden. With a count of 0, no line becomes visible and every slot stays
        // empty.
        cardLine1.setVisibility(View.INVISIBLE);
        cardLine2.setVisibility(View.INVISIBLE);
        cardLine3.setVisibility(View.INVISIBLE);

        int count = (showAudio? 1:0) + (showImage? 1:0) + (showDetails? 1:0);
        Logger.debug("count=" + Integer.toString(count));

        switch (count){
            case 1:
                cardLine1.setVisibility(View.VISIBLE);
                // When only one button is shown, the priority is audio, then image, then details.
                cardLineSlot3.addView(showAudio ? audioButton : showImage ? imageButton : detailsButton);
                break;
            case 2:
                cardLine2.setVisibility(View.VISIBLE);
                // The three pairs come out as follows. Audio and image give audio in slot 2 and
                // image in slot 4. Details and audio give details in slot 2 and audio in slot 4.
                // Details and image give details in slot 2 and image in slot 4.
                cardLineSlot2.addView(showDetails? detailsButton : audioButton);
                cardLineSlot4.addView(showImage? imageButton : audioButton);
                break;
            case 3:
                cardLine3.setVisibility(View.VISIBLE);
                cardLineSlot1.addView(detailsButton);
                // With all three buttons, details goes left, audio in the middle, and image on the
                // right.
                cardLineSlot3.addView(audioButton);
                cardLineSlot5.addView(imageButton);
                break;
        }

        // This marks the container as needing a fresh layout on the next layout pass.
        container.forceLayout();
    }

    public void setContainerVisible(boolean isVisible) {
        // GONE, unlike INVISIBLE, also frees the space the container took up.
        container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


}

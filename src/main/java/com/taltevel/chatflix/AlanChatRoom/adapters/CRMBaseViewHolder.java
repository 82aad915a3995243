/*
 * Holds one chat row's views, looked up by id when the holder is built, and clears the selection
 * of quiz option buttons inside the options stack. Both public unselect methods go through one
 * private recursive walk. The walk must recurse because CellsHelper.addOption wraps each
 * OptionButton in its own row LinearLayout, so the buttons are not direct children of the stack.
 * The author name and picture fields stay null here and are filled only by
 * CRMBaseWithAvatarViewHolder.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taltevel.chatflix.AlanChatRoom.adapters.extentions.OptionButton;
import com.taltevel.chatflix.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Target;

import java.util.Objects;

public class CRMBaseViewHolder extends RecyclerView.ViewHolder {
    public TextView authorNameView;
    public SimpleDraweeView authorPicView;
    /**
     * Not assigned anywhere in this class.
     */
    public int position;
    public ConstraintLayout container;
    public SimpleDraweeView messageImageView;
    public TextView postMessageView;
    public ImageView playButtonImageView;
    public LinearLayout quizOptionsStack;
    // Picasso holds a Target only weakly: the holder keeps the one loading its image.
    public Target imageTarget;

    public CRMBaseViewHolder(@NonNull View itemView) {
        super(itemView);
        // findViewById returns null when the inflated layout lacks the id, and the unselect
        // methods need quizOptionsStack to be non-null.
        container = itemView.findViewById(R.id.container);
        messageImageView = itemView.findViewById(R.id.image);
        postMessageView = itemView.findViewById(R.id.post_message);
        playButtonImageView = itemView.findViewById(R.id.playButtonImage);
        quizOptionsStack = itemView.findViewById(R.id.quizOptionsStack);
    }

    /**
     * Only the button whose option_id equals the argument keeps its state, and it is left as it is
     * rather than selected. Objects.equals makes a null argument match buttons whose option_id is
     * null.
     */
    public void unselectAllOptionsExceptOptionID(String option_id) {
        unselectAllOptionsExceptOptionID(quizOptionsStack, option_id);
    }

    @SuppressWarnings("unused")
    public void unselectAllOptions() {
        // An id that no option has, so every option gets unselected
        final String noMatchingOptionID = "-1";
        unselectAllOptionsExceptOptionID(quizOptionsStack, noMatchingOptionID);
    }

    /**
     * Example: stack → row LinearLayout → OptionButton. The loop over the stack finds the row,
     * recurses into it, and there compares the button's id.
     */
    private void unselectAllOptionsExceptOptionID(ViewGroup quizOptionsStack, String option_id) {
        int childCount = quizOptionsStack.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = quizOptionsStack.getChildAt(i);
            if (child instanceof OptionButton) {
                OptionButton button = (OptionButton) child;
                if (!Objects.equals(button.option_id, option_id)) {
                    button.setOptionSelected(false);
                }
            } else if (child instanceof ViewGroup) {
                unselectAllOptionsExceptOptionID(((ViewGroup) child), option_id);
            }
        }
    }
}

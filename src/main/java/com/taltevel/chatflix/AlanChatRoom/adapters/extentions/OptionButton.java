/*
 * A rounded chat option button that switches between a selected look (solid blue fill, white text,
 * checked circle icon) and an unselected look (clear fill, blue border, dark text, unchecked
 * icon). setOptionSelected is the entry point: it stores the flag and calls one of two private
 * styling methods. Each styling method builds a new background, sets the text colour and then
 * hands an icon to setIcon. setIcon places the icon and text on the right for outgoing origins and
 * on the left for all others, so setCurrentOrigin must be called before any selection call, since
 * setIcon switches on the origin.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters.extentions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.taltevel.chatflix.Enums.MessageOrigin;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;

import java.lang.ref.WeakReference;

public class OptionButton extends AppCompatButton {
    /**
     * Boxed and null until setOptionSelected runs, so toggleSelection and isOptionSelected need a
     * prior setOptionSelected call; unboxing null throws.
     */
    private Boolean optionSelected;
    /**
     * Tint used for the unselected icon; both styling methods set it to systemBlue before calling
     * setIcon.
     */
    private int borderColor;
    public int cellPosition;
    public String option_id;
    private MessageOrigin currentOrigin;


    public OptionButton(Context context) {
        super(context);
    }

    public OptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies padding of 16 dp at the sides and 12 dp at top and bottom. Puts the tinted icon at
     * the end for MessageOriginOutcoming and at the start otherwise, with gravity matching that
     * side.
     */
    private void setIcon(MessageOrigin origin, Boolean isOptionSelected, WeakReference<Drawable> icon) {
        Drawable drawable = icon.get();

        switch (origin) {
            case MessageOriginOutcoming:
                this.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
        }

        this.setPadding(Helper.dpToPx(16, this.getContext()), Helper.dpToPx(12, this.getContext()), Helper.dpToPx(16, this.getContext()), Helper.dpToPx(12, this.getContext()));
        // Selected icons take the current text colour, which the caller has just set to white, so
        // setTextColor must run before this method; unselected icons take the blue border colour.
        if (isOptionSelected) {
            drawable.setTint(this.getCurrentTextColor());
        } else {
            drawable.setTint(this.borderColor);
        }

        switch (origin) {
            case MessageOriginOutcoming:
                this.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            default:
                this.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
        }
        this.setCompoundDrawablePadding(16);
    }

    public void setOptionSelected(Boolean optionSelected) {
        this.optionSelected = optionSelected;
        if (optionSelected) {
            setButtonSelected();
        } else {
            setButtonUnselected();
        }
    }

    /**
     * Flips the stored flag and restyles through setOptionSelected.
     */
    public void toggleSelection() {
        this.setOptionSelected(!this.optionSelected);
    }

    public boolean isOptionSelected() {
        return optionSelected;
    }

    public boolean getOptionSelected() {
        return isOptionSelected();
    }

    private void setButtonSelected() {
        this.optionSelected = true;
        this.setAllCaps(false);

        Context context = this.getContext();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(context.getColor(R.color.systemBlue));
        gradientDrawable.setStroke(Helper.dpToPx(2.0F, context), context.getColor(R.color.systemBlue));
        this.borderColor = context.getColor(R.color.systemBlue);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // A radius far larger than half the button height gives fully rounded ends.
        gradientDrawable.setCornerRadius(2000);

        this.setBackground(gradientDrawable);
        this.setTextColor(context.getColor(R.color.white));

        Drawable selectedDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.circle_checked_24);

        this.setIcon(this.currentOrigin, this.optionSelected, new WeakReference<Drawable>(selectedDrawable));
    }

    private void setButtonUnselected() {
        this.optionSelected = false;
        this.setAllCaps(false);

        Context context = this.getContext();
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Only the fill differs from the selected style: transparent here, so the 2 dp blue stroke
        // shows as an outline.
        gradientDrawable.setColor(context.getColor(R.color.transparent));
        gradientDrawable.setStroke(Helper.dpToPx(2.0F, context), context.getColor(R.color.systemBlue));
        this.borderColor = context.getColor(R.color.systemBlue);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(2000);

        this.setBackground(gradientDrawable);
        this.setTextColor(context.getColor(R.color.systemBlack));

        Drawable unselectedDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.circle_unchecked_24);

        this.setIcon(this.currentOrigin, this.optionSelected, new WeakReference<Drawable>(unselectedDrawable));
    }

    public MessageOrigin getCurrentOrigin() {
        return currentOrigin;
    }

    public void setCurrentOrigin(MessageOrigin currentOrigin) {
        this.currentOrigin = currentOrigin;
    }
}

/*
 * Static helpers for chat cells: sizing post images from the screen size, building quiz option
 * rows from JSON, styling OptionButtons as selected or unselected pills, keeping an image's height
 * tied to its width, and walking up the view tree. addOptions calls addOption once for each JSON
 * element. Each call wraps an OptionButton in a horizontal row, may add a correctness mark,
 * appends the row to the stack, and then enables or disables every Button in the stack. Most
 * arguments are WeakReferences read with get() and no null check, so their referents must still be
 * alive during the call.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltevel.chatflix.AlanChatRoom.adapters.extentions.OptionButton;
import com.taltevel.chatflix.Enums.MessageOrigin;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantCollectionOperation"})
public class CellsHelper {

    // Takes the shorter screen side, so the width is the same in portrait and landscape. Example:
    // a 411 × 891 dp screen gives 411 − 86 = 325 dp.
    public static float regularPostImageWidthInDP(WeakReference<Context> context) {
        final float BUBBLE_HORIZONTAL_MARGINS = 86;
        PointF screenSize = Helper.screenSizeDP(context.get());
        return Math.min(screenSize.x, screenSize.y) - BUBBLE_HORIZONTAL_MARGINS;
    }

    // Same calculation with the smaller margin. Example: a 411 dp short side gives 387 dp.
    public static float sysPostImageWidthInDP(WeakReference<Context> context) {
        final float BUBBLE_HORIZONTAL_MARGINS = 24;
        PointF screenSize = Helper.screenSizeDP(context.get());
        return Math.min(screenSize.x, screenSize.y) - BUBBLE_HORIZONTAL_MARGINS;
    }

    // Options are appended in array order after any rows already in the stack. Nothing here clears
    // the stack, so binding the same stack twice without emptying it duplicates rows. A
    // JSONException stops the loop, but the rows added before it remain.
    public static void addOptions(final WeakReference<Context> context, final WeakReference<JSONArray> optionsRef, final WeakReference<LinearLayout> quizOptionsStack, final MessageOrigin messageOrigin, final boolean revealCorrects, final int cellPosition, final WeakReference<View.OnClickListener> onClickListener) throws JSONException {
        JSONArray options = optionsRef.get();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            addOption(new WeakReference<>(option), context, quizOptionsStack, messageOrigin, revealCorrects, cellPosition, onClickListener);
        }
    }

    // Needs the keys "text" and "id", and also "is_correct" when revealCorrect is true. getString
    // and get throw JSONException when a key is missing, and this happens before the row is added.
    public static void addOption(final WeakReference<JSONObject> optionRef, final WeakReference<Context> context, final WeakReference<LinearLayout> quizOptionsStack, final MessageOrigin messageOrigin, final boolean revealCorrect, final int cellPosition, final WeakReference<View.OnClickListener> onClickListener) throws JSONException {
        JSONObject option = optionRef.get();
        OptionButton button = new OptionButton(context.get());
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setText(option.getString("text"));
        button.option_id = option.getString("id");
        button.cellPosition = cellPosition;
        button.setCurrentOrigin(messageOrigin);
        // The caller's listener is skipped if the OptionButton constructor has already installed
        // one.
        if (!button.hasOnClickListeners()) {
            button.setOnClickListener(onClickListener.get());
        }
        // A missing key means unselected. getBoolean accepts a JSON boolean or the strings "true"
        // and "false", and throws for anything else.
        if (option.has("selected_by_user")) {
            button.setOptionSelected(option.getBoolean("selected_by_user"));
        } else {
            button.setOptionSelected(false);
        }

        // Row holding the (optional) correctness mark and the option button
        LinearLayout row = new LinearLayout(context.get());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Incoming rows align to the start, outgoing rows to the end, and system rows to the
        // centre. Any other origin keeps the layout's default gravity.
        switch (messageOrigin) {
            case MessageOriginIncoming:
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case MessageOriginOutcoming:
                row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            case MessageOriginSystem:
                row.setGravity(Gravity.CENTER);
                break;
            default:
                break;
        }
        // 4 dp of bottom padding separates consecutive option rows.
        row.setPadding(0, 0, 0, Helper.dpToPx(4.0F, context.get()));

        // The mark is added before the button, so it sits on the row's leading side.
        if (revealCorrect) {
            TextView mark = new TextView(context.get());
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            markParams.setMarginEnd(Helper.dpToPx(4.0F, context.get()));
            row.addView(mark, markParams);
            // toBoolean accepts a JSON boolean or a number. For example, is_correct 1 gives a
            // check mark at full opacity, while 0 or the string "true" gives a cross, and both the
            // cross and the button are dimmed to 35%.
            if (toBoolean(option.get("is_correct"))) {
                mark.setText("\u2705");
                mark.setAlpha(1.0F);
                button.setAlpha(1.0F);
            } else {
                mark.setText("\u274c");
                mark.setAlpha(0.35F);
                button.setAlpha(0.35F);
            }
        } else {
            button.setAlpha(1.0F);
        }
        row.addView(button);
        quizOptionsStack.get().addView(row);
        // Once the answers are revealed the options can't be chosen any more
        setUserInteractionEnabled(quizOptionsStack.get(), !revealCorrect);
    }

    // A listener is built only when layoutListenerRef yields null. A listener built here is
    // neither returned nor stored, and nothing here removes it, so it stays registered and runs on
    // every global layout pass.
    public static void setupImageViewResizeTreeObserver(final WeakReference<SimpleDraweeView> imageViewRef, final WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutListenerRef) {
        final SimpleDraweeView imageView = imageViewRef.get();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = layoutListenerRef.get();
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The ratio is height over width of the drawable. It is 0 when there is no
                    // drawable, and the clamp below then raises it to 0.9.
                    float originalAspectRatio = calculateAspectRatio(imageView);
                    final float minAspectRatio = 9f / 10f;
                    final float maxAspectRatio = 3f / 2f;
                    // Clamps to the range [0.9, 1.5]. Example: a 1000 × 2000 drawable gives 2.0 →
                    // 1.5, so a 300 px wide view becomes 450 px tall. A 1600 × 900 drawable gives
                    // 0.5625 → 0.9, so the view becomes 270 px tall.
                    float aspectRatio = Math.max(minAspectRatio, Math.min(maxAspectRatio, originalAspectRatio));
                    // Before the first layout getWidth returns 0, which makes the height 0 as
                    // well.
                    int imageWidth = imageView.getWidth(); // Correct width obtained after layout
                    int imageHeight = Math.round(imageWidth * aspectRatio);
                    ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                    imageParams.width = imageWidth;
                    imageParams.height = imageHeight;
                    imageView.setLayoutParams(imageParams);
                    imageView.requestLayout();
                }
            };
        }
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    // Height over width. Float division means a zero width gives Infinity, or NaN when both values
    // are 0, and never an exception.
    public static float calculateAspectRatio(int width, int height) {
        return (float) height / (float) width;
    }

    // A drawable without an intrinsic size reports −1 for both dimensions, so the ratio comes out
    // as 1.
    public static float calculateAspectRatio(ImageView imageView) {
        // Get the drawable from the ImageView
        Drawable drawable = imageView.getDrawable();

        // Check if the drawable is null (ImageView might not have a drawable set)
        if (drawable != null) {
            // Get the intrinsic width and height of the drawable
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // Check for potential division by zero
            if (width != 0) {
                // Calculate the aspect ratio
                return (float) height / (float) width;
            }
        }

        // Return 0 if the drawable is null or its width is zero
        return 0;
    }

    // Only this method sets the tag to 0; setButtonSelected leaves the tag alone.
    public static void setButtonUnselected(final WeakReference<OptionButton> buttonRef, MessageOrigin messageOrigin) {
        OptionButton button = buttonRef.get();
        button.setTag(0);
        button.setAllCaps(false);
        Context context = button.getContext();

        // Transparent pill with a blue outline
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getColor(R.color.transparent));
        background.setStroke(Helper.dpToPx(2.0F, context), context.getColor(R.color.systemBlue));
        background.setShape(GradientDrawable.RECTANGLE);
        // A radius far larger than half of any button's height makes both ends fully round.
        background.setCornerRadius(2000.0F);
        button.setBackground(background);
        button.setTextColor(context.getColor(R.color.systemBlack));
        switch (messageOrigin) {
            case MessageOriginOutcoming:
                button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
        }
        // Uses the same padding and gravity as setButtonSelected, so switching between the two
        // states does not move the text.
        button.setPadding(Helper.dpToPx(16, context), Helper.dpToPx(12, context), Helper.dpToPx(16, context), Helper.dpToPx(12, context));

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.circle_unchecked_24);
        icon.setTint(context.getColor(R.color.systemBlue));
        switch (messageOrigin) {
            case MessageOriginOutcoming:
                // setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom, so
                // outgoing buttons show the icon on the right and all others on the left.
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                break;
            default:
                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                break;
        }
        // This padding is raw pixels, unlike the dp-converted paddings above.
        button.setCompoundDrawablePadding(16);
    }

    // Mirrors setButtonUnselected except for the blue fill, the white text, the checked icon and
    // the untouched tag.
    public static void setButtonSelected(final WeakReference<OptionButton> buttonRef, MessageOrigin messageOrigin) {
        Button button = buttonRef.get();
        button.setAllCaps(false);
        Context context = button.getContext();

        // Filled blue pill
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getColor(R.color.systemBlue));
        background.setStroke(Helper.dpToPx(2.0F, context), context.getColor(R.color.systemBlue));
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(2000.0F);
        button.setBackground(background);
        button.setTextColor(context.getColor(R.color.white));
        switch (messageOrigin) {
            case MessageOriginOutcoming:
                button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
        }
        button.setPadding(Helper.dpToPx(16, context), Helper.dpToPx(12, context), Helper.dpToPx(16, context), Helper.dpToPx(12, context));

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.circle_checked_24);
        // The colour is read after setTextColor, so the icon gets the white just set. Moving this
        // line earlier would tint the icon with the previous text colour.
        icon.setTint(button.getCurrentTextColor());
        switch (messageOrigin) {
            case MessageOriginOutcoming:
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                break;
            default:
                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                break;
        }
        button.setCompoundDrawablePadding(16);
    }

    // intValue truncates, so 0.5 becomes 0 and counts as false. Strings and JSON null also count
    // as false.
    public static boolean toBoolean(@NonNull Object object) {
        if (object instanceof Boolean) {
            // If the object is already a Boolean, just return its value.
            return (Boolean) object;
        } else if (object instanceof Number) {
            // If the object is a Number, consider any non-zero value as true.
            return ((Number) object).intValue() != 0;
        }
        // Default to false for other types.
        return false;
    }
    // Recurses into every ViewGroup and toggles only Button views, a type OptionButton belongs to
    // since setButtonSelected assigns one to a Button variable. All other views keep their state.
    public static void setUserInteractionEnabled(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof Button) {
                childView.setEnabled(enabled);
            }

            if (childView instanceof ViewGroup) {
                setUserInteractionEnabled((ViewGroup) childView, enabled);
            }
        }
    }

    // Returns the nearest enclosing RecyclerView. It returns null when the parent chain ends
    // without one, for example for a view that is not attached.
    public static RecyclerView recyclerViewFromChild(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof RecyclerView) {
            return (RecyclerView) parent;
        } else if (parent instanceof View) {
            return recyclerViewFromChild((View) parent);
        } else {
            return null; // The view is not attached to any RecyclerView
        }
    }
    // The recursion carries each ancestor along as view, so getChildViewHolder receives the
    // RecyclerView's direct child. Example: button → row → stack → item root → RecyclerView yields
    // the item root's holder.
    public static RecyclerView.ViewHolder viewHolderFromChild(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) parent;
            return recyclerView.getChildViewHolder(view);
        } else if (parent instanceof View) {
            return viewHolderFromChild((View) parent);
        } else {
            return null; // The view is not attached to any RecyclerView
        }
    }
}

// Stand-in for the Android Material Stepper library, which no registry serves: the title and back
// button of one step.
package com.stepstone.stepper.viewmodel;

import android.content.Context;

public class StepViewModel {

    public final CharSequence title;
    /** null: the stepper's own label. */
    public final CharSequence backButtonLabel;
    /** A drawable shown before the back label; 0 or -1 for none. */
    public final int backButtonStartDrawableResId;
    public final boolean backButtonVisible;

    private StepViewModel(Builder b) {
        title = b.title;
        backButtonLabel = b.backButtonLabel;
        backButtonStartDrawableResId = b.backButtonStartDrawableResId;
        backButtonVisible = b.backButtonVisible;
    }

    public static class Builder {
        private CharSequence title;
        private CharSequence backButtonLabel;
        private int backButtonStartDrawableResId;
        private boolean backButtonVisible = true;

        public Builder(Context context) {
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setBackButtonLabel(CharSequence label) {
            this.backButtonLabel = label;
            return this;
        }

        public Builder setBackButtonStartDrawableResId(int resId) {
            this.backButtonStartDrawableResId = resId;
            return this;
        }

        public Builder setBackButtonVisible(boolean visible) {
            this.backButtonVisible = visible;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(this);
        }
    }
}

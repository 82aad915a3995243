// Stand-in for the Android Material Stepper library, which no registry serves: shows the adapter's
// steps one at a time, with a back button and a next / complete button.
package com.stepstone.stepper;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class StepperLayout extends LinearLayout {

    private static final String TAG = "com.stepstone.stepper.step";
    /**
     * Back, next and complete carry fixed Portuguese labels here, whereas the library takes them
     * from its string resources and lets each step's view model also override the next / complete
     * label.
     */
    private static final String BACK = "Voltar", NEXT = "Próximo", COMPLETE = "Concluir";

    private final TextView title;
    private final FrameLayout container;
    private final Button backButton;
    private final Button nextButton;
    private AbstractFragmentStepAdapter adapter;
    private Fragment[] steps;
    private int current = -1;
    /** The shown step, until its onSelected has been called (once its view exists). */
    private Fragment awaitingSelection;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setVisibility(GONE);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(context);
        backButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        nextButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        bar.addView(backButton);
        bar.addView(new View(context), new LayoutParams(0, 0, 1));
        bar.addView(nextButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        backButton.setOnClickListener(v -> back());
        nextButton.setOnClickListener(v -> proceed());
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        steps = new Fragment[adapter.getCount()];
        current = -1;
        FragmentManager fm = adapter.getFragmentManager();
        // Steps restored from an earlier instance of the activity sat in another container.
        FragmentTransaction stale = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (TAG.equals(f.getTag())) stale.remove(f);
        }
        stale.commitNowAllowingStateLoss();
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f == awaitingSelection) select();
            }
        }, false);
        show(0);
    }

    /**
     * What the next / complete button does: the step must verify, then a blocking step decides.
     */
    public void proceed() {
        if (current < 0) return;
        Step step = (Step) steps[current];
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            return;
        }
        boolean last = current == steps.length - 1;
        if (step instanceof BlockingStep) {
            if (last) ((BlockingStep) step).onCompleteClicked(new OnCompleteClickedCallback());
            else ((BlockingStep) step).onNextClicked(new OnNextClickedCallback(current));
        } else if (!last) {
            show(current + 1);
        }
    }

    private void back() {
        Step step = (Step) steps[current];
        OnBackClickedCallback callback = new OnBackClickedCallback(current);
        if (step instanceof BlockingStep) ((BlockingStep) step).onBackClicked(callback);
        else callback.goToPrevStep();
    }

    private void show(int position) {
        if (position < 0 || position >= steps.length || position == current) return;
        FragmentTransaction t = adapter.getFragmentManager().beginTransaction();
        if (current >= 0) t.hide(steps[current]);
        if (steps[position] == null) {
            steps[position] = (Fragment) adapter.createStep(position);
            t.add(container.getId(), steps[position], TAG);
        } else {
            t.show(steps[position]);
        }
        current = position;
        awaitingSelection = steps[position];

        StepViewModel model = adapter.getViewModel(position);
        title.setText(model.title);
        title.setVisibility(model.title == null || model.title.length() == 0 ? GONE : VISIBLE);
        backButton.setText(model.backButtonLabel != null ? model.backButtonLabel : BACK);
        // A builder left at its default gives no icon here, whereas the library's builder defaults
        // to its own back chevron.
        backButton.setCompoundDrawablesRelativeWithIntrinsicBounds(Math.max(model.backButtonStartDrawableResId, 0), 0, 0, 0);
        backButton.setVisibility(model.backButtonVisible ? VISIBLE : INVISIBLE);
        nextButton.setText(position == steps.length - 1 ? COMPLETE : NEXT);

        t.commitNowAllowingStateLoss();
        if (awaitingSelection != null && awaitingSelection.getView() != null) select();
    }

    private void select() {
        Step step = (Step) awaitingSelection;
        awaitingSelection = null;
        step.onSelected();
    }

    public class OnNextClickedCallback {
        private final int from;

        OnNextClickedCallback(int from) {
            this.from = from;
        }

        public void goToNextStep() {
            show(from + 1);
        }
    }

    public class OnBackClickedCallback {
        private final int from;

        OnBackClickedCallback(int from) {
            this.from = from;
        }

        public void goToPrevStep() {
            show(from - 1);
        }
    }

    public class OnCompleteClickedCallback {
        /**
         * The last step is done: no caller listens for the stepper's completion, so nothing follows.
         */
        public void complete() {
        }
    }
}

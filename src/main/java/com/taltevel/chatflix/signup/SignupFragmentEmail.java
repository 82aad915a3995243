/*
 * Runs the email step of the signup stepper. The input type, a hint string resource and a key come
 * from the arguments bundle and configure the field and its floating label. Only when the key is
 * "email" does a keyboard Next, Done or hardware Enter call triggerNext on the hosting SignupVC.
 * That in turn reaches onNextClicked, which checks the text with Helper.isValidEmail. A valid
 * address is stored on the activity for the later signup call before the stepper advances; an
 * invalid one shakes the field.
 */
package com.taltevel.chatflix.signup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.google.android.material.textfield.TextInputLayout;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

public class SignupFragmentEmail extends Fragment
    implements BlockingStep {
    private TextView email_check;
    private EditText input;
    private String key_string;

    public static String CURRENT_STEP_POSITION_KEY = "current_step_position";
    public static String INPUT_TYPE = "input_type";
    public static String INPUT_HINT = "input_hint";
    public static String KEY = "key";

    public SignupFragmentEmail() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step_email, container, false);

        Bundle args = getArguments();
        // Reads the step position and discards it; nothing here depends on it.
        args.getInt(CURRENT_STEP_POSITION_KEY);
        int inputType = args.getInt(INPUT_TYPE);
        // Holds a string resource id, passed to the int overload of setHint.
        int inputHint = args.getInt(INPUT_HINT);
        key_string = args.getString(KEY);

        input = v.findViewById(R.id.input);

        TextInputLayout label = v.findViewById(R.id.label);

        input.setInputType(inputType);
        input.setHint(inputHint);
        // Copies the resolved hint onto the TextInputLayout so the floating label shows the same
        // text.
        label.setHint(input.getHint());


        input.setImeActionLabel(getString(R.string.next), KeyEvent.KEYCODE_ENTER);

        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // Throws NullPointerException if the bundle lacks KEY. For any other key the field keeps
        // the keyboard's default action handling.
        if (key_string.equals("email")) {
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // A null event means a soft keyboard action. A non-null event with IME_NULL
                    // means a hardware Enter.
                    if (event == null) {
                        if(actionId == EditorInfo.IME_ACTION_NEXT||actionId == EditorInfo.IME_ACTION_DONE) {
                            ((SignupVC) requireActivity()).triggerNext();
                            handled = true;
                        }
                    }
                    else if (actionId == EditorInfo.IME_NULL) {
                        // Only the key-down event advances; the matching key-up is consumed as well
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            ((SignupVC) requireActivity()).triggerNext();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSelected() {
        // Takes focus when the stepper selects this step, not when the view is created.
        input.requestFocus();
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    private void showEmailNotValid() {
        email_check.setText(getString(R.string.NOT_AVAILABLE_EMOJI));
    }

    private void showEmailValid() {
        email_check.setText(getString(R.string.AVAILABLE_EMOJI));
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {
    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {
        // Checks the text exactly as typed, with no trimming, and the same untrimmed string is
        // stored on the activity.
        if (Helper.isValidEmail(input.getText().toString())) {
            ((SignupVC) requireActivity()).email = input.getText().toString();
            // goToNextStep is called only after email is set, so later steps always see the
            // validated value.
            callback.goToNextStep();
        } else {
            // An invalid address gets a shake animation and the stepper stays on this step.
            input.startAnimation(Helper.shakeError());
        }
    }

    @Override
    public void onBackClicked(@NonNull StepperLayout.OnBackClickedCallback callback) {
        // Back returns to the previous step in the stepper.
        callback.goToPrevStep();
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        return null;
    }

}

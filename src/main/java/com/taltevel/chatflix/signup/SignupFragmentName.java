/*
 * Runs the name step of the signup stepper, and pressing Back here closes the whole activity. The
 * arguments bundle sets the field's input type and hint. The key "name" turns on keyboard Next,
 * Done and Enter handling plus a live indicator beside the field. Both the indicator and
 * onNextClicked trim the text and accept it only when more than two characters remain. On
 * acceptance the trimmed name goes to the hosting SignupVC, the soft keyboard is hidden and the
 * stepper advances. Otherwise the field shakes.
 */
package com.taltevel.chatflix.signup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

public class SignupFragmentName extends Fragment
        implements BlockingStep {
    private TextView username_check;
    private EditText input;
    private String key_string;

    public static String CURRENT_STEP_POSITION_KEY = "current_step_position";
    public static String INPUT_TYPE = "input_type";
    public static String INPUT_HINT = "input_hint";
    public static String KEY = "key";

    public SignupFragmentName() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step_name, container, false);

        Bundle args = getArguments();
        // Reads the step position and discards it.
        args.getInt(CURRENT_STEP_POSITION_KEY);
        int inputType = args.getInt(INPUT_TYPE);
        int inputHint = args.getInt(INPUT_HINT);
        key_string = args.getString(KEY);

        input = v.findViewById(R.id.input);

        TextInputLayout label = v.findViewById(R.id.label);

        input.setInputType(inputType);
        input.setHint(inputHint);
        // Masks the characters only when the argument equals this exact int; any other input type
        // keeps the default display.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the resolved hint on the TextInputLayout label.
        label.setHint(input.getHint());

        input.setImeActionLabel(getString(R.string.next), KeyEvent.KEYCODE_ENTER);

        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        if (key_string.equals("name")) {
            // username_check is looked up only in this branch. The show methods that use it are
            // called only from the watcher added below, which also exists only in this branch.
            username_check = v.findViewById(R.id.username_check);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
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
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the field rather than s and trims it first. "ab " trims to 2
                    // characters and shows not-valid; "abc" shows valid.
                    String sName = Helper.removeStartEndSpaces(input.getText().toString());
                    // The same more-than-two rule as onNextClicked, so the indicator matches what
                    // Next will accept.
                    if (sName.length() > 2) {
                        showNameValid();
                    } else {
                        showNameNotValid();
                    }
                }

                @Override
                public void afterTextChanged(Editable mEdit) {

                }
            });
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void showNameNotValid() {
        username_check.setText(getString(R.string.NOT_AVAILABLE_EMOJI));
    }

    private void showNameValid() {
        username_check.setText(getString(R.string.AVAILABLE_EMOJI));
    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {
        // Trimmed as in the live check: " ab " has 2 characters and does not pass here.
        String sName = Helper.removeStartEndSpaces(input.getText().toString());
        if (sName.length() > 2) {
            ((SignupVC) requireActivity()).name = sName;
            // Hides the soft keyboard before advancing so it does not stay open over the next
            // step.
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // getView() must be non-null here, which holds while the step is shown.
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            callback.goToNextStep();
        }
        else {
            // A rejected name gets a shake animation and the stepper does not move.
            input.startAnimation(Helper.shakeError());
        }
    }

    @Override
    public void onBackClicked(@NonNull StepperLayout.OnBackClickedCallback callback) {
        // Back finishes the activity instead of calling goToPrevStep, so leaving this step ends
        // signup.
        requireActivity().finish();
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        return null;
    }

    @Override
    public void onSelected() {
        // Focus moves to the field each time the stepper selects this step.
        input.requestFocus();
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {

    }

    @Override
    public void onError(@NonNull VerificationError error) {

    }
}

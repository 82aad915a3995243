/*
 * Runs the last signup step, where the user types a code into a masked field and the app confirms
 * the account and logs in. The keyboard's Done action or a hardware Enter calls triggerNext on the
 * hosting SignupVC, and that leads to onCompleteClicked. That method sends the digits, together
 * with the hash_user_id the password step stored on the activity, to
 * AccountManager.confirmAccountWithCodeAndLogin. A loading HUD covers the request and is closed in
 * onDoneBefore. Success hands off to the activity's dismissAndLogin, and failure shows an alert.
 */
package com.taltevel.chatflix.signup;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.managers.AccountManager;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import org.json.JSONObject;

public class SignupFragmentConfirmCode extends Fragment
        implements BlockingStep {
    private MaskedEditText input;
    /**
     * Read from the arguments in onCreateView; nothing else in this class uses it.
     */
    private String key_string;

    /**
     * Argument keys with the same string values as in the other signup step classes, so the same
     * bundle layout fits every step.
     */
    public static String CURRENT_STEP_POSITION_KEY = "current_step_position";
    public static String INPUT_TYPE = "input_type";
    public static String INPUT_HINT = "input_hint";
    public static String KEY = "key";

    public SignupFragmentConfirmCode() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step_code, container, false);

        // getArguments() must be non-null here, or this line throws NullPointerException.
        key_string = getArguments().getString(KEY);

        input = v.findViewById(R.id.code_input);

        // Sets the label the soft keyboard shows for its action key. The Done option below makes
        // that action arrive as IME_ACTION_DONE.
        input.setImeActionLabel(getString(R.string.confirm_code), KeyEvent.KEYCODE_ENTER);

        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Soft keyboard actions arrive with a null event. A hardware Enter arrives as
                // IME_NULL with a KeyEvent, handled in the branch below.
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

        // Focuses the code field as soon as the view is built, so typing goes straight into it.
        input.requestFocus();

        return v;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    /**
     * Shows a HUD, then waits for the asynchronous AccountManager call. Every outcome reaches
     * onDoneBefore, which closes the HUD; onSuccess and onError only act while the fragment is
     * still added.
     */
    private void confirmAccountWithCodeThenLogin(String code, String hash_user_id, Context context, AlanCall.OnAlanCallCompletion callback) {
        KProgressHUD hud = Helper.showLoading("","", getContext());
        AccountManager.confirmAccountWithCodeAndLogin(code, hash_user_id, context, new AlanCall.OnAlanCallCompletion() {
            // A response that arrives after the fragment has been detached has no screen to go to.
            @Override
            public void onSuccess(JSONObject json) {
                if (isAdded()) ((SignupVC) requireActivity()).dismissAndLogin();
            }
            @Override public void onError(String errorJsonMessage) {
                if (isAdded()) Helper.alert(getString(R.string.error), errorJsonMessage, getString(R.string.close), getContext());
            }
            @Override
            public void onDoneBefore() {
                // Runs the interface's default onDoneBefore before closing this HUD.
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hud.dismiss();
            }
        });
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {
        // getRawText gives the text without the mask's fixed characters, and Helper.onlyNumbers
        // reduces it further before it is sent.
        confirmAccountWithCodeThenLogin(Helper.onlyNumbers(input.getRawText()), ((SignupVC) requireActivity()).hash_user_id, getContext(), null);
    }

    /**
     * Advancing from this step goes through onCompleteClicked. This method never calls the
     * callback, so a Next press leaves the stepper where it is.
     */
    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {

    }

    @Override
    public void onBackClicked(@NonNull StepperLayout.OnBackClickedCallback callback) {
        callback.goToPrevStep();
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        // Returns no error so the stepper always lets the click through; the real checks live in
        // the BlockingStep click handlers.
        return null;
    }

}

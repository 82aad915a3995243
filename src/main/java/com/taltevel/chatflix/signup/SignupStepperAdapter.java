package com.taltevel.chatflix.signup;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import androidx.annotation.IntRange;
import androidx.fragment.app.FragmentManager;

import com.taltevel.chatflix.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Builds the five signup steps in order: name, picture, email, password and confirmation code.
 * Each gets its position and the key its value is stored under.
 */
public class SignupStepperAdapter extends AbstractFragmentStepAdapter {

    public SignupStepperAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {

        // Positions 0 to 4 match getCount. Any other position falls through to a copy of the name
        // step.
        switch (position) {
            case 0:
                final SignupFragmentName signupFragmentName = new SignupFragmentName();
                Bundle b1 = new Bundle();
                b1.putInt(SignupFragmentName.CURRENT_STEP_POSITION_KEY, position);
                b1.putInt(SignupFragmentName.INPUT_TYPE, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                b1.putInt(SignupFragmentName.INPUT_HINT, R.string.name);
                b1.putString(SignupFragmentName.KEY, "name");
                signupFragmentName.setArguments(b1);
                return signupFragmentName;
            case 1:
                final SignupFragmentPicture signupFragmentPicture = new SignupFragmentPicture();
                Bundle b7 = new Bundle();
                b7.putInt(SignupFragmentPicture.CURRENT_STEP_POSITION_KEY, position);
                // "pic" becomes the key the picture step passes to SignupVC.storeBitmap.
                b7.putString(SignupFragmentPicture.KEY, "pic");
                signupFragmentPicture.setArguments(b7);
                return signupFragmentPicture;

            case 2:
                final SignupFragmentEmail signupFragmentEmail = new SignupFragmentEmail();
                Bundle b3 = new Bundle();
                b3.putInt(SignupFragmentEmail.CURRENT_STEP_POSITION_KEY, position);
                b3.putInt(SignupFragmentEmail.INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                b3.putInt(SignupFragmentEmail.INPUT_HINT, R.string.email);
                b3.putString(SignupFragmentEmail.KEY, "email");
                signupFragmentEmail.setArguments(b3);
                return signupFragmentEmail;

            case 3:
                final SignupFragmentPassword signupFragmentPassword = new SignupFragmentPassword();
                Bundle b4 = new Bundle();
                // This bundle uses SignupFragmentEmail's key constants. Renaming those constants
                // changes which keys the password step receives.
                b4.putInt(SignupFragmentEmail.CURRENT_STEP_POSITION_KEY, position);
                b4.putInt(SignupFragmentEmail.INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_PASSWORD);
                b4.putInt(SignupFragmentEmail.INPUT_HINT, R.string.password);
                b4.putString(SignupFragmentEmail.KEY, "password");
                signupFragmentPassword.setArguments(b4);
                return signupFragmentPassword;

            case 4:
                final SignupFragmentConfirmCode signupFragmentConfirmCode = new SignupFragmentConfirmCode();
                Bundle b5 = new Bundle();
                b5.putInt(SignupFragmentConfirmCode.CURRENT_STEP_POSITION_KEY, position);
                // Restricts the code entry to numbers.
                b5.putInt(SignupFragmentConfirmCode.INPUT_TYPE, InputType.TYPE_CLASS_NUMBER);
                b5.putInt(SignupFragmentConfirmCode.INPUT_HINT, R.string.confirm_code);
                b5.putString(SignupFragmentConfirmCode.KEY, "code");
                signupFragmentConfirmCode.setArguments(b5);
                return signupFragmentConfirmCode;

            // Only reached for positions outside 0 to 4. It returns a duplicate name step rather
            // than null.
            default:
                final SignupFragmentName signupFragmentName0 = new SignupFragmentName();
                Bundle b10 = new Bundle();
                b10.putInt(SignupFragmentName.CURRENT_STEP_POSITION_KEY, position);
                b10.putInt(SignupFragmentName.INPUT_TYPE, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                b10.putInt(SignupFragmentName.INPUT_HINT, R.string.name);
                b10.putString(SignupFragmentName.KEY, "name");
                signupFragmentName0.setArguments(b10);
                return signupFragmentName0;
        }

    }

    @Override
    public StepViewModel getViewModel(@IntRange(from = 0) int position) {
        // Every step gets an empty title.
        StepViewModel.Builder builder = new StepViewModel.Builder(context)
                .setTitle("");

        if (position == 0) {
            // The first step's back button cancels the signup:
            builder.setBackButtonLabel(context.getString(R.string.cancel));
            builder.setBackButtonStartDrawableResId(-1);
            builder.setBackButtonVisible(true);
        }

        return builder.create();
    }

    @Override
    public int getCount() {
        // This must match the cases in createStep. A larger count without new cases adds extra
        // name steps.
        return 5;
    }
}

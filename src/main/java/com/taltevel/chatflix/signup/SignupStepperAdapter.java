/*
 * Supplies the five signup steps to a StepperLayout, in this order: name, picture, email, password
 * and confirmation code. createStep makes a fragment for each position and gives it an arguments
 * bundle holding the position and a storage key, plus an input type and a hint resource for the
 * text steps. getCount fixes the number of steps, and getViewModel gives every step an empty
 * title; only the first step gets a Cancel-labelled back button.
 */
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

public class SignupStepperAdapter extends AbstractFragmentStepAdapter {

    public SignupStepperAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {

        // The case number is also the step's order on screen, so moving a case here reorders the
        // signup flow.
        switch (position) {
            case 0:
                final SignupFragmentName signupFragmentName = new SignupFragmentName();
                Bundle nameArguments = new Bundle();
                nameArguments.putInt(SignupFragmentName.CURRENT_STEP_POSITION_KEY, position);
                // The two InputType flags are OR-ed into one int that the name fragment reads
                // under INPUT_TYPE.
                nameArguments.putInt(SignupFragmentName.INPUT_TYPE, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                nameArguments.putInt(SignupFragmentName.INPUT_HINT, R.string.name);
                // Each step carries the key its collected value is stored under in the activity.
                nameArguments.putString(SignupFragmentName.KEY, "name");
                signupFragmentName.setArguments(nameArguments);
                return signupFragmentName;
            case 1:
                final SignupFragmentPicture signupFragmentPicture = new SignupFragmentPicture();
                Bundle pictureArguments = new Bundle();
                pictureArguments.putInt(SignupFragmentPicture.CURRENT_STEP_POSITION_KEY, position);
                // "pic" turns into key_string in SignupFragmentPicture, and then into SignupVC's
                // bitmapKey through storeBitmap.
                pictureArguments.putString(SignupFragmentPicture.KEY, "pic");
                signupFragmentPicture.setArguments(pictureArguments);
                return signupFragmentPicture;

            case 2:
                final SignupFragmentEmail signupFragmentEmail = new SignupFragmentEmail();
                Bundle emailArguments = new Bundle();
                emailArguments.putInt(SignupFragmentEmail.CURRENT_STEP_POSITION_KEY, position);
                emailArguments.putInt(SignupFragmentEmail.INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailArguments.putInt(SignupFragmentEmail.INPUT_HINT, R.string.email);
                emailArguments.putString(SignupFragmentEmail.KEY, "email");
                signupFragmentEmail.setArguments(emailArguments);
                return signupFragmentEmail;

            case 3:
                final SignupFragmentPassword signupFragmentPassword = new SignupFragmentPassword();
                Bundle passwordArguments = new Bundle();
                passwordArguments.putInt(SignupFragmentPassword.CURRENT_STEP_POSITION_KEY, position);
                passwordArguments.putInt(SignupFragmentPassword.INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordArguments.putInt(SignupFragmentPassword.INPUT_HINT, R.string.password);
                passwordArguments.putString(SignupFragmentPassword.KEY, "password");
                signupFragmentPassword.setArguments(passwordArguments);
                return signupFragmentPassword;

            case 4:
                final SignupFragmentConfirmCode signupFragmentConfirmCode = new SignupFragmentConfirmCode();
                Bundle codeArguments = new Bundle();
                codeArguments.putInt(SignupFragmentConfirmCode.CURRENT_STEP_POSITION_KEY, position);
                codeArguments.putInt(SignupFragmentConfirmCode.INPUT_TYPE, InputType.TYPE_CLASS_NUMBER);
                codeArguments.putInt(SignupFragmentConfirmCode.INPUT_HINT, R.string.confirm_code);
                codeArguments.putString(SignupFragmentConfirmCode.KEY, "code");
                signupFragmentConfirmCode.setArguments(codeArguments);
                return signupFragmentConfirmCode;

            // Any position outside 0 to 4 gets another name step with the same arguments as case
            // 0.
            default:
                final SignupFragmentName signupFragmentName0 = new SignupFragmentName();
                Bundle defaultArguments = new Bundle();
                defaultArguments.putInt(SignupFragmentName.CURRENT_STEP_POSITION_KEY, position);
                defaultArguments.putInt(SignupFragmentName.INPUT_TYPE, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                defaultArguments.putInt(SignupFragmentName.INPUT_HINT, R.string.name);
                defaultArguments.putString(SignupFragmentName.KEY, "name");
                signupFragmentName0.setArguments(defaultArguments);
                return signupFragmentName0;
        }

    }

    @Override
    public StepViewModel getViewModel(@IntRange(from = 0) int position) {
        // Every step gets an empty title; only position 0 changes the back button.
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
        // This count must match the cases in createStep. For example, returning 6 would make
        // position 5 fall to the default branch and show a second name step.
        return 5;
    }
}

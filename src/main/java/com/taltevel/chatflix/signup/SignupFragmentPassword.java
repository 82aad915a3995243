/*
 * Runs the password step, which submits the signup. onNextClicked checks that the trimmed password
 * has more than two characters and stores it on the hosting SignupVC. It then shows a terms
 * dialog; on agreement the activity's bitmap is uploaded through ChunksUploader under a progress
 * HUD. A successful upload stores the media id, then AccountManager.signUp sends the name, email,
 * media id and password held on the activity. Success stores hash_user_id for the confirm-code
 * step and advances the stepper. Declining the terms offers a retry, which starts the dialog
 * again.
 */
package com.taltevel.chatflix.signup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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
import com.taltevel.chatflix.communications.MultipartRequest;
import com.taltevel.chatflix.communications.chunksuploader.ChunksUploader;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.Media;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.AuthManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class SignupFragmentPassword extends Fragment
    implements BlockingStep {
    private TextView password_check;
    private EditText input;
    private String key_string;

    public static String CURRENT_STEP_POSITION_KEY = "current_step_position";
    public static String INPUT_TYPE = "input_type";
    public static String INPUT_HINT = "input_hint";
    public static String KEY = "key";

    public SignupFragmentPassword() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.step_password, container, false);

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
        // Masks the characters only when the input type argument equals this exact int.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        label.setHint(input.getHint());

        // Sets the soft keyboard's action label; no editor action listener is attached in this
        // step.
        input.setImeActionLabel(getString(R.string.next), KeyEvent.KEYCODE_ENTER);

        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        return v;
    }

    /**
     * Trims before counting: "  ab " becomes "ab", length 2, and fails; "abc" passes.
     */
    private boolean isPasswordValid() {
        String password = Helper.removeStartEndSpaces(input.getText().toString());
        return password.length() > 2;
    }

    private void showPasswordNotValid() {
        password_check.setText(getString(R.string.NOT_AVAILABLE_EMOJI));
    }

    private void showPasswordValid() {
        password_check.setText(getString(R.string.AVAILABLE_EMOJI));
    }

    /**
     * Shows three choices. Agree calls onYes, and Deny calls onNo. Read opens the link from
     * R.string.eula_link through an ACTION_VIEW intent and calls neither, so the user must press
     * Next again to see the dialog.
     */
    private void askToAcceptTerms(Helper.YesNoCompletion completion) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireContext());
        dialogBuilder.setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_text)
                .setPositiveButton(R.string.agreement_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        completion.onYes();
                    }
                })
                .setNeutralButton(R.string.agreement_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String url = requireActivity().getString(R.string.eula_link);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.agreement_deny, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        completion.onNo();
                    }
                });
        // Create the AlertDialog object and show it
        dialogBuilder.create().show();
    }

    /**
     * Holds the HUD through a WeakReference, and onDoneBefore closes it after either outcome.
     */
    private void signUpThenGoToConfirmCode(final StepperLayout.OnNextClickedCallback callback) {
        KProgressHUD hud = Helper.showLoading("","", getContext());
        WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        // Every argument comes from the activity, so media_id must already be set by the upload's
        // onSuccess before this runs.
        AccountManager.signUp(((SignupVC) requireActivity()).name, ((SignupVC) requireActivity()).email, ((SignupVC) requireActivity()).media_id, ((SignupVC) requireActivity()).password, requireContext(), new AuthManager.OnSignUpCompletion() {
            @Override
            public void onSuccess(String hashUserId) {
                ((SignupVC) requireActivity()).hash_user_id = hashUserId;
                callback.goToNextStep();
            }

            @Override
            public void onError(String errorMessage) {
                Helper.alert(getString(R.string.error), errorMessage, getString(R.string.close), getContext());
            }

            @Override
            public void onDoneBefore() {
                // Runs the interface's default onDoneBefore, then closes the loading HUD.
                AuthManager.OnSignUpCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    private void uploadPictureThenSignUp(final StepperLayout.OnNextClickedCallback callback) {
        // The upload starts only after the user agrees to the terms; the signup request follows
        // inside the upload's success callback.
        askToAcceptTerms(new Helper.YesNoCompletion() {
            @Override
            public void onYes() {
                // A determinate HUD with range 0 to 100, filled by the progress listener below.
                KProgressHUD hud = KProgressHUD.create(requireActivity())
                        .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setLabel(getString(R.string.uploading))
                        .setMaxProgress(100)
                        .show();

                WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

                ChunksUploader.getInstance().startChunkUploadForImage(((SignupVC) requireActivity()).getBitmap(), getContext(), new ChunksUploader.OnMediaUploadCompletion() {
                    @Override
                    public void onSuccess(Media media) {
                        // media_id must be set before signUpThenGoToConfirmCode runs, because
                        // signUp reads it from the activity. If getId throws JSONException, signup
                        // never starts and the error is shown.
                        try {
                            ((SignupVC) requireActivity()).media_id =  media.getId();
                            // Signup starts only after media_id is assigned; if getId throws,
                            // signup does not start and the error is shown.
                            signUpThenGoToConfirmCode(callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Helper.alert(getString(R.string.error), e.getMessage(), getString(R.string.close), getContext());
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Helper.alert(getString(R.string.error), errorMessage, getString(R.string.close), getContext());
                    }

                    @Override
                    public void onDoneBefore() {
                        ChunksUploader.OnMediaUploadCompletion.super.onDoneBefore();
                        // Closes the upload HUD after success or error; the signup call then shows
                        // its own loading HUD.
                        hudRef.get().dismiss();
                    }
                }, new MultipartRequest.MultipartProgressListener() {
                    @Override
                    public void transferred(long transferred, long fileSize, float progress) {
                        // Scales the progress fraction to the HUD range: a progress of 0.42
                        // becomes 42.
                        hudRef.get().setProgress((int) (100 * progress));
                    }
                });
            }

            @Override
            public void onNo() {
                // Try again calls uploadPictureThenSignUp, which shows the terms dialog again.
                // Cancel does nothing, so the user stays on this step.
                Helper.dialogBox(requireActivity().getString(R.string.agreement_denied), requireActivity().getString(R.string.agreement_denied_response), requireActivity().getString(R.string.try_again), requireActivity().getString(R.string.cancel), new Helper.YesNoCompletion() {
                    @Override
                    public void onYes() {
                        uploadPictureThenSignUp(callback);
                    }

                    @Override
                    public void onNo() {

                    }
                }, requireContext());
            }
        });
    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {
        if (isPasswordValid()) {
            ((SignupVC) requireActivity()).password = input.getText().toString();
            uploadPictureThenSignUp(callback);
        } else {
            // A short password gets a shake animation and nothing is sent.
            input.startAnimation(Helper.shakeError());
        }
    }

    @Override
    public void onBackClicked(@NonNull StepperLayout.OnBackClickedCallback callback) {
        // Back returns to the previous step.
        callback.goToPrevStep();
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        // Returns no error; the checks are in onNextClicked.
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

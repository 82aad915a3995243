/*
 * Provides the signup step where the user picks a profile picture, previews it, and hands it to
 * the hosting activity. The button opens ImagePicker; onActivityResult shows the returned image,
 * decodes and resizes it into picture, and only then marks the step as done. onNextClicked keeps
 * the stepper in place until a pick has succeeded, then passes picture to SignupVC.storeBitmap
 * under the key from the arguments bundle. onCreateView must run before the other callbacks,
 * because it finds the views, reads that key and resets the done flag.
 */
package com.taltevel.chatflix.signup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.utils.ImageUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.IOException;
import java.util.ArrayList;

public class SignupFragmentPicture extends Fragment implements BlockingStep {

    /**
     * Argument keys that SignupStepperAdapter writes into this fragment's bundle before it is
     * shown.
     */
    public static String CURRENT_STEP_POSITION_KEY = "current_step_position";
    public static String KEY = "key";
    /**
     * Request code that onRequestPermissionsResult matches, and that the rationale dialog reuses
     * when it asks again.
     */
    private static final int ALL_PERMISSIONS_RESULT = 107;
    private static final int IMAGE_RESULT = 200;
    private ArrayList<String> permissionsToRequest;
    private String key_string;
    /**
     * The resized bitmap from the last successful pick; onNextClicked sends it to the activity.
     */
    private Bitmap picture;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    private ImageButton button;
    private ImageView image;
    /**
     * Gate for onNextClicked: it is false after every onCreateView and becomes true only once a
     * picked image has been decoded without an IOException.
     */
    private Boolean hasAddedImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.step_picture, container, false);
        final SignupFragmentPicture fragment = this;

        button = view.findViewById(R.id.imageButton);
        image = view.findViewById(R.id.image);

        // A recreated view starts out not done, so the user has to pick again even though picture
        // still holds the older bitmap.
        this.hasAddedImage = false;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Launch the image picker with a square crop.
                ImagePicker.with(fragment).cropSquare().compress(1024).maxResultSize(1080, 1080).start();

            }
        });

        // Relies on the bundle the adapter sets; key_string becomes "pic" for this step and is
        // later used as the activity's bitmap key.
        final Bundle arguments = getArguments();
        arguments.getInt(CURRENT_STEP_POSITION_KEY);
        key_string = arguments.getString(KEY);

        return view;
    }

    /**
     * When hasRuntimePermissions is false, this reports the permission as granted without asking.
     * As written, hasRuntimePermissions always returns true, so the activity is always asked.
     */
    private boolean hasPermission(String permission) {
        if (hasRuntimePermissions()) {
            return (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    private boolean hasRuntimePermissions() {
        return true;
    }

    /**
     * OK runs the given listener, while Cancel has a null listener and only closes the dialog.
     */
    private void showMessageOKCancel(int messageId, DialogInterface.OnClickListener okListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(messageId)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, null);
        builder.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chatflix_dialogs_background));
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case ALL_PERMISSIONS_RESULT:
                // Rechecks each requested permission after the system reply. Anything still not
                // granted is appended to permissionsRejected, which is never cleared, so entries
                // build up over repeated requests.
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }

                if (permissionsRejected.size() > 0) {

                    // Only the first rejected permission decides whether to show the rationale.
                    // Its OK button asks again for all rejected ones with the same request code,
                    // so the answer comes back into this method.
                    if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                        showMessageOKCancel(R.string.agreement_text_chatflix,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(permissionsRejected.toArray(
                                                new String[permissionsRejected.size()]),
                                                ALL_PERMISSIONS_RESULT);
                                    }
                                });
                    }
                }

                break;

        }
    }


    /**
     * Returns, in their original order, the entries of wanted that are not granted right now; an
     * empty input gives an empty list.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();

        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK is treated as an image pick, whatever requestCode it came with.
        if (resultCode == Activity.RESULT_OK) {

            Uri imageURI = data.getData();
            try {
                // The preview is set before decoding. If decodeBitmap throws, the step does not
                // count as done by this pick and picture keeps its previous value.
                button.setAlpha(1.0f);
                image.setImageURI(imageURI);
                image.setBackgroundColor(getResources().getColor(R.color.systemGray3, requireActivity().getTheme()));
                // Decodes the full image from the content URI and stores Helper.resize's output
                // with 1800 by 1800 as the limits.
                Bitmap original = ImageUtils.decodeBitmap(requireActivity().getContentResolver(), imageURI);
                this.picture = Helper.resize(original, 1800, 1800);
                this.hasAddedImage = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(getActivity(), ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Task Cancelled", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public VerificationError verifyStep() {
        // Returning null lets the stepper treat the step as valid, so the real blocking is done in
        // onNextClicked.
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(@NonNull VerificationError verificationError) {

    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {
        // Shakes the preview and returns without calling the callback, which keeps the stepper on
        // this step.
        if (this.hasAddedImage == false) {
            image.startAnimation(Helper.shakeError());
            return;
        }

        // The host must be SignupVC, or this cast throws ClassCastException.
        SignupVC signup_vc = (SignupVC) requireActivity();

        // Hand the image to the activity:
        signup_vc.storeBitmap(key_string, this.picture);
        callback.goToNextStep();
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {
        callback.complete();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        callback.goToPrevStep();
    }
}

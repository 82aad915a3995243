/*
 * Shows the signed-in account's profile: name, email, a ticket count, a round avatar and a blurred
 * cover built from the same picture, plus one link section per business the account belongs to.
 * loadData reads the stored account through AccountManager and fills the views, and refresh or a
 * successful server update calls it again. Buttons open dialogs that rename the user, pick and
 * upload a new picture, reset the password, log out or ask to delete the account, each showing a
 * KProgressHUD while the request runs. A picked image is previewed at once, uploaded in chunks,
 * then attached to the account by media ID, after which a local broadcast announces the new
 * avatar.
 */
package com.taltevel.chatflix.tabs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevel.chatflix.Helpers.AlanHelper;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.MainActivity;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.MultipartRequest;
import com.taltevel.chatflix.communications.chunksuploader.ChunksUploader;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.Media;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.utils.ImageUtils;
import com.taltevel.chatflix.utils.InAppBrowsingUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    // -------------------------- lifecycle

    private View rootView;

    /**
     * Picasso target that puts the loaded profile picture into both image views; kept in a field
     * so it stays reachable while Picasso loads into it.
     */
    private Target coverPictureTarget;
    /**
     * Blur for the cover on API 31 and up, created on first use and then shared by every later
     * load and pick.
     */
    private RenderEffect blurEffect;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the insets MainActivity already holds each time the fragment starts, so the
        // padding is right even if no new insets are dispatched to the listener set in
        // onViewCreated.
        updateInsets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        // setupElementsAndButtons and loadData both look views up through rootView, so it must be
        // inflated first.
        setupElementsAndButtons();
        overScrollSetup();
        loadData();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The background layout carries the system bar and cutout padding for the whole screen.
        RelativeLayout backgroundL = view.findViewById(R.id.background);

        ViewCompat.setOnApplyWindowInsetsListener(backgroundL, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.displayCutout() |
                            WindowInsetsCompat.Type.systemBars());

            // only pad when there is a top inset (status bar / cutout)
            if (insets.top > 0) {
                // With no top inset the padding from an earlier pass or from updateInsets is left
                // in place.
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }

            //To prevent further propagation of the insets to any child views, return WindowInsetsCompat.CONSUMED
            return WindowInsetsCompat.CONSUMED;
        });

        // Asks for a fresh insets dispatch so the listener runs once even when the window already
        // has insets.
        ViewCompat.requestApplyInsets(view);
    }

    private void updateInsets() {
        RelativeLayout backgroundL = rootView.findViewById(R.id.background);

        // apply the insets already stored by MainActivity
        Insets insets = ((MainActivity) requireActivity()).insets;
        // Logs the stored insets at error level for every start, including a null value.
        Log.e("updateInsets", insets + "");
        if (insets != null) {
            // Null means MainActivity has no insets yet, and the padding is left to the listener
            // from onViewCreated.
            backgroundL.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }

    }

    private void makePicRound() {
        CardView cardView = rootView.findViewById(R.id.user_pic_frame);
        // Half the shorter side turns the frame into a circle when square, or a pill shape
        // otherwise; e.g. a 120 by 100 px frame gets radius 50.
        cardView.setRadius(Math.min(cardView.getWidth(), cardView.getHeight()) / 2.f);
    }

    public void refresh() {
        loadData();
    }

    // -------------------------- work

    private String token;

    private void setupElementsAndButtons() {
        // Width is still 0 before layout, so the radius is set again whenever window focus
        // changes, once the card has a size; this uses the width alone, not the shorter side.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            CardView cardView = rootView.findViewById(R.id.user_pic_frame);
            cardView.setRadius((float) cardView.getWidth() / 2);
        });

        // Click listeners reach the fragment through a weak reference rather than holding it
        // directly.
        WeakReference<ProfileFragment> thisRef = new WeakReference<>(this);

        Button changeNameB = rootView.findViewById(R.id.changeName);
        Button changePicB = rootView.findViewById(R.id.changePic);
        Button btnLogout = rootView.findViewById(R.id.logOutButton);
        Button btnResetPassword = rootView.findViewById(R.id.resetPassword);
        Button btnDeleteAccount = rootView.findViewById(R.id.deleteAccount);
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askIfDeleteAccount();
            }
        });

        changeNameB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    thisRef.get().openChangeNameDialog();
                } catch (JSONException e) {
                    // The checked JSON error from reading the stored name is rethrown unchecked,
                    // since onClick cannot throw it.
                    throw new RuntimeException(e);
                }
            }
        });

        changePicB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisRef.get().openChangePicture();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogout();
            }
        });

        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openResetPassword();
            }
        });

    }

    /**
     * Adds the overscroll bounce to the profile's ScrollView.
     */
    private void overScrollSetup() {
        ScrollView view = rootView.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(view);
    }

    /**
     * Both image views are looked up in loadData, so they stay null until a user is stored and
     * loadData has run.
     */
    private ImageView coverPic;
    private ImageView authorPic;

    /**
     * Stored account JSON from the last loadData; the rename and delete dialogs read "name" and
     * "email" from it.
     */
    private JSONObject user;

    private void loadData() {


        try {
            // With no stored account, nothing is filled in and the views keep their layout
            // defaults or the values from an earlier load.
            if (!AccountManager.hasUser(requireContext()))
                return;

            int ticketsCount = ChatflixHelper.freePassTicketsCount(requireContext());
            user = AccountManager.user(requireContext());

            // token for "my space" links
            Map<String, String> params = new HashMap<>();
            params.put("login_token", AccountManager.loginToken(getContext()));
            params.put("hash_user_id", AccountManager.hashUserId(getContext()));

            // The encrypted parameter map yields a "token" entry, and only that entry is used
            // here.
            final Map<String, ?> enc_params = SecureDataCommunication.genEncParamsWithToken(params);

            // Saved for the business rows: addBusinessesSectionsIfAny runs later in this method,
            // and its link URLs embed this token, so it must be set first.
            token = (String) enc_params.get("token");

            coverPic = rootView.findViewById(R.id.coverPic);
            authorPic = rootView.findViewById(R.id.author_pic);
            TextView nameTV = rootView.findViewById(R.id.name);
            TextView text1 = rootView.findViewById(R.id.text1);
            TextView text2 = rootView.findViewById(R.id.text2);

            nameTV.setText(user.getString("name"));

            // The email and ticket count are shown behind fixed unicode prefixes; e.g. 3 tickets
            // gives the prefix followed by " x 3".
            String text1String = "\uD83D\uDCE7 " + user.getString("email");
            String text2String = "\uD83C\uDF9F\uFE0F x " + ticketsCount;
            text1.setText(text1String);
            text2.setText(text2String);


            coverPictureTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    authorPic.setImageBitmap(bitmap);
                    // The bitmap is set before the radius is recomputed from the frame's current
                    // size.
                    makePicRound();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (blurEffect == null)
                            blurEffect = RenderEffect.createBlurEffect(25f, 25f, Shader.TileMode.CLAMP);

                        // The cover is hidden while the bitmap and blur are swapped in, then shown
                        // again with both applied.
                        coverPic.setVisibility(View.INVISIBLE);
                        coverPic.setImageBitmap(bitmap);
                        coverPic.setRenderEffect(blurEffect);
                        coverPic.setVisibility(View.VISIBLE);
                    } else {
                        // blur
                        coverPic.setImageBitmap(Helper.fastblur(bitmap, 1, 10));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

            };
            // The account's picture URL is passed through AlanHelper.pic_300 and loaded into the
            // target above; a failed load leaves both image views unchanged.
            Picasso.with(requireContext()).load(AlanHelper.pic_300(user.getString("pic_media_url"))).into(coverPictureTarget);

            addBusinessesSectionsIfAny();

        } catch (JSONException e) {
            // JSON errors, such as a missing "name", "email" or "pic_media_url", are shown to the
            // user in an alert with the message and stack trace.
            Helper.alert(getString(R.string.error), e.getMessage()
                    + "\n" + Arrays.toString(e.getStackTrace()), getString(R.string.ok), requireContext());
        }
    }

    /**
     * Builds one section per entry of the stored businesses array, each needing "name" and
     * "enc_id"; a missing key throws to loadData's alert.
     */
    private void addBusinessesSectionsIfAny() throws JSONException {
        JSONArray businessesArray = AccountManager.userBusinesses(requireContext());

        // With no businesses it returns before the holder is cleared, leaving whatever it already
        // holds.
        if (businessesArray.length() <= 0)
            return;

        LinearLayout businessSectionsHolder = rootView.findViewById(R.id.businessSections);
        // Clearing first keeps repeated loadData calls from stacking duplicate sections.
        businessSectionsHolder.removeAllViews();

        for (int i = 0, l = businessesArray.length(); i < l; i++) {
            JSONObject business = businessesArray.getJSONObject(i);
            addBusinessSection(business.getString("name"), business.getString("enc_id"), businessSectionsHolder);
        }

    }

    // -------------------------- business sections

    public void addBusinessSection(String businessName, String enc_business_id, LinearLayout businessSectionsHolder) {
        // Each section is a grey title followed by a rounded vertical block holding one link row.
        TextView myTitle = generateSectionTitle(businessName);
        myTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.systemGray3));

        LinearLayout myNewSection = new LinearLayout(requireContext());
        myNewSection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The params set just above are read back as LinearLayout params so the 8 dp top margin
        // can be added.
        LinearLayout.LayoutParams sectionParams = (LinearLayout.LayoutParams) myNewSection.getLayoutParams();
        sectionParams.topMargin = Helper.dpToPx(8, requireContext());
        myNewSection.setLayoutParams(sectionParams);
        myNewSection.setOrientation(LinearLayout.VERTICAL);
        myNewSection.setBackgroundResource(R.drawable.grouped_section_round_background);

        // The row's click goes to onOpenLink, which reads the URL from the row's tag.
        Button row = generateRow("\uD83C\uDF93 " + getString(R.string.my_space), onOpenLink);
        // The URL combines the business's encrypted ID with the token saved in loadData, so it
        // carries whatever token the last load produced.
        row.setTag("https://chatflix.com.br/learning/m/myspace/" + enc_business_id + "/?token=" + token + "&has_deep_link=true");
        myNewSection.addView(row);

        // Title and section are added as siblings, in that order, to the holder.
        businessSectionsHolder.addView(myTitle);
        businessSectionsHolder.addView(myNewSection);

    }

    private View generateRowDivider() {
        View divider = new View(requireContext());
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.dpToPx(1, requireContext())));
        divider.setPadding(Helper.dpToPx(12, requireContext()), 0, Helper.dpToPx(12, requireContext()), 0);
        divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.systemGray6));

        return divider;
    }

    /**
     * Builds a flat, 40 dp high full-width button with centred black text, used as a tappable row
     * in a section.
     */
    private Button generateRow(String title, View.OnClickListener onRowClickListener) {
        Button row = new Button(requireContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.dpToPx(40, requireContext())));
        // Clearing the transformation method turns off the button's default all-caps styling, so
        // the title shows as written.
        row.setTransformationMethod(null);
        row.setText(title);
        row.setTextColor(ContextCompat.getColor(requireContext(), R.color.systemBlack));

        row.setBackgroundResource(android.R.color.transparent);
        row.setGravity(Gravity.CENTER);

        // A null listener leaves the row without a click handler.
        if (onRowClickListener != null) {
            row.setOnClickListener(onRowClickListener);
        }


        return row;
    }

    private TextView generateSectionTitle(String title) {
        TextView sectionTitle = new TextView(requireContext());
        sectionTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 25 dp top padding separates the title from the section above it.
        sectionTitle.setPadding(0, Helper.dpToPx(25, requireContext()), 0, 0);
        sectionTitle.setText(title);
        sectionTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        sectionTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.systemBlack));

        return sectionTitle;
    }

    /**
     * Uppercases the first character of each space-separated word and rejoins with single spaces;
     * e.g. "ana  maria" splits into "ana", "", "maria", the empty piece is skipped, and the result
     * is "Ana Maria".
     */
    public static String capitalizeFirstLetterOfEachWord(String input) {
        if (input == null || input.isEmpty()) {
            return input; // Handle null or empty strings
        }

        String[] words = input.split(" ");
        StringBuilder capitalizedString = new StringBuilder();

        for (String word : words) {
            if (word.length() > 0) {
                // Capitalize the first letter and append the rest of the word
                capitalizedString.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }

        // Remove the trailing space
        return capitalizedString.toString().trim();
    }

    // -------------------------- open Links

    private void openChangeNameDialog() throws JSONException {

        // Helper.dialogBoxWithEditTexts takes an array of fields, so the single name field is
        // wrapped in a one-element array.
        EditText[] editTexts = new EditText[1];
        editTexts[0] = new EditText(requireContext());
        editTexts[0].setHint(R.string.user_profile_enter_your_name);
        // Prefilled with the stored name, so an unchanged save sends the current name.
        editTexts[0].setText(user.getString("name"));

        editTexts[0].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        final WeakReference<ProfileFragment> thisRef = new WeakReference<>(this);

        Helper.dialogBoxWithEditTexts(getString(R.string.user_profile_enter_your_name) + ":", null, null, editTexts, getString(R.string.save), getString(R.string.cancel), new Helper.OnYesNoEditTextsDialogCompletion() {
            @Override
            public void onYes(EditText[] editTexts) {
                String name = editTexts[0].getText().toString();
                // Names under 2 characters, including empty input, are refused; "Try again"
                // reopens this dialog and cancel drops the change.
                if (name.length() < 2) {
                    Helper.dialogBox(getString(R.string.too_short_name_title), getString(R.string.too_short_name_description),
                            getString(R.string.try_again), getString(R.string.cancel), new Helper.YesNoCompletion() {
                                @Override
                                public void onYes() {
                                    try {
                                        thisRef.get().openChangeNameDialog();
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                @Override
                                public void onNo() {

                                }
                            }, requireContext());
                } else
                    thisRef.get().changeNameTo(name);
            }

            @Override
            public void onNo() {

            }
        }, requireContext());
    }

    /**
     * Sends the new name to the server and, on success, reloads the profile so the displayed name
     * comes from the stored account.
     */
    private void changeNameTo(String name) {
        KProgressHUD hud = Helper.showLoading("", "", requireContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        final WeakReference<ProfileFragment> thisRef = new WeakReference<>(this);

        AccountManager.updateUserName(name, requireContext(), new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject result) {
                thisRef.get().loadData();
            }

            @Override
            public void onError(String message) {
                Helper.dialogBox(getString(R.string.alert), message, getString(R.string.ok),
                        null, null, requireContext());
            }

            @Override
            public void onDoneBefore() {
                // The HUD is dismissed here rather than in onSuccess or onError.
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    /**
     * Bitmap chosen in the picker, set in onActivityResult before savePicture runs; the upload
     * reads it from this field.
     */
    private Bitmap picture;

    private void openChangePicture() {
        openImagePicker();
    }

    /**
     * The picker is started with this fragment, so its result arrives in this fragment's
     * onActivityResult.
     */
    private void openImagePicker() {
        ImagePicker
                .with(this)
                .cropSquare()    //Crop square image, its same as crop(1f, 1f)
                .compress(1024) //Final image size will be less than 1 MB(Optional)
                .maxResultSize(1080, 1080) //Final image resolution will be less than 1080 x 1080(Optional)
                .start();
    }

    /**
     * Saving a picture is a two-step chain: upload the bitmap, then point the account at the
     * uploaded media.
     */
    private void savePicture() {
        uploadPictureThenUpdateUser();
    }

    /**
     * Second step of the picture save: attaches the uploaded media ID to the account, then reloads
     * the profile and broadcasts "update_avatar".
     */
    private void savePictureWithMediaID(String mediaID) throws JSONException {
        KProgressHUD hud = Helper.showLoading("", "", requireContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        AccountManager.updateProfilePicWithMediaID(mediaID, requireContext(), new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject result) {
                // loadData reloads the picture through Picasso, replacing the local preview set in
                // onActivityResult.
                loadData();
                sendDataToFragment("update_avatar");
            }

            @Override
            public void onError(String message) {
                Helper.alert(getString(R.string.error), message, getString(R.string.close), requireContext());
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    private void uploadPictureThenUpdateUser() {
        // Determinate HUD with a maximum of 100, so progress is sent as a whole percentage.
        KProgressHUD progressHUD = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setLabel(getString(R.string.uploading))
                .setMaxProgress(100)
                .show();

        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(progressHUD);

        ChunksUploader.getInstance().startChunkUploadForImage(picture, requireContext(), new ChunksUploader.OnMediaUploadCompletion() {
            @Override
            public void onSuccess(Media uploadedMedia) {
                try {
                    // Only the media ID of the uploaded file is passed on to the account update.
                    savePictureWithMediaID(uploadedMedia.getId());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(String message) {
                Helper.alert(getString(R.string.error), message, getString(R.string.close), requireContext());
            }

            @Override
            public void onDoneBefore() {
                ChunksUploader.OnMediaUploadCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }

        }, new MultipartRequest.MultipartProgressListener() {
            @Override
            public void transferred(long transferred, long fileLength, float progress) {
                // A progress value of 0.42 becomes 42 out of 100; the cast truncates, so 0.999
                // shows as 99.
                hudRef.get().setProgress((int) (progress * 100));
            }
        });
    }

    /**
     * Asks for confirmation first; only "yes" calls logOut.
     */
    private void openLogout() {
        Helper.dialogBox(getString(R.string.ask_logout_title), getString(R.string.ask_logout_message), getString(R.string.yes)
                , getString(R.string.no), new Helper.YesNoCompletion() {
                    @Override
                    public void onYes() {
                        logOut();
                    }

                    @Override
                    public void onNo() {

                    }
                }, requireContext());
    }

    /**
     * Builds an email field with the launcher icon above it; reset runs only through the dialog's
     * reset button.
     */
    private void openResetPassword() {
        EditText[] editTexts = new EditText[1];
        editTexts[0] = new EditText(getContext());
        editTexts[0].setHint(R.string.enter_email);
        editTexts[0].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.mipmap.ic_launcher);

        Helper.dialogBoxWithEditTexts(getString(R.string.reset_password_title), getString(R.string.reset_password_message),
                imageView, editTexts, getString(R.string.reset), getString(R.string.cancel),
                new Helper.OnYesNoEditTextsDialogCompletion() {
                    @Override
                    public void onYes(EditText[] editTexts) {
                        String email = editTexts[0].getText().toString();
                        requestPasswordResetForEmail(email);
                    }

                    @Override
                    public void onNo() {

                    }
                }, getContext());
    }

    /**
     * Confirmation step before the delete request; "no" does nothing.
     */
    private void askIfDeleteAccount() {
        Helper.dialogBox(getString(R.string.ask_delete_acc_title), getString(R.string.ask_delete_acc_message), getString(R.string.yes)
                , getString(R.string.no), new Helper.YesNoCompletion() {
                    @Override
                    public void onYes() {
                        try {
                            requestDeleteAccount();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onNo() {

                    }
                }, requireContext());
    }

    /**
     * Sends the logout without waiting for a reply, clears the stored login data and tells
     * MainActivity, in that order.
     */
    public void dismissAndLogout() {
        AccountManager.sendLogout(getContext(), null);
        AccountManager.removeLoginData(getContext());
        ((MainActivity) requireActivity()).didLogout();
    }

    /**
     * The delete request uses the email of the stored account, not one typed by the user.
     */
    private void requestDeleteAccount() throws JSONException {
        KProgressHUD hud = Helper.showLoading("", "", requireContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        AccountManager.requestDeleteAccount(user.getString("email"), requireContext(), new AccountManager.OnRequestByEmailCompletion() {
            @Override
            public void onSuccess(String email) {
                // On success the user is told by email and then logged out locally.
                requestDeleteAccountSuccess(email);
            }

            @Override
            public void onError(String message) {
                Helper.alert(getString(R.string.error), message, getString(R.string.close), requireContext());
            }

            @Override
            public void onDoneBefore() {
                AccountManager.OnRequestByEmailCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    /**
     * Both dialog buttons call dismissAndLogout, so the session ends whichever way the dialog is
     * closed.
     */
    private void requestDeleteAccountSuccess(String email) {
        Helper.dialogBox(getString(R.string.ask_delete_acc_title), getString(R.string.ask_delete_acc_success_email_x, email), getString(R.string.ok)
                , null, new Helper.YesNoCompletion() {
                    @Override
                    public void onYes() {
                        dismissAndLogout();
                    }

                    @Override
                    public void onNo() {
                        dismissAndLogout();
                    }
                }, requireContext());
    }

    /**
     * Server logout comes first, and local data is only cleared once the server reports success;
     * an error keeps the user signed in.
     */
    private void logOut() {
        KProgressHUD hud = Helper.showLoading("", "", requireContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<KProgressHUD>(hud);

        AccountManager.sendLogout(getContext(), new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject result) {
                // Login data is removed before MainActivity is told, so the logout handling sees
                // an empty account.
                AccountManager.removeLoginData(getContext());
                ((MainActivity) requireActivity()).didLogout();
            }

            @Override
            public void onError(String message) {
                Helper.alert(getString(R.string.error), message, getString(R.string.close), requireContext());
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                // This dismisses through the local hud variable; the weak reference made above is
                // not used.
                hud.dismiss();
            }
        });
    }

    private void requestPasswordResetForEmail(String email) {
        // Invalid email shows an error whose OK button reopens the reset dialog, and the request
        // is not sent.
        if (!Helper.isValidEmail(email)) {
            Helper.dialogBox(getString(R.string.error), getString(R.string.fill_email_before), getString(R.string.ok)
                    , getString(R.string.cancel), new Helper.YesNoCompletion() {
                        @Override
                        public void onYes() {
                            openResetPassword();
                        }

                        @Override
                        public void onNo() {

                        }
                    }, getContext());
            return;
        }

        KProgressHUD hud = Helper.showLoading("", "", getContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        AccountManager.requestPasswordReset(email, requireContext(), new AccountManager.OnRequestByEmailCompletion() {
            @Override
            public void onSuccess(String email) {
                // The confirmation repeats the email the request reports back.
                Helper.dialogBox(getString(R.string.reset_password_title), getString(R.string.reset_password_email_sent_message, email),
                        getString(R.string.ok), null, null, getContext());
            }

            @Override
            public void onError(String message) {
                Helper.dialogBox(getString(R.string.error), message, getString(R.string.ok), null, null, getContext());
            }

            @Override
            public void onDoneBefore() {
                AccountManager.OnRequestByEmailCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }


    // -------------------------- imagePicker

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // requestCode is not checked, so any OK result is treated as a picked image.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The picker's result is read from the intent's data URI.
            Uri filePath = data.getData();
            try {
                picture = ImageUtils.decodeBitmap(requireActivity().getContentResolver(), filePath);
                // The decoded bitmap is passed to Helper.resize with 1800 by 1800 before it is
                // shown or uploaded.
                picture = Helper.resize(picture, 1800, 1800);

                // The new picture is previewed in both views at once, before the upload finishes.
                authorPic.setImageBitmap(picture);
                coverPic.setImageBitmap(picture);
                // Only API 31 and up blurs the preview; older versions show the cover unblurred
                // until loadData replaces it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (blurEffect == null)
                        blurEffect = RenderEffect.createBlurEffect(25f, 25f, Shader.TileMode.CLAMP);
                    coverPic.setRenderEffect(blurEffect);
                }

                coverPic.setVisibility(View.VISIBLE);

                // Upload starts only after the preview is set, and only on a successful decode.
                savePicture();

            } catch (IOException e) {
                e.printStackTrace();
                // A decode failure shows an alert and skips the upload, leaving the views as they
                // were.
                Helper.alert(getString(R.string.error), e.getMessage(), getString(R.string.close), getContext());
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            // Picker failures show the picker's own error text as a short toast.
            Toast.makeText(requireContext(), ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
        }
    }

    // -------------------------- social

    private final View.OnClickListener onOpenLink = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only buttons whose tag is a String open a URL; other views and tags are ignored.
            if (v instanceof Button) {
                Object tag = v.getTag();
                if (tag instanceof String) {
                    String url = (String) tag;


                    // The URL is handed to InAppBrowsingUtils.openUrlWithChromeTabs.
                    InAppBrowsingUtils.openUrlWithChromeTabs(requireContext(), url);

                }
            }

        }

    };

    /**
     * Sends a local broadcast with action "broadcast_reload_avatar" and the given command,
     * reaching any receiver registered for that action in this app's process.
     */
    private void sendDataToFragment(String command) {
        Intent intent = new Intent("broadcast_reload_avatar");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }
}

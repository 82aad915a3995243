/*
 * A dialog-sized activity that shows the signed-in account (name, e-mail, pass count and picture)
 * and lets the user rename it, replace the picture or request account deletion. loadData reads the
 * account JSON from AccountManager and fills the views, and every successful server update calls
 * it again to refresh them. A new picture goes from ImagePicker to onActivityResult, where it is
 * decoded, resized and previewed. It is then uploaded in chunks by ChunksUploader, and the
 * returned media id is saved on the account, after which a local broadcast tells other screens to
 * reload the avatar. The fields user, picture, authorPic and coverPic are shared by these steps,
 * so loadData must have run before any button handler or picker result uses them.
 */
package com.taltevel.chatflix.profile_user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevel.chatflix.Helpers.AlanHelper;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.MultipartRequest;
import com.taltevel.chatflix.communications.chunksuploader.ChunksUploader;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.Media;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.utils.ImageUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileVC extends AppCompatActivity {

    /**
     * The activity itself, kept so that callbacks inside anonymous classes can pass it to
     * Helper.alert.
     */
    Context context;
    /**
     * Blurred backdrop behind the round avatar; it is looked up in loadData, so it is null until
     * that runs.
     */
    private ImageView coverPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.fragment_user_profile);


        // A touch outside the window finishes the activity, so it behaves like a dismissible
        // dialog.
        setFinishOnTouchOutside(true);

        // The window is sized from the screen: on a 1080 x 2400 screen it becomes 1026 wide and
        // 1920 high, because the int cast truncates 0.95 * 1080 and 0.8 * 2400.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        params.height = (int) (displayMetrics.heightPixels * 0.8);
        params.width = (int) (displayMetrics.widthPixels * 0.95);
        getWindow().setAttributes(params);


        // Inside the anonymous listeners, `this` is the listener, so the activity is captured here
        // under its own name.
        final UserProfileVC activity = UserProfileVC.this;

        findViewById(R.id.deleteAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.askIfDeleteAccount();
            }
        });

        findViewById(R.id.changeName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A JSONException from reading the stored name is rethrown unchecked, which ends
                // the click with a crash instead of an alert.
                try {
                    activity.openChangeNameDialog();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        findViewById(R.id.changePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openChangePicture();
            }
        });

        findViewById(R.id.close_window).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });;

        // This must run last in onCreate because it sets user, coverPic and authorPic, and the
        // click handlers above read those fields.
        loadData();
    }
    /**
     * The frame's width is only known after layout, so the corner radius is set here; half the
     * width turns a square frame into a circle, e.g. 240 px wide gives radius 120. It is set again
     * on every focus change, gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        CardView user_pic_frame = findViewById(R.id.user_pic_frame);

        user_pic_frame.setRadius(user_pic_frame.getWidth() / 2.0f);

    }

    /**
     * Account JSON from AccountManager.user, replaced on each loadData; the rename dialog reads
     * "name" from it and the deletion request reads "email".
     */
    private JSONObject user;
    /**
     * Created once, on Android 12 and later, when the first bitmap arrives, and reused for later
     * bitmaps and for pictures from the picker.
     */
    private RenderEffect blurEffect;
    /**
     * The last picked image after resizing; uploadPictureThenUpdateUser uploads this bitmap.
     */
    private Bitmap picture;
    private ImageView authorPic;
    // Picasso holds a Target only weakly: the field keeps it until the picture arrives.
    private Target coverPictureTarget;

    // Shows the user's name, e-mail, ticket count and picture
    private void loadData()
    {
        try {

            int tickest_count = ChatflixHelper.freePassTicketsCount(this);

            // Read again on every call, so after a rename or picture change the views show what
            // AccountManager stores now.
            user = AccountManager.user(this);


            coverPic = findViewById(R.id.coverPic);
            authorPic = findViewById(R.id.author_pic);

            TextView name = findViewById(R.id.name);
            TextView text1 = findViewById(R.id.text1);
            TextView text2 = findViewById(R.id.text2);


            // A missing key throws here and jumps straight to the catch, so the labels set after
            // it stay unchanged.
            name.setText(user.getString("name"));


            String email =  "\uD83D\uDCE7 " + user.getString("email");
            // The count is appended after a fixed prefix, e.g. a count of 3 ends the label with "x
            // 3".
            String tickest = "\uD83C\uDF9F\uFE0F x " + tickest_count;

            text1.setText(email);
            text2.setText(tickest);



            // The same bitmap fills both views: sharp in the avatar and blurred in the backdrop.
            coverPictureTarget = new Target() {
                @Override public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    authorPic.setImageBitmap(bitmap);
                    // From Android 12 the view blurs the unchanged bitmap with a 25 px radius on
                    // both axes; on older versions a blurred copy is built instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (blurEffect == null) {
                            blurEffect = RenderEffect.createBlurEffect(25F, 25F, Shader.TileMode.CLAMP);
                        }
                        coverPic.setVisibility(View.INVISIBLE);
                        coverPic.setImageBitmap(bitmap);
                        coverPic.setRenderEffect(blurEffect);
                        coverPic.setVisibility(View.VISIBLE);
                    }else{
                        // Helper.fastblur is given scale 1.0 and radius 10 and returns the bitmap
                        // that is shown.
                        coverPic.setImageBitmap(Helper.fastblur(bitmap, 1.0f, 10));
                    }
                }

                // On a failed load both views keep whatever image they already had.
                @Override public void onBitmapFailed(Drawable errorDrawable) { }

                @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
            };

            // The stored media URL goes through AlanHelper.pic_300 before loading, and the result
            // is delivered to the target field above.
            Picasso.with(this).load(AlanHelper.pic_300(user.getString("pic_media_url"))).into(coverPictureTarget);

        }catch (JSONException e)
        {
            // The alert shows the exception message and its stack trace as the body text.
            Helper.alert(
                getString(R.string.error),
                e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()),
                getString(R.string.ok),
                this
            );
        }

    }

    /**
     * The field is prefilled with the stored name; Save passes the text to changeNameTo only if it
     * is at least two characters long. A shorter entry opens a second dialog whose retry reopens
     * this one, prefilled again with the stored name rather than the text that was rejected.
     */
    private void openChangeNameDialog() throws JSONException {
        EditText ETNewName = new EditText(this);
        ETNewName.setHint(R.string.user_profile_enter_your_name);
        ETNewName.setText(user.getString("name"));

        ETNewName.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME );

        UserProfileVC activity = this;

        Helper.dialogBoxWithEditTexts(
            getString(R.string.user_profile_enter_your_name) + ":",
            null,
            null,
            new EditText[] {
                ETNewName
            },
            getString(R.string.save),
            getString(R.string.cancel),
            new Helper.OnYesNoEditTextsDialogCompletion() {
                @Override public void onYes(EditText[] ETs) {
                    String newName = ETs[0].getText().toString();
                    // length counts UTF-16 units, so "Al" passes and "A" opens the too-short
                    // dialog.
                    if (newName.length() >= 2) {
                        activity.changeNameTo(newName);
                    } else {
                        Helper.dialogBox(
                            getString(R.string.too_short_name_title),
                            getString(R.string.too_short_name_description),
                            getString(R.string.try_again),
                            getString(R.string.cancel),
                            new Helper.YesNoCompletion() {
                                @Override public void onYes() {
                                    try {
                                        activity.openChangeNameDialog();
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                @Override public void onNo() {}
                            },
                            UserProfileVC.this);
                    }
                }
                @Override public void onNo() {}},
            this
        );
    }

    /**
     * Shows a spinner, sends the new name through AccountManager.updateUserName, reloads the views
     * on success and shows the server's text on error.
     */
    private void changeNameTo(String newName)
    {

        KProgressHUD hud = Helper.showLoading("", "", this);

        // The callbacks below reach the spinner only through this weak reference.
        WeakReference<KProgressHUD> hudWeak = new WeakReference<>( hud );

        UserProfileVC activity = this;

        AccountManager.updateUserName(
            newName,
            this,
            new AlanCall.OnAlanCallCompletion() {
                @Override public void onSuccess(JSONObject data) {
                    activity.loadData();
                }
                @Override public void onError(String text) {
                    Helper.dialogBox(
                        getString(R.string.alert),
                        text,
                        getString(R.string.ok),
                        null,
                        null,
                        UserProfileVC.this
                    );
                }

                @Override public void onDoneBefore() {
                    // The interface's default onDoneBefore runs first, then the spinner is
                    // dismissed.
                    AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                    hudWeak.get().dismiss();
                }
            }
        );
    }

    private void openChangePicture()
    {
        openImagePicker();
    }

    /**
     * The picker's result is handled in onActivityResult, which previews the image and starts the
     * upload.
     */
    private void openImagePicker()
    {
        ImagePicker.with(this)
            .cropSquare()
            .compress(1024) //Final image size will be less than 1 MB
            .maxResultSize(1080, 1080) //Final image resolution will be less than 1080 x 1080
            .start();
    }
    private void savePicture()
    {

        uploadPictureThenUpdateUser();
    }

    /**
     * Saves the uploaded media id as the account picture; on success it reloads the views and
     * broadcasts "update_avatar" so that other screens refresh their avatar.
     */
    private void savePictureWithMediaID(String media_id)
    {
        KProgressHUD hud = Helper.showLoading("", "", this);

        WeakReference<KProgressHUD> hudWeak = new WeakReference<>( hud );

        AccountManager.updateProfilePicWithMediaID(
            media_id,
            this,
            new AlanCall.OnAlanCallCompletion() {
                @Override public void onSuccess(JSONObject data) {
                    loadData();
                    sendDataToFragment("update_avatar");
                }
                @Override public void onError(String text) {
                    Helper.alert(getString(R.string.error), text, getString(R.string.close), context);
                }

                @Override public void onDoneBefore() {
                    AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                    hudWeak.get().dismiss();
                }
            }
        );
    }


    /**
     * Shows a determinate progress ring from 0 to 100 while ChunksUploader sends the picture, then
     * hands the resulting media id to savePictureWithMediaID.
     */
    private void uploadPictureThenUpdateUser()
    {
        KProgressHUD hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
            .setLabel(getString(R.string.uploading))
            .setMaxProgress(100);
        hud.show();

        WeakReference<KProgressHUD> hudWeak = new WeakReference<>( hud );


        ChunksUploader.getInstance().startChunkUploadForImage(
            picture,
            this,
            new ChunksUploader.OnMediaUploadCompletion() {
                // A JSONException thrown in this block is rethrown unchecked.
                @Override public void onSuccess(Media media) {
                    try {
                        savePictureWithMediaID(media.getId());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override public void onError(String text) {
                    Helper.alert(getString(R.string.error), text, getString(R.string.close), context);
                }
                @Override public void onDoneBefore() {
                    ChunksUploader.OnMediaUploadCompletion.super.onDoneBefore();
                    hudWeak.get().dismiss();
                }
            },
            new MultipartRequest.MultipartProgressListener() {
                @Override public void transferred(
                        long transferredBytes,
                        long totalSize,
                        float progress
                ) {
                    // The uploader reports a fraction, which is scaled to the ring's 0 to 100
                    // range, e.g. 0.427 becomes 42 after truncation.
                    hudWeak.get().setProgress((int) (progress * 100));
                }
            }
        );
    }

    /**
     * Nothing is sent unless the user confirms with Yes; No only closes the dialog.
     */
    private void askIfDeleteAccount()
    {
        Helper.dialogBox(
            getString(R.string.ask_delete_acc_title),
            getString(R.string.ask_delete_acc_message),
            getString(R.string.yes),
            getString(R.string.no),
            new Helper.YesNoCompletion() {
                @Override public void onYes() {
                    try {
                        requestDeleteAccount();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                @Override public void onNo() {}
            },
            this
        );
    }

    /**
     * Sends the stored e-mail address to AccountManager.requestDeleteAccount; success passes the
     * e-mail returned by the callback on to requestDeleteAccountSuccess.
     */
    private void requestDeleteAccount() throws JSONException {
        KProgressHUD hud = Helper.showLoading("", "", this);

        WeakReference<KProgressHUD> hudWeak = new WeakReference<>( hud );

        AccountManager.requestDeleteAccount(
            user.getString("email"),
            this,
            new AccountManager.OnRequestByEmailCompletion() {
                @Override public void onSuccess(String email) {
                    requestDeleteAccountSuccess(email);
                }
                @Override public void onError(String text) {
                    Helper.alert(getString(R.string.error), text, getString(R.string.close), context);
                }

                @Override public void onDoneBefore() {
                    AccountManager.OnRequestByEmailCompletion.super.onDoneBefore();
                    hudWeak.get().dismiss();
                }
            }
        );
    }

    /**
     * Either button ends in dismissAndLogout, so once deletion has been requested this screen
     * always closes with the logout result.
     */
    private void requestDeleteAccountSuccess(String email)
    {

        UserProfileVC activity = this;

        Helper.dialogBox(
            getString(R.string.ask_delete_acc_title),
            getString(
                R.string.ask_delete_acc_success_email_x,
                email
            ),
            getString(R.string.ok),
            null,
            new Helper.YesNoCompletion() {
                @Override public void onYes() {
                    activity.dismissAndLogout();
                }
                @Override public void onNo() {
                    activity.dismissAndLogout();
                }
            },
            this
        );
    }

    /**
     * Finishes with result code 20 and an empty intent, which the activity that started this one
     * for a result receives.
     */
    public void dismissAndLogout()
    {
        Intent returnIntent = new Intent();
        setResult(20, returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK is treated as a picked image, because the picker is the only activity
        // started for a result here.
        if(resultCode == Activity.RESULT_OK)
        {
            Uri uri = data.getData();
            try {

                // The decoded image is passed to Helper.resize with 1800 as both limits before it
                // is shown or uploaded.
                picture = Helper.resize(
                        ImageUtils.decodeBitmap(getContentResolver(), uri),
                        1800,
                        1800
                );

                // Both views show the new picture at once, before the upload has finished.
                authorPic.setImageBitmap(picture);

                coverPic.setImageBitmap(picture);
                // Reuses the blur effect created when the first profile picture loaded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    coverPic.setRenderEffect(blurEffect);
                }
                coverPic.setVisibility(View.VISIBLE);


                // The upload starts right away, with no confirmation step.
                savePicture();

            } catch (IOException e) {
                // If decoding fails, the stack trace is only printed and no upload starts.
                e.printStackTrace();
            }
        }
        else if (resultCode == ImagePicker.RESULT_ERROR) {
            // The picker's error text is shown in a short toast.
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends a local broadcast with action "broadcast_reload_avatar" and the given command in the
     * "command" extra; only receivers registered with LocalBroadcastManager in this app get it.
     */
    private void sendDataToFragment(String command)
    {
        Intent refreshIntent = new Intent("broadcast_reload_avatar");
        refreshIntent.putExtra("command", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
    }
}

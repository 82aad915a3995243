/*
 * Static helpers shared across the app, with no fields of their own. They wrap DataPersistence and
 * DeviceInfoManager, route server replies by status, and build Material dialogs that fall back to
 * a Toast when the context is not an Activity. They also convert strings and UTC times, work out
 * dp and pixel sizes, resize bitmaps, apply a two-pass box blur, load images and restart
 * activities. The completion interfaces are declared here and implemented by callers.
 */
package com.taltevel.chatflix.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.managers.DataPersistence;
import com.taltevel.chatflix.managers.DeviceInfoManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    public interface OnCompletion {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /**
     * Same shape as OnCompletion, but the failure carries the JSONException itself.
     */
    public interface AlanCompletion {
        void onSuccess(JSONObject data);
        void onError(JSONException error);
    }

    public interface YesNoCompletion {
        void onYes();
        void onNo();
    }

    /**
     * onYes receives the very EditText array passed to dialogBoxWithEditTexts, so the caller reads
     * the typed values from it.
     */
    public interface OnYesNoEditTextsDialogCompletion {
        void onYes(EditText[] editTexts);
        void onNo();
    }

    // persistence

    public static JSONObject getJSONObject(String key, Context context) {
        return DataPersistence.getJSONObject(key, context);
    }
    public static void saveJSONObject(String key, JSONObject object, Context context) {
        DataPersistence.saveJSONObject(key, object, context);
    }
    public static JSONArray getJSONArray(String key, Context context) {
        return DataPersistence.getJSONArray(key, context);
    }
    public static void saveJSONArray(String key, JSONArray array, Context context) {
        DataPersistence.saveJSONArray(key, array, context);
    }
    /**
     * Reads and writes long values despite the name, matching saveInt.
     */
    public static long getInt(String key, Context context) {
        return DataPersistence.getInt(key, context);
    }
    public static void saveInt(String key, long integer, Context context) {
        DataPersistence.saveInt(key, integer, context);
    }
    public static void removePreference(String key, Context context) {
        DataPersistence.removePreference(key, context);
    }

    public static boolean hasDeviceToken(Context context) {
        return DeviceInfoManager.hasDeviceToken(context);
    }

    /**
     * Status 200 hands the whole reply to onSuccess; any other status hands its "message" to onError.
     */
    public static void serverResponseHandler(JSONObject decrypted, OnCompletion completion) {
        try {
            // Any status other than SUCCESS counts as an error, however the server labels it.
            if (APIResponse.status(decrypted) == APIResponse.SUCCESS) {
                completion.onSuccess(decrypted);
            } else {
                completion.onError(APIResponse.message(decrypted));
            }
        } catch (JSONException e) {
            // A reply whose status or message cannot be read reaches onError with the exception's
            // text instead of throwing.
            completion.onError(e.getMessage());
        }
    }

    // dialogs

    /**
     * Dialogs need an Activity window; given any other context (the application's), only the
     * message is shown, as a Toast.
     */
    private static boolean toastIfNoActivity(String title, String message, Context context) {
        if (context instanceof Activity) return false;
        // The message is preferred; the title is used only when the message is null.
        Toast.makeText(context, message != null ? message : title, Toast.LENGTH_LONG).show();
        return true;
    }

    private static MaterialAlertDialogBuilder dialogBuilder(String title, String message, Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // Every dialog built here gets the app's custom background.
        builder.setBackground(ContextCompat.getDrawable(context, R.drawable.chatflix_dialogs_background));
        builder.setTitle(title).setMessage(message);
        return builder;
    }

    public static void alert(String title, String message, String button, Context context) {
        if (toastIfNoActivity(title, message, context)) return;
        // A null listener on the button means a tap just closes the dialog.
        dialogBuilder(title, message, context).setPositiveButton(button, null).show();
    }

    public static void dialogBox(String title, String message, String yes, String no, YesNoCompletion completion, Context context) {
        dialogBox(title, message, null, yes, no, completion, context);
    }

    /**
     * A null no shows only the yes button.
     */
    public static void dialogBox(String title, String message, ImageView image, String yes, String no, YesNoCompletion completion, Context context) {
        if (toastIfNoActivity(title, message, context)) return;
        MaterialAlertDialogBuilder builder = dialogBuilder(title, message, context);
        // The image becomes the dialog's custom view, shown below the message.
        if (image != null) builder.setView(image);
        builder.setPositiveButton(yes, (dialog, which) -> {
            if (completion != null) completion.onYes();
        });
        if (no != null) {
            builder.setNegativeButton(no, (dialog, which) -> {
                if (completion != null) completion.onNo();
            });
        }
        builder.show();
    }

    /**
     * The image (if any) and the fields are stacked under the message; onYes gets the same array.
     */
    public static void dialogBoxWithEditTexts(String title, String message, ImageView image, EditText[] fields, String yes, String no, OnYesNoEditTextsDialogCompletion completion, Context context) {
        if (toastIfNoActivity(title, message, context)) return;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp on the sides, half of that on top and none below; at density 3 that is 60 px and
        // 30 px.
        int padding = dpToPx(20, context);
        layout.setPadding(padding, padding / 2, padding, 0);
        if (image != null) layout.addView(image);
        // Fields appear in array order, under the image if there is one.
        for (EditText field : fields) layout.addView(field);
        MaterialAlertDialogBuilder builder = dialogBuilder(title, message, context);
        builder.setView(layout);
        builder.setPositiveButton(yes, (dialog, which) -> {
            if (completion != null) completion.onYes(fields);
        });
        if (no != null) {
            builder.setNegativeButton(no, (dialog, which) -> {
                if (completion != null) completion.onNo();
            });
        }
        builder.show();
    }

    /**
     * Shown at once; the caller keeps the returned HUD and must dismiss it.
     */
    public static KProgressHUD showLoading(String label, String details, Context context) {
        return KProgressHUD.create(context)
                .setLabel(label)
                .setDetailsLabel(details)
                .show();
    }

    public static Animation shakeError() {
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        // CycleInterpolator(5) swings the offset between -10 and +10 px five times, one swing
        // every 100 ms of the 500 ms.
        shake.setInterpolator(new CycleInterpolator(5));
        return shake;
    }

    // strings

    public static boolean isValidEmail(String email) {
        // Null gives false rather than throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String removeStartEndSpaces(String text) {
        return text.trim();
    }

    public static String onlyNumbers(String text) {
        // Strips everything but ASCII digits: "a-1 b2" becomes "12".
        return text.replaceAll("[^0-9]", "");
    }

    /**
     * "1" and "true" (any case) are true.
     */
    public static boolean toBoolean(String value) {
        // Calling equals on the literals makes null give false; "TRUE" is true, while "yes" and
        // "01" are false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static String stringResource(String name, Context context) {
        // Looks the string up by resource name at run time, in this app's package.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC to the same format in the device's time zone; text that does
     * not parse comes back unchanged.
     */
    public static String systemTimeZoneStringFromMySQLUTCTimestamp(String timestamp) {
        // Fresh formatters on each call, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII whatever the device's language.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        local.setTimeZone(TimeZone.getDefault());
        try {
            // A 12:00:00 UTC time on a device set to UTC+2 comes back as 14:00:00, with the date
            // rolling over when needed.
            return local.format(utc.parse(timestamp));
        } catch (ParseException e) {
            return timestamp;
        }
    }

    // sizes and images

    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, so 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static PointF screenSizeDP(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 px wide screen at density 2.625 is about 411.4 dp wide.
        return new PointF(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
    }

    /**
     * Scales the image down to fit inside maxWidth x maxHeight, keeping its ratio; a smaller image
     * comes back as it is.
     */
    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        int width = image.getWidth(), height = image.getHeight();
        // The same Bitmap object is returned here, not a copy.
        if (width <= maxWidth && height <= maxHeight) return image;
        // The smaller ratio fits both limits: 4000 x 3000 into 1000 x 1000 gives ratios 0.25 and
        // 0.333, so 0.25 and a result of 1000 x 750.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Math.max keeps each side at least 1 px, which createScaledBitmap needs.
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    /**
     * A new bitmap: the image scaled by scale, then box-blurred along rows and columns.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        // Downscaling first makes the blur cheaper and wider: 1000 x 500 at scale 0.1 becomes 100
        // x 50. Each side stays at least 1 px.
        int w = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        // The copy is mutable and ARGB_8888, so setPixels works and every pixel is one int with
        // four 8-bit channels.
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, w, h, false).copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 returns the scaled copy unblurred.
        if (radius < 1) return bitmap;
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, radius, 1, w);
        boxBlur(pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Blurs `lines` lines of `length` pixels; pixel i of line l sits at l * lineStep + i * step.
    private static void boxBlur(int[] pix, int length, int lines, int radius, int step, int lineStep) {
        // Each line is copied out first, so values already written back to pix never feed into the
        // running sums.
        int[] line = new int[length];
        // Window width: radius 2 averages 5 pixels.
        int n = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) line[i] = pix[base + i * step];
            int[] sum = new int[4];
            // Fills the window for pixel 0, clamping indices so the edge pixel repeats: with
            // radius 2 that is line[0] three times, then line[1] and line[2].
            for (int k = -radius; k <= radius; k++) addPixel(sum, line[Math.min(Math.max(k, 0), length - 1)], 1);
            for (int i = 0; i < length; i++) {
                // Each channel's average is packed back as ARGB; integer division rounds down.
                pix[base + i * step] = ((sum[0] / n) << 24) | ((sum[1] / n) << 16) | ((sum[2] / n) << 8) | (sum[3] / n);
                // Slides the window one step: the entering pixel i+radius+1 is added and the
                // leaving pixel i-radius is subtracted, both clamped to the line, so the sum
                // always holds n values.
                addPixel(sum, line[Math.min(i + radius + 1, length - 1)], 1);
                addPixel(sum, line[Math.max(i - radius, 0)], -1);
            }
        }
    }

    private static void addPixel(int[] sum, int pixel, int sign) {
        // The unsigned shift keeps alpha at 0 to 255 even when the top bit is set.
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xff);
        sum[2] += sign * ((pixel >> 8) & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }

    public static void loadImageNoPlaceHolder(Context context, ImageView imageView, String url) {
        // Loads asynchronously with no placeholder, so the view keeps its old content until the
        // image arrives.
        Picasso.with(context).load(url).into(imageView);
    }

    /**
     * Replaces the activity with a fresh instance, so every screen in it reloads.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        // CLEAR_TOP removes any activities stacked above an existing instance of this class in the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.finish();
        activity.startActivity(intent);
    }
}

/*
 * Drives account flows end to end with Robolectric on top of BackendTestBase. Each test starts
 * MainActivity, or builds the next activity from the Intent the previous one started, then clicks
 * through dialogs found by their text. It waits on conditions with idleUntil. The helpers below
 * find the topmost showing dialog, fill in its fields, press SignupVC's stepper button and answer
 * the image picker; ProfileTest uses them too.
 */
package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.AuthManager;
import com.taltevel.chatflix.profile_user.UserProfileVC;
import com.taltevel.chatflix.signup.SignupVC;
import com.taltevel.chatflix.tabs.HomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.sapereaude.maskedEditText.MaskedEditText;

/** Logging in, signing up, password reset from Home, and UserProfileVC. */
public class AccountTest extends BackendTestBase {

    @Test
    public void logInFromHomeWithPassword() {
        signedInUser("Lia Castro", "lia@example.com", "senha123");
        // The account stays on the server but is forgotten on the device, so the app starts signed
        // out with only the Home page.
        AccountManager.removeLoginData(context());
        MainActivity main = startApp(null);
        assertEquals(1, pages(main));

        // A wrong password must show the server's error and leave no user stored.
        logIn(main, "lia@example.com", "errada");
        click(alert("Senha incorreta."), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AccountManager.hasUser(context()));

        logIn(main, "lia@example.com", "senha123");
        // A second ViewPager2 page is the Profile tab, which appears only after a successful
        // log-in.
        idleUntil("the Profile tab", () -> pages(main) == 2);
        assertTrue(AccountManager.hasLoginToken(context()));
    }

    @Test
    public void unconfirmedAccountLogsInWithTheEmailedCode() {
        String email = "caio@example.com";
        AtomicReference<String> hash = new AtomicReference<>();
        // Signing up directly through AccountManager leaves the account unconfirmed. Logging in
        // then brings up the confirmation prompt instead of signing in.
        AccountManager.signUp("Caio Reis", email, null, "senha123", context(), new AuthManager.OnSignUpCompletion() {
            @Override public void onSuccess(String hash_user_id) { hash.set(hash_user_id); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idleUntil("sign-up", () -> hash.get() != null);
        MainActivity main = startApp(null);
        String asked = main.getString(R.string.signup_success_confirm_email, email);

        logIn(main, email, "senha123");
        // wrong changes only the first digit, so the code keeps its form but cannot match.
        answer(alert(asked), wrong(emailedCode(email)));
        click(alert("Código incorreto"), DialogInterface.BUTTON_POSITIVE);
        // A rejected code leaves the app signed out, still on one page.
        assertEquals(1, pages(main));

        logIn(main, email, "senha123");
        answer(alert(asked), emailedCode(email));
        idleUntil("the Profile tab", () -> pages(main) == 2);
    }

    @Test
    public void signUpWithPictureThenTheEmailedCode() throws Exception {
        String email = "rita@example.com";
        MainActivity main = startApp(null);
        main.findViewById(R.id.tab_profile).performClick();
        // Item 1 of the login modal is sign-up. It starts SignupVC for a result, and the activity
        // is built here from that Intent.
        alert(main.getString(R.string.login)).getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SignupVC> controller = Robolectric.buildActivity(SignupVC.class, started).setup();
        SignupVC signup = controller.get();

        next(signup);
        // Each step the stepper reaches adds a fragment, so the fragment count shows which step is
        // current. The count stays the same when a step refuses to advance.
        assertEquals("no name yet: the step stays", 1, signup.getSupportFragmentManager().getFragments().size());
        ((EditText) step(signup, 0).findViewById(R.id.input)).setText("Rita Lopes");
        next(signup);
        next(signup);
        assertEquals("no picture yet: the step stays", 2, signup.getSupportFragmentManager().getFragments().size());
        // The picture button starts ImagePicker through the activity, and pick then answers it.
        step(signup, 1).findViewById(R.id.imageButton).performClick();
        pick(signup);
        next(signup);
        ((EditText) step(signup, 2).findViewById(R.id.input)).setText("rita.example.com");
        next(signup);
        assertEquals("not an address: the step stays", 3, signup.getSupportFragmentManager().getFragments().size());
        ((EditText) step(signup, 2).findViewById(R.id.input)).setText(email);
        next(signup);
        ((EditText) step(signup, 3).findViewById(R.id.input)).setText(" ab ");
        next(signup);
        assertNoDialogShowing(); // too short a password: no terms yet
        ((EditText) step(signup, 3).findViewById(R.id.input)).setText("segredo1");
        next(signup);
        // Accepting the terms sends the sign-up. Only the server's reply brings the code step, the
        // fifth fragment.
        click(alert(signup.getString(R.string.agreement_title)), DialogInterface.BUTTON_POSITIVE);
        idleUntil("the code step", () -> signup.getSupportFragmentManager().getFragments().size() == 5);
        assertNoDialogShowing();

        MaskedEditText code = step(signup, 4).findViewById(R.id.code_input);
        code.setText(wrong(emailedCode(email)));
        next(signup);
        click(alert("Código incorreto"), DialogInterface.BUTTON_POSITIVE);
        // A wrong code keeps the screen open for another try.
        assertFalse(signup.isFinishing());
        code.setText(emailedCode(email));
        next(signup);
        idleUntil("SignupVC to finish", signup::isFinishing);
        // After the correct code, SignupVC finishes with result code 12, and the user stored on
        // the device carries the uploaded picture's URL.
        assertEquals(12, shadowOf(signup).getResultCode());
        String pic = AccountManager.user(context()).getString("pic_media_url");
        assertFalse("the uploaded picture, not the default: " + pic, pic.contains("media_avatar_user"));

        // Robolectric does not pass results between activities by itself, so the sign-up result is
        // handed to main here, which then adds the Profile tab.
        shadowOf(main).receiveResult(started, 12, shadowOf(signup).getResultIntent());
        idleUntil("the Profile tab", () -> pages(main) == 2);

        // an answer that comes after the screen is gone has nowhere to go
        next(signup);
        // idleFor gives the late reply time to arrive after the activity is destroyed, so any
        // crash it causes surfaces in this test.
        controller.pause().stop().destroy();
        idleFor(500);
    }

    @Test
    public void passwordResetFromHome() {
        signedInUser("Nina Prado", "nina@example.com", "senha123");
        AccountManager.removeLoginData(context());
        MainActivity main = startApp(null);
        main.findViewById(R.id.tab_profile).performClick();
        // Item 2 of the login modal is password reset.
        alert(main.getString(R.string.login)).getListView().performItemClick(null, 2, 2);

        // An input without an at sign is refused before any request, with the fill-email alert,
        // and then the prompt is asked again.
        answer(alert(main.getString(R.string.reset_password_message)), "nina-sem-arroba");
        click(alert(main.getString(R.string.fill_email_before)), DialogInterface.BUTTON_POSITIVE);
        answer(alert(main.getString(R.string.reset_password_message)), "nina@example.com");
        // The test ends once the confirmation naming the address is showing.
        alert(main.getString(R.string.reset_password_email_sent_message, "nina@example.com"));
    }

    @Test
    public void userProfileWindowShowsTheUserAndItsDeletionLogsOut() throws Exception {
        signedInUser("Otto Mendes", "otto@example.com", "senha123");
        MainActivity main = startApp(null);
        idleUntil("the Profile tab", () -> pages(main) == 2);
        // openUserProfile has no caller on screen (openProfileMenu's only caller is unused).
        java.lang.reflect.Method open = HomeFragment.class.getDeclaredMethod("openUserProfile");
        open.setAccessible(true);
        // Called on the Home fragment once it has a view, this starts UserProfileVC for a result.
        open.invoke(fragment(main, HomeFragment.class));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        UserProfileVC profile = Robolectric.buildActivity(UserProfileVC.class, started).setup().get();

        assertEquals("Otto Mendes", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        ImageView picture = profile.findViewById(R.id.author_pic);
        idleUntil("the picture", () -> picture.getDrawable() != null);

        profile.findViewById(R.id.changeName).performClick();
        // A one-letter name is refused with the too-short alert. " O" is refused too, with the
        // message asking for at least 2 letters, and the shown name stays unchanged.
        answer(alert(profile.getString(R.string.user_profile_enter_your_name)), "O");
        click(alert(profile.getString(R.string.too_short_name_title)), DialogInterface.BUTTON_POSITIVE);
        answer(alert(profile.getString(R.string.user_profile_enter_your_name)), " O");
        click(alert("O nome precisa de pelo menos 2 letras."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Otto Mendes", ((TextView) profile.findViewById(R.id.name)).getText().toString());

        profile.findViewById(R.id.deleteAccount).performClick();
        // Deleting asks for confirmation, then reports that a message went to the account's
        // address. Accepting both closes the window with result code 20.
        click(alert(profile.getString(R.string.ask_delete_acc_message)), DialogInterface.BUTTON_POSITIVE);
        click(alert(profile.getString(R.string.ask_delete_acc_success_email_x, "otto@example.com")), DialogInterface.BUTTON_POSITIVE);
        idleUntil("the window to close", profile::isFinishing);
        assertEquals(20, shadowOf(profile).getResultCode());

        shadowOf(main).receiveResult(started, 20, shadowOf(profile).getResultIntent());
        // Given result 20, MainActivity finishes, the device forgets the user, and a fresh
        // MainActivity is started.
        assertTrue(main.isFinishing());
        assertFalse(AccountManager.hasUser(context()));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // MARK: helpers, also used by ProfileTest

    /** Starts the app as the launcher does (or with the given Intent) and waits for the home feed. */
    static MainActivity startApp(Intent intent) {
        // The default Intent matches what the launcher sends.
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context(), MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        // Ready means the feed has items and no dialog is showing, so each test starts with
        // nothing in the way.
        idleUntil("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0 && showing() == null);
        return main;
    }

    static int pages(MainActivity main) {
        // One page while signed out, two once the Profile tab is added.
        return ((ViewPager2) main.findViewById(R.id.viewPager)).getAdapter().getItemCount();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        // Waits until a fragment of the type has a view; when several match, the last one in the
        // manager's list wins.
        idleUntil(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found.set(type.cast(f));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Signed out, the Profile tab opens Home's login modal: Login, then the e-mail and password. */
    static void logIn(MainActivity main, String email, String password) {
        main.findViewById(R.id.tab_profile).performClick();
        // Item 0 of the modal is Login, which opens a second dialog with the same title holding
        // the e-mail and password fields.
        alert(main.getString(R.string.login)).getListView().performItemClick(null, 0, 0);
        answer(alert(main.getString(R.string.login)), email, password);
    }

    private static Dialog showing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog backwards, so the top one wins while dismissed
        // dialogs remain in the list.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static void assertNoDialogShowing() {
        assertEquals(null, showing());
    }

    /** Waits until the dialog on top is an alert whose title or message holds the text. */
    static AlertDialog alert(String text) {
        // Matching the message or the title finds prompts that carry their text in either place; a
        // missing view reads as an empty string.
        idleUntil("a dialog with " + text, () -> showing() instanceof AlertDialog && (text(showing(), android.R.id.message).contains(text)
                || text(showing(), androidx.appcompat.R.id.alertTitle).contains(text)));
        return (AlertDialog) showing();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
    }

    /** Types into the dialog's fields in order, then presses its positive button. */
    static void answer(AlertDialog dialog, String... values) {
        List<EditText> fields = new ArrayList<>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        // The number of values must equal the number of fields, so a dialog with an unexpected
        // field fails here.
        assertEquals(values.length, fields.size());
        for (int i = 0; i < values.length; i++) {
            // A field whose input class is TYPE_NULL opens no keyboard, and that fails the test.
            assertNotEquals("a keyboard for the field", InputType.TYPE_NULL, fields.get(i).getInputType() & InputType.TYPE_MASK_CLASS);
            fields.get(i).setText(values[i]);
        }
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void collectFields(View view, List<EditText> fields) {
        // Depth-first in child order, so fields come in the order they appear in the view tree.
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    /** Answers the ImagePicker that the activity (or one of its fragments) started with a JPEG. */
    static void pick(Activity activity) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is answered with a 400x300 single-colour JPEG written to the cache dir and
        // returned as a file Uri with RESULT_OK.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(context().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String wrong(String code) {
        // Changes the first digit only: 123456 becomes 923456 and 987654 becomes 087654, so the
        // result always differs from the code.
        return (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
    }

    private static View step(SignupVC signup, int index) {
        // Fragments are in the order the steps were reached, so index 0 is the name step.
        return signup.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /** The stepper's next / complete button, the last in its bottom bar. */
    private static void next(SignupVC signup) {
        ViewGroup stepper = signup.findViewById(R.id.stepperLayout);
        // The bottom bar is the stepper's last child, and its last child is the next or complete
        // button.
        ViewGroup bar = (ViewGroup) stepper.getChildAt(stepper.getChildCount() - 1);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
    }

    /** The error a log-in with these credentials (or, both null, the stored token) gets, or null. */
    static String loginError(String email, String password) {
        // Success is recorded as an empty string and returned as null. An unconfirmed account
        // gives "unconfirmed", and any other error is returned as its message.
        AtomicReference<String> result = new AtomicReference<>();
        AccountManager.login(email, password, context(), new AuthManager.OnLoginRequestCompletion() {
            @Override public void onSuccess(JSONObject data) { result.set(""); }
            @Override public void onUnconfirmedUser(String hash_user_id, String email) { result.set("unconfirmed"); }
            @Override public void onError(String error) { result.set(error); }
        });
        idleUntil("the log-in", () -> result.get() != null);
        return result.get().isEmpty() ? null : result.get();
    }
}

/*
 * Drives the home tab: it shows show categories in a RecyclerView and hosts the account flows
 * reached from it. onCreateView wires up three things: fading the logo and AI button as the list
 * scrolls, stretching the logo on overscroll, and two refresh triggers (swipe and overscroll
 * release). It then tries auto login. Every reload ends in loadShowsWithCompletion, which refills
 * items and read_shows_completion and installs a new WallAdapter. Login, signup, reset and
 * confirmation dialogs come from Helper, with AccountManager doing the requests, and launcher
 * results route back into these flows. A local broadcast receiver, registered in onCreate and
 * removed in onDestroy, forwards avatar reload requests to MainActivity.
 */
package com.taltevel.chatflix.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.MainActivity;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.ShowVC;
import com.taltevel.chatflix.WallAdapter;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.taltevel.chatflix.customs.CustomBrowser;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.AuthManager;
import com.taltevel.chatflix.managers.ShowsManager;
import com.taltevel.chatflix.profile_user.UserProfileVC;
import com.taltevel.chatflix.signup.SignupVC;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods cast the host activity to MainActivity, so this fragment only works when
 * attached to MainActivity; other hosts fail with ClassCastException.
 */
public class HomeFragment extends Fragment {
    // MARK: Instances vars
    private RecyclerView recyclerView;
    /**
     * Category objects from the last successful load, one per RecyclerView row; the same list
     * instance is cleared and refilled on each load and handed to each new adapter.
     */
    private ArrayList<JSONObject> items;
    /**
     * Maps each show_id string to its completion record, or null when the response has no
     * completion array or the array could not be parsed.
     */
    private JSONObject read_shows_completion;
    private View rootView;
    /**
     * Registered in onCreateView and used for the profile and signup screens, so their result
     * codes reach the switch in its callback.
     */
    private ActivityResultLauncher<Intent> launcher;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Resting height of the logo in pixels, converted from 19 dp; the scroll listener uses it as
     * the fade distance and the overscroll listener as the base height.
     */
    private int initialHeight;

    // MARK:  Lifecycle
    private void initiateVariables() {
        // Runs from onCreateView, so a recreated view starts with an empty list until the next
        // load fills it.
        items = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than onCreateView keeps the receiver alive across view
        // recreation until onDestroy; the fragment is attached by now, so requireContext succeeds.
        startListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same receiver instance registered in startListeners, pairing registration
        // with the onCreate/onDestroy lifecycle.
        stopListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_around, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        ImageView logoImageView = rootView.findViewById(R.id.logoImageView);
        Button aiButton = rootView.findViewById(R.id.aiButton);

        // Set before the scroll and overscroll listeners are attached, since both read it on every
        // callback.
        initialHeight = Helper.dpToPx(19, getContext());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Must run before tryAutoLogin below, because every load path calls items.clear() and
        // needs a non-null list.
        initiateVariables();

        aiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAIChatBusinessSelector();
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshShows();
            }
        });

        // The listener hangs on the view tree observer, so it fires for scroll changes anywhere in
        // the tree; it reads the offset from recyclerView each time instead of taking it from the
        // event.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = recyclerView.computeVerticalScrollOffset();
                // A zero offset means the list is at its top, the only case that restores full
                // opacity and re-enables the button.
                if (scrollY > 0) {
                    float alpha;
                    if (scrollY >= initialHeight) {
                        alpha = 0;
                    } else {
                        // Example with initialHeight 57: scrollY 19 gives (57 - 19) / 57 ≈ 0.67,
                        // and scrollY 57 gives 0.
                        alpha = (float) (initialHeight - scrollY) / initialHeight; // from 1.0 to 0.0
                    }
                    aiButton.setAlpha(alpha);
                    logoImageView.setAlpha(alpha);

                    // Alpha reaches zero only when scrollY is at least initialHeight, so the
                    // button is disabled once fully faded; scrolling back partway leaves it
                    // disabled until the list returns to offset zero.
                    if (alpha == 0.0f) {
                        aiButton.setEnabled(false);
                    }
                } else {
                    logoImageView.setAlpha(1.0f);
                    aiButton.setAlpha(1.0f);
                    aiButton.setEnabled(true);
                }
            }
        });

        // Overscroll
        IOverScrollDecor decor = OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        // Called on every overscroll frame; the state argument is not used, only the sign of
        // offset.
        decor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                View view = decor.getView();
                // A positive offset is a drag down past the top, and the logo grows by that
                // amount; for example initialHeight 50 and offset 20.6 give a height of 70, since
                // the int cast drops the fraction.
                if (offset > 0) { // pull down
                    // The cast requires the logo's parent to be a RelativeLayout; any other parent
                    // makes it throw ClassCastException.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoImageView.getLayoutParams();
                    layoutParams.height = (int) (initialHeight + offset);
                    logoImageView.setLayoutParams(layoutParams);
                } else if (offset < 0) { // pull up

                } else { // back to zero
                    // Offset zero is reached when the bounce settles, resetting the logo so a
                    // stretch never persists after release.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoImageView.getLayoutParams();
                    layoutParams.height = initialHeight;
                    logoImageView.setLayoutParams(layoutParams);
                }
            }
        });

        decor.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                // A reload starts only on the transition from STATE_DRAG_START_SIDE to
                // STATE_BOUNCE_BACK reported by the overscroll decor. Every other state change is ignored.
                if (newState == IOverScrollState.STATE_BOUNCE_BACK && oldState == IOverScrollState.STATE_DRAG_START_SIDE) {
                    // Posted to the view's queue so the spinner and reload start after the
                    // overscroll state callback returns, not inside it.
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(true);
                            refreshShows();
                        }
                    });
                }
            }
        });

        // LOGIN
        tryAutoLogin();

        // Registration happens here, before the fragment reaches STARTED, which the AndroidX
        // activity result API requires; each new view registers a fresh callback.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                int resultCode = result.getResultCode();

                // Only result codes 12, 18 and 20 act: auto login, MainActivity's login-or-profile
                // routine, and logout. Any other code, including a plain back press, is ignored.
                switch (resultCode) {
                    case 12:
                        tryAutoLogin();
                        break;
                    case 18:
                        MainActivity mainActivity = (MainActivity) requireActivity();
                        mainActivity.openLoginModalOrProfileTab();
                        break;
                    case 20:
                        logOut();
                        break;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout background = view.findViewById(R.id.background);
        // Pads the background by the larger set of system bar and display cutout insets and stores
        // those insets on MainActivity for other screens to read.
        ViewCompat.setOnApplyWindowInsetsListener(background, (v, windowInsets) -> {
            Log.e("INSETS", "here");
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
            // Padding is applied only when there is a top inset; otherwise the layout's own
            // padding stays, though the insets are still stored and consumed.
            if (insets.top > 0) {
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.insets = insets;

            // Returning CONSUMED stops the insets from reaching child views, so no child applies
            // the same padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // MARK: Actions
// Function to show dialog with items
    public void showDialogWithItems(final JSONArray businesses) throws JSONException {
        // Names are kept in the same order as businesses, so the position tapped in the dialog is
        // also an index into the JSON array.
        String[] businessNames = new String[businesses.length()];
        int i = 0;
        // i and j advance together, so i walks every index from zero to length minus one.
        for (int n = businesses.length(), j = 0; j < n; ++j, i++) {
            JSONObject business = businesses.getJSONObject(i);
            // A business without "name" throws JSONException here; it propagates to
            // openAIChatBusinessSelector, which only logs it, and no dialog appears.
            businessNames[i] = business.getString("name");
        }

        // Create MaterialAlertDialogBuilder
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(getString(R.string.select_business_ai))
                .setItems(businessNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is the tapped position, matching the index used for
                            // businessNames; "id" is read with get().toString(), so numeric and
                            // string ids both become strings.
                            JSONObject business = businesses.getJSONObject(which);
                            openAIChatBrowserForBusinessID(business.get("id").toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

        // Set background if needed (optional)
        builder.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.chatflix_dialogs_background));

        // Show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openAIChatBusinessSelector() {
        try {
            // Reading the stored businesses and building the dialog can both throw JSONException,
            // and either one is only logged.
            JSONArray businesses = AccountManager.userBusinesses(getContext());
            showDialogWithItems(businesses);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openAIChatBrowserForBusinessID(String business_id) {
        Intent intent = new Intent(getContext(), CustomBrowser.class);

        // Login token, hashed user id and business id are passed together to
        // SecureDataCommunication, and only the "token" entry of its result is appended to the URL
        // as parameter t.
        Map<String, String> data = new HashMap<>();
        data.put("login_token", AccountManager.loginToken(getContext()));
        data.put("hash_user_id", AccountManager.hashUserId(getContext()));
        data.put("business_id", business_id);

        Map<?, ?> params = SecureDataCommunication.genEncParamsWithToken(data);

        intent.putExtra("url", "https://app.example/business/ai/chat/?t=" + params.get("token"));
        startActivity(intent);
    }

    private void openProfileMenu() {
        try {
            // A stored user gets the account menu; anyone else gets the login/signup chooser.
            if (AccountManager.hasUser(getContext())) {
                showPopupMenuForAvatarLoggedIn();
            } else {
                loginSignupModal();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPopupMenuForAvatarLoggedIn() throws JSONException {
        String[] options = {getString(R.string.my_account), getString(R.string.logout)};

        // Create MaterialAlertDialogBuilder
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // The title is the stored user's "name"; a missing field throws JSONException up to
        // openProfileMenu, where it is logged.
        builder.setTitle(AccountManager.user(requireContext()).getString("name"))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which follows the options array: 0 opens the profile screen, 1 logs out.
                        switch (which) {
                            case 0:
                                openUserProfile();
                                break;
                            case 1:
                                logOut();
                                break;
                        }
                    }
                });

        // Optional: Customize background
        builder.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.chatflix_dialogs_background));

        // Show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void loginSignupModal() {
        // The order of this array fixes the switch indexes below: 0 login, 1 create account, 2
        // forgotten password.
        String[] options = {getString(R.string.login), getString(R.string.create_account), getString(R.string.forgot)};

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.login)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        switch (which) {
                            case 0:
                                openLoginDialog();
                                break;
                            case 1:
                                openCriarContaDialog();
                                break;
                            case 2:
                                resetPassword();
                                break;
                        }
                    }
                });
        builder.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.chatflix_dialogs_background));

        // MaterialAlertDialogBuilder.show creates and displays the dialog in one call.
        builder.show();
    }

    private void logOut() {
        AccountManager.sendLogout(getContext(), null);
        AccountManager.sendDeviceTokenFromNonLoggedUser(getContext());
        AccountManager.removeLoginData(getContext());
        // Helper.restartActivity runs last, after the server calls are issued and the stored login
        // data is removed.
        Helper.restartActivity(getActivity());
    }

    private void openUserProfile() {
        Intent intent = new Intent(requireContext(), UserProfileVC.class);
        // Launched through launcher so the profile screen's result code can trigger relogin, the
        // login-or-profile routine, or logout.
        launcher.launch(intent);
    }

    private void shareInvite() {
        try {
            // A logged-in user shares a link ending in their username; without a user a fixed
            // download link is shared.
            if (AccountManager.hasUser(getContext())) {
                String user_username = AccountManager.user(getContext()).getString("username");
                String shareText = "https://app.example/convites/" + user_username;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // createChooser shows the system share sheet titled with the share string, rather
                // than sending straight to a default app.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            } else {
                JSONObject store = AccountManager.user(getContext());
                String shareText = "https://app.example/baixar";

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void tryPurchaseSubscription() {
        try {
            if (AccountManager.hasUser(getContext())) {
                JSONObject store = AccountManager.user(getContext());
                // A missing "subscription_id" throws JSONException and the purchase is not
                // started; the exception is only logged.
                String store_subscription_id = store.getString("subscription_id");

                ((MainActivity) getActivity()).makePurchase(store_subscription_id, new Helper.OnCompletion() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // A successful purchase restarts the activity via Helper instead of
                        // refreshing this fragment.
                        Helper.restartActivity(getActivity());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The title is the resource string upper-cased; the server's error message
                        // is shown unchanged.
                        String title = getString(R.string.imporant).toUpperCase();
                        String message = errorMessage;
                        Helper.alert(title, message, getString(R.string.close), getContext());
                    }
                });
            } else {
                String title = getString(R.string.not_logged_title);
                String message = getString(R.string.not_logged_to_purchase_login_signup);

                ImageView signupImage = new ImageView(getContext());
                signupImage.setImageResource(R.mipmap.ic_launcher);
                Helper.dialogBox(title, message, signupImage, getString(R.string.yes), getString(R.string.cancel), new Helper.YesNoCompletion() {
                    @Override
                    public void onYes() {
                        // With no stored user, openProfileMenu ends up in loginSignupModal, so Yes
                        // leads straight to the login choices.
                        openProfileMenu();
                    }

                    @Override
                    public void onNo() {

                    }
                }, getContext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void forgotAction() {
        EditText emailEditText = new EditText(getContext());
        emailEditText.setHint(R.string.enter_email);
        // The email variation is combined with TYPE_CLASS_TEXT so the field stays a text field
        // with an email keyboard.
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

        EditText[] editTexts = new EditText[]{emailEditText};
        ImageView signupModalImage = new ImageView(getContext());
        signupModalImage.setImageResource(R.mipmap.ic_launcher);

        Helper.dialogBoxWithEditTexts(getString(R.string.reset_password_title),
                getString(R.string.reset_password_message),
                signupModalImage, editTexts,
                getString(R.string.reset),
                getString(R.string.cancel),
                new Helper.OnYesNoEditTextsDialogCompletion() {
                    @Override
                    public void onYes(EditText[] editTexts) {
                        // Index 0 is the only field, the email EditText placed in the array above.
                        String email = editTexts[0].getText().toString();
                        requestPasswordResetForEmail(email);
                    }

                    @Override
                    public void onNo() {

                    }
                }, getContext());
    }

    private void requestPasswordResetForEmail(String email) {
        // An invalid address shows an error whose OK button reopens forgotAction so the user can
        // type again; the return comes before any HUD or request.
        if (!Helper.isValidEmail(email)) {
            Helper.dialogBox(getString(R.string.error), getString(R.string.fill_email_before),
                    getString(R.string.ok), getString(R.string.cancel), new Helper.YesNoCompletion() {
                        @Override
                        public void onYes() {
                            forgotAction();
                        }

                        @Override
                        public void onNo() {

                        }
                    }, getContext());
            return;
        }

        KProgressHUD hud = Helper.showLoading("", "", getContext());
        // The HUD is held through a WeakReference and dismissed in onDoneBefore, whether the
        // request succeeds or fails.
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        AccountManager.requestPasswordReset(email, requireContext(), new AccountManager.OnRequestByEmailCompletion() {
            @Override
            public void onSuccess(String user_email) {
                // The sent-message string is formatted with the email returned by the request, not
                // the one typed.
                Helper.dialogBox(getString(R.string.reset_password_title),
                        getString(R.string.reset_password_email_sent_message, user_email),
                        getString(R.string.ok),
                        null,
                        null,
                        getContext());
            }

            @Override
            public void onError(String error) {
                Helper.dialogBox(getString(R.string.error), error,
                        getString(R.string.ok), null, null, getContext());
            }

            @Override
            public void onDoneBefore() {
                // The interface's default onDoneBefore runs first, then the HUD is dismissed.
                AccountManager.OnRequestByEmailCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    private void resetPassword() {
        forgotAction();
    }

    private void openCriarContaDialog() {
        Intent intent = new Intent(getContext(), SignupVC.class);
        // The signup screen is launched through launcher, so a result code of 12 triggers auto
        // login afterwards.
        launcher.launch(intent);
    }

    private void openLoginDialog() {
        EditText emailEditText = new EditText(getContext());
        emailEditText.setHint(getString(R.string.email));
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

        EditText passwordEditText = new EditText(getContext());
        passwordEditText.setHint(getString(R.string.password));
        // The password variation plus PasswordTransformationMethod masks each typed character.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        EditText[] editTexts = new EditText[]{emailEditText, passwordEditText};
        ImageView signupModalImage = new ImageView(getContext());
        signupModalImage.setImageResource(R.mipmap.ic_launcher);

        Helper.dialogBoxWithEditTexts(getString(R.string.login), null,
                signupModalImage, editTexts,
                getString(R.string.login), getString(R.string.cancel),
                new Helper.OnYesNoEditTextsDialogCompletion() {
                    @Override
                    public void onYes(EditText[] editTexts) {
                        // Indexes 0 and 1 match the email and password order in the editTexts
                        // array built above.
                        String email = editTexts[0].getText().toString();
                        String pass = editTexts[1].getText().toString();
                        loginAndReloadShows(email, pass);
                    }

                    @Override
                    public void onNo() {

                    }
                }, getContext());
    }

    public void reloadPage() {
        // Public so other code can trigger a reload; it shares the pull-to-refresh path and so
        // also clears the refresh spinner.
        refreshShows();
    }

    private void refreshShows() {
        // Success and error are ignored here; onDoneBefore alone stops the spinner, which ends
        // both swipe and overscroll refreshes.
        loadShowsWithCompletion(new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess(JSONObject data) {
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void refreshShowsWithLoadingHud() {
        // Used when no user is stored, so the first load shows a blocking HUD instead of the swipe
        // spinner.
        KProgressHUD hud = Helper.showLoading("", "", getContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        loadShowsWithCompletion(new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                // Dismissal comes after the default onDoneBefore, once the load finishes either
                // way.
                hudRef.get().dismiss();
            }
        });
    }

    private void loadShowsWithCompletion(final AlanCall.OnAlanCallCompletion completion) {
        // Wraps the ShowsManager request. A status equal to APIResponse.SUCCESS updates the fields
        // and adapter and forwards onSuccess. Any other status forwards neither onSuccess nor
        // onError, so callers see only onDoneBefore.
        ShowsManager.loadShowsWithCompletion(getContext(), new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (data.getInt("status") == APIResponse.SUCCESS) {
                        JSONArray categories = data.getJSONArray("categories");
                        // Cleared only after "categories" was read, so a response missing it
                        // throws first and leaves the previous list on screen.
                        items.clear();

                        // The completion map is rebuilt before the adapter is created, so the new
                        // adapter receives the map from this same response.
                        if (data.has("read_shows_completion")) {
                            JSONArray read_shows_completion_data = data.getJSONArray("read_shows_completion");
                            readShowsCompletionDictionaryFromArray(read_shows_completion_data);
                        } else {
                            read_shows_completion = null;
                        }

                        for (int i = 0, n = categories.length(); i < n; ++i) {
                            JSONObject object = categories.getJSONObject(i);
                            items.add(object);
                        }

                        // A new adapter is built on every load instead of notifying the old one;
                        // it gets the application context rather than the activity.
                        WallAdapter adapter = new WallAdapter(items, read_shows_completion, getActivity().getApplicationContext());
                        recyclerView.setAdapter(adapter);
                        adapter.setWallEventsListener(new WallAdapter.OnWallEventsListener() {
                            @Override
                            public void onShowSelected(JSONObject show, ImageView coverPicture) {
                                Intent intent = new Intent(getContext(), ShowVC.class);
                                // The show is passed to ShowVC as a JSON string extra named
                                // "showData".
                                intent.putExtra("showData", show.toString());
                                // The cover image's transition name pairs it with the matching
                                // view in ShowVC for a shared-element animation.
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), coverPicture, ViewCompat.getTransitionName(coverPicture));
                                getContext().startActivity(intent, options.toBundle());
                            }
                        });
                        completion.onSuccess(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures reach the caller as onError with the exception message.
                    completion.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                completion.onError(error);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                // The wrapper's default onDoneBefore runs first, then the caller's, so HUDs and
                // spinners close after the adapter work.
                completion.onDoneBefore();
            }
        });
    }

    /**
     * Turns an array of completion records into an object keyed by show_id; for example
     * [{"show_id":"7"}] becomes {"7":{"show_id":"7"}}. A repeated show_id keeps the later record
     * because put replaces, and one malformed entry sets the whole map to null.
     */
    private void readShowsCompletionDictionaryFromArray(JSONArray read_shows_completion_array) {
        try {
            read_shows_completion = new JSONObject();
            for (int i = 0, n = read_shows_completion_array.length(); i < n; ++i) {
                JSONObject object = read_shows_completion_array.getJSONObject(i);
                read_shows_completion.put(object.getString("show_id"), object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            read_shows_completion = null;
        }
    }

    private void updateAvatar() {
        // updateAvatar is reached from the broadcast receiver, so the cast assumes MainActivity is
        // still the host when the broadcast arrives.
        MainActivity activity = (MainActivity)requireActivity();
        activity.updateAvatar();
    }

    private void tryAutoLogin() {
        // With a stored user, login is called with null email and password. Without one, the
        // device token is sent as a non-logged user and shows load behind a HUD.
        if (AccountManager.hasUser(getContext())) {
            loginAndReloadShows(null, null);
        } else {
            AccountManager.sendDeviceTokenFromNonLoggedUser(getContext());
            refreshShowsWithLoadingHud();
        }

        // Independently of the branch above, a further show load runs here with its own HUD.
        KProgressHUD hud = Helper.showLoading("", "", getContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        loadShowsWithCompletion(new AlanCall.OnAlanCallCompletion() { @Override public void onError(String error) { } @Override public void onSuccess(JSONObject data) { }
            @Override public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    /**
     * email and password may be null, as tryAutoLogin passes them, and the HUD stays up until the
     * request finishes.
     */
    public void loginAndReloadShows(String email, final String password) {
        KProgressHUD hud = Helper.showLoading("", "", getContext());
        final WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

        AccountManager.login(email, password, requireContext(), new AuthManager.OnLoginRequestCompletion() {
            @Override
            public void onSuccess(final JSONObject data) {
                MainActivity mainActivity = (MainActivity)requireActivity();
                // After a successful login, MainActivity.didLogin handles what follows; this
                // fragment does not reload shows itself.
                mainActivity.didLogin();
            }

            @Override
            public void onUnconfirmedUser(String hash_user_id, String email) {
                // An account that is not yet confirmed leads to the confirmation code prompt
                // instead of an error.
                askAndSendConfCodeLoginAndLoadShows(hash_user_id, email);
            }

            @Override
            public void onError(String errorMessage) {
                // Stored user info is removed before the error dialog, so a failed auto login does
                // not retry with the same data.
                AccountManager.removeUserInfo(getContext());
                ImageView loginErrorImage = new ImageView(getContext());
                loginErrorImage.setImageResource(R.mipmap.ic_launcher);
                Helper.dialogBox(getString(R.string.error), errorMessage, loginErrorImage, getString(R.string.ok), null,
                new Helper.YesNoCompletion() {
                    @Override
                    public void onYes() {

                    }

                    @Override
                    public void onNo() {

                    }
                }, getContext());
            }

            @Override
            public void onDoneBefore() {
                AuthManager.OnLoginRequestCompletion.super.onDoneBefore();
                // Dismissal follows the default onDoneBefore on every outcome: success,
                // unconfirmed user or error.
                hudRef.get().dismiss();
            }
        });
    }

    public void askAndSendConfCodeLoginAndLoadShows(String hash_user_id, String user_email) {
        EditText confCodeEditTextView = new EditText(getContext());
        confCodeEditTextView.setHint(getString(R.string.confirmation_code));
        // Number input limits the keyboard to digits for the confirmation code.
        confCodeEditTextView.setInputType(InputType.TYPE_CLASS_NUMBER);

        EditText[] editTexts = new EditText[]{confCodeEditTextView};
        ImageView editTextUserCodeImageView = new ImageView(getContext());
        editTextUserCodeImageView.setImageResource(R.mipmap.ic_launcher);

        // The title is empty; the message is formatted with the address the code was sent to.
        Helper.dialogBoxWithEditTexts("", getString(R.string.signup_success_confirm_email, user_email),
            editTextUserCodeImageView,editTexts,
            getString(R.string.submit_code), getString(R.string.cancel), new Helper.OnYesNoEditTextsDialogCompletion() {
            @Override
            public void onYes(EditText[] editTexts) {
                String confCode = editTexts[0].getText().toString();
                // This HUD is captured directly, not through a WeakReference, and dismissed in
                // onDoneBefore.
                KProgressHUD hud = Helper.showLoading("", "", getContext());
                AccountManager.confirmAccountWithCodeAndLogin(confCode, hash_user_id, getContext(), new AlanCall.OnAlanCallCompletion() {
                    @Override
                    public void onError(String error) {
                        // On failure the device token is re-sent as a non-logged user and stored
                        // user info is removed before the error dialog is shown.
                        AccountManager.sendDeviceTokenFromNonLoggedUser(getContext());
                        AccountManager.removeUserInfo(getContext());
                        ImageView loginErrorImage = new ImageView(getContext());
                        loginErrorImage.setImageResource(R.mipmap.ic_launcher);
                        Helper.dialogBox(getString(R.string.error), error, loginErrorImage, getString(R.string.ok), null,
                                new Helper.YesNoCompletion() {
                                    @Override
                                    public void onYes() {
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                }, getContext());
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // Signed in now: MainActivity adds the Profile tab, reloads the pages and
                        // the avatar.
                        ((MainActivity) requireActivity()).didLogin();
                    }

                    @Override
                    public void onDoneBefore() {
                        AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                        // Dismissed after the default onDoneBefore, whether confirmation succeeded
                        // or failed.
                        hud.dismiss();
                    }
                });
            }

            @Override
            public void onNo() {

            }
        }, getContext());
    }

    /**
     * Created together with the fragment, so the instance registered in startListeners is the same
     * one unregistered in stopListeners.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the avatar reload action is handled, the same action string the IntentFilter
            // registers.
            if ("broadcast_reload_avatar".equals(action)) {
                updateAvatar();
            }
        }
    };

    private void startListeners() {
        IntentFilter filter = new IntentFilter("broadcast_reload_avatar");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(commandReceiver, filter);
    }
    private void stopListeners() {
        // onDestroy runs before the fragment detaches, so requireContext still returns a context
        // here.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(commandReceiver);
    }
}

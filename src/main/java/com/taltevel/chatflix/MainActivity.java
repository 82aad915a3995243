/*
 * Hosts the main screen: a bottom navigation bar drives a ViewPager2 that cannot be swiped, and
 * its pages are built from the tabs list. The activity also handles deep links, web links passed
 * as intent extras, login, logout and in-app purchases. The tabs list is the shared state: it
 * holds tab IDs in page order, so indexOf gives a pager position, and loadTabs rebuilds it from
 * the login state. Purchases go through one BillingManager, whose callbacks are forwarded to
 * whichever listener purchase() stored last. Each purchase token is consumed and then sent to the
 * server.
 */
package com.taltevel.chatflix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.taltevel.chatflix.Helpers.AlanHelper;
import com.taltevel.chatflix.Helpers.BillingManager;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.Helpers.SoundManager;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.customs.CircleTransform;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.managers.ShowsManager;
import com.taltevel.chatflix.tabs.HomeFragment;
import com.taltevel.chatflix.tabs.MySpaceFragment;
import com.taltevel.chatflix.tabs.ProfileFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.thefinestartist.finestwebview.FinestWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public Insets insets;
    /**
     * Tab IDs are the values stored in tabs, not pager positions, so a position is always found
     * with tabs.indexOf.
     */
    private static final int TAB_HOME = 1;
    private static final int TAB_PROFILE = 2;
    private static final int TAB_MYSPACE = 3;
    /**
     * Holds tab IDs in page order; the adapter reads its size and entries, so every change must be
     * followed by an adapter notification.
     */
    private ArrayList<Integer> tabs;
    private TextView mTextMessage;
    /**
     * Set by the adapter's createFragment and set to null by loadTabs when its tab leaves the
     * list, so each of these may be null.
     */
    private HomeFragment homeFragment;
    private ProfileFragment profileFragment;
    private MySpaceFragment mySpaceFragment;
    /**
     * Written both by the navigation listener and by createFragment, so it can follow the page
     * created last rather than the one tapped; onBackPressed reads it.
     */
    int currentTab = TAB_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // From API 28, lets the window lay out beyond the usual screen and system-bar limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        tryOpenLinkFromIntentIfSet(getIntent());
        // buildTabbedWindow must run before anything touches tabs or the pager.
        // connectToGoogleBilling creates the billingManager that makePurchase and purchase rely
        // on.
        buildTabbedWindow();
        connectToGoogleBilling();

        // Hardware volume keys adjust the media stream while this screen is in front. Sounds are
        // loaded by file name only after the shared SoundManager is initialized.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SoundManager.initialize(getApplicationContext());
        SoundManager instance = SoundManager.getInstance(getApplicationContext());
        instance.loadSound("haptics-success.mp3");
        instance.loadSound("bottle_cork.mp3");
        instance.loadSound("whoosh.mp3");
        instance.loadSound("ticket-tear-short.mp3");
        instance.loadSound("sim_toolkit_positive_ack.mp3");
        instance.loadSound("sim_toolkit_negative_ack.mp3");

        // Get the intent that started this activity
        Intent intent = getIntent();
        // Deep links are only checked at creation; onNewIntent handles just the "link" extra. With
        // host "series" and path "/123", the last segment "123" is the show ID passed to
        // openShowWithID.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();

            if (Objects.equals(data.getScheme(), "chatflix")) {  //chatflix://series/{id_serie}
                if (Objects.equals(data.getHost(), "series")) {
                    if (data.getLastPathSegment() != null) {
                        openShowWithID(data.getLastPathSegment());
                    }
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        tryOpenLinkFromIntentIfSet(intent);
    }

    /**
     * Shows a loading HUD, fetches the show by ID through ShowsManager and opens it on success;
     * errors are only logged. The HUD is dismissed in onDoneBefore, which still runs the
     * interface's default before dismissing, and is reached through a weak reference so the
     * callback does not hold it strongly.
     */
    private void openShowWithID(String showID) {
        final KProgressHUD hud = Helper.showLoading("", "", this);
        WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        ShowsManager.show(showID, this, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject show) {
                openShowVCWithShowData(show);
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR:openShowWithID",error);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    /**
     * The show travels as a JSON string under "showData" because a JSONObject cannot be put in an
     * Intent as is; ShowVC must parse it back.
     */
    private void openShowVCWithShowData(JSONObject show) {
        Intent i = new Intent(MainActivity.this, ShowVC.class);
        i.putExtra("showData", show.toString());
        startActivity(i);
    }

    // Picasso holds a Target only weakly: the field keeps it until the avatar arrives.
    private Target avatarTarget;

    /**
     * Sets the profile tab icon. With no stored user it uses the default account drawable;
     * otherwise it loads the user's "pic_media_url" through pic_150, scaled to 24x24,
     * center-cropped and cut to a circle. A missing key throws JSONException, which is logged and
     * leaves the icon unchanged.
     */
    public void updateAvatar() {
        if (!AccountManager.hasUser(this)) {
            BottomNavigationView navView    = findViewById(R.id.bottomNav);
            MenuItem profileTab = navView.getMenu().findItem(R.id.tab_profile);
            profileTab.setIcon(AppCompatResources.getDrawable(this,R.drawable.baseline_account_circle_24));
            return;
        }

        try {
            String avatarURL = AlanHelper.pic_150(AccountManager.user(this).getString("pic_media_url"));
            Picasso.with(getApplicationContext()).load(avatarURL)
                .resize(24,24)
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(R.color.grey_hex_d5)
                .into(avatarTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        BottomNavigationView navView = findViewById(R.id.bottomNav);
                        MenuItem profileTab = navView.getMenu().findItem(R.id.tab_profile);
                        profileTab.setIcon(new BitmapDrawable(getApplicationContext().getResources(), bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.e("YOO","error: " + errorDrawable);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
        } catch (JSONException e) {
            Log.e("YOO",Objects.requireNonNull(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Order: reloadTabs returns to the home page and rebuilds the list so the profile tab appears,
     * then each live fragment reloads, then the avatar replaces the default icon.
     */
    public void didLogin() {
        reloadTabs(true);
        refreshAllTabs();
        updateAvatar();

    }

    private void initMySpaceVC() {

    }

    /**
     * Logout relaunches this activity rather than removing tabs in place, so every tab and
     * fragment starts from the logged-out state.
     */
    public void didLogout() {
        restartApp();
    }

    /**
     * With a user, moves the pager to the profile page, found through tabs, and selects the
     * matching nav item. Without one, asks the home fragment to show its login or signup modal.
     */
    public void openLoginModalOrProfileTab() {
        if (AccountManager.hasUser(this)) {
            ViewPager2 pager = findViewById(R.id.viewPager);
            pager.setCurrentItem(tabs.indexOf(TAB_PROFILE), true);
            BottomNavigationView navView = findViewById(R.id.bottomNav);
            navView.setSelectedItemId(R.id.tab_profile);
        } else {
            homeFragment.loginSignupModal();
        }
    }

    /**
     * Finishes this activity and starts a fresh instance of the same class with CLEAR_TOP and
     * NEW_TASK, so a new onCreate rebuilds the tabs, billing and sounds.
     */
    public void restartApp() {
        Intent i = new Intent(this, getClass());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // On the my-space page the fragment decides what back does. handleBackPress gives it the
        // default behaviour, which this override would otherwise intercept.
        if (currentTab == TAB_MYSPACE) {
            mySpaceFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void handleBackPress() {
        super.onBackPressed();
    }

    /**
     * A fragment may be null if its page was never created or loadTabs dropped it, hence each
     * check.
     */
    public void refreshAllTabs() {
        if (homeFragment != null) homeFragment.reloadPage();
        if (mySpaceFragment != null) mySpaceFragment.loadPage();
        if (profileFragment != null) profileFragment.refresh();
    }

    /**
     * Opens the "link" extra in an in-app web view, but only when it is present and has an http or
     * https scheme; any other intent is ignored. Runs both at creation and when a new intent
     * reaches the running activity.
     */
    private void tryOpenLinkFromIntentIfSet(Intent intent) {
        if (intent == null || intent.getExtras() == null || intent.getExtras().getString("link") == null) return;
        String url = intent.getExtras().getString("link");
        if (!isWebUrl(url)) return;

        new FinestWebView.Builder(this)
                .showUrl(true)
                .showMenuRefresh(true)
                .showMenuFind(false)
                .showMenuShareVia(true)
                .showMenuCopyLink(true)
                .showMenuOpenWith(false)
                .show(url);
    }

    /**
     * Trims, parses and compares the scheme case-insensitively: a value with scheme "HTTPS"
     * passes, "mailto" fails, and a value with no scheme yields null and fails.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    /**
     * Rebuilds tabs from the login state: home always comes first, at position 0, and profile
     * comes second only when a user exists. The my-space nav item is hidden and its ID is never
     * added, so mySpaceFragment always ends null. Fragments whose tabs are absent are detached and
     * their fields set to null. For example, a logged-in user gives [1, 2]; logged out gives [1]
     * and drops the profile fragment.
     */
    private void loadTabs() {
        if (tabs != null)tabs.clear();
        tabs = new ArrayList<>();
        tabs.add(TAB_HOME);
        BottomNavigationView navView = findViewById(R.id.bottomNav);
        MenuItem myspaceTab = navView.getMenu().findItem(R.id.tab_myspace);
        myspaceTab.setVisible(false);
        if (AccountManager.hasUser(getApplicationContext())) {
            tabs.add(TAB_PROFILE);
        }

        if (!tabs.contains(TAB_HOME)) {
            removeFragment(homeFragment);
            homeFragment = null;
        }
        if (!tabs.contains(TAB_MYSPACE)) {
            removeFragment(mySpaceFragment);
            mySpaceFragment = null;
        }
        if (!tabs.contains(TAB_PROFILE)) {
            removeFragment(profileFragment);
            profileFragment = null;
        }
    }

    /**
     * Moves to the home page first, using the old list, then rebuilds the list and has the adapter
     * re-read its count and items. The adapter must already be set, since getAdapter is required
     * to be non-null.
     */
    private void reloadTabs(boolean moveToHomeTab) {
        ViewPager2 pager = findViewById(R.id.viewPager);
        if (moveToHomeTab) {
            pager.setCurrentItem(tabs.indexOf(TAB_HOME), true);
            BottomNavigationView navView = findViewById(R.id.bottomNav);
            navView.setSelectedItemId(R.id.tab_home);
        }
        loadTabs();
        Objects.requireNonNull(pager.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Builds the tab list before the adapter exists, because getItemCount reads it. At that point
     * the fragment fields are null and there is no adapter, so loadTabs removes nothing.
     */
    private void buildTabbedWindow() {
        loadTabs();

        BottomNavigationView navView = findViewById(R.id.bottomNav);
        // A null tint lets the avatar bitmap keep its colours instead of being tinted.
        navView.setItemIconTintList(null);
        navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.tab_home:
                        currentTab = TAB_HOME;
                        break;
                    // Without a user, the tap opens the login modal and returns false, so the item
                    // is not selected and the page stays.
                    case R.id.tab_profile:
                        if (!AccountManager.hasUser(getApplicationContext())) {
                            homeFragment.loginSignupModal();
                            return false;
                        } else {
                            currentTab = TAB_PROFILE;
                        }
                        break;
                    case R.id.tab_myspace:
                        currentTab = TAB_MYSPACE;
                        break;
                }
                // Maps the chosen tab ID to its pager position through tabs.
                ViewPager2 pager = findViewById(R.id.viewPager);
                pager.setCurrentItem(tabs.indexOf(currentTab), true);
                return true;
            }
        });

        ViewPager2 pager = findViewById(R.id.viewPager);
        pager.setUserInputEnabled(false); //disable fragment swipe
        FragmentManager fragmentManager = getSupportFragmentManager();
        Lifecycle lifecycle = getLifecycle();

        // Creates a new fragment for the tab ID at each position and stores it in the matching
        // field, which is how the rest of the activity reaches the pages. Unknown IDs fall back to
        // home.
        pager.setAdapter(new FragmentStateAdapter(fragmentManager, lifecycle) {
            @Override
            public int getItemCount() {
                return tabs.size();
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                Fragment fragment;
                switch (tabs.get(position)) {
                    case TAB_HOME:
                        currentTab = TAB_HOME;
                        homeFragment = new HomeFragment();
                        fragment = homeFragment;
                        break;
                    case TAB_PROFILE:
                        currentTab = TAB_PROFILE;
                        profileFragment = new ProfileFragment();
                        fragment = profileFragment;
                        break;
                    case TAB_MYSPACE:
                        currentTab = TAB_MYSPACE;
                        mySpaceFragment = new MySpaceFragment();
                        fragment = mySpaceFragment;
                        break;
                    default:
                        homeFragment = new HomeFragment();
                        fragment = homeFragment;
                }
                return fragment;
            }
        });
        pager.setCurrentItem(tabs.indexOf(TAB_HOME), true); // by default, open the home tab
    }

    /**
     * Does nothing for a null fragment or before the adapter is set. When findFragmentPosition
     * returns -1, the adapter and FragmentManager are left untouched.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment == null) return;
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        FragmentStateAdapter adapter = (FragmentStateAdapter) viewPager.getAdapter();
        if (adapter == null) return;

        // Find the position of the fragment in the adapter
        int position = findFragmentPosition(fragment, adapter);
        if (position != -1) {
            // Notify the adapter of the item removal
            adapter.notifyItemRemoved(position);

            // Notify the adapter that the following items shifted
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());

            // Remove the fragment from the FragmentManager
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Scans positions 0 to count-1 and compares by identity with what createFragment returns
     * there; returns -1 when none matches. Each call also runs createFragment's assignments to the
     * fragment fields and currentTab.
     */
    private int findFragmentPosition(Fragment fragment, FragmentStateAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.createFragment(i) == fragment) {
                return i;
            }
        }
        return -1;
    }

    /////////////CHATFLIX SUBSCRIPTION HANDLE

    private BillingManager.BillingUpdatesListener billingUpdatesListener;
    private BillingManager billingManager;

    /**
     * Creates the single BillingManager with a listener that only forwards each callback to
     * billingUpdatesListener. This lets later purchases swap the receiver without rebuilding the
     * manager.
     */
    private void connectToGoogleBilling() {
        billingUpdatesListener = null;
        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                if (billingUpdatesListener != null)
                    billingUpdatesListener.onBillingClientSetupFinished();
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                if (billingUpdatesListener != null)
                    billingUpdatesListener.onConsumeFinished(token, result);
            }

            @Override
            public void onPurchasesUpdatedSuccess(List<Purchase> purchases) {
                if (billingUpdatesListener != null)
                    billingUpdatesListener.onPurchasesUpdatedSuccess(purchases);
            }

            @Override
            public void onDidNotPurchase(int responseCode) {
                if (billingUpdatesListener != null)
                    billingUpdatesListener.onDidNotPurchase(responseCode);
            }
        });
    }

    /**
     * Runs after a consume succeeds: records the token through ChatflixHelper, shows a HUD and
     * reports the one-month subscription to the server. Both outcomes dismiss the HUD first.
     * Success passes the returned user JSON on; failure passes an error message that embeds the
     * token.
     */
    private void subscriptionPurchaseConsumeOK(String token, final Helper.OnCompletion completion) {
        ChatflixHelper.saveSuccessfulTransaction(token, this);
        final KProgressHUD hud = Helper.showLoading("", "", this);
        WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        ChatflixHelper.sendToServerSubscribedOneMonth(token, this, new Helper.AlanCompletion() {
            @Override
            public void onSuccess(JSONObject iser) {
                hudRef.get().dismiss();
                if (completion != null) {
                    completion.onSuccess(iser);
                }
            }

            @Override
            public void onError(JSONException error) {
                hudRef.get().dismiss();
                if (completion != null) {
                    completion.onError("Erro ao tentar fazer a compra!\nSALVE O CÓDIGO ABAIXO E ENVIE PARA O SUPORTE DO CHATFLIX:\n" + token + "\nSalve esta tela e nos envie a imagem para facilitar.");
                }
            }
        });
    }

    /**
     * Runs a purchase end to end. Each purchase the flow reports is consumed by its token; an OK
     * consume result goes on to subscriptionPurchaseConsumeOK, and any other result reports an
     * error that carries the token. The setup and not-purchased callbacks are empty, so completion
     * gets no call when no purchase is made.
     */
    public void makePurchase(String skuID, final Helper.OnCompletion completion) {
        this.purchase(skuID, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {

            }

            @Override
            public void onConsumeFinished(String token, int responseCode) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    subscriptionPurchaseConsumeOK(token, new Helper.OnCompletion() {
                        @Override
                        public void onSuccess(JSONObject iser) {
                            if (completion != null) completion.onSuccess(iser);
                        }
                        @Override
                        public void onError(String error) {
                            if (completion != null) completion.onError(error);
                        }
                    });
                } else {
                    if (completion != null) {
                        completion.onError("Erro ao tentar consumir a compra!\nSALVE O CÓDIGO ABAIXO E ENVIE PARA O SUPORTE DO CHATFLIX:\n" + token + "\nSalve esta tela e nos envie a imagem para facilitar.");
                    }
                }
            }

            @Override
            public void onPurchasesUpdatedSuccess(List<Purchase> purchases) {
                // One update can carry several purchases, and each one is consumed separately by
                // its token.
                for (Purchase purchase : purchases) {
                    billingManager.consumeAsync(purchase.getPurchaseToken());
                }
            }

            @Override
            public void onDidNotPurchase(int responseCode) {

            }
        });
    }

    /**
     * The listener is stored before the flow starts so that callbacks from this purchase reach it;
     * a later call replaces it. Items are bought as INAPP products.
     */
    private void purchase(String skuID, BillingManager.BillingUpdatesListener onBillingUpdateListener) {
        this.billingUpdatesListener = onBillingUpdateListener;
        billingManager.initiatePurchaseFlow(skuID, BillingClient.SkuType.INAPP);
    }

}

/*
 * Shows one show and its episode list, built from the JSON in the "showData" extra, and fetches
 * the full show when that JSON has no episodes. show, episodes and showID are set in onCreate or
 * loadShow, and every later step reads them. Tapping an episode or continuing opens EpisodeVC for
 * a result, and that result leads to the next episode, the finished-show report, or the unlock
 * dialog. The billing and share managers are created on first use and kept in fields, so later
 * callbacks and results reach the same instances.
 */
package com.taltevel.chatflix;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.taltevel.chatflix.Helpers.BillingManager;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.Helpers.SoundManager;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.managers.ShowsManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One show with its episodes. Opens EpisodeVC for a result: 7 advances to the next episode and
 * TRY_PURCHASE offers the ways to unlock the show past its free_trial_stop.
 */
public class ShowVC extends AppCompatActivity {
    /**
     * Marks results that come back from EpisodeVC.
     */
    private static final int SHOWVC_TO_EPISODEVC_REQUEST = 1701;

    /**
     * The activity itself, so Helper shows real dialogs instead of the Toast fallback it uses for
     * non-Activity contexts.
     */
    private Context context;

    private JSONObject show;
    private JSONArray episodes;
    private String showID;

    private ShareToUnlockVCManager shareToUnlockVCManager;
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        context = this;

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueReading();
            }
        });

        try {
            // A showData without "id" throws here and ends in the alert below.
            show = new JSONObject(getIntent().getExtras().getString("showData"));
            showID = show.getString("id");
            // Drawn first with what the extra holds, so the title and cover show while the full
            // show loads.
            showShow();

            // The light entry of the home feed has no episodes: the full show is fetched.
            if (!show.has("episodes"))
                loadShow();
        } catch (JSONException e) {
            e.printStackTrace();
            // The screen is left empty, with only the error shown.
            Helper.alert(getString(R.string.error), e.getMessage(), getString(R.string.close), context);
        }
    }

    private void loadShow() {
        final KProgressHUD hud = Helper.showLoading("", "", this);
        WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        ShowsManager.show(showID, this, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject data) {
                // The fetched show replaces the light one and the whole screen is redrawn, this
                // time with episodes.
                show = data;
                showShow();
            }

            @Override
            public void onError(String error) {
                Helper.alert(getString(R.string.error), error != null ? error : getString(R.string.try_again), getString(R.string.close), context);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    private void showShow() {
        // optString yields an empty string for a missing title, so nothing throws.
        setTitle(show.optString("title"));
        ((TextView) findViewById(R.id.titleTextView)).setText(show.optString("title"));
        ((TextView) findViewById(R.id.descriptionTextView)).setText(show.optString("description"));
        if (show.has("cover_media_url"))
            Helper.loadImageNoPlaceHolder(context, findViewById(R.id.coverPicture), show.optString("cover_media_url"));

        episodes = show.optJSONArray("episodes");
        // Without episodes, the list and continue button are left untouched.
        if (episodes == null)
            return;

        // Without the episode count every episode counts as the last one (correctLimitsForShowID).
        ChatflixHelper.saveDataForShowID(Integer.parseInt(showID), episodes.length(), context);

        List<String> titles = new ArrayList<>();
        // Titles follow the array order, so a tapped row's position indexes the same episodes
        // array.
        for (int i = 0; i < episodes.length(); i++)
            titles.add(episodeTitle(episodes.optJSONObject(i)));

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        // The tapped row's episode_index is passed, not its position, and openEpisode looks the
        // episode up by that index.
        listView.setOnItemClickListener((parent, view, position, id) -> openEpisode(episodes.optJSONObject(position).optInt("episode_index"), false));
        OverScrollDecoratorHelper.setUpOverScroll(listView);

        updateContinueButton();
    }

    private String episodeTitle(JSONObject episode) {
        // With episode_index 3 and title "Pilot", the result is the show_episode_x text for 3
        // followed by " - Pilot"; an empty title leaves only the first part.
        String title = getString(R.string.show_episode_x, episode.optString("episode_index"));
        return episode.optString("title").isEmpty() ? title : title + " - " + episode.optString("title");
    }

    private JSONObject episodeWithIndex(int episode_index) {
        // Linear search; with no episodes loaded, or no match, it returns null.
        for (int i = 0; episodes != null && i < episodes.length(); i++) {
            if (episodes.optJSONObject(i).optInt("episode_index") == episode_index)
                return episodes.optJSONObject(i);
        }
        return null;
    }

    /**
     * getToBeContinuedFromShowID stores episode 1, scene 1 when nothing was read, so the button
     * shows only once the show's data holds a continuation.
     */
    private void updateContinueButton() {
        boolean hasContinuation = episodes != null && ChatflixHelper.showDataFromShowID(Integer.parseInt(showID), context).has("to_be_continued");
        findViewById(R.id.continueButton).setVisibility(hasContinuation ? View.VISIBLE : View.GONE);
    }

    private void continueReading() {
        JSONObject toBeContinued = ChatflixHelper.getToBeContinuedFromShowID(Integer.parseInt(showID), context);
        // A stored continuation without episode_index starts at episode 1.
        if (toBeContinued != null)
            openEpisode(toBeContinued.optInt("episode_index", 1), true);
    }

    private boolean isUnlocked() {
        return ChatflixHelper.checkIfPurchasedShow(show, context) || ChatflixHelper.hasTicketForShowID(Integer.parseInt(showID), context);
    }

    private void openEpisode(int episode_index, boolean pushToLastScene) {
        JSONObject episode = episodeWithIndex(episode_index);
        // An index not in the list opens nothing.
        if (episode == null)
            return;

        Intent i = new Intent(context, EpisodeVC.class);
        i.putExtra("episodeData", episode.toString());
        i.putExtra("showID", showID);
        i.putExtra("totalNumberOfEpisodes", episodes.length());
        // True when resuming or moving to the next episode, false for a tap on the list.
        i.putExtra("pushToLastScene", pushToLastScene);
        i.putExtra("activity_title", episodeTitle(episode));
        // The chat stops at free_trial_stop until the show is bought or unlocked with a ticket.
        if (!show.isNull("free_trial_stop") && !isUnlocked())
            i.putExtra("free_trial_stop", show.opt("free_trial_stop").toString());
        startActivityForResult(i, SHOWVC_TO_EPISODEVC_REQUEST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showID is null only when onCreate failed before reading it; otherwise the button is
        // refreshed in case EpisodeVC changed the stored progress.
        if (showID != null)
            updateContinueButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The share manager is asked first because it keeps its own request codes.
        if (shareToUnlockVCManager != null && shareToUnlockVCManager.respondsToRequestCode(requestCode)) {
            shareToUnlockVCManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SHOWVC_TO_EPISODEVC_REQUEST) {
            if (resultCode == 7) {
                // If EpisodeVC returns episode_index 4, episode 5 opens when it exists; otherwise
                // the show is reported finished. A missing extra gives 0, so episode 1 is looked
                // up.
                int next_episode_index = data.getIntExtra("episode_index", 0) + 1;
                if (episodeWithIndex(next_episode_index) != null)
                    openEpisode(next_episode_index, true);
                else
                    ChatflixHelper.sendToServerFinishedShowID(Integer.parseInt(showID), context);
            } else if (resultCode == getResources().getInteger(R.integer.TRY_PURCHASE)) {
                showUnlockChoices();
            }
        }
    }

    /////////////UNLOCK: free pass, share to earn one, or purchase

    private void showUnlockChoices() {
        // Labels and actions are filled in the same order, so the row index chosen in the dialog
        // picks the matching action.
        final List<String> options = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        // The free pass row appears only when tickets are available and shows how many there are.
        if (ChatflixHelper.freePassTicketsAvailable(context)) {
            options.add(getString(R.string.show_use_free_pass_x, Integer.toString(ChatflixHelper.freePassTicketsCount(context))));
            actions.add(this::useFreePass);
        }
        // Sharing is always offered; buying only when the show has a google_product_id.
        options.add(getString(R.string.show_share_for_free_pass));
        actions.add(this::shareForFreePass);
        if (show.has("google_product_id")) {
            options.add(getString(R.string.show_buy));
            actions.add(this::purchaseShow);
        }

        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.show_unlock_title)
                .setItems(options.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton(R.string.cancel, null)
                .setBackground(ContextCompat.getDrawable(context, R.drawable.chatflix_dialogs_background))
                .show();
    }

    private void didUnlock() {
        // After any unlock, the button is refreshed and reading resumes from the stored point.
        updateContinueButton();
        continueReading();
    }

    private void useFreePass() {
        // One ticket is spent and then bound to this show, which makes isUnlocked true for it.
        ChatflixHelper.useFreePassTicket(context);
        ChatflixHelper.saveTicketForShowID(Integer.parseInt(showID), context);
        SoundManager.getInstance(getApplicationContext()).playSoundFileNamed("ticket-tear-short.mp3");
        didUnlock();
    }

    private void shareForFreePass() {
        // A new manager for each share, kept in the field so onActivityResult can route its
        // results to it.
        shareToUnlockVCManager = new ShareToUnlockVCManager(this);
        // The shared link carries this show's id.
        shareToUnlockVCManager.launchShareToUnlockVC("chatflix://series/" + showID, getString(R.string.show_share_quote_x, show.optString("title")), new ShareToUnlockVCManager.FacebookShareCompletion() {
            @Override
            public void onDidShare() {
                ChatflixHelper.addFreePassTicket(context);
                SoundManager.getInstance(getApplicationContext()).playSoundFileNamed("haptics-success.mp3");
                // The earned pass can be spent right away.
                showUnlockChoices();
            }

            @Override
            public void onDidNotShare() {

            }
        });
    }

    /**
     * Flow as in MainActivity.makePurchase: purchase update, consume each token, then, on OK,
     * report the token; the show counts as bought only once the server accepts it.
     */
    private void purchaseShow() {
        // The report needs a signed-in user (sendToServerPurchasedShow).
        if (!AccountManager.hasUser(context)) {
            Helper.alert(getString(R.string.not_logged_title), getString(R.string.not_logged_to_purchase_login_signup), getString(R.string.ok), context);
            return;
        }
        // Created on the first purchase and reused afterwards, so its client connection is reused
        // too.
        if (billingManager == null) {
            billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished() {

                }

                @Override
                public void onPurchasesUpdatedSuccess(List<Purchase> purchases) {
                    for (Purchase purchase : purchases) {
                        // Each purchased token is consumed; the outcome arrives in
                        // onConsumeFinished.
                        billingManager.consumeAsync(purchase.getPurchaseToken());
                    }
                }

                @Override
                public void onConsumeFinished(String token, int result) {
                    // Only a consume that succeeded goes on to the server report; any other code
                    // shows an error with the token.
                    if (result == BillingClient.BillingResponseCode.OK)
                        purchaseConsumeOK(token);
                    else
                        Helper.alert(getString(R.string.error), getString(R.string.show_purchase_error_x, token), getString(R.string.close), context);
                }

                @Override
                public void onDidNotPurchase(int result) {
                    // Cancelling, an unknown product and a failed connection all end here with the
                    // same message.
                    Helper.alert(getString(R.string.error), getString(R.string.show_purchase_not_done), getString(R.string.close), context);
                }
            });
        }
        // The product is bought as a one-time in-app item.
        billingManager.initiatePurchaseFlow(show.optString("google_product_id"), BillingClient.SkuType.INAPP);
    }

    private void purchaseConsumeOK(String token) {
        // The token is stored before the server report, so it stays on the device even when
        // onError follows.
        ChatflixHelper.saveSuccessfulTransaction(token, context);
        final KProgressHUD hud = Helper.showLoading("", "", this);
        WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        ChatflixHelper.sendToServerPurchasedShow(token, Integer.parseInt(showID), context, new Helper.AlanCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                hudRef.get().dismiss();
                // The show is recorded as bought only after the server accepts the token.
                ChatflixHelper.savePurchasedShowID(Integer.parseInt(showID), context);
                didUnlock();
            }

            @Override
            public void onError(JSONException error) {
                hudRef.get().dismiss();
                // On a server error the show is not recorded as bought; the saved token and the
                // alert naming it are all that remain.
                Helper.alert(getString(R.string.error), getString(R.string.show_purchase_error_x, token), getString(R.string.close), context);
            }
        });
    }
}

/*
 * Shows a share prompt that the user can either use to share a quote and link as plain text, or
 * dismiss by dragging the sheet up or down. onCreate reads the link and quote extras and hides the
 * hand images. onStart plays a sound and reveals the images on staggered delays. onTouch drags
 * baseLayout and starts one of the two closing animations, while onActivityResult ends the screen
 * with RESULT_DID_SHARE once the share chooser returns. The drag fields and isClosing are state
 * shared between onTouch and the close methods.
 */
package com.taltevel.chatflix;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevel.chatflix.Helpers.SoundManager;

public class ShareToUnlockVC extends AppCompatActivity implements View.OnTouchListener {
    private Context context;
    private String link;
    private String quote;
    private Intent returnIntent;

    private SoundManager soundPlayer;

    private ImageView ticketHand;
    private ImageView hand_bg_1;
    private ImageView hand_bg_2;
    private ImageView hand_bg_3;

    /**
     * Raw screen Y of the finger at the last processed event; each move translates the layout by
     * the difference from it.
     */
    private int previousFingerPosition = 0;
    /**
     * Layout Y captured at ACTION_DOWN; both close thresholds measure the layout's displacement
     * from it.
     */
    private int baseLayoutPosition = 0;
    /**
     * Layout height captured at ACTION_DOWN, used to size the close thresholds and as the height
     * the layout is compared against while dragging up.
     */
    private int defaultViewHeight;

    /**
     * Set by either close method and never cleared here, so once an exit animation starts, further
     * moves are ignored.
     */
    private boolean isClosing = false;
    private boolean isScrollingUp = false;
    private boolean isScrollingDown = false;

    private LinearLayout baseLayout;

    static public String KEY_LINK = "link";
    static public String KEY_QUOTE = "quote";

    /**
     * RESULT_DID_NOT_SHARE has the same value as Activity.RESULT_CANCELED, so the caller reads a
     * finish without setResult as not shared; that covers the drag-to-close path and the back key.
     */
    static final public int RESULT_DID_SHARE = 1;
    static final public int RESULT_DID_NOT_SHARE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_to_unlock_act);

        context = this;

        final Intent receivingIntent = getIntent();
        Bundle extras = receivingIntent.getExtras();
        // The launching intent must carry extras; the manager supplies both keys.
        link = extras.getString(KEY_LINK);
        quote = extras.getString(KEY_QUOTE);

        returnIntent = new Intent();

        // While this screen is shown, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*** FONTS***/
        Typeface fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fonts/fa-brands-400.ttf");

        Button btnFb = findViewById(R.id.facebookButton);
        btnFb.setTypeface(fontAwesomeFont);
        // The escaped character is drawn as an icon by the font set just above, followed by the
        // label.
        btnFb.setText("\uF39E | Compartilhar");
        btnFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOnFacebook();
            }
        });

        // Uses the application context rather than the activity.
        soundPlayer = SoundManager.getInstance(getApplicationContext());

        // SETUP ANIMATION
        ticketHand = findViewById(R.id.tickets_hand);
        // The four images start hidden so that each appears only when bounceAnimations starts its
        // animation.
        ticketHand.setVisibility(View.INVISIBLE);

        hand_bg_1 = findViewById(R.id.hand_bg_1);
        hand_bg_1.setVisibility(View.INVISIBLE);

        hand_bg_2 = findViewById(R.id.hand_bg_2);
        hand_bg_2.setVisibility(View.INVISIBLE);

        hand_bg_3 = findViewById(R.id.hand_bg_3);
        hand_bg_3.setVisibility(View.INVISIBLE);

        baseLayout = findViewById(R.id.baseLinearLayout);
        // Touches anywhere on the base layout drive the drag-to-dismiss handling in onTouch.
        baseLayout.setOnTouchListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so bringing a stopped screen back replays the sound and the
        // bounce.
        soundPlayer.playSoundFileNamed("whoosh.mp3");

        bounceAnimations();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void bounceAnimations() {
        // Created on the main thread, so the posted runnables update views on the UI thread.
        Handler h = new Handler();
        int animationDuration = 500;

        // The same loaded animation is started on each of the four views in turn.
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.bounce_in);

        // Delays stagger the reveals: ticket hand at 500 ms, hand_bg_3 at 520, hand_bg_2 at 570,
        // hand_bg_1 at 590, then the cork sound at 690.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ticketHand.startAnimation(animation);
                ticketHand.setVisibility(View.VISIBLE);
            }
        }, animationDuration);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                hand_bg_3.startAnimation(animation);
                hand_bg_3.setVisibility(View.VISIBLE);
            }
        }, animationDuration+20);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                hand_bg_2.startAnimation(animation);
                hand_bg_2.setVisibility(View.VISIBLE);
            }
        }, animationDuration+70);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                hand_bg_1.startAnimation(animation);
                hand_bg_1.setVisibility(View.VISIBLE);
            }
        }, animationDuration+90);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPlayer.playSoundFileNamed("bottle_cork.mp3");
            }
        }, animationDuration+190);

    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw Y is in screen coordinates, so it stays steady while the layout moves under the
        // finger.
        int currentYPosition = (int) event.getRawY();

        // Masking drops the pointer index bits so multi-touch events match the constants; extra
        // pointers are ignored.
        switch (event.getAction() & (MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                defaultViewHeight = baseLayout.getHeight();
                previousFingerPosition = currentYPosition;
                baseLayoutPosition = (int) baseLayout.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Releasing before a close threshold is reached snaps the layout back to Y 0,
                // whichever direction was dragged.
                if (isScrollingUp) {
                    baseLayout.setY(0);
                    isScrollingUp = false;
                }

                if (isScrollingDown) {
                    baseLayout.setY(0);
                    baseLayout.requestLayout();
                    isScrollingDown = false;
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:

                // Finger direction comes from comparing raw Y with the previous event; an
                // unchanged Y falls into the downward branch.
                if (!isClosing) {
                    int currentYPosition_ = (int) baseLayout.getY();

                    // scrolling up
                    if (previousFingerPosition > currentYPosition) {
                        if (!isScrollingUp) {
                            isScrollingUp = true;
                        }

                        // if height has been increased yet or not using view top y position
                        // will change it to view height
                        if (baseLayout.getHeight() < defaultViewHeight) {
                            baseLayout.requestLayout();
                        } else {
                            // when view height increase no need to translate it just scroll up
                            // but when view height is full screen will translate it
                            if ((baseLayoutPosition - currentYPosition_) > defaultViewHeight / 4) {
                                closeUpAndDismissDialog(currentYPosition_);
                                return true;
                            }
                        }
                        // Moves the layout by the finger delta; a finger going from 500 to 470
                        // shifts it 30 px up.
                        baseLayout.setY(baseLayout.getY() + (currentYPosition - previousFingerPosition));

                    } // scrolling down
                    else {
                        if (!isScrollingDown) {
                            isScrollingDown = true;
                        }

                        // close dialog if baseLayout y position increased measured value
                        if (Math.abs(baseLayoutPosition - currentYPosition_) > defaultViewHeight / 2) {
                            // Downward close uses absolute displacement against half the height.
                            // With height 800, a layout at Y 401 from a start of 0 triggers it.
                            closeDownAndDismissDialog(currentYPosition_);
                            return true;
                        }
                        baseLayout.setY(baseLayout.getY() + (currentYPosition - previousFingerPosition));
                        baseLayout.requestLayout();
                    }

                    // Updated only after a translation; the close paths return before it, and
                    // isClosing then blocks further moves anyway.
                    previousFingerPosition = currentYPosition;
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the later move and up events coming
        // to this listener.
        return true;
    }

    /**
     * Slides the layout over 300 ms from its current Y to minus its height, fully above the top
     * edge, then finishes without setting a result.
     */
    public void closeUpAndDismissDialog(int currentPosition) {
        isClosing = true;
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(baseLayout, "y", currentPosition, -baseLayout.getHeight());
        positionAnimator.setDuration(300);
        positionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        positionAnimator.start();
    }

    /**
     * Works like the upward exit, but the end Y is the display height plus the layout height, so
     * the layout finishes completely below the screen.
     */
    public void closeDownAndDismissDialog(int currentPosition) {
        isClosing = true;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(baseLayout, "y", currentPosition, height + baseLayout.getHeight());
        positionAnimator.setDuration(300);
        positionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        positionAnimator.start();
    }

    /**
     * Builds a plain-text send intent whose text is the quote, a newline, then the link: quote Q
     * and link L give "Q\nL". It then shows the system chooser with the apps that accept
     * text/plain.
     */
    private void shareOnFacebook() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, quote + "\n" + link);
        // Results for this request code arrive in this activity's onActivityResult below.
        startActivityForResult(Intent.createChooser(sendIntent, null), getResources().getInteger(R.integer.FACEBOOK_SHARE_REQUEST));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser's result code and data are not consulted; any return with this request code
        // ends the screen with RESULT_DID_SHARE.
        if (requestCode == getResources().getInteger(R.integer.FACEBOOK_SHARE_REQUEST)) {
            setResult(RESULT_DID_SHARE, returnIntent);
            finish();
        }
    }




}

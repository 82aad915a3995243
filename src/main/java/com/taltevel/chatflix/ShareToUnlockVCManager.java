/*
 * Launches ShareToUnlockVC for a host activity and turns its result into a FacebookShareCompletion
 * callback. The host calls launchShareToUnlockVC with link, quote and completion, and must forward
 * its own onActivityResult here; respondsToRequestCode lets it choose which results to forward.
 */
package com.taltevel.chatflix;

import android.app.Activity;
import android.content.Intent;

public class ShareToUnlockVCManager {
    private Activity mActivity;

    /**
     * Holds -1 only until the constructor loads the request code from resources.
     */
    private int randomRequestCode = -1;

    public interface FacebookShareCompletion {
        void onDidShare();
        void onDidNotShare();
    }
    private FacebookShareCompletion thisfacebookShareCompletion;

    public ShareToUnlockVCManager(Activity activity) {
        mActivity = activity;

        randomRequestCode = activity.getResources().getInteger(R.integer.FACEBOOK_SHARE_REQUEST);
    }

    /**
     * Lets the host check whether a result belongs here.
     */
    public Boolean respondsToRequestCode(int request) {
        if (randomRequestCode == request) return true;
        return false;
    }

    // Responsible for displaying VC with arguments (quote and link)
    public void launchShareToUnlockVC(String link, String quote, final FacebookShareCompletion facebookShareCompletion) {
        // Only the latest completion is kept; a second launch before the first returns replaces
        // it.
        thisfacebookShareCompletion = facebookShareCompletion;
        Intent newIntent = new Intent(mActivity, ShareToUnlockVC.class);

        newIntent.putExtra(ShareToUnlockVC.KEY_LINK, link);
        newIntent.putExtra(ShareToUnlockVC.KEY_QUOTE, quote);

        mActivity.startActivityForResult(newIntent, randomRequestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A manager made again with its host (after a rotation) has no completion to call.
        if (requestCode == randomRequestCode && thisfacebookShareCompletion != null) {
            switch (resultCode) {
                case ShareToUnlockVC.RESULT_DID_SHARE:
                    thisfacebookShareCompletion.onDidShare();
                    break;
                case ShareToUnlockVC.RESULT_DID_NOT_SHARE:
                    thisfacebookShareCompletion.onDidNotShare();
                    break;
                // Any other result code is also reported as not shared.
                default:
                    thisfacebookShareCompletion.onDidNotShare();
            }


        }

    }
}

/*
 * Declares only a callback reporting whether sharing completed or was cancelled.
 */
package com.taltevel.chatflix.managers;

public class ShareManager {

    public interface OnShareCompletion {
        void onDidCancel();
        void onDidShare();
    }
}

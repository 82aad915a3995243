// Stand-in for the StfalconImageViewer library, which no registry serves: told when the viewer
// closes.
package com.stfalcon.imageviewer.listeners;

public interface OnDismissListener {

    void onDismiss();
}

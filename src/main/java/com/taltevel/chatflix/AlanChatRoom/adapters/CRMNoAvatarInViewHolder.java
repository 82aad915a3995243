/*
 * Adds nothing to CRMBaseViewHolder, so its author name and picture fields stay null.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.view.View;

import androidx.annotation.NonNull;

public class CRMNoAvatarInViewHolder extends CRMBaseViewHolder {
    public CRMNoAvatarInViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}

/*
 * Adds no fields or logic to CRMBaseWithAvatarViewHolder; it only hands the row view to that
 * constructor.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.view.View;

import androidx.annotation.NonNull;

public class CRMAvatarInViewHolder extends CRMBaseWithAvatarViewHolder {
    public CRMAvatarInViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}

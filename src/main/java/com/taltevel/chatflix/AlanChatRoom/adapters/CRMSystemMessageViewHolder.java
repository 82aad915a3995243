/*
 * Adds nothing to CRMBaseViewHolder, so its author name and picture fields stay null.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.view.View;

import androidx.annotation.NonNull;

public class CRMSystemMessageViewHolder extends CRMBaseViewHolder {
    public CRMSystemMessageViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}

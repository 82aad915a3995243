/*
 * Extends the avatar holder with an app logo image view looked up by id. Everything else comes
 * from the parent constructors.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.taltevel.chatflix.R;

public class CRMPushViewHolder extends CRMBaseWithAvatarViewHolder {
    public ImageView appLogo;
    public CRMPushViewHolder(@NonNull View itemView) {
        super(itemView);
        appLogo = itemView.findViewById(R.id.app_logo);
    }
}

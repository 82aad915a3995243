/*
 * Looks up the author picture and name views, which CRMBaseViewHolder leaves null, for every
 * holder that extends this one.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.taltevel.chatflix.R;

public class CRMBaseWithAvatarViewHolder extends CRMBaseViewHolder {
    public CRMBaseWithAvatarViewHolder(@NonNull View itemView) {
        super(itemView);
        authorPicView = itemView.findViewById(R.id.author_pic);
        authorNameView = itemView.findViewById(R.id.author_name);
    }
}

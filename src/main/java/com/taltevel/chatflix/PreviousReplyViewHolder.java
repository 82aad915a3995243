/*
 * Holds a reply row's avatar, name, message and posted-image views for a RecyclerView. The
 * constructor looks nothing up in the row, so all four views start null and whoever builds the
 * holder must assign them through the setters. getName, setName, getMessage and setMessage then
 * read or write the assigned views' text directly.
 */
package com.taltevel.chatflix;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PreviousReplyViewHolder extends RecyclerView.ViewHolder {

    private ImageView avatarView;
    private TextView user_name;
    private TextView message;
    private ImageView postedImage;

    public PreviousReplyViewHolder(View v) {
        super(v);
    }

    public ImageView getPostedImage() {
        return postedImage;
    }

    public void setPostedImage(ImageView postedImage) {
        this.postedImage = postedImage;
    }

    public ImageView getAvatarView() {
        return avatarView;
    }
    public void setAvatarView(ImageView avatarView) {
        this.avatarView = avatarView;
    }
    public TextView getNameView() {
        return user_name;
    }
    public void setNameView(TextView name) {
        this.user_name = name;
    }
    public TextView getMessageView() {
        return message;
    }
    public void setMessageView(TextView message) {
        this.message = message;
    }

    /**
     * Returns the text the view currently shows, not a stored value.
     */
    public String getName() {
        return user_name.getText().toString();
    }

    public void setName(String name) {
        user_name.setText(name);
    }

    public String getMessage() {
        return message.getText().toString();
    }

    public void setMessage(String msg) {
        message.setText(msg);
    }

}

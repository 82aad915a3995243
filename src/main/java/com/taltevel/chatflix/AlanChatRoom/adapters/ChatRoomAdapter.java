/*
 * Turns a list of GeoMessage objects into chat cells in a RecyclerView. Each message's cell type
 * picks a layout and view holder, and binding runs through generalSetup, which fills in author,
 * text, media and quiz options. Along the way it writes "id_position" tags onto views, and the
 * click handlers split those tags to report taps to the OnEventsListener given through
 * setEventsListener. Callers change the shared message list themselves and then call one of the
 * updateData methods so the RecyclerView redraws.
 */
package com.taltevel.chatflix.AlanChatRoom.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltevel.chatflix.AlanChatRoom.adapters.extentions.OptionButton;
import com.taltevel.chatflix.AlanChatRoom.model.GeoMessage;
import com.taltevel.chatflix.AlanChatRoom.model.User;
import com.taltevel.chatflix.AlanChatRoom.model.Users;
import com.taltevel.chatflix.Enums.MessageOrigin;
import com.taltevel.chatflix.Enums.MessageType;
import com.taltevel.chatflix.Helpers.AlanHelper;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class ChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each constructor fills only one of loggedUser and first_person_id, so the other keeps its
     * default of null or -1.
     */
    public User loggedUser = null;
    public int first_person_id = -1;

    /**
     * This is the caller's list, held by reference rather than copied, so the caller's later edits
     * show up here once a notify method runs.
     */
    private List<GeoMessage> items;
    /**
     * Turns sender id strings into User objects through getSender, which can throw JSONException.
     */
    private Users users;

    public ChatRoomAdapter(List<GeoMessage> items, Users users, int first_person_id) {
        this.items = items;
        this.users = users;
        this.first_person_id = first_person_id;
    }

    public ChatRoomAdapter(List<GeoMessage> items, Users users, User loggedUser) {
        this.items = items;
        this.users = users;
        this.loggedUser = loggedUser;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 when getCellType throws, and both switches below treat -1 like type 3 (an
        // outgoing cell with an avatar).
        int result = -1;

        try {
            result = items.get(position).getCellType();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v;
        RecyclerView.ViewHolder holder;
        // Types map to holders as follows: -1 and 3 give avatar-out, 1 avatar-in, 2 no-avatar-in,
        // 5 system and 6 push, while every other value, including -2 and 4, gives no-avatar-out.
        // onBindViewHolder casts using this same mapping, so the two switches have to change
        // together.
        switch (viewType) {
            case -1:
            case 3:
                v = inflater.inflate(R.layout.crm_avatar_out_cell, viewGroup, false);
                holder = new CRMAvatarOutViewHolder(v);
                setTapListeners(holder, false);
                break;
            case 1:
                v = inflater.inflate(R.layout.crm_avatar_in_cell, viewGroup, false);
                holder = new CRMAvatarInViewHolder(v);
                setTapListeners(holder, false);
                break;
            case 2:
                v = inflater.inflate(R.layout.crm_noavatar_in_cell, viewGroup, false);
                holder = new CRMNoAvatarInViewHolder(v);
                setTapListeners(holder, false);
                break;
            case 5:
                v = inflater.inflate(R.layout.crm_system_message, viewGroup, false);
                holder = new CRMSystemMessageViewHolder(v);
                setTapListeners(holder, false);
                break;
            // Push cells are the only ones created without tap or long-press listeners.
            case 6:
                v = inflater.inflate(R.layout.crm_push_cell, viewGroup, false);
                holder = new CRMPushViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.crm_noavatar_out_cell, viewGroup, false);
                holder = new CRMNoAvatarOutViewHolder(v);
                setTapListeners(holder, false);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each case casts the holder to the class that onCreateViewHolder built for that type, so
        // a different mapping there would throw ClassCastException here.
        switch (holder.getItemViewType()) {
            case -1:
            case 3:
                configureCRMAvatarCellViewHolderOut((CRMAvatarOutViewHolder) holder, position);
                break;
            case 1:
                configureCRMAvatarCellViewHolderIn((CRMAvatarInViewHolder) holder, position);
                break;
            case 2:
                configureCRMNoAvatarCellViewHolderIn((CRMNoAvatarInViewHolder) holder, position);
                break;
            case -2:
            case 4:
                configureCRMNoAvatarCellViewHolderOut((CRMNoAvatarOutViewHolder) holder, position);
                break;
            case 5:
                configureCRMSystemCellViewHolderIn((CRMSystemMessageViewHolder) holder, position);
                break;
            case 6:
                configureCRMPushCellViewHolder((CRMPushViewHolder) holder, position);
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // A load still running for the cell's previous message must not land on its next one.
        Picasso.with(holder.itemView.getContext().getApplicationContext()).cancelRequest(((CRMBaseViewHolder) holder).imageTarget);
        // Detaches a layout listener from the recycled image view, but only when one has been
        // assigned.
        if (layoutListener != null) {
            ((CRMBaseViewHolder) holder).messageImageView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    //region - Configuring viewholders
    private void configureCRMPushCellViewHolder(CRMPushViewHolder holder, int position) {
        // All six configure methods do the same work: they fetch the message and call
        // generalSetup. A JSONException is printed, and the cell keeps whatever views were filled
        // before the throw.
        GeoMessage post = items.get(position);
        try {
            generalSetup(post, holder, position);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void configureCRMSystemCellViewHolderIn(CRMSystemMessageViewHolder holder, int position) {
        GeoMessage post = items.get(position);
        try {
            generalSetup(post, holder, position);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void configureCRMAvatarCellViewHolderIn(CRMAvatarInViewHolder holder, int position) {
        GeoMessage post = items.get(position);
        try {
            generalSetup(post, holder, position);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void configureCRMNoAvatarCellViewHolderIn(CRMNoAvatarInViewHolder holder, int position) {
        GeoMessage post = items.get(position);
        try {
            generalSetup(post, holder, position);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void configureCRMAvatarCellViewHolderOut(CRMAvatarOutViewHolder holder, int position) {
        GeoMessage post = items.get(position);
        try {
            generalSetup(post, holder, position);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void configureCRMNoAvatarCellViewHolderOut(CRMNoAvatarOutViewHolder holder, int position) {
        GeoMessage post = items.get(position);
        try {
            generalSetup(post, holder, position);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    //endregion

    //region - post setup
    private void generalSetup(GeoMessage post, CRMBaseViewHolder holder, int position)
    throws JSONException{

        if (holder instanceof CRMPushViewHolder){
            // A sender id of "-1" shows the launcher icon and the app's name and hides the app
            // logo. Any other id shows that sender's avatar and name with the logo visible.
            if (Objects.equals(post.getSenderID(), "-1")){
                holder.authorPicView.setActualImageResource(R.mipmap.ic_launcher);
                holder.authorNameView.setText(R.string.app_name);
                ((CRMPushViewHolder) holder).appLogo.setVisibility(View.GONE);
            }else{
                // getSender can throw JSONException, which ends the setup of this push cell.
                User user = users.getSender(post.getSenderID());
                holder.authorNameView.setText(user.getName());
                // Picasso is given the application context, so the request is not tied to the
                // cell's Activity context.
                Picasso.with(holder.authorPicView.getContext().getApplicationContext()).load(Uri.parse(AlanHelper.pic_150(user.getPic()))).into(holder.authorPicView);
                ((CRMPushViewHolder) holder).appLogo.setVisibility(View.VISIBLE);
            }

            holder.postMessageView.setText(post.getMessage());

            //Push messages get no tags, media or quiz setup
            return;
        }

        //Avatar and name setup
        if (holder instanceof CRMAvatarInViewHolder || holder instanceof CRMAvatarOutViewHolder){
            User user = users.getSender(post.getSenderID());
            holder.authorNameView.setText(user.getName());
            Picasso.with(holder.authorPicView.getContext()).load(Uri.parse(AlanHelper.pic_150(user.getPic()))).into(holder.authorPicView);
            holder.authorNameView.setTag(user.getId());
            holder.authorPicView.setTag(user.getId());
        }

        //Message setup
        holder.postMessageView.setText(post.getMessage());
        // The tag joins message id and position with "_". For example, id "m42" at position 7
        // gives "m42_7", which the tap handlers split back into "m42" and 7.
        holder.itemView.setTag(post.getId() + "_" + position);
        holder.postMessageView.setTag(post.getId() + "_" + position);

        //Media setup
        holder.messageImageView.setTag(post.getId() + "_" + position); //this will be used wether the user taps on the image view or the vide view

        // Media is set up after the tags because the image view's click handler reads the tag
        // written just above.
        setupMedia(post, holder);

        //Setting up quiz
        setUpQuizIfNeeded(post, holder, position);
    }

    private void setupMedia(GeoMessage post, CRMBaseViewHolder holder)
    throws JSONException{
        // Images load their media URL. Videos load their thumbnail and also show the play button.
        // Audio shows a fixed play icon in place of any content.
        switch (post.getMessageType()){
            case MessageTypeImage:
            case MessageTypeQuizImage:
                loadImage(Uri.parse(post.getMediaURL()), holder);
                holder.messageImageView.setVisibility(View.VISIBLE);
                holder.playButtonImageView.setVisibility(View.GONE);
                break;
            case MessageTypeAudio:
            case MessageTypeQuizAudio:
                loadAudio(Uri.parse(post.getMediaURL()), post, holder.messageImageView, holder.messageImageView.getContext());
                holder.messageImageView.setVisibility(View.VISIBLE);
                holder.playButtonImageView.setVisibility(View.GONE);
                break;
            case MessageTypeVideo:
            case MessageTypeQuizVideo:
                loadImage(Uri.parse(post.getMediaThumb()), holder);
                holder.messageImageView.setVisibility(View.VISIBLE);
                holder.playButtonImageView.setVisibility(View.VISIBLE);
                break;
            case MessageTypePush:
                break; //Nothing to do here for push messages
            default:
                // Clears and hides the image view so that a recycled cell keeps no picture from
                // its earlier message.
                holder.messageImageView.setImageResource(0);
                holder.messageImageView.setVisibility(View.GONE);
                holder.playButtonImageView.setVisibility(View.GONE);
                break;
        }
    }

    private void setUpQuizIfNeeded(GeoMessage post, CRMBaseViewHolder holder, int position)
    throws JSONException{
        // Old option buttons are removed first because holders are reused, and without this step
        // the options of several messages would pile up in one stack.
        holder.quizOptionsStack.removeAllViews();

        if (MessageType.isMessageTypeAnyTypeOfQuiz(post.getMessageType())) {
            MessageOrigin origin;

            // Quiz origin comes from the holder class. Incoming holders give incoming, outgoing
            // holders give outgoing, and any other holder (such as a system cell) gives system.
            if (holder instanceof CRMAvatarInViewHolder || holder instanceof CRMNoAvatarInViewHolder){
                origin = MessageOrigin.MessageOriginIncoming;
            } else {
                if (holder instanceof CRMAvatarOutViewHolder || holder instanceof CRMNoAvatarOutViewHolder){
                    origin = MessageOrigin.MessageOriginOutcoming;
                } else {
                    origin = MessageOrigin.MessageOriginSystem;
                }
            }

            holder.quizOptionsStack.setVisibility(View.VISIBLE);

            boolean answeredInSession = false;
            // The flag is optional in the message and counts as not answered when it is absent.
            if (post.has("answered_in_curr_s"))
                answeredInSession = post.getBoolean("answered_in_curr_s");

            // Every argument passes through a WeakReference, so addOptions does not keep the
            // context, the stack or the handler alive. Each button it builds is wired to
            // onOptionTappedHandler.
            CellsHelper.addOptions(
                    new WeakReference<>(holder.messageImageView.getContext()),
                    new WeakReference<>(post.getOptions()),
                    new WeakReference<>(holder.quizOptionsStack),
                    origin,
                    answeredInSession,
                    position,
                    new WeakReference<>(onOptionTappedHandler));
        } else {
            holder.quizOptionsStack.setVisibility(View.GONE);
        }
    }
    //endregion

    //region - Media Management
    private void loadAudio(Uri uri, GeoMessage message, SimpleDraweeView simpleDraweeView, Context context){
        // The audio cell shows the play-button drawable centred in a box 64 dp tall, and the uri
        // and message parameters are not read.
        simpleDraweeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        simpleDraweeView.setImageResource(R.drawable.ic_playaudiobutton);
        simpleDraweeView.getLayoutParams().height = Helper.dpToPx(64, context);
        simpleDraweeView.requestLayout();
    }

    private void loadImage(Uri uri, CRMBaseViewHolder holder) {
        SimpleDraweeView simpleDraweeView = holder.messageImageView;
        // Clearing the image first stops the previous message's picture from showing while the new
        // one loads.
        simpleDraweeView.setImageURI((Uri)null);
        simpleDraweeView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Context context = holder.itemView.getContext().getApplicationContext();

        // The height is first set to the cell width in dp, which makes a square box until the
        // bitmap arrives. cellWidth keeps that pixel value as the width used in the resize
        // below.
        ViewGroup.LayoutParams params = simpleDraweeView.getLayoutParams();
        params.height = Helper.dpToPx((holder instanceof CRMSystemMessageViewHolder ?
                Math.round(CellsHelper.sysPostImageWidthInDP(new WeakReference<Context>(context))) :
                Math.round(CellsHelper.regularPostImageWidthInDP(new WeakReference<Context>(context)))), context);

        simpleDraweeView.setLayoutParams(params);

        final int cellWidth = params.height;

        // The Target is stored in holder.imageTarget so that onViewRecycled can cancel it. This
        // field also keeps the target reachable, since Picasso holds Target objects only weakly.
        Picasso
                .with(context)
                .load(uri)
                .placeholder(R.color.grey_hex_d5)
                .into(holder.imageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        //Aspect ratio clamped between 0.4 and 1.4
                        float wantedRatio =
                                Math.max(
                                        0.4F,
                                        Math.min(
                                                1.4F,
                                                CellsHelper.calculateAspectRatio(bitmap.getWidth(), bitmap.getHeight())));

                        // For example, with cellWidth 300 px, a calculated ratio of 2.0 is clamped
                        // to 1.4 and gives 420 px, while 0.2 is raised to 0.4 and gives 120 px.
                        int correctedHeight = Math.round(cellWidth * wantedRatio);
                        ViewGroup.LayoutParams params = simpleDraweeView.getLayoutParams();
                        params.height = correctedHeight;
                        simpleDraweeView.setLayoutParams(params);

                        simpleDraweeView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
    }

    /**
     * Fits the view to its current width and scales the height from the image's proportions.
     */
    private void updateViewSize(ImageInfo imageInfo, SimpleDraweeView simpleDraweeView){
        int imageWidth = imageInfo.getWidth();
        int imageHeight = imageInfo.getHeight();

        int viewWidth = simpleDraweeView.getWidth();

        int wantedHeight;
        // The check compares the raw image sizes. For example, a 100x300 image is taller than 140,
        // so in a 200 px view the height is capped at 280.
        if ((float)imageHeight > ((float)imageWidth * 1.4)) {
            //Height is capped at 1.4 times the view width
            wantedHeight = (int)Math.round(viewWidth * 1.4);
        } else {
            // Integer arithmetic is used here. For example, a 200x100 image in a 300 px view gives
            // 100*300/200 = 150.
            wantedHeight = imageHeight * viewWidth / imageWidth;
        }

        ViewGroup.LayoutParams wantedLayoutParams = simpleDraweeView.getLayoutParams();
        wantedLayoutParams.width = viewWidth;
        wantedLayoutParams.height = wantedHeight;
        simpleDraweeView.requestLayout();
    }
    //endregion

    //Region - Events
    private OnEventsListener eventsListener = null;

    /**
     * These flags belong to the adapter, not to one holder. Each setTapListeners call overwrites
     * them, so they only matter inside that call.
     */
    boolean itemView_hasOnLongClickListeners = false;
    boolean postMessageView_hasOnLongClickListeners = false;

    /**
     * Called once per holder when the holder is created, so the listeners installed here serve
     * that holder across every message it is later bound to.
     */
    private void setTapListeners(RecyclerView.ViewHolder holder, boolean andMore) {
        if (!holder.itemView.hasOnClickListeners()){
            holder.itemView.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    // The tag was written in generalSetup as "id_position". It is split into the
                    // message id and the parsed position, and both go to the listener.
                    String[] qualifier = ((String)view.getTag()).split("_");
                    String messageId = qualifier[0];
                    int position = Integer.parseInt(qualifier[1]);
                    eventsListener.onGeoMessageSelected(messageId, position);
                }
            });
        }

        // View.hasOnLongClickListeners exists only from API 30 (R). On older releases the holder
        // is new here, so it has none yet.
        itemView_hasOnLongClickListeners = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && holder.itemView.hasOnLongClickListeners();

        // Before API 30 the flag is set true just before the listener is attached. It has no
        // effect outside this call.
        if (!itemView_hasOnLongClickListeners){
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                itemView_hasOnLongClickListeners = true;

            holder.itemView.setOnLongClickListener (view -> {
                String[] qualifier = ((String)view.getTag()).split("_");
                String messageId = qualifier[0];
                int position = Integer.parseInt(qualifier[1]);
                eventsListener.onGeoMessageLongClick(messageId, position);
                return true;
            });
        }

        // Only avatar holders get an avatar click. The cast works because both avatar classes
        // extend CRMBaseWithAvatarViewHolder.
        if (holder instanceof CRMAvatarInViewHolder || holder instanceof CRMAvatarOutViewHolder){
            addAvatarClickIfNeeded(((CRMBaseWithAvatarViewHolder) holder).authorPicView);
        }

        CRMBaseViewHolder baseHolder = (CRMBaseViewHolder) holder;

        // The media click reads the tag written on messageImageView in generalSetup, so image,
        // audio and video cells all report a tap the same way.
        if (!baseHolder.messageImageView.hasOnClickListeners()) {
            baseHolder.messageImageView.setOnClickListener(onMediaTappedHandler);
        }

        postMessageView_hasOnLongClickListeners = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && baseHolder.postMessageView.hasOnLongClickListeners();

        if (!postMessageView_hasOnLongClickListeners){
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                postMessageView_hasOnLongClickListeners = true;

            // The text view uses the same shared long-click handler that the item view's lambda
            // copies, so both report onGeoMessageLongClick.
            baseHolder.postMessageView.setOnLongClickListener(onLongClickGeoMessageHandler);
        }
    }

    /**
     * The listener is added only once per view. On a tap it reads the user id tag set in
     * generalSetup and resolves it to a User with getSender.
     */
    private void addAvatarClickIfNeeded(SimpleDraweeView authorPicView){
        if (!authorPicView.hasOnClickListeners()) {
            authorPicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String user_id = (String)view.getTag();
                    try {
                        User user = users.getSender(user_id);
                        eventsListener.onAvatarTapped(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Keeps the layout width and derives the height from the video size w by h. For example,
     * 1920x1080 at width 600 gives 1080*600/1920 = 337, while a video taller than 1.4 times its
     * width gets 1.4 times the width.
     */
    public void setImageSizeForVideo(SimpleDraweeView imageView, int w, int h) {

        int width = imageView.getLayoutParams().width;
        int wantedHeight;

        if ((float)h > ((float)w * 1.4)) {
            //Height is capped at 1.4 times the width
            wantedHeight = (int)Math.round(width * 1.4);
        } else {
            wantedHeight = h * width / w;
        }

        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = wantedHeight;
        imageView.requestLayout();
    }


    /**
     * Every tap handler calls this listener directly, so it must be set before cells can be
     * tapped.
     */
    public void setEventsListener(OnEventsListener eventsListener){
        this.eventsListener = eventsListener;
    }

    /**
     * Callbacks that the adapter sends out. Message events carry the id and position parsed from a
     * view tag. onOptionTapped carries the holder, the button's cell position, the option id and
     * its new selection state.
     */
    public interface OnEventsListener{
        void onGeoMessageSelected(String postID, int position);
        void onHeartTapped(String postID, int position);
        void onMoreTapped(String postID, int position);
        void onGeoMessageLongClick(String postID, int position);
        void onMediaTapped(String postID, int position, ImageView cellView);
        void onAvatarTapped(User user);
        void onOptionTapped(WeakReference<CRMBaseViewHolder> cell, int position, String option_id, Boolean selected);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The button's selection is toggled before the holder is looked up, so when no holder is found
     * it stays toggled and the listener is not told.
     */
    private final View.OnClickListener onOptionTappedHandler = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            OptionButton button = (OptionButton)view;
            button.toggleSelection();

            WeakReference<CRMBaseViewHolder> cell = new WeakReference<>((CRMBaseViewHolder) CellsHelper.viewHolderFromChild(view));

            if (cell.get() == null)
                return;

            eventsListener.onOptionTapped(cell, button.cellPosition, button.option_id, button.getOptionSelected());
        }
    };

    /**
     * Shared by every message text view so that a long press reports the same way as a long press
     * on the whole cell.
     */
    private final View.OnLongClickListener onLongClickGeoMessageHandler = view -> {
        String[] qualifier = ((String)view.getTag()).split("_");
        String messageId = qualifier[0];
        int position = Integer.parseInt(qualifier[1]);
        eventsListener.onGeoMessageLongClick(messageId, position);
        return true;
    };

    /**
     * The tapped view is passed along as an ImageView, so the listener gets the cell's media view
     * together with the id and position.
     */
    private final View.OnClickListener onMediaTappedHandler = view -> {
        String[] qualifier = ((String)view.getTag()).split("_");
        String messageId = qualifier[0];
        int position = Integer.parseInt(qualifier[1]);
        eventsListener.onMediaTapped(messageId, position, (ImageView) view);
    };
    //endregion

    public void updateData(){
        // Rebinds every cell. Use this after changes that are not simple insertions.
        notifyDataSetChanged();
    }

    public void updateDataNotifyRange(int positionStart, int itemCount){
        // Use this only after itemCount messages were inserted into the list starting at
        // positionStart.
        notifyItemRangeInserted(positionStart, itemCount);
    }
    public void updateDataNotifyPosition(int position){
        notifyItemInserted(position);
    }

    /**
     * The position argument is ignored, and the whole list is refreshed.
     */
    public void updateCellAtPosition(int position) {
        notifyDataSetChanged();
    }

}

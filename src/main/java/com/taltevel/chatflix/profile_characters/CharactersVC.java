/*
 * Shows a character's profile card in a window sized to part of the screen. The character arrives
 * as a JSON string in the intent extra "character". Name and optional details are filled into text
 * views. The picture is loaded with Picasso into a field-held Target, and on arrival it is shown
 * sharp in the portrait and blurred in the cover. After the window gains focus, the portrait
 * frame's corners are rounded to half its width.
 */
package com.taltevel.chatflix.profile_characters;

import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.taltevel.chatflix.Helpers.AlanHelper;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;

public class CharactersVC extends AppCompatActivity {
    // Picasso holds a Target only weakly: the field keeps it until the picture arrives.
    private Target pictureTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_character_profile);
        // The activity finishes when the user touches outside its window, which works together
        // with the reduced window size set below.
        setFinishOnTouchOutside(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The window takes 80% of the screen height and 95% of its width; on a 1080×2400 screen
        // that gives 1026×1920 pixels, since the int cast drops fractions.
        params.height = (int) (displayMetrics.heightPixels * .80);
        params.width = (int) (displayMetrics.widthPixels * .95);

        getWindow().setAttributes(params);
        Bundle extras = getIntent().getExtras();
        //Extract CHARACTER OBJECT JSON from bundle
            try {
                // first_name, last_name and media_url are read without a has() check, so if any of
                // them is missing a JSONException is thrown and the catch below stops the
                // activity.
                JSONObject character_obj = new JSONObject(extras.getString("character"));
                ImageView coverPic = findViewById(R.id.coverPic);// 배경이미지
                ImageView authorPic = findViewById(R.id.author_pic);
                TextView author = findViewById(R.id.name);
                TextView nickname = findViewById(R.id.textNickname);
                TextView age = findViewById(R.id.textAge);
                TextView born_city = findViewById(R.id.textBirthCity);
                TextView home_city = findViewById(R.id.textHomeCity);

                author.setText(character_obj.getString("first_name") + " " + character_obj.getString("last_name"));
                // Optional fields are written only when present; when one is absent, its TextView
                // keeps whatever text the layout gave it.
                if (character_obj.has("nickname"))
                    nickname.setText(getString(R.string.nickname) + ": " + character_obj.getString("nickname"));
                if (character_obj.has("age"))
                    age.setText(getString(R.string.age) + ": " + character_obj.getString("age"));
                if (character_obj.has("born_city"))
                    born_city.setText(getString(R.string.born_city) + ": " + character_obj.getString("born_city"));
                if (character_obj.has("home_city"))
                    home_city.setText(getString(R.string.home_city) + ": " + character_obj.getString("home_city"));
                // The cover and the portrait both come from the same 300-size picture URL, so only
                // one download is made.
                Picasso.with(this).load(AlanHelper.pic_300(character_obj.getString("media_url"))).into(pictureTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { // Load bluried background and original on the imageviews respectivelly
                        authorPic.setImageBitmap(bitmap);
                        // On API 31 and above the blur is applied by the view as a render effect
                        // with a 25 px radius, leaving the bitmap unchanged; older versions
                        // receive a blurred copy made by Helper.fastblur instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            RenderEffect blurEffect = RenderEffect.createBlurEffect(25.f, 25.0f, Shader.TileMode.CLAMP);

                            coverPic.setImageBitmap(bitmap);
                            coverPic.setRenderEffect(blurEffect);
                        }
                        else{
                            coverPic.setImageBitmap(Helper.fastblur(bitmap, 1.0f, 10));
                        }

                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
                ImageButton closeWindow = findViewById(R.id.close_window);
                closeWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } catch (JSONException e) {
                // Any missing required key ends the screen with an unchecked exception instead of
                // showing a partial profile.
                throw new RuntimeException(e);
            }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CardView userPicFrame = findViewById(R.id.user_pic_frame);

        // Width is only known after layout, so it is read here rather than in onCreate. A radius
        // of half the width turns a square frame into a circle, for example 200 px wide gives a
        // radius of 100. This runs again on every focus change.
        userPicFrame.setRadius(userPicFrame.getWidth() / 2f);
    }


}

/*
 * Hosts the signup stepper and collects the values its steps produce. onCreate attaches
 * SignupStepperAdapter and creates the JSONObject that storeString fills. A single bitmap and its
 * key are stored separately through storeBitmap. Steps can move the stepper on with triggerNext,
 * and dismissAndLogin ends the activity with result code 12.
 */
package com.taltevel.chatflix.signup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevel.chatflix.R;
import com.stepstone.stepper.StepperLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupVC extends AppCompatActivity {

    public static String ACTION_SIGNUP_SUCCESS = "action_signup_success";
    private StepperLayout mStepperLayout;
    /**
     * Created in onCreate, so a storeString call before then would hit a null field.
     */
    private JSONObject data;
    /**
     * Only one bitmap is kept, and each storeBitmap call replaces the earlier bitmap and key.
     */
    private Bitmap bitmap;
    private String bitmapKey;

    public String media_id;
    public String name;
    public String hash_user_id;
    public String email;
    public String password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mStepperLayout = findViewById(R.id.stepperLayout);
        mStepperLayout.setAdapter(new SignupStepperAdapter(getSupportFragmentManager(), this));
        // Used to store data:
        data = new JSONObject();
        this.setTitle(getString(R.string.signup_vc_nav_title));
    }

    public void dismissAndLogin() {

        Intent intent = new Intent();
        // The caller receives result code 12 with an Intent that carries no extras.
        setResult(12, intent);
        finish();
    }

    public void storeString(String key, String value) {
        try {
            // A repeated key overwrites the earlier value; a JSONException is only printed, and
            // then the value is not stored.
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void storeBitmap(String key, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.bitmapKey = key;
    }

    public void triggerNext() {
        // Moves the stepper forward just as a Next tap does, so a blocking step's onNextClicked
        // still decides whether it actually advances.
        mStepperLayout.proceed();
    }

    /**
     * Returns the activity's own JSONObject, so changes made by the caller show up in later reads.
     */
    public JSONObject getData() {
        return this.data;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getBitmapKey() {
        return this.bitmapKey;
    }

}

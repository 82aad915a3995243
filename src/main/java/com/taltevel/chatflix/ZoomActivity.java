/*
 * Declares an activity with no behaviour beyond what FragmentActivity provides.
 */
package com.taltevel.chatflix;

import androidx.fragment.app.FragmentActivity;

public class ZoomActivity extends FragmentActivity {
}

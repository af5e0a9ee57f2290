/*
 * Creates a plain Android toast; callers still call show.
 */
package com.ct108.sdk.identity.ui;

import android.content.Context;
import android.widget.Toast;

public class Ct108Toast {
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}

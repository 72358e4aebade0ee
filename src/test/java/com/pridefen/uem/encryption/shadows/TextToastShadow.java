package com.pridefen.uem.encryption.shadows;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test stand-in for the platform's text toast. On a device, Toast.makeText gives an app that
 * targets API 29 or lower a toast whose view holds its text in android.R.id.message, and
 * DisplayUtils.ESToastCustomizer colours that view. Robolectric's makeText builds the toast without
 * any view; this one adds the same plain view. Use with @Config(shadows = TextToastShadow.class).
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        FrameLayout view = new FrameLayout(context);
        view.addView(message);
        toast.setView(view);
        toast.setText(text);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}

/*
 * Host part: text toasts. Under Robolectric a text toast has no view; on a device with a target
 * below 30 it has the system's text view, which the app styles. This gives text toasts that view.
 */
package com.bravivan.vision.host;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class TextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The view is set whatever the target, though Android from target 30 leaves text toasts
        // without one.
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}

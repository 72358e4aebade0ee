/*
 * Drives one overlay View as the content fader. Every method does nothing, or returns false, when
 * that View is null.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationview;

import android.graphics.Color;
import android.view.View;

public class MainContentFaider implements ContentFaider {

    private View contentFaiderView;

    public MainContentFaider(View contentFaider) {
        this.contentFaiderView = contentFaider;
    }

    @Override
    public void showContentFaider() {
        if (contentFaiderView != null) {
            contentFaiderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideContentFaider() {
        if (contentFaiderView != null) {
            contentFaiderView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContentFadeAlpha(float alpha) {
        if (contentFaiderView != null) {
            // An alpha from 0 to 1 scales to at most 0xE0, so 0.5 gives 112, and even fully open
            // the black layer stays partly see-through. The colour is reset to opaque black before
            // the drawable alpha is applied.
            int a = (int) (0xE0 * alpha);
            contentFaiderView.setBackgroundColor(Color.argb(0xFF, 0, 0, 0));
            contentFaiderView.getBackground().setAlpha(a);
        }
    }

    @Override
    public boolean isVisible() {
        return contentFaiderView != null && contentFaiderView.getVisibility() == View.VISIBLE;
    }
}

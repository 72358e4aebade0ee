/*
 * Contract for a dimming overlay that can show, hide, fade and report visibility.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationview;

public interface ContentFaider {

    void showContentFaider();

    void hideContentFaider();

    void setContentFadeAlpha(float alpha);

    boolean isVisible();
}

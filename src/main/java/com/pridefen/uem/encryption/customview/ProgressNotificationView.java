/*
 * A vertical LinearLayout that fills itself from the progress_notification layout. Every
 * constructor calls init, so the content is inflated whether the view is created in code or from
 * XML.
 */
package com.pridefen.uem.encryption.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pridefen.uem.encryption.R;

public class ProgressNotificationView extends LinearLayout {

    public ProgressNotificationView(Context context) {
        super(context);
        init(context);
    }

    public ProgressNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ProgressNotificationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflating with attachToRoot set to true adds the layout's views as children. Orientation is
     * set afterwards, so it overrides any orientation given in XML.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.progress_notification, this, true);
        setOrientation(LinearLayout.VERTICAL);
    }
}

/*
 * A switch preference whose title can wrap instead of being cut to one line. The four constructors
 * only pass their arguments on to SwitchPreferenceCompat, which handles the switch itself.
 */
package com.pridefen.uem.encryption.customview;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;
import android.widget.TextView;

public class MultiLineTitleSwitchPreferenceCompat extends SwitchPreferenceCompat {
    public MultiLineTitleSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultiLineTitleSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiLineTitleSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineTitleSwitchPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is changed only after the superclass has bound the row, and is allowed up to
        // four lines; if the layout has no android.R.id.title view, binding stays as it is.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setMaxLines(4);
        }
    }
}

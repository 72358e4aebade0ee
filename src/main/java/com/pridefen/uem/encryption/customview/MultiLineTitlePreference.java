/*
 * A settings Preference whose title can wrap instead of being cut to one line. The four
 * constructors only pass their arguments on to the superclass.
 */
package com.pridefen.uem.encryption.customview;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class MultiLineTitlePreference extends Preference {
    public MultiLineTitlePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultiLineTitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiLineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineTitlePreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // After the standard binding, the title is allowed up to four lines; a row layout with no
        // android.R.id.title view is left as bound.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setMaxLines(4);
        }
    }
}

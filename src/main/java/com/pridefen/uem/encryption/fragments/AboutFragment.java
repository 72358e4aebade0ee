package com.pridefen.uem.encryption.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.utils.CommandDeviceInfoUtils;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and nulled in onDetach; onResume uses it to hide the
     * keyboard.
     */
    private MainEncryptionActivity activity;
    private ImageView pridefenLogo;
    private ImageView headView;
    private TextView aboutTextView;
    private CardView headerCardview;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainEncryptionActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root comes back unattached; setAboutLogoHeight and
        // setAboutTextMargins both cast this root to ConstraintLayout.
        View contentView = inflater.inflate(R.layout.about_layout, null);
        pridefenLogo = (ImageView) contentView.findViewById(R.id.about_pridefen_logo);
        headView = (ImageView) contentView.findViewById(R.id.logo);
        aboutTextView = (TextView) contentView.findViewById(R.id.about_text);
        headerCardview = (CardView) contentView.findViewById(R.id.about_head_cardview);
        TextView about_name_version = (TextView) contentView.findViewById(R.id.about_name_version);
        // The version string from CommandDeviceInfoUtils is substituted into the
        // about_name_version format resource.
        about_name_version.setText(getString(R.string.about_name_version, CommandDeviceInfoUtils.getEncryptionVersion()));

        View view = contentView.findViewById(R.id.about_back_arrow);
        view.setOnClickListener(this);
        setAboutLogoHeight(contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_back_arrow: {
                // Uses getActivity rather than the cached field and lets the activity close the
                // about screen.
                final MainEncryptionActivity mainEncryptionActivity = (MainEncryptionActivity) getActivity();
                mainEncryptionActivity.hideAbout();
                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.hideKeyboard(getView());
        // Runs on every resume rather than in onCreateView because it needs getView(), and it
        // reapplies the margins for whatever orientation is current when the screen comes back.
        setAboutTextMargins();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        // Runs after the activity reference is cleared and only touches the two image views.
        resetResources();
    }

    public void resetResources() {
        // Resource id 0 sets no image, so each view lets go of its drawable.
        if (pridefenLogo != null) {
            pridefenLogo.setImageResource(0);
        }

        if (headView != null) {
            headView.setImageResource(0);
        }
    }

    private void setupHeaderHeight() {
        ViewGroup.LayoutParams lp = headView.getLayoutParams();
        lp.height = getResources().getDisplayMetrics().heightPixels / 3;
        headView.setLayoutParams(lp);
    }

    public void setAboutTextMargins() {
        // Worked case: text size 40px, a 720x480px drawable at density 2, and a screen 1080px
        // wide. That gives offset 8, logoWidth 360 and logoHeight 240. correctValue is 240 / (360
        // / 1080) = 720, the scaled logo height stretched to full screen width. Portrait then
        // yields marginTop 78, marginLeft 240 and a bottom margin of 70 on about_text.
        int offset = (int) (aboutTextView.getTextSize() * 0.22f);
        // headView must hold a drawable here, and its minimum size is divided by the screen
        // density before use.
        int logoWidth = (int) (headView.getDrawable().getMinimumWidth() / getResources().getDisplayMetrics().density);
        int logoScreenWidth = getResources().getDisplayMetrics().widthPixels;
        int logoHeight = (int) (headView.getDrawable().getMinimumHeight() / getResources().getDisplayMetrics().density);
        float correctValue = logoHeight / (((float) logoWidth) / ((float) logoScreenWidth));

        //cloning constraints
        android.support.constraint.ConstraintSet constraintSet = new android.support.constraint.ConstraintSet();
        // Cloning copies the root's current constraints, so applying the set changes only the
        // margins set below.
        constraintSet.clone((android.support.constraint.ConstraintLayout) getView());

        int marginTop;
        int marginLeft;

        // Portrait also sets the pridefen logo's right margin to the same value, while landscape
        // leaves that margin alone and uses other divisors.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            marginTop = (int) (correctValue / 9.2);
            marginLeft = (int) (logoScreenWidth / 4.5);
            constraintSet.setMargin(R.id.about_pridefen_logo, ConstraintSet.RIGHT, marginLeft);
        } else {
            marginTop = (int) (correctValue / 8.97);
            marginLeft = (int) (logoScreenWidth / 9.7);
        }

        constraintSet.setMargin(R.id.about_text, ConstraintSet.LEFT, marginLeft);
        // The bottom margin is reduced by offset, which is 22% of the text size.
        constraintSet.setMargin(R.id.about_text, ConstraintSet.BOTTOM, marginTop - offset);

        constraintSet.applyTo((android.support.constraint.ConstraintLayout) getView());
    }

    public void setAboutLogoHeight(View view) {
        TextView copyRightTextView = (TextView) view.findViewById(R.id.about_copyright);
        int height = (int) (copyRightTextView.getTextSize() * 3.0f * 1.15f);

        android.support.constraint.ConstraintSet set = new android.support.constraint.ConstraintSet();
        // view must be the ConstraintLayout root, otherwise this cast throws ClassCastException.
        android.support.constraint.ConstraintLayout constraintLayout = (android.support.constraint.ConstraintLayout) view;

        set.clone(constraintLayout);
        set.constrainHeight(R.id.about_pridefen_logo, height);
        set.applyTo(constraintLayout);
    }
}

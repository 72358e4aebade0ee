/*
 * Tints the overscroll edge glow of RecyclerView and HorizontalScrollView with the app's
 * es_pressed_color by reaching private members through reflection. Where the Lollipop-and-later
 * branch applies, the public EdgeEffect color setter is used. Below Lollipop, a SRC_IN color
 * filter is put on the edge and glow drawables held inside each EdgeEffect. The static block also
 * tints the platform overscroll_glow drawable once, at class load on older devices, and a scroll
 * listener reapplies the RecyclerView tint. Reflection failures are swallowed, leaving the default
 * colors.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EdgeEffect;
import android.widget.HorizontalScrollView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds no fields, so every instance behaves the same.
 */
public class RecyclerViewUtils {

    private RecyclerViewUtils() {}

    /**
     * Builds a new object on each call rather than caching one, which costs nothing since the
     * class has no state.
     */
    public static RecyclerViewUtils getInstance() {
        return new RecyclerViewUtils();
    }

    static {
        // Runs once when the class is first loaded, and only below Lollipop; it needs
        // EncryptionApplication to already hold an application context by then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Context context = EncryptionApplication.getAppContext();
            // Looks up the framework's own drawable by name in the "android" package, since it is
            // not referenced through R.
            Drawable myIcon = ContextCompat.getDrawable(context, context.getResources().getIdentifier("overscroll_glow", "drawable", "android"));
            int color = ContextCompat.getColor(context, R.color.es_pressed_color);
            myIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            myIcon.setCallback(null); // free up any references
        }
    }

    /**
     * First invokes the private ensure*Glow methods so the glow fields are filled, then reads each
     * field, unwraps it and tints it. One try covers both loops, so the first missing member stops
     * all later steps.
     */
    public void themeRecyclerView(Context context, RecyclerView recyclerView) {
        int color = ContextCompat.getColor(context, R.color.es_pressed_color);
        try {
            String []methodNames = new String[]{"ensureTopGlow", "ensureBottomGlow", "ensureLeftGlow", "ensureRightGlow"};
            // The order here differs from the method list, but each field is handled on its own,
            // so order has no effect.
            String []fieldNames = new String[]{"mTopGlow", "mBottomGlow", "mRightGlow", "mLeftGlow"};

            // create the glow effects before reading them
            for (String methodName : methodNames) {
                Method method = RecyclerView.class.getDeclaredMethod(methodName);
                method.setAccessible(true);
                method.invoke(recyclerView);
            }

            for (String fieldName : fieldNames) {
                Field itemTopField = RecyclerView.class.getDeclaredField(fieldName);
                itemTopField.setAccessible(true);
                Object edgeEffect = itemTopField.get(recyclerView);
                // The glow field holds a wrapper whose own mEdgeEffect field holds the platform
                // EdgeEffect; using getClass() looks that field up on the wrapper's runtime type.
                Field mEdgeField = edgeEffect.getClass().getDeclaredField("mEdgeEffect");
                mEdgeField.setAccessible(true);
                EdgeEffect effect = (EdgeEffect) mEdgeField.get(edgeEffect);
                setEdgeEffectColor(effect, color);
            }
        } catch (Exception | NoClassDefFoundError ignored) { }
    }

    /**
     * Repeats the RecyclerView steps against HorizontalScrollView; if any named method or field is
     * absent, the exception is swallowed and nothing further is tinted.
     */
    public void themeHorizontalScrollView(Context context, HorizontalScrollView recyclerView) {
        int color = ContextCompat.getColor(context, R.color.es_pressed_color);
        try {
            String []methodNames = new String[]{"ensureTopGlow", "ensureBottomGlow", "ensureLeftGlow", "ensureRightGlow"};
            String []fieldNames = new String[]{"mTopGlow", "mBottomGlow", "mRightGlow", "mLeftGlow"};

            // create the glow effects before reading them
            for (String methodName : methodNames) {
                Method method = HorizontalScrollView.class.getDeclaredMethod(methodName);
                method.setAccessible(true);
                method.invoke(recyclerView);
            }

            for (String fieldName : fieldNames) {
                Field itemTopField = HorizontalScrollView.class.getDeclaredField(fieldName);
                itemTopField.setAccessible(true);
                Object edgeEffect = itemTopField.get(recyclerView);
                Field mEdgeField = edgeEffect.getClass().getDeclaredField("mEdgeEffect");
                mEdgeField.setAccessible(true);
                EdgeEffect effect = (EdgeEffect) mEdgeField.get(edgeEffect);
                setEdgeEffectColor(effect, color);
            }
        } catch (Exception | NoClassDefFoundError ignored) { }
    }

    /**
     * Reads the left and right EdgeEffect fields directly, with no wrapper to unwrap; the local
     * names top and bottom refer to left and right.
     */
    public void setEdgeGlowColor(HorizontalScrollView hsv) {
        try {
            int color = ContextCompat.getColor(hsv.getContext(), R.color.es_pressed_color);
            final String top = "mEdgeGlowLeft";
            final String bottom = "mEdgeGlowRight";
            Field edgeGlowTop = HorizontalScrollView.class.getDeclaredField(top);
            Field edgeGlowBot = HorizontalScrollView.class.getDeclaredField(bottom);

            edgeGlowTop.setAccessible(true);
            edgeGlowBot.setAccessible(true);
            EdgeEffect edgeEffectTop = (EdgeEffect) edgeGlowTop.get(hsv);
            EdgeEffect edgeEffectBottom = (EdgeEffect) edgeGlowBot.get(hsv);
            setHorizontalEdgeEffectColor1(edgeEffectTop, color);
            setHorizontalEdgeEffectColor1(edgeEffectBottom, color);
        } catch (Exception ignored) { }
    }

    /**
     * Unlike setEdgeEffectColor, this acts on every API level, taking the public setter on
     * Lollipop and later and the drawable filters on older versions.
     */
    public void setHorizontalEdgeEffectColor1(EdgeEffect edgeEffect, int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                edgeEffect.setColor(color);
            } else {
                //noinspection JavaReflectionMemberAccess
                final String mEdgeLine = "mEdge";
                //noinspection JavaReflectionMemberAccess
                final String mEdgeGlow = "mGlow";

                Field edge = EdgeEffect.class.getDeclaredField(mEdgeLine);
                Field glow = EdgeEffect.class.getDeclaredField(mEdgeGlow);

                edge.setAccessible(true);
                glow.setAccessible(true);
                Drawable edgeDrawable = (Drawable) edge.get(edgeEffect);
                Drawable glowDrawable = (Drawable) glow.get(edgeEffect);

                edgeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                glowDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                edgeDrawable.setCallback(null); // free up any references
                glowDrawable.setCallback(null); // free up any references
            }
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing on Lollipop and later, so the two theme methods only change colors on older
     * devices.
     */
    private void setEdgeEffectColor(EdgeEffect edgeEffect, int color) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection JavaReflectionMemberAccess
                final String []fieldName = new String[]{"mEdge", "mGlow"};
                for (String aFieldName : fieldName) {
                    Field fieldDrawable = EdgeEffect.class.getDeclaredField(aFieldName);
                    fieldDrawable.setAccessible(true);
                    Drawable drawable = (Drawable) fieldDrawable.get(edgeEffect);
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    drawable.setCallback(null); // free up any references
                }
            }
        } catch (Exception | NoClassDefFoundError ignored) {}
    }

    /**
     * Returns a new listener on each call; it only has an effect once it is registered on a
     * RecyclerView.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerScrollListener();
    }

    private static class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Runs the full reflective theming on every scroll state change, for example idle to
            // dragging to settling, so that cost repeats each time the state changes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                getInstance().themeRecyclerView(recyclerView.getContext(), recyclerView);
            }
        }
    }
}

/*
 * Text and toast display helpers: pixel conversion, date formatting, and highlighting of tokens
 * inside message text. Highlighting first locates each token, either as a whole word through
 * getStartPositionOfSpan or as its last raw occurrence through lastIndexOf. It then lays a
 * foreground-color span and a bold span over the same range. The nested ESToastCustomizer resolves
 * a light or dark color pair from a style constant in its private constructor and paints that pair
 * onto a Toast's view; its static methods build such toasts or show them. The two span-based
 * showCustomizedToast overloads share one static Toast and reuse it across calls.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pridefen.uem.encryption.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class DisplayUtils {

    /**
     * Day, month and year, then a 24-hour clock time; used only by getDateForFolderFormatted.
     */
    private final static String LAST_MODIFIED_DATE_FORMAT = "dd.MM.yyyy, HH:mm";

    /**
     * Returns the length of the longest line of the button text.
     */
    private static int getToggleLength(ToggleButton button) {
        // Splitting on newline measures each line in chars; empty text splits into one empty line,
        // so the result is 0.
        String[] lines = button.getText().toString().split("\n");
        int maxLength = 0;
        for (String line : lines) {
            if (line.length() > maxLength) {
                maxLength = line.length();
            }
        }
        return maxLength;
    }

    /**
     * This method converts dp unit to device pixels.
     *
     * @param context Context
     * @param dp      a value in dp units
     * @return TypedValue for the corresponding dp units
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero, so 3 dp at density 1.5 gives 4 px (4.5 dropped to 4),
        // and any product below 1 becomes 0.
        return (int) ((float) dp * density);
    }

    /**
     * This method converts dp unit to device pixels.
     *
     * @param context Context
     * @param dp      a float value in dp units
     * @return TypedValue for the corresponding dp units
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncation toward zero: 0.5 dp at density 1.0 gives 0.5, cast to 0, which the check
        // below lifts to 1; a negative dp is never clamped.
        int px = (int) (dp * density);

        //in case 1px is less than 1dp and not being represented by the integer
        // return 1 (minimum) and hping the percision is enough
        if (dp > 0 && px == 0) {
            return 1;
        }

        return px;
    }

    public static String getDateForFolderFormatted(long time) {
        // A new formatter is built on each call, using the default locale and the default time
        // zone; time is milliseconds since the epoch, the unit Date expects.
        SimpleDateFormat formatter = new SimpleDateFormat(LAST_MODIFIED_DATE_FORMAT, Locale.getDefault());
        Date date = new Date(time);
        return formatter.format(date);
    }

    /**
     * Calculates position of span inside parent string. Trackes if text contains span as single
     * word per string or not. In case the span exists in string but not as single word - it tries
     * to find another occurences
     */
    public static int getStartPositionOfSpan(String parent, String span) {
        // Scans successive raw matches of span and returns the first one that stands as a whole
        // word, or -1 if none does; span must be non-empty, and the callers shown skip empty
        // tokens. For parent "profile file, done" and span "file", the first match at 3 follows
        // 'o', so the scan resumes at 7. The next match at 8 follows a space and precedes a comma,
        // so 8 is returned.
        int index = 0;
        int fromIndex = 0;
        // index starts at 0 only to enter the loop; a -1 from indexOf fails every check below and
        // ends it.
        while (index >= 0) {
            index = parent.indexOf(span, fromIndex);
            // A match at the very start counts when it reaches the end of parent or is followed by
            // a space or comma.
            if (index == 0 && (span.length() + index == parent.length() || (span.length() + index < parent.length()
                    && (parent.charAt(span.length() + index) == ' ' || parent.charAt(span.length() + index) == ',')))) {
                break;
            } else if (index > 0 && span.length() + index == parent.length() && parent.charAt(index - 1) == ' ') {
                break;
            }

            // A match in the middle needs a space before it and a space or comma after it.
            if (index > 0 && parent.charAt(index - 1) == ' ' && (span.length() + index < parent.length()
                    && (parent.charAt(span.length() + index) == ' ' || parent.charAt(span.length() + index) == ','))) {
                break;
            } else {
                // Resumes past this match, so overlapping matches that start inside it are never
                // tried.
                fromIndex = index + span.length();
            }
        }
        return index;
    }

    /**
     * Holds one background and font color pair chosen by style; instances exist only inside the
     * static methods below, and each one styles a single Toast.
     */
    public static class ESToastCustomizer {

        /**
         * Both colors stay 0, which is fully transparent, when the constructor gets a style other
         * than the two constants.
         */
        private int backgoundColor;
        private int fontColor;

        /**
         * Style selectors passed as TOAST_STYLE; only these two values pick colors in the
         * constructor.
         */
        public static final int TOAST_STYLE_LIGHT = 4444;
        public static final int TOAST_STYLE_DARK = 8888;
        /**
         * Shared by the two span-based showCustomizedToast overloads; it is created on first use
         * with that call's Context and LENGTH_SHORT, and later calls only swap its text.
         */
        private static Toast mToast;

        private int getBackgoundColor() {
            return backgoundColor;
        }

        private int getFontColor() {
            return fontColor;
        }

        private Toast setToastBackground(Toast toast) {
            // setBackgroundColor replaces the view's background drawable with a flat color, so any
            // default toast shape drawn by that background is lost.
            toast.getView().setBackgroundColor(getBackgoundColor());
            return toast;
        }

        private Toast setToastFontColor(Toast toast) {
            // android.R.id.message is the TextView inside the view that Toast.makeText builds.
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(getFontColor());
            // A zero radius with a transparent color removes any text shadow the toast theme
            // applies.
            v.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            return toast;
        }

        /**
         * Changes color of two or more token to special color and sets it bold
         *
         * @param token   - token to be replaced
         */
        private Toast applyTextColorSpansWithBoldness(Toast toast, String... token) {
            // A null varargs array only arrives when a caller passes null explicitly; the toast is
            // then returned untouched.
            if (token == null) {
                return toast;
            }

            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);

            int primaryColor = ContextCompat.getColor(textView.getContext(), R.color.primary_dark);
            // The cast requires the message text to be a plain String rather than already styled
            // text.
            final String mainText = (String) textView.getText();
            // Spans go on a copy, and the TextView shows them only after the setText call below.
            Spannable spannable = new SpannableStringBuilder(mainText);
            int index;
            for (String string : token) {
                if (!TextUtils.isEmpty(string)) {
                    // Each token is highlighted at most once, at its first whole-word occurrence;
                    // tokens not found as a whole word are skipped.
                    index = getStartPositionOfSpan(mainText, string);
                    if (index >= 0) {

                        int endPosition = index + string.length();


                        // span the text
                        ForegroundColorSpan span = new ForegroundColorSpan(primaryColor);
                        // Exclusive-exclusive bounds keep text inserted at either edge from taking
                        // the color; the bold span below covers the same range.
                        spannable.setSpan(span, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                        spannable.setSpan(boldStyle, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    }
                }
            }
            textView.setText(spannable);
            return toast;
        }

        /**
         * Changes color of two or more token to special color and sets it bold
         *
         * @param token   - string ids of the tokens to be replaced
         */

        private Toast applyTextColorSpansWithBoldness(Toast toast, final int... token) {
            if (token == null) {
                return toast;
            }
            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);

            int primaryColor = ContextCompat.getColor(textView.getContext(), R.color.primary_dark);
            final String mainText = (String) textView.getText();
            Spannable spannable = new SpannableStringBuilder(mainText);
            int index;
            for (int tokenId : token) {
                // Each id is resolved through the message view's Context before the same
                // whole-word search that the String overload uses.
                String string = textView.getContext().getString(tokenId);
                if (!TextUtils.isEmpty(string)) {
                    index = getStartPositionOfSpan(mainText, string);
                    if (index >= 0) {

                        int endPosition = index + string.length();


                        // span the text
                        ForegroundColorSpan span = new ForegroundColorSpan(primaryColor);
                        spannable.setSpan(span, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                        spannable.setSpan(boldStyle, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    }
                }
            }
            textView.setText(spannable);
            return toast;
        }

        /**
         * Changes color of two or more token to special color and sets it bold
         */
        public static SpannableStringBuilder applySpanTextFormat(Context context, String string, Integer colorId, String... token) {
            // Built before the null check so that a null token array still yields the unstyled
            // text.
            SpannableStringBuilder textSpan = new SpannableStringBuilder(string);

            if (token == null) {
                return textSpan;
            }

            // colorId is a color resource id; null selects the fallback accent color.
            int textColor = colorId == null ? ContextCompat.getColor(context, R.color.preference_fallback_accent_color)
                    : ContextCompat.getColor(context, colorId);
            int index;
            for (String part : token) {
                if (!TextUtils.isEmpty(part)) {
                    // Whole-word search, first occurrence only: "file" in "profile file" is marked
                    // at 8, not inside "profile" at 3.
                    index = getStartPositionOfSpan(string, part);
                    if (index >= 0) {
                        int endPosition = index + part.length();
                        // span the text
                        ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                        textSpan.setSpan(span, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                        textSpan.setSpan(boldStyle, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return textSpan;
        }

        /**
         * Changes color of two or more token to special color and sets it bold
         */
        public static SpannableStringBuilder applySpanTextFormat(Context context, int stringId, Integer colorId, int... tokenId) {
            // The text and every token come from string resources of this Context and are then
            // matched as in the String overload.
            String string = context.getString(stringId);

            SpannableStringBuilder textSpan = new SpannableStringBuilder(string);

            if (tokenId == null) {
                return textSpan;
            }

            int textColor = colorId == null ? ContextCompat.getColor(context, R.color.preference_fallback_accent_color)
                    : ContextCompat.getColor(context, colorId);
            int index;
            String token;
            for (int id : tokenId) {
                token = context.getString(id);
                if (!TextUtils.isEmpty(token)) {
                    index = getStartPositionOfSpan(string, token);
                    if (index >= 0) {

                        int endPosition = index + token.length();

                        // span the text
                        ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                        textSpan.setSpan(span, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                        textSpan.setSpan(boldStyle, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return textSpan;
        }

        private static void showCustomizedToast(Context context, Toast toast, int TOAST_STYLE) {
            // A short-lived customizer carries the color pair for this one toast.
            ESToastCustomizer toastDesigner = new ESToastCustomizer(context, TOAST_STYLE);
            toastDesigner.setToastBackground(toast);
            toastDesigner.setToastFontColor(toast);
            toast.show();
        }

        public static void showCustomizedToast(Context context, int message, int TOAST_STYLE) {
            // LENGTH_LONG, unlike the shared toast that the span-based overloads use.
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            showCustomizedToast(context, toast, TOAST_STYLE);
        }

        public static void showCustomizedToast(Context context, String message, int TOAST_STYLE) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            showCustomizedToast(context, toast, TOAST_STYLE);
            toast.show();
        }

        public static void showCustomizedToast(Context context, String message, Integer colorId, String... token) {
            // No background or font color is applied here; the color given by colorId styles only
            // the matched tokens.
            Spannable spannable = applySpanTextFormat(context, message, colorId, token);
            //reuse static for doesn't creating every time
            if (mToast == null) {
                // Created with the first caller's Context; every later call to either span-based
                // overload reuses this Toast.
                mToast = Toast.makeText(context, spannable, Toast.LENGTH_SHORT);
            } else {
                // Later calls only change the text, so the duration stays LENGTH_SHORT.
                mToast.setText(spannable);
            }
            mToast.show();
        }

        public static void showCustomizedToast(Context context, int message, Integer colorId, int... token) {
            // Resource-id variant of the overload above, sharing the same static toast.
            Spannable spannable = applySpanTextFormat(context, message, colorId, token);
            //reuse static for doesn't creating every time
            if (mToast == null) {
                mToast = Toast.makeText(context, spannable, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(spannable);
            }
            mToast.show();

        }


        /**
         * Applies the same styling as showCustomizedToast but returns the toast unshown, so the
         * caller decides when to call show().
         */
        public static Toast makeCustomizedToast(Context context, int message, int TOAST_STYLE) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            ESToastCustomizer toastDesigner = new ESToastCustomizer(context, TOAST_STYLE);
            toastDesigner.setToastBackground(toast);
            toastDesigner.setToastFontColor(toast);
            return toast;
        }

        public static Toast makeCustomizedToast(Context context, String message, int TOAST_STYLE) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            ESToastCustomizer toastDesigner = new ESToastCustomizer(context, TOAST_STYLE);
            toastDesigner.setToastBackground(toast);
            toastDesigner.setToastFontColor(toast);
            return toast;
        }

        /**
         * Takes already spanned text, for example from applySpanTextFormat or
         * makeCustomizedMessage; inside ranges that carry a foreground span, that span's color
         * overrides the font color set afterwards.
         */
        public static Toast makeCustomizedToast(Context context, SpannableStringBuilder message, int TOAST_STYLE) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            ESToastCustomizer toastDesigner = new ESToastCustomizer(context, TOAST_STYLE);
            toastDesigner.setToastBackground(toast);
            toastDesigner.setToastFontColor(toast);
            return toast;
        }

        private ESToastCustomizer(Context context, int TOAST_STYLE) {
            // Light gives graphite text on white and dark gives white text on graphite; any other
            // value leaves both colors at 0.
            switch (TOAST_STYLE) {
                case TOAST_STYLE_LIGHT:
                    this.backgoundColor = ContextCompat.getColor(context, R.color.white);
                    this.fontColor = ContextCompat.getColor(context, R.color.graphite);
                    break;
                case TOAST_STYLE_DARK:
                    this.backgoundColor = ContextCompat.getColor(context, R.color.graphite);
                    this.fontColor = ContextCompat.getColor(context, R.color.white);
                    break;
                default:
                    break;
            }
        }

        /**
         * Creates custom spannableStringBuilder where the last occurrence of each token
         * is colored and set bold.
         */
        public static SpannableStringBuilder makeCustomizedMessage(Context context, String message, String... token) {
            // Unlike applySpanTextFormat, matching uses lastIndexOf, so tokens need not be whole
            // words and the last occurrence wins: "a" in "Copy a to a" is marked at 10.
            if (token == null) {
                return new SpannableStringBuilder(message);
            }
            // Always the fallback accent color, since this method takes no color parameter.
            int primaryColor = ContextCompat.getColor(context, R.color.preference_fallback_accent_color);

            SpannableStringBuilder spannable = new SpannableStringBuilder(message);
            int index;

            for (String string : token) {
                if (!TextUtils.isEmpty(string)) {
                    index = message.lastIndexOf(string);

                    if (index >= 0) {
                        int endPosition = index + string.length();

                        // span the text
                        ForegroundColorSpan span = new ForegroundColorSpan(primaryColor);
                        spannable.setSpan(span, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                        spannable.setSpan(boldStyle, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return spannable;
        }

        /**
         * bolds the passed text
         */
        public static SpannableStringBuilder makeCustomizedBoldMessage(Context context, String message, String... token) {
            if (token == null) {
                return new SpannableStringBuilder(message);
            }

            SpannableStringBuilder spannable = new SpannableStringBuilder(message);
            int index;

            for (String string : token) {
                if (!TextUtils.isEmpty(string)) {
                    // Same last-occurrence matching as makeCustomizedMessage, but only bold is
                    // applied and no color.
                    index = message.lastIndexOf(string);

                    if (index >= 0) {
                        int endPosition = index + string.length();

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                        spannable.setSpan(boldStyle, index, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return spannable;
        }


        public static SpannableStringBuilder makeCustomizedMessage(Context context, String message) {
            //get tokens
            String[] token = message.split("%%");
            if (token == null || token.length == 0) {
                String unknown = context.getString(R.string.unknown_message);
                return new SpannableStringBuilder(unknown);
            }

            // Only the text before the first separator is returned, and the tokens are searched
            // inside it: "Saved report%%report" shows "Saved report" with "report" highlighted at
            // 6.
            String mainMessage = token[0];
            // Every piece after the first becomes the token list; a message without "%%" leaves
            // the list empty and is returned unstyled.
            String[] subMessages = ArrayUtils.subarray(token, 1, token.length);
            if (subMessages.length > 0) {
                return makeCustomizedMessage(context, mainMessage, subMessages);
            } else {
                return new SpannableStringBuilder(mainMessage);
            }

        }

    }
}

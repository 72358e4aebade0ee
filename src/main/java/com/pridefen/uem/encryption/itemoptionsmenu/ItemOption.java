/*
 * Builds one row of the folder view's context menu: a FrameLayout that inflates a shared
 * icon-and-label layout, then picks the drawable, text and view id for the requested Options
 * value. The view id is what sets options apart, since the cloud variants reuse the icon and label
 * of their local counterparts but get their own ids. Rows are made through get or the Options
 * constructor, because the plain view constructors skip the inflation.
 */
package com.pridefen.uem.encryption.itemoptionsmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;

/**
 * Item option for context menu in folder view
 */
public class ItemOption extends FrameLayout {

    /**
     * One value per menu action. Every value has a case in the constructor's switch, so a new
     * value needs its own case or its row keeps whatever the inflated layout shows and gets no id.
     */
    public enum Options {
        Encrypt,
        EncryptWith,
        Decrypt,
        Bookmark,
        Delete,
        Rename,
        Copy,
        Move,
        Send,
        Unbookmark,
        Clear,
        Info,
        CloudEncrypt,
        CloudDecrypt,
        CloudRename,
        CloudDelete,
        Upload,
        Download
    }

    /**
     * Both point into the inflated layout; only the Options constructor assigns them, so they stay
     * null after the other constructors.
     */
    private TextView name;
    private ImageView image;

    /**
     * Shorthand for the Options constructor, returning a fully set-up row.
     */
    public static ItemOption get(Context context, Options option) {
        return new ItemOption(context, option);
    }

    /**
     * The standard view constructors only call the superclass: they inflate nothing, set no
     * background or id, and leave name and image null.
     */
    public ItemOption(Context context) {
        super(context);
    }

    public ItemOption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ItemOption(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ItemOption(Context context, Options option) {
        super(context);

        // The background is set on this frame itself, so it sits behind the inflated children.
        setBackgroundResource(R.drawable.item_option_background);
        // attachToRoot is true, so the layout's views become children of this frame; that is why
        // the findViewById calls below, run on this view, can find them.
        LayoutInflater.from(context).inflate(R.layout.item_option_layout, this, true);
        image = (ImageView) findViewById(R.id.item_option_image);
        name = (TextView) findViewById(R.id.item_option_text);

        // Each case sets icon, label and id together. A null option makes the switch throw
        // NullPointerException.
        switch (option) {
            case Encrypt:
                image.setImageResource(R.drawable.ic_submenu_encrypt);
                name.setText(R.string.action_encrypt);

                setId(R.id.context_encrypt);
                break;
            case EncryptWith:
                image.setImageResource(R.drawable.ic_submenu_encrypt_with);
                name.setText(R.string.action_encrypt_with);

                setId(R.id.context_encrypt_with);
                break;
            case Decrypt:
                image.setImageResource(R.drawable.ic_submenu_decrypt);
                name.setText(R.string.action_decrypt);

                setId(R.id.context_decrypt);
                break;
            case Bookmark:
                image.setImageResource(R.drawable.ic_submenu_bookmark);
                name.setText(R.string.action_bookmark);

                setId(R.id.context_bookmark);
                break;
            case Delete:
                image.setImageResource(R.drawable.ic_submenu_delete);
                name.setText(R.string.action_delete);

                setId(R.id.context_delete);
                break;
            case Rename:
                image.setImageResource(R.drawable.ic_submenu_rename);
                name.setText(R.string.action_rename);

                setId(R.id.context_rename);
                break;
            case Send:
                image.setImageResource(R.drawable.ic_submenu_send);
                name.setText(R.string.action_send);

                setId(R.id.context_send);
                break;
            case Copy:
                image.setImageResource(R.drawable.ic_submenu_copy);
                name.setText(R.string.action_copy);

                setId(R.id.context_copy);
                break;
            case Move:
                image.setImageResource(R.drawable.ic_submenu_move);
                name.setText(R.string.action_move);

                setId(R.id.context_move);
                break;
            case Clear:
                image.setImageResource(R.drawable.ic_submenu_clear);
                name.setText(R.string.action_clear);

                setId(R.id.context_clear);
                break;
            case Unbookmark:
                image.setImageResource(R.drawable.ic_submenu_unbookmark);
                name.setText(R.string.action_unbookmark);

                setId(R.id.context_unbookmark);
                break;
            case Info:
                image.setImageResource(R.drawable.ic_submenu_details);
                name.setText(R.string.action_details);

                setId(R.id.context_info);
                break;
            case Upload:
                image.setImageResource(R.drawable.ic_submenu_upload);
                name.setText(R.string.action_upload);

                setId(R.id.context_upload);
                break;
            case Download:
                image.setImageResource(R.drawable.ic_submenu_download);
                name.setText(R.string.action_download);

                setId(R.id.context_download);
                break;
            // Cloud cases reuse the local icon and string, e.g. CloudDelete shows the same delete
            // icon and text as Delete; only the id, here context_cloud_delete, tells the two rows
            // apart for whoever handles the click.
            case CloudDelete:
                image.setImageResource(R.drawable.ic_submenu_delete);
                name.setText(R.string.action_delete);

                setId(R.id.context_cloud_delete);
                break;
            case CloudEncrypt:
                image.setImageResource(R.drawable.ic_submenu_encrypt);
                name.setText(R.string.action_encrypt);

                setId(R.id.context_cloud_encrypt);
                break;
            case CloudDecrypt:
                image.setImageResource(R.drawable.ic_submenu_decrypt);
                name.setText(R.string.action_decrypt);

                setId(R.id.context_cloud_decrypt);
                break;
            case CloudRename:
                image.setImageResource(R.drawable.ic_submenu_rename);
                name.setText(R.string.action_rename);

                setId(R.id.context_cloud_rename);
                break;
        }
    }
}

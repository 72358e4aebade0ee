/*
 * A vertical LinearLayout that fills itself from the empty_view layout and shows one text and one
 * image for the state passed to setAppearence. For CloudError, the text comes from cloudErrorType,
 * so the setter must run before setAppearence(CloudError) for the message to appear. Changing the
 * error type later does not refresh the text until setAppearence is called again.
 */
package com.pridefen.uem.encryption.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.item.ConflictItem;

public class EmptyView extends LinearLayout {

    /**
     * Each value maps to a fixed string and drawable in setAppearence; NoEntries, NothingFound and
     * NoFolders share the same image.
     */
    public enum Appearence {
        Loading,
        NoEntries,
        CloudError,
        NothingFound,
        NoFolders
    }

    /**
     * Read only in the CloudError branch of setAppearence; while it is null, that branch shows an
     * empty text.
     */
    private ConflictItem.CloudError cloudErrorType;

    public void setCloudErrorType(ConflictItem.CloudError cloudErrorType) {
        this.cloudErrorType = cloudErrorType;
    }

    public ConflictItem.CloudError getCloudErrorType() {
        return cloudErrorType;
    }

    public EmptyView(Context context) {
        super(context);
        // Every constructor calls init, so the text and image children exist before setAppearence
        // looks them up by id.
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Calling this again inflates a second copy of the layout, and findViewById then returns the
     * first matching child.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view puts the layout's children straight into the EmptyView.
        inflater.inflate(R.layout.empty_view, this, true);

        setOrientation(VERTICAL);

        LayoutAnimationController animationController = getLayoutAnimation();
        setLayoutAnimation(animationController);

        // A weight sum of 6 means the children's layout weights from empty_view are measured as
        // shares of 6.
        this.setWeightSum(6);

    }

    public void setAppearence(Appearence appearence) {

        // A null value leaves the current text and image as they are.
        if (appearence == null) {
            return;
        }

        switch(appearence) {
            case Loading:
                ((TextView)findViewById(R.id.empty_view_text)).setText(R.string.empty_view_loading);
                ((ImageView)findViewById(R.id.empty_view_image)).setImageResource(R.drawable.ic_loading);
                break;
            case NoEntries:
                ((TextView)findViewById(R.id.empty_view_text)).setText(R.string.empty_view_no_entries);
                ((ImageView)findViewById(R.id.empty_view_image)).setImageResource(R.drawable.ic_no_entries);
                break;
            case CloudError:
                // An empty default means a missing or unmatched error type clears the text while
                // the cloud-error image is still shown.
                String fullErrorText = "";
                if (cloudErrorType != null) {
                    // Any error type not listed below leaves the text empty.
                    switch (cloudErrorType) {
                        case NO_INTERNET_CONNECTION:
                            fullErrorText = getContext().getString(R.string.empty_view_no_internet);
                            break;
                        case NO_CONNECT_TO_CLOUD:
                            fullErrorText = getContext().getString(R.string.empty_view_no_connect_to_cloud);
                            break;
                        case CERTIFICATE_VALIDATION_EXCEPTION:
                            fullErrorText = getContext().getString(R.string.empty_view_invalid_time);
                            break;
                        case CLOUD_SERVER_DOWN:
                            fullErrorText = getContext().getString(R.string.empty_view_cloud_server_down);
                            break;
                        case ACCOUNT_UNLINKED:
                            fullErrorText = getContext().getString(R.string.empty_view_cloud_account_unlinked);
                            break;
                    }
                }
                ((TextView)findViewById(R.id.empty_view_text)).setText(fullErrorText);
                ((ImageView) findViewById(R.id.empty_view_image)).setImageResource(R.drawable.ic_cloud_error);
                break;
            case NothingFound:
                ((TextView)findViewById(R.id.empty_view_text)).setText(R.string.empty_view_nothing_found);
                ((ImageView)findViewById(R.id.empty_view_image)).setImageResource(R.drawable.ic_no_entries);
                break;
            case NoFolders:
                ((TextView)findViewById(R.id.empty_view_text)).setText(R.string.empty_view_no_folders);
                ((ImageView)findViewById(R.id.empty_view_image)).setImageResource(R.drawable.ic_no_entries);
                break;
        }
    }


}

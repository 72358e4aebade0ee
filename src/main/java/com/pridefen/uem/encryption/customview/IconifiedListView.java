/*
 * Renders one row of a file list: an inflated layout with an icon, a title, an optional cloud
 * title, and a second line holding either a date summary or a storage path. It also shows markers
 * for encryption state, bookmark, cloud conflicts and a queued or running operation. updateData
 * drives each rebind in a fixed order. setInitialVisibility resets which parts show,
 * setInitialValues fills in text, icons and colours and may show conflict markers again, and
 * setSpecialConditions lets an operation icon replace the crypto marker. A single ObjectAnimator
 * pulses the operation icon and is stopped at the start of every rebind and on detach, so a reused
 * row never keeps blinking for an earlier item.
 */
package com.pridefen.uem.encryption.customview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.lang.ref.WeakReference;

public class IconifiedListView extends ConstraintLayout implements View.OnTouchListener {

    protected Context mContext;
    private CheckBox checkBox;
    protected ImageView iconView;
    protected TextView titleView;
    private LinearLayout cloudTitleContainer;
    private TextView cloudTitleTextView;
    private LinearLayout secondLineContainer;
    private TextView summaryViewDate;
    /**
     * Shown only when the conflict set of a downloaded item contains LocalFileModified.
     */
    private ImageView modificationMarker;
    /**
     * Shared by two conflict states, each with its own drawable; when both apply, the last one set
     * wins.
     */
    private ImageView synchronizationMarker;
    private TextView summaryStorageName;
    private ImageView controlledView;
    private ImageView cryptView;
    private ImageView bookMarkView;
    private ImageView operationView;
    /**
     * Captured from the title's default text colour right after inflation, before any rebind
     * recolours it, and returned unchanged by getDefaultColor.
     */
    private int defaultColor;
    /**
     * Only stored and read through its accessors; nothing in this class reads it while drawing.
     */
    private boolean isItemEnabled;
    /**
     * All drawables are loaded once per row in initDrawables and reused, so setOperationIcon's
     * equals check compares against these same instances.
     */
    private Drawable iconEncryptedMobile;
    private Drawable iconEncryptedPermanent;
    private Drawable iconNotDecryptable;
    private Drawable iconNotDecryptablePermanent;
    private Drawable iconEncrypting;
    private Drawable iconDecrypting;
    private Drawable iconEncryptingWait;
    private Drawable iconDecryptingWait;
    private Drawable iconCoping;
    private Drawable iconMoving;
    private Drawable iconCopyWait;
    private Drawable iconMoveWait;
    private Drawable iconDeleteWait;
    private Drawable iconUpload;
    private Drawable iconDownload;
    private Drawable iconUploadWait;
    private Drawable iconDownloadWait;
    private Drawable iconSynhrK1;
    private Drawable iconSynhrK2;
    /**
     * One alpha animator bound to operationView; it is created in initAnimator, started only
     * through startOperationAnimation and stopped through stopOperationAnimation.
     */
    private ObjectAnimator animator;

    /**
     * The background must be set before touches arrive because onTouch moves its hotspot, and
     * initViews must run before initAnimator because the animator targets operationView, which
     * exists only after inflation.
     */
    public IconifiedListView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_item_background);
        initViews();
        initDrawables();
        initAnimator();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator repeats forever, so it is cancelled here; stopOperationAnimation also puts
        // the icon's alpha back to 1.
        stopOperationAnimation();
    }

    private void initViews() {
        // With attachToRoot set to true, the list_item views become children of this layout, which
        // is why the findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item, this, true);
        checkBox = findViewById(R.id.item_checkbox);
        iconView = findViewById(R.id.iv_item_icon);
        titleView = findViewById(R.id.tv_item_title);
        cloudTitleContainer = findViewById(R.id.item_cloud_title_container);
        cloudTitleTextView = findViewById(R.id.tv_item_title_cloud);
        secondLineContainer = findViewById(R.id.item_second_line_container);
        summaryViewDate = findViewById(R.id.tv_item_summary_date);
        modificationMarker = findViewById(R.id.tv_item_modif_marker);
        synchronizationMarker = findViewById(R.id.tv_item_synhr_marker);
        summaryStorageName = findViewById(R.id.tv_item_storage_name);
        cryptView = findViewById(R.id.iv_item_crypto_state);
        bookMarkView = findViewById(R.id.iv_item_bookmark_state);
        operationView = findViewById(R.id.iv_item_operation_state);
        defaultColor = titleView.getTextColors().getDefaultColor();
        // Registers the ripple hotspot listener; this must come after inflation, with the
        // background already set by the constructor.
        setupRipplePointDeterminant();
    }

    private void initDrawables() {
        iconEncryptedMobile = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_decryptable);
        iconEncryptedPermanent = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_encrypted_pe);
        iconNotDecryptable = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_undecryptable);
        iconNotDecryptablePermanent = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_disabled_pe);
        iconEncrypting = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_encrypt);
        iconDecrypting = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_decrypt_selected);
        iconEncryptingWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_encrypt_wait);
        iconDecryptingWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_decrypt_wait);
        iconCoping = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_coping);
        iconMoving = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_moving);
        iconCopyWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_copy_wait);
        iconMoveWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_move_wait);
        iconDeleteWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_delete_wait);
        iconUpload = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_upload);
        iconDownload = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_download);
        iconUploadWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_upload_wait);
        iconDownloadWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_download_wait);
        iconDeleteWait = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_delete_wait);
        iconSynhrK1 = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_synhr_k1);
        iconSynhrK2 = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_synhr_k2);
    }

    private void initAnimator() {
        // Fades operationView from transparent to opaque over 635 ms and back again, so one full
        // pulse takes 1270 ms and repeats until cancelled.
        animator = ObjectAnimator.ofFloat(operationView, View.ALPHA, 0f, 1f);
        animator.setDuration(635);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        // Any animator already stored as this view's tag is cancelled before the new one replaces
        // it as the tag.
        if (getTag() != null) {
            ((ObjectAnimator) getTag()).cancel();
        }
        setTag(new WeakReference<>(animator).get());
    }

    /**
     * The order matters: visibility resets markers to GONE, values may show conflict markers
     * again, and special conditions run last so an active operation can hide the crypt marker
     * chosen earlier.
     */
    public <T extends IconifiedListItem> void updateData(T itemObj) {
        setInitialVisibility(itemObj);
        setInitialValues(itemObj);
        setSpecialConditions(itemObj);
    }

    void setInitialVisibility(IconifiedListItem item) {

        // File and Cloud rows show the date summary, and the whole second line disappears when the
        // summary is empty; for example, a File with summary "" becomes a single-line row. Every
        // other type shows the storage path line.
        if (item.getType().equals(IconifiedListItem.ItemsType.File) || item.getType().equals(IconifiedListItem.ItemsType.Cloud)) {
            summaryStorageName.setVisibility(View.GONE);
            summaryViewDate.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(item.getSummary())) {
                summaryViewDate.setVisibility(View.GONE);
                secondLineContainer.setVisibility(View.GONE);
            } else {
                secondLineContainer.setVisibility(View.VISIBLE);
            }
        } else {
            summaryViewDate.setVisibility(View.GONE);
            summaryStorageName.setVisibility(View.VISIBLE);
            secondLineContainer.setVisibility(View.VISIBLE);
        }

        // Hidden by default. It is shown only for a downloaded cloud file whose non-empty cloud
        // title differs from the local title ignoring case; "Report.pdf" against "report.PDF"
        // stays hidden, while "Report.pdf" against "Report (1).pdf" shows it.
        cloudTitleContainer.setVisibility(View.GONE);
        if (item.isCloudItem() && !item.isFolder()) {
            if (item.isDownloaded() && !TextUtils.isEmpty(item.getTitleCloud())) {
                if (!item.getTitle().equalsIgnoreCase(item.getTitleCloud())) {
                    cloudTitleContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        // Visibility is decided here from the item's flags; setSpecialConditions may hide the
        // marker again for encryption and decryption operations.
        boolean setEncVisibility = item.isEncrypted() || item.getExtraCryptState() == 48;
        setCryptVisible(setEncVisibility);

        // Bookmark-type rows never show the bookmark marker, even when the item is flagged as
        // bookmarked.
        int visibility = item.isBookMarked() && !item.getType().equals(IconifiedListItem.ItemsType.Bookmark) ? View.VISIBLE : View.GONE;
        bookMarkView.setVisibility(visibility);

        // Reset to GONE so a reused row drops the markers of its previous item; later steps show
        // them again only when the new item needs them.
        modificationMarker.setVisibility(View.GONE);
        synchronizationMarker.setVisibility(View.GONE);
        operationView.setVisibility(View.GONE);

    }

    void setInitialValues(IconifiedListItem item) {
        setIcon(item.getIcon());
        setTitle(item.getTitle());
        setCloudTitle(item.getTitleCloud());

        // getCryptMarker can change the item itself: it may cache the encryption mode or clear the
        // encrypted flag.
        setCryptIcon(getCryptMarker(item));

        if (item.getType().equals(IconifiedListItem.ItemsType.File) || item.getType().equals(IconifiedListItem.ItemsType.Cloud)) {
            setSummary(item.getSummary());
        } else {
            // Non-file, non-cloud rows show a shortened path in place of the date summary.
            summaryStorageName.setText(item.getFormattedShort_visible_path());
        }

        // сброс цветов на стандартные значения
        titleView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
        summaryViewDate.setTextColor(ContextCompat.getColor(this.getContext(), android.R.color.secondary_text_dark));
        summaryStorageName.setTextColor(ContextCompat.getColor(this.getContext(), android.R.color.secondary_text_dark));
        // Undoes the 0.5 dimming that a not-yet-downloaded cloud item may have left on this reused
        // row.
        iconView.setAlpha(1f);

        // markers
        if (!item.getConflictStates().isEmpty()
                && item.isDownloaded()
                && !item.getConflictStates().contains(CloudFilesConflictStates.None)) {

            // Reached only for a downloaded item whose conflict set is not empty and does not
            // contain None; each state is checked on its own, so several markers can show at once.
            if (item.getConflictStates().contains(CloudFilesConflictStates.LocalFileModified)) {
                modificationMarker.setVisibility(View.VISIBLE);
            }

            if (item.getConflictStates().contains(CloudFilesConflictStates.DifRevisionInCloud)) {
                synchronizationMarker.setVisibility(View.VISIBLE);
                synchronizationMarker.setImageDrawable(iconSynhrK1);
            }

            // Checked after DifRevisionInCloud, so when both states are present the sync marker
            // ends up with iconSynhrK2.
            if (item.getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud)) {
                synchronizationMarker.setVisibility(View.VISIBLE);
                synchronizationMarker.setImageDrawable(iconSynhrK2);
            }

        } else {
            // A cloud file (a non-null storage type that is not a folder) that is not downloaded
            // is greyed out: its texts use the disabled colour and its icon drops to half alpha.
            if (item.getCloudStorageType() != null && !item.isFolder()) {
                boolean isItemVisible = item.isDownloaded();
                if (!isItemVisible) {
                    titleView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_disabled));
                    summaryViewDate.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_disabled));
                    summaryStorageName.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_disabled));
                    iconView.setAlpha(0.5f);
                }
            }
        }

    }


    /**
     * The animation is stopped first so every row starts static at full alpha. Progress is looked
     * up by mark key for local operations and by cloud path for transfers. An operation in
     * progress gets the active icon and a pulse, while a queued one gets a static wait icon.
     * Operations with no case leave operationView GONE from setInitialVisibility.
     */
    void setSpecialConditions(IconifiedListItem localItem) {

        stopOperationAnimation();
        switch (localItem.getOperation()) {
            case ENCRYPTION:
                // Encryption and decryption operations hide the crypto marker so the operation
                // icon stands in for it.
                setCryptVisible(false);
                operationView.setVisibility(View.VISIBLE);
                if (OperationMarkerUtils.isInProgress(localItem.getMarkKey(), ProgressUtils.OperationType.ENCRYPTION)) {
                    setOperationIcon(iconEncrypting);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconEncryptingWait);
                }
                break;
            case DECRYPTION:
                setCryptVisible(false);
                operationView.setVisibility(View.VISIBLE);
                if (OperationMarkerUtils.isInProgress(localItem.getMarkKey(), ProgressUtils.OperationType.DECRYPTION)) {
                    setOperationIcon(iconDecrypting);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconDecryptingWait);
                }
                break;
            case DELETION:
                // Deletion has no in-progress check and always shows the static wait icon.
                operationView.setVisibility(View.VISIBLE);
                setOperationIcon(iconDeleteWait);
                break;
            case COPY:
                operationView.setVisibility(View.VISIBLE);
                if (OperationMarkerUtils.isInProgress(localItem.getMarkKey(), ProgressUtils.OperationType.COPY)) {
                    setOperationIcon(iconCoping);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconCopyWait);
                }
                break;
            case MOVE:
                operationView.setVisibility(View.VISIBLE);
                if (OperationMarkerUtils.isInProgress(localItem.getMarkKey(), ProgressUtils.OperationType.MOVE)) {
                    setOperationIcon(iconMoving);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconMoveWait);
                }
                break;
            case UPLOAD:
                operationView.setVisibility(View.VISIBLE);
                if (OperationMarkerUtils.isInProgress(localItem.getPath_on_cloud(), ProgressUtils.OperationType.UPLOAD)) {
                    setOperationIcon(iconUpload);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconUploadWait);
                }
                break;
            // Uses the same icons as UPLOAD but looks up progress under its own operation type.
            case UPLOAD_AFTER_ENCRYPTION:
                operationView.setVisibility(View.VISIBLE);

                if (OperationMarkerUtils.isInProgress(localItem.getPath_on_cloud(), ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION)) {
                    setOperationIcon(iconUpload);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconUploadWait);
                }
                break;
            case DOWNLOAD:
                operationView.setVisibility(View.VISIBLE);
                if (OperationMarkerUtils.isInProgress(localItem.getPath_on_cloud(), ProgressUtils.OperationType.DOWNLOAD)) {
                    setOperationIcon(iconDownload);
                    startOperationAnimation();
                } else {
                    setOperationIcon(iconDownloadWait);
                }
                break;
            // OPEN_DOWNLOAD and OPEN_DECRYPT skip the progress check and always pulse the active
            // icon.
            case OPEN_DOWNLOAD:
                operationView.setVisibility(View.VISIBLE);
                setOperationIcon(iconDownload);
                startOperationAnimation();
                break;
            case OPEN_DECRYPT:
                setCryptVisible(false);
                operationView.setVisibility(View.VISIBLE);
                setOperationIcon(iconDecrypting);
                startOperationAnimation();
                break;
            default:
        }
    }

    private void startOperationAnimation() {
        // Recreates the animator if it is missing. The isRunning guard keeps a pulse already
        // running from being restarted from its first frame.
        if (animator == null) initAnimator();
        if (!animator.isRunning()) {
            animator.start();
            Log.d("encryption.UI", "animator started");
        }
    }

    private void stopOperationAnimation() {
        if (animator != null && animator.isRunning()) {
            // Cancelling leaves alpha wherever the pulse stopped, so the line below sets it back
            // to fully opaque; that reset runs even when no animation was running.
            animator.cancel();
            animator.removeAllListeners();
            Log.d("encryption.UI", "animator stopped");
        }
        operationView.setAlpha(1f);
    }

    public ImageView getImageView() {
        return iconView;
    }

    public void setIcon(Drawable bitmap) {
        iconView.setImageDrawable(bitmap);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setSummary(String string) {
        summaryViewDate.setText(string);
    }

    public TextView getSummaryViewDate() {
        return summaryViewDate;
    }

    public void setTitle(String string) {
        titleView.setText(string);
    }

    public void setCloudTitle(String string) {
        cloudTitleTextView.setText(string);
    }


    /**
     * true shows the crypto marker and false sets it to GONE, so it takes no space in the row.
     */
    public void setCryptVisible(boolean success) {
        cryptView.setVisibility(success ? View.VISIBLE : View.GONE);
    }

    public void setCryptIcon(Drawable bitmap) {
        cryptView.setImageDrawable(bitmap);
    }

    public void setOperationIcon(Drawable bitmap) {
        // Replaces the image only when it differs from the current drawable. The current drawable
        // is dereferenced, so operationView must already hold one.
        if (!operationView.getDrawable().equals(bitmap)) {
            operationView.setImageDrawable(bitmap);
        }
    }

    public ImageView getStateView() {
        return cryptView;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public ImageView getBookMarkView() {
        return bookMarkView;
    }

    public ImageView getControlledView() {
        return controlledView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public boolean isItemEnabled() {
        return isItemEnabled;
    }

    public void setItemEnabled(boolean itemEnabled) {
        isItemEnabled = itemEnabled;
    }

    public ImageView getOperationView() {
        return operationView;
    }

    /**
     * Replaces only the stored reference; the animator keeps animating the view it was built for.
     */
    public void setOperationView(ImageView operationView) {
        this.operationView = operationView;
    }

    public void setupRipplePointDeterminant() {
        // The hotspot API used in onTouch requires API 21 or later, so on older devices the
        // listener is not registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Moves the background ripple's origin to the touch point; returning false leaves the
        // event to normal click handling.
        v.getBackground().setHotspot(event.getX(), event.getY());
        return false;
    }

    /**
     * Full width and a fixed height taken from the list_item_height dimension, as a RecyclerView
     * row expects.
     */
    public RecyclerView.LayoutParams generateLayoutParams() {
        int height = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Returns null for items with no device path or that are not encrypted. When the mode is
     * unknown, it is read from the file through CPMFacade and cached on the item; a null mode
     * marks the item unencrypted. Permanent mode picks between the two permanent icons and any
     * other mode between the two mobile icons, in both cases by isDecryptable.
     */
    public Drawable getCryptMarker(IconifiedListItem item) {
        long start = System.currentTimeMillis();
        if (item.getPath_on_device() == null) {
            return null;
        }
        if (!item.isEncrypted()) {
            return null;
        }
        if (item.getEncryptionMode() == null) {
            EncryptionMode encryptionMode = CPMFacade.getFileEncryptionMode(item.getPath_on_device());
            if (encryptionMode == null) {
                item.setEncrypted(false);
                Log.i("pridefen.encryption", this.getClass().getSimpleName() + " getCryptMarker time is " + (System.currentTimeMillis() - start) + "ms");
                return null;
            }
            item.setEncryptionMode(encryptionMode);
        }
        if (EncryptionMode.Permanent.equals(item.getEncryptionMode())) {
            if (item.isEncrypted()) {
                return item.isDecryptable() ? iconEncryptedPermanent : iconNotDecryptablePermanent;
            } else if (item.getExtraCryptState() > 0) {
                return iconEncrypting;
            }
        } else {
            if (item.isEncrypted()) {
                return item.isDecryptable() ? iconEncryptedMobile : iconNotDecryptable;
            } else if (item.getExtraCryptState() > 0) {
                return iconEncrypting;
            }
        }
        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " getCryptMarker time is " + (System.currentTimeMillis() - start) + "ms");
        return null;
    }

}

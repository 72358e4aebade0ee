/*
 * Picks file icons by MIME type and shrinks drawables to fit a box. getIconByFilePath decides
 * whether an ".espe" suffix should be looked through. getIconByFileName then asks the MimeTypes
 * singleton for a type and an icon resource, and a generic unknown-file icon fills in when none
 * resolves. resizeDrawable and resizeBitmap only scale down and keep the aspect ratio.
 */
package com.pridefen.uem.encryption.utils;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;

import java.io.File;

public class ImageUtils {
    /**
     * @param w the desired width
     * @param h the desired height
     * @return new bitmap with desired height and width, but proportions stored
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
        int oriH = bitmap.getHeight();
        int oriW = bitmap.getWidth();
        float scale = 0;

        if (oriW > 0 && oriH > 0) {

            // Shrinks only, so a source already inside the box is returned as is. For 400x200 into
            // a 100x100 box, the width scale 0.25 gives 100x50, whose height already fits.
            if (w < oriW || h < oriH) {
                // Portrait sources fit the height first, then shrink further if the width still
                // overflows.
                if (oriW < oriH) {
                    scale = ((float) h) / oriH;
                    if (w < scale * oriW) {
                        scale = ((float) w) / oriW;
                    }
                } else {
                    // Landscape or square sources fit the width first, then the height if still too tall.
                    scale = ((float) w) / oriW;
                    if (h < scale * oriH) {
                        scale = ((float) h) / oriH;
                    }
                }

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // A new bitmap scaled by one factor on both axes, with filtering enabled.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, oriW, oriH, matrix, true);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            }
        }
        return bitmap;
    }

    public static Drawable resizeDrawable(Drawable drawable, int w, int h) {

        int oriH = drawable.getIntrinsicHeight();
        int oriW = drawable.getIntrinsicWidth();
        //resize images if needed
        if (oriW > 0 && oriH > 0) {
            if (w < oriW || h < oriH) {
                // Shrinking requires a BitmapDrawable; the cast fails for any other drawable type
                // that exceeds the box.
                BitmapDrawable bitmap = (BitmapDrawable) drawable;
                return new BitmapDrawable(resizeBitmap(bitmap.getBitmap(), w, h));
            }
        }
        return drawable;
    }

    /**
     * Show file icon instead of preview.
     */
    public static Drawable getIconByFileName(String fileName, boolean doNotIngnoreCMPSignature) {
        String type = MimeTypes.getInstance().getMimeType(fileName, doNotIngnoreCMPSignature);
        Drawable drawable = getDrawableByMimeType(type);
        // The drawable is null when the type has no icon or the resource lookup failed.
        if (drawable == null) {
            drawable= ContextCompat.getDrawable(EncryptionApplication.getAppContext(), R.drawable.ic_file_unknownfile);
        }
        return drawable;
    }

    public static Drawable getIconByFilePath(String filePath) {
        // False only for names ending in ".espe" for which CPMFacade reports no encryption mode;
        // then "espe" itself is treated as the extension instead of being stripped.
        boolean doNotIngnoreCMPSignature = (CPMFacade.getFileEncryptionMode(filePath) != null) || (!filePath.endsWith(".espe"));
        File file = new File(filePath);
        return getIconByFileName(file.getName(), doNotIngnoreCMPSignature);
    }

    private static Drawable getDrawableByMimeType(String type) {
        if (type == null) return null;
        PackageManager packageManager = EncryptionApplication.getAppContext().getPackageManager();
        int icon = MimeTypes.getInstance().getIcon(type);
        Drawable drawable = null;
        // getIcon returns 0 for unknown types, which skips the lookup.
        if (icon > 0) {
            try {
                // Reads from this app's own package resources; a missing id or package leaves the
                // drawable null.
                Resources resources = packageManager.getResourcesForApplication(EncryptionApplication.getAppContext().getPackageName());
                drawable =  resources.getDrawable(icon);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                //fall through
            }
        }
        return drawable;
    }
}

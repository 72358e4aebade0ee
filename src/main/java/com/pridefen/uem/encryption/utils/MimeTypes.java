package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.log.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParserException;

public class MimeTypes {
    private static volatile MimeTypes instance;

    private Map<String, String> mMimeTypes = new HashMap<String, String>();
    private Map<String, Integer> mIcons = new HashMap<String, Integer>();

    public static MimeTypes getInstance() {
        if(MimeTypes.instance == null) {
            MimeTypes.instance = new MimeTypes();
        }
        return instance;
    }

    private boolean isInitialized() {
        // True only once both maps hold at least one entry.
        return mMimeTypes.size() > 0 && mIcons.size() > 0;
    }

    public void initialize(Context context) {
        long startTime = System.nanoTime();

        MimeTypeParser parser = null;
        try {
            parser = new MimeTypeParser(context, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            //igonre because using own package name
            //fall through
        }

        XmlResourceParser xmlMimetypes = context.getResources().getXml(
                R.xml.mimetypes);

        try {
            // XML and I/O errors are printed and swallowed, so initialize returns normally; the
            // resource parser is closed in either case.
            parser.fromXmlResource(xmlMimetypes);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            xmlMimetypes.close();
        }
        // The nanoTime difference divided by 1,000,000 gives whole milliseconds.
        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " mime time parse time is " + (System.nanoTime() - startTime) / 1000000 + "ms");

    }

    private MimeTypes() {

    }

    /**
     * A later put for the same extension or MIME type replaces the earlier entry.
     */
    void put(String extension, String mimetype, int iconRes) {
        put(extension, mimetype);
        mIcons.put(mimetype, iconRes);
    }

    void put(String extension, String mimetype) {
        // MIME types are stored lowercase in the default locale, but extensions are stored as
        // given, so callers must use the form getMimeType looks up: lowercase with a leading dot.
        mimetype = mimetype.toLowerCase(Locale.getDefault());
        mMimeTypes.put(extension, mimetype);
    }

    public String getFileExtension(String fileUri, boolean withDot) {
        String ext = null;
        if (fileUri != null) {
            // Returns the text after the last dot, without the dot, or "" when the name has no
            // extension: "dir/report.PDF" gives "PDF", or ".PDF" when withDot is set.
            ext = FilenameUtils.getExtension(fileUri);
            if (!TextUtils.isEmpty(ext)) {
                boolean hasDot = ext.contains(".");

                if ((hasDot && withDot) || (!hasDot && !withDot)) {
                    //correct extension - fall through
                }
                //need to remove dot
                else if (hasDot && !withDot) {
                    ext = ext.substring(1, ext.length());
                }
                //need to add dot
                else if (!hasDot && withDot) {
                    ext = "." + ext;
                }
            }
        }
        return ext;
    }

    public String getMimeType(String fileName, boolean doNotIngnoreCMPSignature) {
        // With the flag set, "notes.md.espe" is judged as "notes.md"; without it, the extension is
        // "espe".
        if (doNotIngnoreCMPSignature && fileName.endsWith(".espe"))
            fileName = StringUtils.removeEnd(fileName, ".espe");
        // fileName must be non-null.
        String extensionWithoutDot = getFileExtension(fileName, false).toLowerCase(Locale.getDefault());
        if (!TextUtils.isEmpty(extensionWithoutDot)) {
            String mimeTypeFromSystem = MimeTypeMap
                    .getSingleton().getMimeTypeFromExtension(extensionWithoutDot);
            if (mimeTypeFromSystem != null) {
                return mimeTypeFromSystem;
            }
            // Android's table does not know this extension, so the own map is consulted with the
            // dotted form, such as ".md"; a name with no extension looks up the empty key.
            extensionWithoutDot = getFileExtension(fileName, true).toLowerCase(Locale.getDefault());
        }
        String mimeType = mMimeTypes.get(extensionWithoutDot);
        return mimeType != null ? mimeType : "*/*";
    }

    public int getIcon(String mimetype) {
        // Lowercased so that lookups ignore case; 0 means no icon, which ImageUtils treats as
        // none.
        mimetype = mimetype.toLowerCase(Locale.getDefault());
        Integer result = mIcons.get(mimetype);
        if(result != null) {
            return result;
        }

        return 0;
    }
}

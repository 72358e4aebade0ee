package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads the extension table of res/xml/mimetypes.xml into the MimeTypes singleton. Each entry is
 * {@code <type extension=".pdf" mimetype="application/pdf" icon="@drawable/..."/>}; the icon is
 * optional.
 */
public class MimeTypeParser {

    private static final String TAG_TYPE = "type";
    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIMETYPE = "mimetype";
    private static final String ATTR_ICON = "icon";

    private final String packageName;
    private final Resources resources;

    /**
     * @throws PackageManager.NameNotFoundException when no package of that name is installed
     */
    public MimeTypeParser(Context context, String packageName) throws PackageManager.NameNotFoundException {
        this.packageName = packageName;
        this.resources = context.getPackageManager().getResourcesForApplication(packageName);
    }

    /**
     * Puts every type entry into MimeTypes.getInstance() and returns that instance. Extensions and
     * MIME types are stored lowercase, the way MimeTypes looks them up (".pdf").
     */
    public MimeTypes fromXmlResource(XmlResourceParser parser) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = MimeTypes.getInstance();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(parser.getName())) {
                String extension = parser.getAttributeValue(null, ATTR_EXTENSION);
                String mimetype = parser.getAttributeValue(null, ATTR_MIMETYPE);
                if (extension != null && mimetype != null) {
                    extension = extension.toLowerCase(Locale.getDefault());
                    mimetype = mimetype.toLowerCase(Locale.getDefault());
                    int icon = getIconResId(parser);
                    if (icon != 0) {
                        mimeTypes.put(extension, mimetype, icon);
                    } else {
                        mimeTypes.put(extension, mimetype);
                    }
                }
            }
            eventType = parser.next();
        }
        return mimeTypes;
    }

    /**
     * The icon is a drawable reference ("@drawable/name") or a bare drawable name; 0 when absent
     * or unknown.
     */
    private int getIconResId(XmlResourceParser parser) {
        int icon = parser.getAttributeResourceValue(null, ATTR_ICON, 0);
        if (icon == 0) {
            String iconName = parser.getAttributeValue(null, ATTR_ICON);
            if (iconName != null) {
                icon = resources.getIdentifier(iconName, "drawable", packageName);
            }
        }
        return icon;
    }
}

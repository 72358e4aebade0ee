/*
 * Supplies comparators for sorting files by name and cloud list items by title. The file
 * comparators lowercase names with the default locale and compare them naturally through a locale
 * collator, and their base class reverses the argument order for descending sorts. Both public
 * file getters return the same ascending name comparator.
 */
package com.pridefen.uem.encryption.loader;

import com.pridefen.uem.encryption.filesystem.FileNamesComparator;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class Comparators {

    public static Comparator<File> getFileComparator() {
        return new NameComparator(true);
    }

    public static Comparator<File> getFolderComparator() {
        return new NameComparator(true);
    }

    public static Comparator<IconifiedListItem> getCloudItemsComporator() {
        return new CloudItemsComporator();
    }

    private static abstract class FileComparator implements Comparator<File> {

        private boolean asc = true;

        public FileComparator() {

        }

        private FileComparator(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(File lhs, File rhs) {
            // When asc is false the arguments are swapped, which reverses the order.
            return asc ? comp(lhs, rhs) : comp(rhs, lhs);
        }

        protected abstract int comp(File lhs, File rhs);
    }

    private static class NameComparator extends FileComparator {

        private NameComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int comp(File lhs, File rhs) {
            // Lowercasing both names first makes, for example, "Report" and "report" the same text
            // before the collator-based natural comparison.
            return FileNamesComparator.compareNatural(Collator.getInstance(Locale.getDefault()), lhs.getName().toLowerCase(Locale.getDefault()), rhs.getName().toLowerCase(Locale.getDefault()));
        }
    }

    private static class SizeComparator extends FileComparator {

        private SizeComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int comp(File lhs, File rhs) {
            return new Long(lhs.length()).compareTo(rhs.length());
        }
    }

    private static class LastModifiedComparator extends FileComparator {

        private LastModifiedComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int comp(File lhs, File rhs) {
            return new Long(lhs.lastModified()).compareTo(rhs.lastModified());
        }
    }

    private static class CloudItemsComporator implements Comparator<IconifiedListItem> {
        @Override
        public int compare(IconifiedListItem lhs, IconifiedListItem rhs) {
            // Plain String.compareTo on lowercased titles, so the order follows character codes
            // rather than the collator used for files; titles must be non-null.
            return lhs.getTitle().toLowerCase(Locale.getDefault()).compareTo(rhs.getTitle().toLowerCase(Locale.getDefault()));
        }
    }

}

package com.pridefen.uem.encryption.filesystem;

import java.text.Collator;

/**
 * Natural order for file names: runs of digits compare by their numeric value, the text between
 * them by the collator. So "file2" sorts before "file10", which plain string order would reverse.
 */
public class FileNamesComparator {

    public static int compareNatural(Collator collator, String lhs, String rhs) {
        int i = 0;
        int j = 0;
        while (i < lhs.length() && j < rhs.length()) {
            int lhsEnd = chunkEnd(lhs, i);
            int rhsEnd = chunkEnd(rhs, j);
            String lhsChunk = lhs.substring(i, lhsEnd);
            String rhsChunk = rhs.substring(j, rhsEnd);
            boolean lhsDigits = Character.isDigit(lhs.charAt(i));
            boolean rhsDigits = Character.isDigit(rhs.charAt(j));

            int result;
            if (lhsDigits && rhsDigits) {
                result = compareNumbers(lhsChunk, rhsChunk);
            } else {
                result = collator.compare(lhsChunk, rhsChunk);
                // Chunks the collator sees as equal (ignorable characters only) still differ in
                // kind; numbers go first.
                if (result == 0 && lhsDigits != rhsDigits) {
                    result = lhsDigits ? -1 : 1;
                }
            }
            if (result != 0) {
                return result;
            }
            i = lhsEnd;
            j = rhsEnd;
        }
        // One name is a prefix of the other in chunks: the shorter one goes first.
        if (i < lhs.length() || j < rhs.length()) {
            return i < lhs.length() ? 1 : -1;
        }
        // Equal in natural order, such as "a01" and "a1": fall back to a full comparison so the
        // order stays total.
        int result = collator.compare(lhs, rhs);
        return result != 0 ? result : lhs.compareTo(rhs);
    }

    /**
     * End (exclusive) of the run of digits or of non-digits starting at start.
     */
    private static int chunkEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    /**
     * Compares two digit runs by value without parsing, so runs of any length work: leading zeros
     * are skipped, then the longer run is the larger number, then the digits decide.
     */
    private static int compareNumbers(String lhs, String rhs) {
        String a = stripLeadingZeros(lhs);
        String b = stripLeadingZeros(rhs);
        if (a.length() != b.length()) {
            return a.length() < b.length() ? -1 : 1;
        }
        for (int k = 0; k < a.length(); k++) {
            int diff = Character.digit(a.charAt(k), 10) - Character.digit(b.charAt(k), 10);
            if (diff != 0) {
                return diff < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static String stripLeadingZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && Character.digit(digits.charAt(k), 10) == 0) {
            k++;
        }
        return digits.substring(k);
    }
}

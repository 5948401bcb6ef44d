/*
 * Comparator that sorts strings longest first; strings of equal length compare as 0. The owner
 * reference is stored but not read by compare.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.Comparator;

class LengthComparator implements Comparator<String> {
    final JunkScanner owner;

    LengthComparator(JunkScanner scanner) {
        this.owner = scanner;
    }

    @Override
    public int compare(String first, String second) {
        return compareLength(first, second);
    }

    /**
     * For example, "abc" against "a" gives -1, so "abc" sorts earlier.
     */
    public int compareLength(String first, String second) {
        int result = 0;
        if (first.length() > second.length()) {
            result = -1;
        } else if (first.length() < second.length()) {
            result = 1;
        }
        return result;
    }


}

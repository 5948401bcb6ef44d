package com.qihoo360.mobilesafe.opti.dex;

import java.util.Comparator;

/**
 * Sorts longer strings first. Equal lengths compare as 0, so their relative order is unspecified.
 */
class LengthComparator implements Comparator {
    final JunkScanner owner;

    LengthComparator(JunkScanner scanner) {
        this.owner = scanner;
    }

    @Override
    public int compare(Object paramObject1, Object paramObject2) {
        int i = compareLength((String) paramObject1, (String) paramObject2);
        return i;
    }

    public int compareLength(String paramString1, String paramString2) {
        int i = 0;
        if (paramString1.length() > paramString2.length()) {
            i = -1;
        } else if (paramString1.length() < paramString2.length()) {
            i = 1;
        }
        return i;
    }

}

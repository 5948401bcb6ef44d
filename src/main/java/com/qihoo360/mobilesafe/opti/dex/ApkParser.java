package com.qihoo360.mobilesafe.opti.dex;

/**
 * The storage root prefixes that relative paths are taken against; the longer root is primary.
 */
public class ApkParser {
    public String primaryPrefix;
    /**
     * Must equal primaryPrefix.length(); nothing here keeps the two in step.
     */
    public int primaryPrefixLength;
    public String secondaryPrefix;
    public int secondaryPrefixLength;
}

package com.qihoo360.mobilesafe.opti.dex;

/**
 * Holder whose valid flag starts false and whose arrays start null.
 */
class BinaryPayload {
    public boolean valid = false;
    public byte[] payload = null;
    public byte[] digest = null; 
}

package com.qihoo360.mobilesafe.opti.dex;

/**
 * A cloud query packet: a flag, the header the native layer reads back and the body sent to the
 * server. The flag starts false and the arrays start null.
 */
class QueryPacket {
    public boolean flag = false;
    /**
     * Both arrays start null, so readers must handle null.
     */
    public byte[] header = null;
    public byte[] body = null; 
}

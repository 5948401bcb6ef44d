/*
 * Stats metadata of a trash item: four ints and a string, read from and written as comma-separated
 * text. parse yields null on null input, fewer than five fields or a non-numeric int; fields after
 * the fifth are ignored. format adds the item's kind, size and checked flag.
 */
package com.qihoo360.mobilesafe.opti.dex;

public final class TrashMeta {
    public int tid;
    public int sid;
    public int len;
    public int src;
    public String x;

    TrashMeta copy() {
        TrashMeta newMeta = new TrashMeta();
        newMeta.tid = tid;
        newMeta.sid = sid;
        newMeta.len = len;
        newMeta.src = src;
        newMeta.x = x;

        return newMeta;
    }

    public static TrashMeta parse(String strMeta) {
        TrashMeta meta = null;
        if (strMeta != null) {
            try {
                // split drops trailing empty fields, so "1,2,3,4," gives four fields and null; x
                // is only the fifth field, so an x holding commas keeps just its first part.
                String[] values = strMeta.split(",");
                if (values.length >= 5) {
                    TrashMeta parsed = new TrashMeta();
                    parsed.tid = Integer.parseInt(values[0]);
                    parsed.sid = Integer.parseInt(values[1]);
                    parsed.len = Integer.parseInt(values[2]);
                    parsed.src = Integer.parseInt(values[3]);
                    parsed.x = values[4];
                    meta = parsed;
                }
            } catch (Exception e) {
            }
        }

        return meta;
    }

    public static String format(TrashMeta meta, TrashItem item) {
        String result = "null";
        if (meta != null) {
            // Example: tid 1, sid 2, len 3, src 4, x "ab" on a kind 0 item of size 100 that is
            // checked gives "1,2,3,4,ab,0,100,true".
            result = String.format("%d,%d,%d,%d,%s,%d,%d,%s", meta.tid, meta.sid, meta.len, meta.src, meta.x,
                    item.kind, item.size, item.checked);
        }

        return result;
    }

    @Override
    public String toString() {
        // Uses labels and a short "l" for len, unlike format, so the output is not read back by
        // parse.
        return String.format("tid=%d,sid=%d,l=%d,src=%d,x=%s", this.tid, this.sid, this.len, this.src, this.x);

    }
}

package stubs.clearjni;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native library libmobilesafe360_clear-jni-3.4.so, which can't be had: its C
 * layer (stubs/native/clear_jni.c) hands each called function of TrashClearDatabaseNative here.
 * It reads the plain rule database the plug-in ships (asset o_c_m_db.dat), lists and moves folders,
 * and answers in the byte layouts the Java side parses.
 *
 * The database has one record a line, fields split by '|':
 * E|id|package,package|title|description|type|kind|level|flags|relative/path (an entry), then
 * S|relative/path|title|description|kind|level|code|uninstalledLevel for each of its sub-items
 * (a sub-item path is relative to the entry's; "*" is any folder, alone the entry's own), and
 * N|&key;value for a cloud display name, and C|time once a cloud package query was applied. Path
 * keys are the MD5 of "__360__" + the lower-cased folder name, one a folder.
 *
 * A cloud query packet is: boolean flag, int length + header, int length + body. The body sent to
 * the server is plain text: "packages", "paths" or "preinstall" on its first line, then one name a
 * line; the server answers with records of the database's layout, or preinstall lines.
 */
public final class ClearJni {
    static final class Sub {
        String path;
        String title;
        String description;
        int kind;
        int level;
        int code;
        int uninstalledLevel;
    }

    static final class Entry {
        int id;
        List<String> packages;
        String title;
        String description;
        int type;
        int kind;
        int level;
        int flags;
        String path;
        final List<Sub> subs = new ArrayList<>();
    }

    static final class Db {
        final Map<Integer, Entry> entries = new LinkedHashMap<>();
        final List<String> names = new ArrayList<>();
        File file;
        long queried;
    }

    private static final Map<Integer, Object> OPEN = new HashMap<>();
    private static int nextHandle = 1;

    /** Opens the database file; 0 when it is missing or can't be read. */
    public static synchronized int f1(String dir, String name) {
        try {
            Db db = read(new File(dir, name));
            OPEN.put(nextHandle, db);
            return nextHandle++;
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized void f2(int handle) {
        OPEN.remove(handle);
    }

    /** The ids of the entries that belong to a package. */
    public static synchronized byte[] f3(int handle, String packageName) throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (Entry entry : db(handle).entries.values()) {
            if (entry.packages.contains(packageName)) {
                ids.add(entry.id);
            }
        }
        return ints(ids);
    }

    /** One entry with its keys, labels and sub-items; null for an unknown id. */
    public static synchronized byte[] f4(int handle, int id) throws IOException {
        Entry entry = db(handle).entries.get(id);
        if (entry == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entry.id);
        writeKeys(out, entry.path);
        out.writeUTF(entry.title);
        out.writeUTF(entry.description);
        out.writeInt(entry.packages.size());
        for (String name : entry.packages) {
            out.writeUTF(name);
        }
        out.writeInt(entry.type);
        out.writeInt(entry.kind);
        out.writeInt(entry.level);
        out.writeInt(entry.flags);
        out.writeInt(entry.subs.size());
        for (Sub sub : entry.subs) {
            writeKeys(out, sub.path);
            out.writeUTF(sub.title);
            out.writeUTF(sub.description);
            out.writeInt(sub.kind);
            out.writeInt(sub.level);
            out.writeInt(sub.code);
            out.writeInt(sub.uninstalledLevel);
        }
        return bytes.toByteArray();
    }

    /** The entries whose first folder key is one of the given 16-byte keys. */
    public static synchronized byte[] f5(int handle, byte[] keys) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : db(handle).entries.values()) {
            byte[] first = key(entry.path.split("/")[0]);
            for (int i = 0; i + 16 <= keys.length; i += 16) {
                if (Arrays.equals(first, Arrays.copyOfRange(keys, i, i + 16))) {
                    matches.add(entry);
                    break;
                }
            }
        }
        out.writeInt(matches.size());
        for (Entry entry : matches) {
            writeKeys(out, entry.path);
            out.writeInt(entry.id);
        }
        return bytes.toByteArray();
    }

    /** The cloud display names, "&key;value". */
    public static synchronized byte[] f6(int handle) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> names = db(handle).names;
        out.writeInt(names.size());
        for (String name : names) {
            out.writeUTF(name);
        }
        return bytes.toByteArray();
    }

    /** The ids of the entries with a download folder (a sub-item of kind 7). */
    public static synchronized byte[] f7(int handle) throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (Entry entry : db(handle).entries.values()) {
            for (Sub sub : entry.subs) {
                if (sub.kind == 7) {
                    ids.add(entry.id);
                    break;
                }
            }
        }
        return ints(ids);
    }

    /**
     * Installs the database from its temporary copy ("…/o_c_m_db_<lang>.dat.<suffix>") under the
     * name without the suffix; 0 when installed.
     */
    public static int f9(String tempPath, boolean localized) {
        try {
            read(new File(tempPath));
            File target = new File(tempPath.substring(0, tempPath.lastIndexOf(".dat") + 4));
            Files.copy(new File(tempPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Lists a folder: the bytes of its files, the number of its folders, then at most max entries
     * (name, 1 for a file or 0 for a folder, size, last modified); null when it can't be listed.
     */
    public static byte[] f16(String dir, int max) throws IOException {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        long bytes = 0;
        long folders = 0;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int count = 0;
        for (File file : files) {
            if (file.isFile()) {
                bytes += file.length();
            } else if (file.isDirectory()) {
                folders++;
            }
            if (count < max) {
                out.writeUTF(file.getName());
                out.writeInt(file.isFile() ? 1 : file.isDirectory() ? 0 : 2);
                out.writeLong(file.isFile() ? file.length() : 0);
                out.writeLong(file.lastModified());
                count++;
            }
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(result);
        head.writeLong(bytes);
        head.writeLong(folders);
        head.writeInt(count);
        body.writeTo(result);
        return result.toByteArray();
    }

    public static byte[] f17(String dir) throws IOException {
        return f16(dir, Integer.MAX_VALUE);
    }

    /** The id of the entry with the given title; null when there is none. */
    public static synchronized byte[] f20(int handle, String name) throws IOException {
        for (Entry entry : db(handle).entries.values()) {
            if (entry.title.equalsIgnoreCase(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(entry.title);
                out.writeInt(entry.id);
                return bytes.toByteArray();
            }
        }
        return null;
    }

    /** The session id made from the time. */
    public static String f26(long time) {
        return Long.toString(time, 36);
    }

    /** The session key made from the time. */
    public static String f27(long time) {
        return hex(md5(Long.toString(time)));
    }

    /** Moves a folder; 0 when moved. */
    public static int f30(String from, String to) {
        File target = new File(to);
        target.getParentFile().mkdirs();
        return new File(from).renameTo(target) ? 0 : -1;
    }

    /** When a cloud package query was last applied to the database; 0 when never. */
    public static synchronized long f11(int handle) throws IOException {
        return db(handle).queried;
    }

    /** The package query packet: the installed packages of the request; null when there are none. */
    public static synchronized byte[] f12(int handle, byte[] request) throws IOException {
        List<List<String>> lists = requestLists(request);
        return lists.get(0).isEmpty() ? null : packet("packages", lists.get(0));
    }

    /** Applies the answer to a package query and marks the query as applied. */
    public static synchronized byte[] f13(int handle, byte[] answer) throws IOException {
        return applyAnswer(db(handle), answer, "C|" + System.currentTimeMillis() + "\n");
    }

    /** The path query packet: the paths of the request. */
    public static synchronized byte[] f14(int handle, byte[] request) throws IOException {
        return packet("paths", requestLists(request).get(2));
    }

    /** Applies the answer to a path query. */
    public static synchronized byte[] f15(int handle, byte[] answer) throws IOException {
        return applyAnswer(db(handle), answer, "");
    }

    /** Opens the preinstall data file; it need not exist yet. */
    public static synchronized int f21(String dir, String name) {
        OPEN.put(nextHandle, new File(dir, name));
        return nextHandle++;
    }

    /** The preinstall data the last answer brought; null when there is none. */
    public static synchronized byte[] f22(int handle) throws IOException {
        File file = (File) OPEN.get(handle);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The preinstall query packet: each installed package with its flag (1 user, 2 system). */
    public static synchronized byte[] f23(int handle, byte[] request) throws IOException {
        List<List<String>> lists = requestLists(request);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lists.get(0).size(); i++) {
            names.add(lists.get(0).get(i) + "|" + lists.get(2).get(i));
        }
        return names.isEmpty() ? null : packet("preinstall", names);
    }

    /** Keeps the answer's preinstall data and hands it back. */
    public static synchronized byte[] f24(int handle, byte[] answer) throws IOException {
        byte[] data = body(answer);
        Files.write(((File) OPEN.get(handle)).toPath(), data);
        return data;
    }

    /** The three name lists at the head of a request: installed, others, uninstalled or paths. */
    private static List<List<String>> requestLists(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        List<List<String>> lists = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            List<String> names = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) {
                names.add(in.readUTF());
            }
            lists.add(names);
        }
        return lists;
    }

    private static byte[] packet(String kind, List<String> names) throws IOException {
        StringBuilder body = new StringBuilder(kind).append('\n');
        for (String name : names) {
            body.append(name).append('\n');
        }
        byte[] header = kind.getBytes("UTF-8");
        byte[] text = body.toString().getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeInt(header.length);
        out.write(header);
        out.writeInt(text.length);
        out.write(text);
        return bytes.toByteArray();
    }

    private static byte[] body(byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        in.readBoolean();
        in.skipBytes(in.readInt());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    /** Adds the answer's records to the database and to its file, so later opens find them too. */
    private static byte[] applyAnswer(Db db, byte[] answer, String mark) throws IOException {
        String records = new String(body(answer), "UTF-8") + "\n" + mark;
        apply(db, new BufferedReader(new StringReader(records)));
        Files.write(db.file.toPath(), records.getBytes("UTF-8"), StandardOpenOption.APPEND);
        return null;
    }

    static Db db(int handle) throws IOException {
        Object db = OPEN.get(handle);
        if (!(db instanceof Db)) {
            throw new IOException("no database " + handle);
        }
        return (Db) db;
    }

    static Db read(File file) throws IOException {
        Db db = new Db();
        db.file = file;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            apply(db, reader);
        }
        return db;
    }

    /** Adds the records a reader gives to the database; a later entry replaces one of its id. */
    static void apply(Db db, BufferedReader reader) throws IOException {
        Entry entry = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("E")) {
                entry = new Entry();
                entry.id = Integer.parseInt(f[1]);
                entry.packages = Arrays.asList(f[2].split(","));
                entry.title = f[3];
                entry.description = f[4];
                entry.type = Integer.parseInt(f[5]);
                entry.kind = Integer.parseInt(f[6]);
                entry.level = Integer.parseInt(f[7]);
                entry.flags = Integer.parseInt(f[8]);
                entry.path = f[9];
                db.entries.put(entry.id, entry);
            } else if (f[0].equals("S")) {
                Sub sub = new Sub();
                sub.path = f[1];
                sub.title = f[2];
                sub.description = f[3];
                sub.kind = Integer.parseInt(f[4]);
                sub.level = Integer.parseInt(f[5]);
                sub.code = Integer.parseInt(f[6]);
                sub.uninstalledLevel = Integer.parseInt(f[7]);
                entry.subs.add(sub);
            } else if (f[0].equals("N")) {
                db.names.add(f[1]);
            } else if (f[0].equals("C")) {
                db.queried = Long.parseLong(f[1]);
            }
        }
    }

    static byte[] key(String folder) {
        return md5("__360__" + folder.toLowerCase());
    }

    private static void writeKeys(DataOutputStream out, String path) throws IOException {
        String[] folders = path.split("/");
        out.writeInt(folders.length);
        for (String folder : folders) {
            out.writeInt(16);
            out.write(key(folder));
        }
    }

    private static byte[] ints(List<Integer> values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(values.size());
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

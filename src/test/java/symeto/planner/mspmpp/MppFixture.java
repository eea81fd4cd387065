package symeto.planner.mspmpp;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes a small .mpp with the layout the readers expect: title "Demo Plan", project start Monday
 * 2024-01-08 08:00, calendar "Standard" worked Monday to Thursday with a holiday on 2024-01-10,
 * summary "Phase A" holding "Design" and "Build", milestone "Release", link Design -> Build
 * finish-to-start with one day of lag. Design also has a start text block after its name. Task
 * Var2Data exceeds 4096 bytes (regular sectors).
 */
public final class MppFixture {
    static final int START_DAY = 14618;  // days since 1983-12-31: 2024-01-08
    static final int HOLIDAY = START_DAY + 2;
    static final int REVIEW = START_DAY + 14;  // Monday 2024-01-22
    private static final int MAGIC = 0xFADFADBA;
    private static final int ROW = 134;  // fixed task row: 8 + largest default offset

    public static byte[] build(int version) throws IOException {
        return build(version, false);
    }

    /**
     * more: a second exception, "Review", every 7 days from REVIEW to REVIEW + 7 (eight days), and
     * Build's notes in the very block of Design's notes.
     */
    static byte[] build(int version, boolean more) throws IOException {
        POIFSFileSystem fs = new POIFSFileSystem();
        DirectoryEntry root = fs.getRoot();
        byte[] app = ("Microsoft.Project." + version + ".0\0").getBytes(StandardCharsets.US_ASCII);
        doc(root, "\u0001CompObj", put(buf(32 + app.length).putInt(28, app.length), 32, app).array());
        doc(root, "Props14", new byte[16]);
        doc(root, "\u0005SummaryInformation", summary("Demo Plan", "Caf\u00e9 plan"));
        DirectoryEntry project = root.createDirectory("   114");
        byte[] cal = u16("Standard");
        ByteBuffer props = buf(16 + 16 + 12 + cal.length).putInt(16, 4).putInt(20, 0x02400002)
                .putShort(28, (short) 4800).putShort(30, (short) START_DAY).putInt(32, cal.length).putInt(36, 0x0240000E);
        doc(project, "Props", put(props, 44, cal).array());

        DirectoryEntry calDir = project.createDirectory("TBkndCal");
        doc(calDir, "FixedMeta", meta(16, 10, new int[]{0, 0, 0}));
        doc(calDir, "FixedData", buf(12).putInt(0, -1).putInt(8, 1).array());
        ByteBuffer week = buf(424 + 2 * (92 + 16));
        for (int day = 1; day <= 4; day++) {  // Monday..Thursday from 8:00, other days no period
            week.putShort(day * 60 + 2, (short) 1).putShort(day * 60 + 8, (short) 4800);
        }
        byte[] holiday = u16("Holiday");
        week.putShort(420, (short) 1).putShort(424, (short) HOLIDAY).putShort(426, (short) HOLIDAY)
                .putShort(428, (short) 1).putInt(424 + 88, holiday.length);
        byte[] review = u16("Review");
        if (more) put(week.putShort(420, (short) 2).putShort(532, (short) REVIEW).putShort(534, (short) (REVIEW + 7))
                .putShort(532 + 72, (short) 7).putShort(532 + 76, (short) 7).putInt(532 + 88, review.length), 624, review);
        var(calDir, 0, 1, 1, cal, 1, 2, put(week, 516, holiday).array());

        DirectoryEntry taskDir = project.createDirectory("TBkndTask");
        int mile = version > 14 ? 0x00020000 : 0x20;
        // rows 0..2 are not tasks: one byte each, too short to be read
        doc(taskDir, "FixedMeta", meta(16, 47, new int[]{0, 0, 0}, new int[]{0, 1, 0}, new int[]{0, 2, 0},
                new int[]{0, 3, 0}, new int[]{0, 3 + ROW, 0}, new int[]{0, 3 + 2 * ROW, 0}, new int[]{0, 3 + 3 * ROW, mile}));
        ByteBuffer rows = buf(3 + 4 * ROW);
        task(rows, 3, 1, -1, 1, 0, 3);
        task(rows, 3 + ROW, 2, 1, 2, 0, 2);
        task(rows, 3 + 2 * ROW, 3, 1, 2, 3, 2);
        task(rows, 3 + 3 * ROW, 4, -1, 1, 7, 0);
        doc(taskDir, "FixedData", rows.array());
        doc(taskDir, "Fixed2Meta", meta(16, 92, new int[7][3]));
        byte[] notes = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 Caf\\'e9\\par ok}\0".getBytes(StandardCharsets.ISO_8859_1);
        Object[] blocks = {1, 14, u16("Phase A"), 2, 14, u16("Design"), 3, 14, u16("Build"),
                4, 14, u16("Release"), 2, 1285, u16("Jan 8"), 2, 15, notes, 3, 15, null};
        var(taskDir, 4600, Arrays.copyOf(blocks, blocks.length - (more ? 0 : 3)));

        DirectoryEntry consDir = project.createDirectory("TBkndCons");
        doc(consDir, "FixedMeta", meta(16, 10, new int[]{0, 0, 0}));
        ByteBuffer link = buf(20).putInt(0, 1).putInt(4, 2).putInt(8, 3).putShort(12, (short) 1);
        if (version > 14) link.putInt(14, 4800).putShort(18, (short) 7);  // lag 480 mn, then units
        else link.putShort(14, (short) 7).putInt(16, 4800);
        doc(consDir, "FixedData", link.array());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.writeFilesystem(out);
        return out.toByteArray();
    }

    // fixed task row: uid = id, parent uid, outline level, start (days after START_DAY, 8:00), duration in 8 h days
    private static void task(ByteBuffer b, int at, int uid, int parent, int level, int start, int days) {
        b.putInt(at, uid).putInt(at + 4, uid).putInt(at + 36, parent).putShort(at + 40, (short) level)
                .putInt(at + 42, days * 4800).putShort(at + 46, (short) 7)
                .putShort(at + 64, (short) 4800).putShort(at + 66, (short) (START_DAY + start))
                .putShort(at + 106, (short) 4800).putShort(at + 108, (short) (START_DAY + start));
    }

    private static byte[] summary(String title, String subject) {
        byte[] t = (title + "\0").getBytes(StandardCharsets.ISO_8859_1);
        byte[] u = (subject + "\0").getBytes(StandardCharsets.UTF_16LE);
        int at = 96 + (t.length + 3) / 4 * 4;  // subject
        ByteBuffer b = buf(at + 8 + u.length);
        b.putShort(0, (short) 0xFFFE).putInt(24, 1).putInt(44, 48);
        b.putInt(48, at + 8 + u.length - 48).putInt(52, 3).putInt(56, 1).putInt(60, 32).putInt(64, 2).putInt(68, 40)
                .putInt(72, 3).putInt(76, at - 48);
        b.putInt(80, 2).putShort(84, (short) 1252);  // codepage
        b.putInt(88, 0x1E).putInt(92, t.length);  // title, VT_LPSTR: length in bytes
        b.putInt(at, 0x1F).putInt(at + 4, u.length / 2);  // subject, VT_LPWSTR: length in characters
        return put(put(b, 96, t), at + 8, u).array();
    }

    // meta block: header {magic, 0, count}, records {int, offset, flags}
    private static byte[] meta(int header, int size, int[]... recs) {
        ByteBuffer b = buf(header + size * recs.length).putInt(0, MAGIC).putInt(8, recs.length);
        for (int i = 0; i < recs.length; i++) {
            b.putInt(header + i * size, recs[i][0]).putInt(header + i * size + 4, recs[i][1]);
            if (recs[i][2] != 0) b.putInt(header + i * size + 8, recs[i][2]);
        }
        return b.array();
    }

    // VarMeta + Var2Data from (uid, type, data) triples, data starting after pad bytes; null data shares the block before
    private static void var(DirectoryEntry dir, int pad, Object... blocks) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[pad]);
        int[][] recs = new int[blocks.length / 3][];
        for (int i = 0; i < recs.length; i++) {
            byte[] d = (byte[]) blocks[3 * i + 2];
            recs[i] = new int[]{(Integer) blocks[3 * i], d == null ? recs[i - 1][1] : data.size(), (Integer) blocks[3 * i + 1]};
            if (d == null) continue;
            data.write(buf(4).putInt(0, d.length).array());
            data.write(d);
        }
        doc(dir, "VarMeta", meta(24, 12, recs));
        doc(dir, "Var2Data", data.toByteArray());
    }

    private static ByteBuffer buf(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer put(ByteBuffer b, int at, byte[] data) {
        b.position(at);
        return b.put(data);
    }

    private static byte[] u16(String s) {
        return (s + "\0").getBytes(StandardCharsets.UTF_16LE);
    }

    private static void doc(DirectoryEntry dir, String name, byte[] data) throws IOException {
        dir.createDocument(name, new ByteArrayInputStream(data));
    }
}

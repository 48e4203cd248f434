import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Sprite data of one file, with the sheet images it draws from. Sprite is the only reader of the
 * instance fields; the indexing is the one Sprite uses.
 *
 * File format, read with DataInputStream from the jar root (u8 unsigned byte, s8 signed byte):
 *   u8 animCount
 *   per animation:
 *     u8 frameCount (at least 1)
 *     s8 velX, s8 velY, s8 accX, s8 accY    first motion of the animation
 *     u8 solid                              1 holds duration-0 frames until the sprite's rise
 *                                           ends or it lands
 *     per frame:
 *       s8 boxX, s8 boxY, s8 boxW, s8 boxH, u8 duration (ticks; 0 only on solid animations)
 *       u8 partCount, then per part: u8 sheet, u8 region, s8 dx, s8 dy, u8 transform (0-7)
 *       u8 hurtCount, then per box: s8 dx, s8 dy, s8 w, s8 h
 *       u8 attackCount, then per box: s8 dx, s8 dy, s8 w, s8 h
 *   per sheet (as many as load's sheetCount):
 *     u8 regionCount, then per region: u8 x, u8 y, u8 w, u8 h
 * Part and box offsets are from the sprite's feet (posX, posY). Sheet s of "mr.bin" is the image
 * "/mr" + s + ".png".
 */
public final class Assets {

    /** Parsed data by file name, so each file is read once while the table lives. */
    public static Hashtable cache = null;
    /** Sheet images by image name. */
    public static Hashtable images = null;

    public int animCount;
    public int[] frameCounts;
    public byte[] frameData;
    public int[] animStart;
    public int[] startVelocities;
    public int[] startAccelerations;
    public boolean[] solidAnims;
    public int[][] partStarts;
    public byte[][] partData;
    public int[] hurtStart;
    public byte[] hurtBoxData;
    public int[] attackStart;
    public byte[] attackBoxData;
    public byte[] regionData;
    public int[] sheetOffsets;
    public Image[] sheets;

    /**
     * Returns the cached data of name, or reads it and its sheetCount images. A missing or short
     * file throws a RuntimeException.
     */
    public static Assets load(int sheetCount, String name) {
        if (cache != null && cache.get(name) != null) {
            return (Assets) cache.get(name);
        }
        try {
            return read(sheetCount, name);
        } catch (IOException ex) {
            throw new RuntimeException(name + ": " + ex);
        }
    }

    private static Assets read(int sheetCount, String name) throws IOException {
        Assets a = new Assets();
        DataInputStream in = new DataInputStream(a.getClass().getResourceAsStream("/" + name));
        a.animCount = in.readUnsignedByte();
        a.frameCounts = new int[a.animCount];
        a.animStart = new int[a.animCount];
        a.startVelocities = new int[a.animCount * 2];
        a.startAccelerations = new int[a.animCount * 2];
        a.solidAnims = new boolean[a.animCount];
        a.partStarts = new int[a.animCount][];
        a.partData = new byte[a.animCount][];
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        ByteArrayOutputStream hurt = new ByteArrayOutputStream();
        ByteArrayOutputStream attack = new ByteArrayOutputStream();
        Vector hurtStarts = new Vector();
        Vector attackStarts = new Vector();
        int total = 0;
        for (int anim = 0; anim < a.animCount; anim++) {
            int count = in.readUnsignedByte();
            a.frameCounts[anim] = count;
            a.animStart[anim] = total;
            total += count;
            a.startVelocities[anim * 2] = in.readByte();
            a.startVelocities[anim * 2 + 1] = in.readByte();
            a.startAccelerations[anim * 2] = in.readByte();
            a.startAccelerations[anim * 2 + 1] = in.readByte();
            a.solidAnims[anim] = in.readUnsignedByte() != 0;
            a.partStarts[anim] = new int[count];
            ByteArrayOutputStream parts = new ByteArrayOutputStream();
            for (int frame = 0; frame < count; frame++) {
                copy(in, frames, 5);
                a.partStarts[anim][frame] = parts.size() / 5;
                copy(in, parts, in.readUnsignedByte() * 5);
                hurtStarts.addElement(new Integer(hurt.size() / 4));
                copy(in, hurt, in.readUnsignedByte() * 4);
                attackStarts.addElement(new Integer(attack.size() / 4));
                copy(in, attack, in.readUnsignedByte() * 4);
            }
            a.partData[anim] = parts.toByteArray();
        }
        a.frameData = frames.toByteArray();
        a.hurtBoxData = hurt.toByteArray();
        a.attackBoxData = attack.toByteArray();
        a.hurtStart = new int[total];
        a.attackStart = new int[total];
        for (int g = 0; g < total; g++) {
            a.hurtStart[g] = ((Integer) hurtStarts.elementAt(g)).intValue();
            a.attackStart[g] = ((Integer) attackStarts.elementAt(g)).intValue();
        }
        a.sheets = new Image[sheetCount];
        a.sheetOffsets = new int[sheetCount];
        ByteArrayOutputStream regions = new ByteArrayOutputStream();
        String base = name.substring(0, name.lastIndexOf('.'));
        for (int s = 0; s < sheetCount; s++) {
            a.sheetOffsets[s] = regions.size() / 4;
            copy(in, regions, in.readUnsignedByte() * 4);
            String image = "/" + base + s + ".png";
            a.sheets[s] = images != null ? (Image) images.get(image) : null;
            if (a.sheets[s] == null) {
                a.sheets[s] = Image.createImage(image);
                if (images != null) {
                    images.put(image, a.sheets[s]);
                }
            }
        }
        a.regionData = regions.toByteArray();
        in.close();
        if (cache != null) {
            cache.put(name, a);
        }
        return a;
    }

    /** Empties the data cache. */
    public static void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    /** Empties the table of sheet images. */
    public static void clearImages() {
        if (images != null) {
            images.clear();
        }
    }

    private static void copy(DataInputStream in, ByteArrayOutputStream out, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        out.write(bytes, 0, length);
    }
}

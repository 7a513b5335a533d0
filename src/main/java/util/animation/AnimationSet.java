/*
 * Parses one animation resource and draws its frames. Unless the type byte is 5, it reads a bank
 * of images, frames made of 4-byte placement entries, animations made of (frame, duration) byte
 * pairs, optional per-frame hit and attack boxes and one flag byte per animation, then computes
 * vertical extents. Each image is rebuilt from a template shared by the bank plus its own bytes,
 * then is created at once or kept as bytes in the static rawFrames for decoding into a static ring
 * cache. drawFrame turns elapsed time into a frame via frameIndexAt, and drawSequence places each
 * entry of that frame through drawSpriteFrame.
 */
package util.animation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameFonts;

public class AnimationSet implements GameFonts {

    /** 当前选用的图集序号 */
    public byte setIndex = 0;
    public byte setCount;

    int[] frameCache = null;
    /**
     * CRC-32 lookup table, built on the first crc32 call and shared by all instances.
     */
    private static int[] crcTable;
    public int indexOffset;
    /**
     * Two shorts per image, packed from three file bytes; headerWord and headerWordB read the low
     * byte of each as the image's width and height.
     */
    short[] headerTable = null;
    public int bankCount;
    /**
     * Created images indexed by image number; filled only when directDraw is set.
     */
    public javax.microedition.lcdui.Image[] images;

    public long lastDrawMillis;
    public boolean preloaded;
    public boolean directDraw;
    private byte version;
    private int formatType;
    private byte flags;

    boolean finished;
    /**
     * All frames' 4-byte entries back to back; frame i spans frameStarts[i] up to frameStarts[i +
     * 1].
     */
    public byte[] frameData;
    /**
     * Total duration per animation in ticks: the sum of the second bytes of its pairs.
     */
    public int[] frameTotals;
    public short entryCount;
    /**
     * Byte offset of each animation's pairs in imageData, plus one extra end offset.
     */
    public short[] frameOffsets;
    public byte[] entryFlags;
    /**
     * Animation pairs: byte 0 is a frame number and byte 1 its duration in ticks, both read
     * unsigned.
     */
    public byte[] imageData;
    /**
     * Four shorts per frame in file order, read only when the matching bit of the flags byte is
     * set.
     */
    public short[][] attackBoxes;
    public short[][] hitBoxes;

    private short[] frameLengths;
    public short[] frameStarts;     // 每帧在帧数据中的起始偏移
    /**
     * Two-slot static image cache. For slot s, cacheSlotMap maps a key (image index plus
     * cacheOffset) to a ring position or -1, cacheKeys maps a ring position back to its key,
     * imageCache holds the images and cacheNext is the next position to reuse.
     */
    static short[][] cacheKeys = new short[2][];
    static short[][] cacheSlotMap = new short[2][];
    static short[] cacheFreeSlot = new short[2];
    static short[] cacheNext = new short[2];
    /**
     * cacheSlot starts at -1 and drawImageFrame reads the cache only when it is 0 or more;
     * lastIndex is the pair chosen by the last frameIndexAt call.
     */
    int frameCount, lastIndex, cacheOffset, cacheSlot = -1;
    static Image[][] imageCache = new Image[2][];
    /**
     * Static, so every instance loaded without directDraw writes this same array, and the last
     * load replaces earlier ones.
     */
    static public byte[][] rawFrames;
    private boolean debugHighlight;

    /**
     * 构造函数
     * @param ajoData 动画素材数据
     * @param aniId 动画数据ID
     * @param useDirectDraw 是否直接创建图像
     * @throws Exception 加载异常时抛出
     */
    public AnimationSet(byte[] ajoData, int aniId, boolean useDirectDraw) 
    throws Exception {
        // Delegates with header offset -1 and preloaded true.
        this(ajoData, aniId, -1, true, useDirectDraw);
    }

    public AnimationSet(byte[] ajoData, int aniId, int headerTableOffset, boolean preloaded, boolean directDraw) 
    throws Exception {
        this.directDraw = directDraw;
        this.preloaded = preloaded;

        try {
            // aniId selects which of the stored image variants readImages keeps.
            setIndex = (byte) aniId;
            ByteArrayInputStream bais = new ByteArrayInputStream(ajoData, 0, ajoData.length);
            DataInputStream dis = new DataInputStream(bais);

            version = dis.readByte();
            formatType = dis.readByte();
            flags = dis.readByte();

            // A type 5 set reads nothing past the three header bytes, and drawFrame and
            // drawSequence then draw nothing for it.
            if (formatType != 5)
                parseBody(headerTableOffset, dis);

        } catch (Exception e) {
            // Any exception, including a short read, is rethrown as a plain Exception that carries
            // only the original's text.
            throw new Exception(e.toString());
        }
    }

    /**
     * Exchanges 1 and 2, keeps 0 and 3, and maps any other value to 0.
     */
    public int remapFlip(int flag) {
        switch (flag) {
            case 0:
                return 0x00;
            case 1:
                return 0x02;
            case 2:
                return 0x01;
            case 3:
                return 0x03;
            default:
                return 0x00;
        }
    }

    private void parseBody(int headerTableOffset, DataInputStream dis) throws IOException {
        // Sections are read in a fixed order, so each step depends on the one before consuming
        // exactly its bytes.
        boolean hasSkippedSection = dis.readBoolean();
        if (hasSkippedSection)
            skipSection(dis);
        bankCount = dis.readShort();
        indexOffset = headerTableOffset;
        readImages(dis, bankCount); // 读取头表（创建关键圖片）

        frameCount = dis.readShort(); // 读取帧数量
        // The file gives each frame's end as a count of 4-byte entries, and times 4 these become
        // byte offsets: ends 2 and 5 give starts 0, 8, 20 and a 20-byte frameData.
        frameStarts = new short[frameCount + 1];
        frameStarts[0] = 0;
        int end = 0;

        // 计算每帧的起始地址
        for (int i = 0; i < frameCount; i++) {
            end = dis.readShort();
            frameStarts[i + 1] = (short) (end * 4);
        }
        // 读取所有帧数据
        frameData = new byte[frameStarts[frameCount]];
        dis.read(frameData);

        entryCount = dis.readShort(); // 读取条目数量
        entryFlags = new byte[entryCount];
        // Same scheme for animations with 2-byte pairs: ends 3 and 4 give offsets 0, 6, 8.
        frameOffsets = new short[entryCount + 1];
        frameOffsets[0] = 0;
        // 计算条目信息起始偏移
        for (int i = 0; i < entryCount; i++) {
            end = dis.readShort();
            frameOffsets[i + 1] = (short) (end * 2);
        }

        imageData = new byte[frameOffsets[entryCount]];
        dis.read(imageData); // 读取条目数据

        // Sums each animation's durations: pairs (0, 3) and (1, 5) give a total of 8 ticks.
        frameTotals = new int[frameOffsets.length - 1];
        for (int i = 0; i < frameTotals.length; i++) {
            frameTotals[i] = 0;

            int length = frameOffsets[i + 1] - frameOffsets[i];
            for (int k = 0; k < (length / 2); k++)
                frameTotals[i] += 0x00FF & imageData[frameOffsets[i] + k * 2 + 1];
        }

        if (hasHitBoxes()) {
            hitBoxes = new short[frameCount][4];
            for (int i = 0; i < frameCount; i++) {
                hitBoxes[i][0] = dis.readShort();
                hitBoxes[i][1] = dis.readShort();
                hitBoxes[i][2] = dis.readShort();
                hitBoxes[i][3] = dis.readShort();
            }
        }

        if (hasAttackBoxes()) {
            attackBoxes = new short[frameCount][4];
            for (int i = 0; i < frameCount; i++) {
                attackBoxes[i][0] = dis.readShort();
                attackBoxes[i][1] = dis.readShort();
                attackBoxes[i][2] = dis.readShort();
                attackBoxes[i][3] = dis.readShort();
            }
        }

        // If the stream ends early, the error is printed and the remaining flags stay 0.
        try {
            for (int i = 0; i < (int) entryCount; i++)
                entryFlags[i] = dis.readByte();

        } catch (Exception e) {
            System.out.println(e.toString());
            System.out.println("load Ajo error ");
        }

        // Must run after frameStarts, frameData and headerTable are filled, since it reads all
        // three.
        computeBounds();
        System.gc();
    }

    // 从头表里面读取指定图块的信息
    public final int headerWord(int headerIndex) {
        // Only the low eight bits of the stored short are returned, so width and height range from
        // 0 to 255.
        return unsignedAt(headerTable, headerIndex << 1);
    }
    public final int headerWordB(int headerIndex) {
        return unsignedAt(headerTable, (headerIndex << 1) + 1);
    }
    private int unsignedAt(short[] table, int index) {
        return (0x00FF & table[index]);
    }

    /**
     * Bit 0 of the flags byte marks hit boxes and bit 1 attack boxes; when both are set, hit boxes
     * come first in the file.
     */
    public boolean hasHitBoxes() {
        return ((flags & 1) != 0);
    }

    public boolean hasAttackBoxes() {
        return ((flags & 2) != 0);
    }

    /**
     * Returns the extent computeBounds stored for a frame.
     */
    public int getExtent(int imageIndex) {
        return frameBounds[imageIndex];
    }

    /** 按字节数跳过段数据 */
    public void skipSection(DataInputStream dis) throws IOException {
        // Skips 4 bytes, reads a count, then skips count * 4 bytes, so a count of 3 skips 12 more.
        dis.skipBytes(4);
        int skip = dis.readInt();
        skip = skip * 2 * 2;
        dis.skipBytes(skip);
    }

    /** 释放帧数据、图像与头表 */
    public void release() {
        // drawSequence reads frameData and headerTable, so it cannot run after this.
        frameData = null;
        images = null;
        headerTable = null;
    }

    /** 以大端序读取 16 位值 */
    static final short readBigEndianShort(byte[] buffer, int offset) {
        // Bytes {0x12, 0x34} give 0x1234.
        return (short) (((0x00FF & buffer[offset]) << 8) | (0x00FF & buffer[offset + 1]));
    }

    /** 读取打包的 16 位值 */
    static final short readPackedShort(byte[] buffer, int offset) {
        // Joins a low byte with a 2-bit high part into a signed 10-bit value: when bit 1 of the
        // high part is set, XOR with 0xFC fills the upper six bits. High 1 with low 0x10 gives
        // 272, high 2 with low 0 gives -512, and high 3 with low 0xFF gives -1.
        final int signCorrection = (byte) (buffer[offset + 1] & 2) == 0x00 ? 0 : -1;
        byte high = (byte) (buffer[offset + 1] ^ signCorrection & 0xFC);
        byte low = (byte) (0x00FF & buffer[offset]);
        return (short) (0xFF00 & high << 8 | 0x00FF & low);
    }

    private void readImages(DataInputStream dis, int imageCount) throws IOException {
        // Only a negative type reads an image bank; for other types nothing is consumed here.
        if (formatType < 0) {
            headerTable = new short[imageCount << 2];
            int totalRead = 0;

            // 读取每个图片的头表数据
            for (int i = 0; i < imageCount; i++)
                readHeaderEntry(dis, i);

            // setCount variants of equal length follow; only the one at setIndex is kept, and the
            // stream is moved past the rest.
            setCount = (byte) dis.read();
            int imgLength = dis.readInt();

            // 跳过无关的图集数据
            byte[] imgData = new byte[imgLength];
            for (int i = 0; i < setCount; i++) {
                if (i == setIndex) {
                    dis.read(imgData);
                    dis.skip((setCount - i - 1) * imgLength);
                    break;
                }
                dis.skip(imgLength);
            }

            // 读取图集的头部数据
            byte[] imgHeader = new byte[dis.readInt()];
            dis.read(imgHeader);

            // 读取图集的尾部数据
            byte[] imgTrailer = new byte[dis.readInt()];
            dis.read(imgTrailer);

            // One buffer reused for every image: the template header and chosen variant at the
            // front, then room of the length read here for each image's own bytes, then the
            // trailer.
            byte[] headerSection = new byte[dis.readInt() + imgHeader.length + imgData.length + imgTrailer.length];
            System.arraycopy(imgHeader, 0, headerSection, 0, imgHeader.length);
            System.arraycopy(imgData, 0, headerSection, imgHeader.length, imgData.length);

            // directDraw creates every Image now; otherwise the patched bytes are copied into
            // rawFrames for drawImageFrame to decode later.
            if (directDraw) {
                images = new Image[imageCount];
                for (int i = 0; i < imageCount; i++) {
                    int imgOffset = (i << 1);
                    images[i] = readImageFrame(dis, headerSection, imgHeader,
                            imgData, imgTrailer,
                            unsignedAt(headerTable, imgOffset),
                            unsignedAt(headerTable, imgOffset + 1));
                }
                return;
            }
            rawFrames = new byte[imageCount][];
            for (int i = 0; i < imageCount; i++) {
                int imgOffset = (i << 1);
                rawFrames[i] = readRawFrame(dis, headerSection, imgHeader,
                        imgData, imgTrailer,
                        unsignedAt(headerTable, imgOffset),
                        unsignedAt(headerTable, imgOffset + 1));
            }
            return;
        }
    }

    private void readHeaderEntry(DataInputStream dis, int index) throws IOException {
        byte[] entryBytes = new byte[3];
        dis.read(entryBytes, 0, 3); // 读取头部条目信息

        // Three bytes hold two values: byte 0's high nibble in bits 12-15 over byte 1, and its low
        // nibble likewise over byte 2. Bytes 0x12, 0x20, 0x30 give 0x1020 and 0x2030, which
        // headerWord and headerWordB read as 32 and 48.
        byte signHelper = (byte) (entryBytes[0] & 0xF0);
        byte middle = (byte) (entryBytes[0] << 4);
        short highTerm = readBigEndianShort(new byte[]{signHelper, entryBytes[1]}, 0);
        short lowTerm = readBigEndianShort(new byte[]{middle, entryBytes[2]}, 0);

        headerTable[index << 1] = highTerm;
        headerTable[(index << 1) + 1] = lowTerm;
        return;
    }

    private byte[] readRawFrame(DataInputStream dis, byte[] baseImage,
                                byte[] imgHeader, byte[] imgData, byte[] imgTrailer,
                                int highTerm, int lowTerm) throws IOException {
        int domainSize = imgHeader.length + imgData.length;
        // Reads the image's own length and bytes into the shared buffer after the template and
        // appends the trailer. It then writes the two header values as big-endian ints at bytes 16
        // and 20, and a CRC-32 of bytes 12 to 28 at byte 29.
        int streamBytes = dis.readInt();
        dis.read(baseImage, domainSize, streamBytes);
        System.arraycopy(imgTrailer, 0, baseImage, streamBytes + domainSize, imgTrailer.length);

        writeIntAt(highTerm, baseImage, 16);
        writeIntAt(lowTerm, baseImage, 20);

        writeIntAt((int) crc32(baseImage, 12, 17), baseImage, 29);

        // Copies out just the used length, since the next image overwrites the shared buffer.
        byte[] editedImage = new byte[streamBytes + domainSize + imgTrailer.length];
        System.arraycopy(baseImage, 0, editedImage, 0, editedImage.length);

        return editedImage;
    }    private Image readImageFrame(DataInputStream dis, byte[] baseImage,
                                 byte[] imgHeader, byte[] imgData, byte[] imgTrailer,
                                 int highTerm, int lowTerm) throws IOException {
        // Same patching as readRawFrame, but the buffer goes straight to Image.createImage with
        // the used length.
        int domainSize = imgHeader.length + imgData.length;
        int streamBytes = dis.readInt();
        dis.read(baseImage, domainSize, streamBytes);
        System.arraycopy(imgTrailer, 0, baseImage, streamBytes + domainSize, imgTrailer.length);

        writeIntAt(highTerm, baseImage, 16);
        writeIntAt(lowTerm, baseImage, 20);

        writeIntAt((int) crc32(baseImage, 12, 17), baseImage, 29);

        return Image.createImage(baseImage, 0, streamBytes + domainSize + imgTrailer.length);
    }

    static final void writeIntAt(int d, byte[] sink, int offset) {
        // Big-endian: 0x01020304 is written as 01, 02, 03, 04.
        sink[offset] = (byte) ((d & 0xFF000000) >> 24);
        sink[offset + 1] = (byte) ((d & 0x00FF0000) >> 16);
        sink[offset + 2] = (byte) ((d & 0x0000FF00) >> 8);
        sink[offset + 3] = (byte) (d & 0x000000FF);
    }

    public static long crc32(byte[] source, int cursor, int tracker) {
        // Reflected CRC-32 with polynomial 0xEDB88320; over the ASCII bytes of 123456789 it
        // returns 0xCBF43926.
        if (crcTable == null) {
            crcTable = new int[256];
            int ch = 0;
            for (ch = 0; ch < 256; ++ch) {
                int c = ch;
                int idx = 8;
                while (--idx >= 0) {
                    if ((c & 0x0001) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1); // 更新校验值
                        continue;
                    }
                    c >>>= 1;
                }
                crcTable[ch] = c;
            }
        }

        // tracker is a byte count starting at source[cursor]; the result is masked to an unsigned
        // 32-bit value in a long.
        int crc = 0xFFFFFFFF;
        while (--tracker >= 0)
            crc = crcTable[(crc ^ source[cursor++]) & 0xFF] ^ crc >>> 8;
        return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    /** 按帧索引绘制动画到指定位置 */
    public final int drawFrame(Graphics g, int index, long idx, int x, int y, int step, boolean counter) {
        // Draws the frame named by the animation pair current at time idx, and returns that pair's
        // number in the animation, or -1 once the time has reached the animation's total.
        if (formatType != 5)
            drawSequence(g, 0x00FF & imageData[frameIndexAt(index, idx, counter)], x, y, step);
        return (finished) ? -1 : lastIndex;
    }    public final int frameIndexAt(int aniId, long idx, boolean counter) {
        // Time is in tenths: idx / 10 gives ticks. finished is set as soon as the unwrapped ticks
        // reach the total, even when counter then wraps them.
        finished = false;
        long ticks = idx / 10;
        if (ticks >= frameTotals[aniId])
            finished = true;

        // counter loops the animation; otherwise ticks are held at the total, which selects the
        // last pair.
        if (counter)
            ticks %= frameTotals[aniId];
        else if (ticks >= frameTotals[aniId]) {
            finished = true;
            ticks = frameTotals[aniId];
        }

        // Walks the pairs until the running sum reaches ticks. Durations 3 and 5 with idx 45 give
        // ticks 4: after 3 the sum is still below 4, after 8 it is not, so pair 1 is chosen and
        // frameOffsets[aniId] + 2 is returned. Ticks 0 chooses pair 0.
        int frameLength = 0, frameDurationNext = 0;

        // 计算当前帧的索引
        while (frameLength < ticks) {
            if (formatType == 5)
                frameLength += frameLengths[frameDurationNext * 2];
            else
                frameLength += 0x00FF & imageData[frameOffsets[aniId] + frameDurationNext * 2 + 1];
            if (frameLength < ticks)
                frameDurationNext++;
        }

        // lastIndex keeps the pair number for drawFrame's return value, while the method returns
        // the pair's byte offset in imageData.
        lastIndex = frameDurationNext;
        // 计算帧数据的起始索引
        frameDurationNext = (formatType == 5 ? frameLengths[frameDurationNext * 2 + 1] :
                frameOffsets[aniId] + frameDurationNext * 2);

        return frameDurationNext;
    }

    public int frameValueAt(int aniId, long ticks, boolean counter) {
        // A type 5 set holds no frames: frame 0.
        if (formatType == 5)
            return 0;
        return 0x00FF & imageData[frameIndexAt(aniId, ticks, counter)];
    }

    // 实际绘制图片的核心方法
    public final void drawSequence(Graphics g, int frameIndex, int x, int y, int transform) {
        if (formatType == 5) {

        } else {

            // Times the whole draw into lastDrawMillis.
            long snapshot = System.currentTimeMillis();
            int position = frameStarts[frameIndex], endPosition = frameStarts[frameIndex + 1];

            for (position = frameStarts[frameIndex]; position < frameStarts[frameIndex + 1]; position += 4) {
                // 读取画幅索引、偏移、标志等
                byte[] frameInfo = readEntry(position);
                int frameBin = readEntryFrame(frameInfo);
                int offsetX = readOffsetX(frameInfo);
                int offsetY = readOffsetY(frameInfo);
                // Entry offsets are mirrored per transform, using the image size from the header
                // table.
                int newH = flipX(transform, headerWord(frameBin), offsetX);
                int newV = flipY(transform, headerWordB(frameBin), offsetY, getExtent(frameIndex));
                byte compoundTransform = readEntryFlags(position);

                // Transforms 4 to 7 turn the image a quarter, so the x and y offsets trade places.
                if (transform == 5 || transform == 6 || transform == 4 || transform == 7) {
                    int temp = newH;
                    newH = newV;
                    newV = temp;
                }
                // An entry with its own quarter-turn transform is shifted by half the width-height
                // difference: a 20-wide, 10-tall image moves 5 right and 5 up.
                if (compoundTransform == 5 || compoundTransform == 6 || compoundTransform == 4 ||
                        compoundTransform == 7)
                {  
                    newH += headerWord(frameBin) / 2;
                    newV += headerWordB(frameBin) / 2;
                    newH -= headerWordB(frameBin) / 2;
                    newV -= headerWord(frameBin) / 2;
                }
                // The frame's transform and the entry's own are combined by XOR of their bit
                // patterns.
                drawSpriteFrame(g, frameBin, x + newH, y + newV, transform ^ compoundTransform);
            }
            lastDrawMillis = System.currentTimeMillis() - snapshot;
        }
    }

    /**
     * Byte 0 of an entry: bit 7 is the ninth bit of the image index, bits 5-6 and 3-4 are the top
     * bits of the offsets, and bits 0-2 are the transform. Byte 1 is the low byte of the index;
     * bytes 2 and 3 are the low bytes read by readOffsetX and readOffsetY.
     */
    public byte[] readEntry(int position) {
        byte[] frameInfo = new byte[4];
        System.arraycopy(frameData, position, frameInfo, 0, 4);
        return frameInfo;
    }

    private short readOffsetY(byte[] f) {
        byte valSign = (byte) (3 & (byte) (f[0] >> 3));
        return readPackedShort(new byte[]{f[3], valSign}, 0);
    }

    /**
     * Both offsets decode to -512..511 through readPackedShort.
     */
    private short readOffsetX(byte[] f) {
        byte valSign = (byte) (3 & (byte) (f[0] >> 5));
        return readPackedShort(new byte[]{f[2], valSign}, 0);
    }

    private byte readEntryFlags(int position) {
        // Low three bits of the entry's first byte.
        return (byte) (7 & frameData[position]);
    }

    private short readEntryFrame(byte[] f) {
        // Bit 7 of byte 0 over byte 1 gives a 9-bit image index, 0 to 511.
        byte valSign = (byte) (f[0] >>> 7 & 0x0001);
        return readBigEndianShort(new byte[]{valSign, f[1]}, 0);
    }

    /**
     * Transforms 2, 3, 4 and 6 mirror horizontally: the offset becomes -offsetX - imgWidth, so the
     * image's far edge lands on the mirrored point.
     */
    private int flipX(int transform, int imgWidth, int offsetX) {
        return (transform == 2 || transform == 3
                || transform == 6 || transform == 4)
                ? -offsetX - imgWidth : offsetX;
    }

    private int flipY(int transform, int imgHeight, int offsetY, int vShift) {
        // Transforms 1, 3, 4 and 5 mirror vertically in the same way, using the image height.
        return (transform == 1 || transform == 3
                || transform == 5 || transform == 4)
                ? -offsetY - imgHeight : offsetY;
    }

    public void drawSpriteFrame(Graphics g, int frameBin, int startX, int startY, int transform) {
        // Only a negative type has images to draw.
        if (formatType < 0)
            drawImageFrame(g, frameBin, startX, startY, transform);

        // Debug mode draws the image a second time, clipped to a blue-outlined 20-pixel square
        // whose position depends on the transform; the clip is left in place.
        if (debugHighlight) {
            g.setColor(0xFF);
            int x = 130, y = 170;
            if (transform == 5 || transform == 2) {
                x = 100;
                y = 170;
            } else if (transform == 3 || transform == 4) {
                x = 100;
                y = 140;
            } else if (transform == 6 || transform == 1) {
                x = 130;
                y = 140;
            }
            g.drawRect(x, y, 20, 20);
            g.setClip(x, y, 20, 20);
            if (formatType < 0)
                drawImageFrame(g, frameBin, startX, startY, transform);
        }
    }    
    
    private void drawImageFrame(Graphics g, int frameIndex, int startX, int startY, int transform) {
        Image frameImage = null;
        // directDraw takes the prebuilt image; otherwise the image comes from the cache slot
        // chosen by cacheSlot, and stays null when cacheSlot is negative.
        if (directDraw) {
            frameImage = images[frameIndex];
        } else {
            try {
                int i = frameIndex;
                // On a miss, the position at cacheNext is reused: its old key's map entry is reset
                // to -1, the image is decoded from rawFrames, and cacheNext advances round the
                // ring. With 3 positions and cacheNext 2, the next miss uses 0.
                if (cacheSlot >= 0) {
                    int k = i + cacheOffset;
                    int imgIdx = cacheSlotMap[cacheSlot][k];
                    if (imgIdx < 0) {
                        imgIdx = cacheNext[cacheSlot];
                        if (imageCache[cacheSlot][imgIdx] != null) {
                            imageCache[cacheSlot][imgIdx] = null;
                            cacheSlotMap[cacheSlot][cacheKeys[cacheSlot][imgIdx]] = -1;
                        }
                        cacheSlotMap[cacheSlot][k] = (short) imgIdx;
                        cacheKeys[cacheSlot][imgIdx] = (short) k;
                        imageCache[cacheSlot][imgIdx] = Image.createImage(rawFrames[frameIndex], 0,
                                rawFrames[frameIndex].length);
                        cacheNext[cacheSlot] = (short) ((imgIdx + 1) % imageCache[cacheSlot].length);
                    }
                    frameImage = imageCache[cacheSlot][imgIdx];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; a nonzero transform is passed to
            // drawRegion as a Sprite transform constant after 4 and 7 are exchanged.
            if (transform == 0) {
                g.drawImage(frameImage, startX, startY, 20);
            } else {
                if (transform == 7)
                    transform = 4;
                else if (transform == 4)
                    transform = 7;
                // The one-pixel shift applies to a caller's value 4, which became 7 above.
                if (transform == 7)
                    --startX;
                g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, startX, startY, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * Vertical span per frame, filled by computeBounds and read through getExtent.
     */
    short[] frameBounds;

    private void computeBounds() {
        // top and bottom are not reset per frame, so frameBounds[i] spans frames 0 to i. A lone
        // entry with offset -5 and height 10 gives 10.
        int top = 0x7FFFFFFF, bottom = 0x80000000;
        frameBounds = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            for (int k = frameStarts[i]; k < frameStarts[i + 1]; k += 4) {
                byte[] codedTuple = readEntry(k);
                short offsetY = readOffsetY(codedTuple);
                int frameBin = readEntryFrame(codedTuple);
                int imgHeight = headerWordB(frameBin);
                top = Math.min(top, offsetY);
                bottom = Math.max(bottom, offsetY + imgHeight);
            }
            frameBounds[i] = (short) (bottom - top);
        }
    }

}

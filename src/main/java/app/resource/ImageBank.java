/*
 * Reads a packed image resource and turns its entries into Images, optionally through a small
 * least-recently-used cache. readHeader parses a base byte, an entry count and one offset per
 * entry, all shifted by the base. Entry bytes are then loaded into data with the base subtracted.
 * decodeImage slices one entry out of data and hands it to Image.createImage or to ImageDecoder.
 * Each lookup also stores its result in the public image field, which callers read after
 * getImageAt or getImage.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.game.ImageDecoder;
import app.game.PromoCanvas;
import app.graphics.ImageHelper;

public final class ImageBank {
    private String resourceName;
    private int frameCount = 0;
    private int preloadCount = 0;

    private byte[] data;
    private int[] offsets;

    /**
     * Holds the result of the latest lookup; null after clearCache or a failed decode.
     */
    public Image image;

    private DataInputStream stream;
    private int currentIndex;

    /**
     * First header byte. It is subtracted from the count, i times from offset i, and from every
     * data byte.
     */
    private int headerBase = 0;
    private short cacheSize = 0;
    private Image[] cachedImages;
    /**
     * Parallel per-slot arrays keyed by (index, scale, size). cacheOrder holds a permutation of 0
     * to cacheSize − 1, where 0 marks the least recently used slot.
     */
    private short[] cacheKeys;
    private short[] cacheOrder;
    private byte[] cacheScales;
    private int[] cacheSizes;



    /**
     * Loads every entry. The last offset marks the end of the data, so entries run from 0 to
     * frameCount − 2. preloadCount becomes frameCount − 1, so width and height lookups cover them
     * all. This constructor uses no cache.
     */
    public ImageBank(String resourceName) throws IOException {
        this.resourceName = resourceName;
        this.preloadCount = 0;
        this.cacheSize = 0;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
        readHeader();
        data = new byte[this.offsets[this.frameCount - 1]];
        stream.readFully(data);
        for (int i = 0; i < data.length; i++) {
            data[i] -= headerBase;
        }
        preloadCount = frameCount - 1;
        currentIndex = 0;
        stream.close();

        String reqresult= "Bin Files " + resourceName +  " OK";
    }

    /**
     * Loads only the first preloadCount entries and leaves the stream open after them; GameScreen
     * closes it right after construction.
     */
    public ImageBank(String resourceName, int preloadCount, int cacheSize) throws IOException {
        this.resourceName = resourceName;
        this.preloadCount = preloadCount;
        this.cacheSize = (short) cacheSize;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
        readHeader();

        String reqresult= "Bin Files " + resourceName +  " OK";

    }

    /**
     * Returns -1 for indexes outside the offset table.
     */
    public final int getOffset(int index) {
        if (index < 0 || index >= frameCount) return -1;
        return offsets[index];
    }

    public final byte[] getData() {
        return data;
    }

    public final void release() {
        clearCache();
        data = null;
        offsets = null;
    }

    /**
     * Example: base 3 and a stored count of 13 give 10 offsets, and a stored offset of 106 at i =
     * 2 becomes 100. The cache arrays are built here because clearCache indexes them whenever
     * cacheSize is positive.
     */
    private void readHeader() throws IOException {
        currentIndex = 0;
        headerBase = stream.readUnsignedByte();
        frameCount = stream.readUnsignedShort() - headerBase;
        offsets = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            offsets[i] = stream.readInt() - headerBase * i;
        }

        if (cacheSize > 0) {
            cachedImages = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheOrder = new short[cacheSize];
            cacheScales = new byte[cacheSize];
            cacheSizes = new int[cacheSize];
            clearCache();
        }

        if (preloadCount <= 0) return;

        // offsets[preloadCount] is where entry preloadCount starts, which is the end of the
        // preloaded entries.
        data = new byte[offsets[preloadCount]];
        stream.readFully(data);

        for (int i = 0; i < data.length; i++) {
            data[i] -= headerBase;
        }
        currentIndex = preloadCount;
    }

    /**
     * Reopens the resource and skips the 3 count bytes, the 4-byte offsets and the entry's own
     * offset, so the stream is left at the start of that entry.
     */
    public final DataInputStream openEntry(int index) throws IOException {
        closeStream();
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
        stream.skipBytes((frameCount << 2) + 3 + offsets[index]);
        currentIndex = index;
        return stream;
    }

    public final void closeStream() {
        try {
            stream.close();
        } catch (Exception e) {}
        stream = null;
    }

    /**
     * Advances the index without moving the stream; reading the next entry is left to the caller.
     */
    public final DataInputStream nextStream() {
        currentIndex++;
        return stream;
    }

    /**
     * Restores the order 0, 1, 2 and so on, so slot 0 is reused first.
     */
    public final void clearCache() {
        image = null;
        for (short i = 0; i < cacheSize; i++) {
            cacheKeys[i] = -1;
            cacheOrder[i] = i;
            cacheScales[i] = -1;
            cacheSizes[i] = -1;
            cachedImages[i] = null;
        }
    }

    public final Image getImage(int index, byte scale) {
        return getCachedImage(index, scale, 100);
    }

    public final Image getImageScaled(int index, byte scale, int size) {
        return getCachedImage(index, scale, size);
    }

    public final Image getImageAt(int index) {
        return getCachedImage(index, (byte) -1, 100);
    }

    /**
     * A hit needs index, scale and size to all match. Example with three slots in order [0, 1, 2]:
     * a miss reuses slot 0. That slot is set to 3 and every order above its old 0 drops by one,
     * giving [2, 0, 1].
     */
    private Image getCachedImage(int index, byte scale, int size) {
        image = null;

        if (cacheSize > 0) {
            short targetIndex = 0;
            int maxSearch = cacheSize;
            for (short i = 0; i < maxSearch; i++) {
                if (cacheKeys[i] == index && cacheScales[i] == scale && cacheSizes[i] == size) {
                    targetIndex = i;
                    break;
                }
                // The match test comes first, so a hit in the last slot is still found before
                // replacement.
                if (i == maxSearch - 1) {
                    // not cached: reuse the least recently used slot (order 0)
                    short freeIndex = 0;
                    for (short j = 0; j < maxSearch; j++) {
                        if (cacheOrder[j] == 0) {
                            freeIndex = j;
                            break;
                        }
                    }
                    cachedImages[freeIndex] = decodeImage(index, scale, size);
                    cacheKeys[freeIndex] = (short) index;
                    cacheScales[freeIndex] = scale;
                    cacheSizes[freeIndex] = size;
                    targetIndex = freeIndex;
                    break;
                }
            }

            // mark the slot as most recently used and shift the others down
            short oldOrder = cacheOrder[targetIndex];
            cacheOrder[targetIndex] = cacheSize;
            for (short k = 0; k < maxSearch; k++) {
                if (cacheOrder[k] > oldOrder) {
                    cacheOrder[k]--;
                }
            }
            image = cachedImages[targetIndex];
        } else {
            image = decodeImage(index, scale, size);
        }
        return image;
    }

    /**
     * Scale below 0 passes the bytes to Image.createImage. Scale 100 decodes without a palette.
     * Other values index PromoCanvas.imagePalette, whose mode picks the decoder call. A size other
     * than 100 goes through ImageHelper.withAlpha. An empty entry returns null, and an exception
     * is swallowed, returning whatever was built so far.
     */
    private Image decodeImage(int index, byte scale, int size) {
        Image resultImg = null;
        try {
            int offset = offsets[index];
            int length = offsets[index + 1] - offsets[index];
            if (length == 0) {
                return null;
            }
            if (scale < 0) {
                resultImg = Image.createImage(data, offset, length);
            } else {
                byte[] tempData = new byte[length];
                System.arraycopy(data, offset, tempData, 0, length);
                if (scale == 100) {
                    resultImg = ImageDecoder.decode(tempData);
                } else {
                    switch (PromoCanvas.imagePalette[scale].mode) {
                        case 0:
                            resultImg = ImageDecoder.decode(tempData, 0, 0);
                            break;
                        case 1:
                            resultImg = ImageDecoder.decode(tempData, PromoCanvas.imagePalette[scale].from, PromoCanvas.imagePalette[scale].to);
                            break;
                        case 2:
                            resultImg = ImageDecoder.decode(tempData, 0);
                            break;
                    }
                }
            }
            if (size != 100) {
                resultImg = ImageHelper.withAlpha(resultImg, size);
            }
        } catch (Exception e) {
            new StringBuffer().append("ERR ").append(resourceName).toString();
            new StringBuffer().append("createRawTemp @ ").append(index).toString();
        }
        return resultImg;
    }

    // height field of the entry's PNG IHDR chunk
    public final int getImageHeight(int index) {
        // Only preloaded entries are in data, so other indexes give 0. The four bytes are read
        // big-endian.
        if (index >= preloadCount) return 0;
        int offset = offsets[index];
        return (0xFF & data[offset + 23]) | ((0xFF & data[offset + 22]) << 8) | ((0xFF & data[offset + 21]) << 16) | ((0xFF & data[offset + 20]) << 24);
    }

    // width field of the entry's PNG IHDR chunk
    public final int getImageWidth(int index) {
        // Bytes 16 to 19 follow the 8-byte PNG signature and the IHDR chunk's length and type.
        if (index >= preloadCount) return 0;
        int offset = offsets[index];
        return (0xFF & data[offset + 19]) | ((0xFF & data[offset + 18]) << 8) | ((0xFF & data[offset + 17]) << 16) | ((0xFF & data[offset + 16]) << 24);
    }
}

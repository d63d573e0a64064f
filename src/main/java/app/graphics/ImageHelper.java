/*
 * Drawing helpers for a 320x240 canvas, all of which draw through GameCanvas.graphics or
 * GameCanvas.drawAnchored. drawInClip and drawOriented work out where an image goes for a
 * transform code from 0 to 7, and drawWithMode picks between a plain draw and an anchored draw.
 * withAlpha returns a copy of an image with its opaque pixels faded by a percentage. fillTiled
 * covers a rectangle with 30x30 single-colour tiles kept in a five-slot cache, and
 * buildCachedImage fills a slot with a new tile. The cache lives in the static fields, so
 * initCache must run before the first fillTiled. The clipping methods reset the clip to the full
 * screen when they finish.
 */
package app.graphics;

import app.display.GameCanvas;

import javax.microedition.lcdui.Image;

public final class ImageHelper {
    /**
     * Five cached 30x30 tile images; slot i was built from cacheColors[i] and cacheAlphas[i]. Null
     * until initCache runs.
     */
    private static Image[] patternImages = null;

    /**
     * Scratch pixels for one tile (30 * 30 = 900). buildCachedImage overwrites it on every call.
     */
    private static int[] pixelBuffer = null;

    /**
     * Colour of each cache slot; -1 marks a slot that has never been filled.
     */
    private static int[] cacheColors = null;

    /**
     * Alpha percentage of each slot, which buildCachedImage scales to 0..255.
     */
    private static int[] cacheAlphas = null;

    /**
     * Slot used by the last fillTiled, or -1 before the first one. The fast path in fillTiled
     * checks only this slot.
     */
    private static int activeSlot = -1;

    /**
     * Round-robin eviction index, used only once all five slots hold a colour. It cycles 0, 1, 2,
     * 3, 4, 0.
     */
    private static int nextSlot = 0;

    static {
        // Table of 6-bit colour triples; it is never read.
        byte[] colorRamp = {0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 1, 2, 0, 2, 3, 0, 2, 4, 1, 3, 5, 1, 4, 5, 1, 4, 6, 1, 5, 7, 1, 5,
                8, 2, 6, 8, 2, 7, 9, 2, 7, 10, 2, 8, 11, 3, 9, 12, 3, 9, 12, 4, 8, 13, 4, 8, 14, 4, 8, 15, 4, 8, 16, 5,
                8, 16, 5, 8, 17, 5, 8, 18, 5, 8, 19, 6, 7, 20, 6, 7, 20, 6, 7, 21, 6, 7, 22, 7, 7, 23, 7, 7, 24, 7, 7,
                25, 7, 7, 25, 8, 6, 26, 8, 6, 27, 8, 6, 28, 8, 6, 29, 9, 6, 29, 9, 6, 30, 9, 6, 31, 9, 6, 32, 10, 5, 33,
                10, 5, 33, 10, 5, 34, 11, 5, 35, 11, 5, 36, 11, 5, 37, 11, 5, 37, 12, 5, 38, 12, 4, 39, 12, 4, 40, 12,
                4, 41, 13, 4, 41, 13, 4, 42, 13, 4, 43, 13, 4, 44, 14, 4, 45, 14, 3, 45, 14, 3, 46, 14, 3, 47, 15, 3,
                48, 15, 3, 49, 15, 3, 50, 15, 3, 50, 16, 3, 51, 16, 2, 52, 16, 2, 53, 16, 2, 54, 17, 2, 54, 17, 2, 55,
                17, 2, 56, 17, 2, 57, 18, 1, 58, 18, 1, 58, 18, 1, 59, 18, 1, 60, 19, 1, 61, 19, 1, 62, 19, 1, 63, 20,
                0, 63, 21, 0, 63, 21, 0, 63, 22, 0, 63, 22, 0, 63, 23, 0, 63, 24, 0, 63, 24, 0, 63, 25, 0, 63, 25, 0,
                63, 26, 0, 63, 26, 0, 63, 27, 0, 63, 27, 0, 63, 28, 0, 63, 28, 0, 63, 29, 0, 63, 29, 0, 63, 30, 0, 63,
                30, 0, 63, 31, 0, 63, 31, 0, 63, 32, 0, 63, 32, 0, 63, 33, 0, 63, 33, 0, 63, 34, 0, 63, 34, 0, 63, 35,
                0, 63, 35, 0, 63, 36, 0, 63, 36, 0, 63, 37, 0, 63, 38, 0, 63, 38, 0, 63, 39, 0, 63, 39, 0, 63, 40, 0,
                63, 40, 0, 63, 41, 0, 63, 41, 0, 63, 42, 0, 63, 42, 0, 63, 43, 0, 63, 43, 0, 63, 44, 0, 63, 44, 0, 63,
                45, 0, 63, 45, 0, 63, 46, 0, 63, 46, 0, 63, 47, 0, 63, 47, 0, 63, 48, 0, 63, 48, 0, 63, 49, 0, 63, 49,
                0, 63, 50, 0, 63, 50, 0, 63, 51, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 53, 0,
                63, 53, 0, 63, 53, 0, 63, 53, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 55, 0, 63,
                55, 0, 63, 55, 0, 63, 55, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 57, 0, 63, 57, 0, 63, 57,
                0, 63, 57, 0, 63, 57, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 59, 0, 63, 59, 0, 63, 59, 0,
                63, 59, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 61, 0, 63, 61, 0, 63, 61, 0, 63,
                61, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 63, 0, 63, 63, 1, 63, 63, 2, 63, 63, 3, 63, 63,
                4, 63, 63, 5, 63, 63, 6, 63, 63, 7, 63, 63, 8, 63, 63, 9, 63, 63, 10, 63, 63, 10, 63, 63, 11, 63, 63,
                12, 63, 63, 13, 63, 63, 14, 63, 63, 15, 63, 63, 16, 63, 63, 17, 63, 63, 18, 63, 63, 19, 63, 63, 20, 63,
                63, 21, 63, 63, 21, 63, 63, 22, 63, 63, 23, 63, 63, 24, 63, 63, 25, 63, 63, 26, 63, 63, 27, 63, 63, 28,
                63, 63, 29, 63, 63, 30, 63, 63, 31, 63, 63, 31, 63, 63, 32, 63, 63, 33, 63, 63, 34, 63, 63, 35, 63, 63,
                36, 63, 63, 37, 63, 63, 38, 63, 63, 39, 63, 63, 40, 63, 63, 41, 63, 63, 42, 63, 63, 42, 63, 63, 43, 63,
                63, 44, 63, 63, 45, 63, 63, 46, 63, 63, 47, 63, 63, 48, 63, 63, 49, 63, 63, 50, 63, 63, 51, 63, 63, 52,
                63, 63, 52, 63, 63, 53, 63, 63, 54, 63, 63, 55, 63, 63, 56, 63, 63, 57, 63, 63, 58, 63, 63, 59, 63, 63,
                60, 63, 63, 61, 63, 63, 62, 63, 63, 63};
    }

    /**
     * drawInClip - Draws the specified image with the given transform inside
     * a clip rectangle limited to the 320x240 screen.
     *
     * @param img the image to be drawn
     * @param x the x coordinate of top left corner of the clip rectangle
     * @param y the y coordinate of top left corner of the clip rectangle
     * @param clipx the offset of the image inside the clip rectangle
     * @param clipy not used
     * @param w the width of the clip rectangle
     * @param h the height of the clip rectangle
     * @param anchor the transform passed on to the canvas
     */
    public static void drawInClip(final Image img, int x, int y, final int clipx, final int clipy, int w, int h, final int anchor) {
        // By default the image moves left by clipx, so the visible part starts clipx pixels into
        // it. Example: x=100, clipx=20 draws the image at 80, and the clip starting at 100 shows
        // its columns from 20 on.
        int xx = x - clipx;
        int yy = y;
        int ww = img.getWidth();
        int hh = img.getHeight();
        boolean trans = false;
        // Codes 1 to 3 pin the image to the bottom and/or right edge of the clip box. Codes 4 to 7
        // swap the roles of the axes and mark the clip as transposed. Example for code 2: x=10,
        // w=50, clipx=0, ww=80 gives xx=-20, so the image's right edge lands on x+w=60.
        switch (anchor) {
            case 4:
                xx = x;
                yy = y - clipx;
                trans = true;
                break;
            case 5:
                xx = x + h - hh;
                yy = y - clipx;
                trans = true;
                break;
            case 6:
                xx = x;
                yy = y + clipx + w - ww;
                trans = true;
                break;
            case 7:
                xx = x + h - hh;
                yy = y + w + clipx - ww;
                trans = true;
                break;

            case 2:
                xx = x + w + clipx - ww;
                break;
            case 1:
                yy = y + h - hh;
                break;
            case 3:
                xx = x + w + clipx - ww;
                yy = y + h - hh;
                break;

        }
        // Only an unswapped clip is trimmed to the screen. Example: x=300, w=50 trims w to 20. A
        // clip starting past the right or bottom edge returns before any draw, so the clip is left
        // unchanged.
        if (!trans) {
            if (x + w > 320) {
                w = 320 - x;
            }
            if (x > 320) {
                return;
            }
            if (y + h > 240) {
                h = 240 - y;
            }
            if (y > 240) {
                return;
            }
            GameCanvas.graphics.setClip(x, y, w, h);
        } else {
            // A transposed clip is h wide and w tall, because the drawn image has its axes
            // swapped. No screen trimming happens on this path.
            GameCanvas.graphics.setClip(x, y, h, w);
        }
        GameCanvas.drawAnchored(img, xx, yy, anchor);
        // Restores the full-screen clip so that later draws are not cut to this box.
        GameCanvas.graphics.setClip(0, 0, 320, 240);
    }

    /**
     * drawOriented - Draws the specified image with the combination of two
     * transforms, placed inside a region according to the second one.
     *
     * @param img the image to be drawn; nothing is drawn when null
     * @param x the x offset inside the region
     * @param y the y offset inside the region
     * @param frmx the x coordinate of the region
     * @param frmy the y coordinate of the region
     * @param w the width of the region
     * @param h the height of the region
     * @param trans the transform of the image
     * @param anchor the transform combined with trans, also choosing the placement
     */
    public static void drawOriented(final Image img, final int x, final int y, final int frmx, final int frmy, final int w, final int h, int trans, final int anchor) {
        // A null image draws nothing and leaves the canvas state as it was.
        if (img == null) {
            return;
        }
        int xx;
        int yy;
        // This placement, region origin plus offset, is kept when anchor is 0 or outside 1..7.
        xx = frmx + x;
        yy = frmy + y;
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Codes 4 to 7 swap the drawn width and height, so imgW and imgH here give the footprint
        // used for edge alignment below.
        switch (trans) {
            case 4:
            case 5:
            case 6:
            case 7:
                imgW = img.getHeight();
                imgH = img.getWidth();
                break;
        }
        // Combine both transforms into a single one.
        if (trans != 0) {
            // With anchor 0 the image's own transform is kept unchanged. With trans 0 the else
            // branch uses the anchor alone. In the table, codes 1, 2, 3, 4 and 7 each combined
            // with themselves give 0. Codes 5 and 6 cancel each other (5 with 6 and 6 with 5 both
            // give 0), while 5 with 5 and 6 with 6 give 3. Codes outside 0..7 fall to the default
            // and are simply added.
            if (anchor != 0) {
                switch (trans) {
                    case 1:
                        switch (anchor) {
                            case 1:
                                trans = 0;
                                break;
                            case 2:
                                trans = 3;
                                break;
                            case 3:
                                trans = 2;
                                break;
                            case 4:
                                trans = 5;
                                break;
                            case 5:
                                trans = 4;
                                break;
                            case 6:
                                trans = 7;
                                break;
                            case 7:
                                trans = 6;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    case 2:
                        switch (anchor) {
                            case 1:
                                trans = 3;
                                break;
                            case 2:
                                trans = 0;
                                break;
                            case 3:
                                trans = 1;
                                break;
                            case 4:
                                trans = 6;
                                break;
                            case 5:
                                trans = 7;
                                break;
                            case 6:
                                trans = 4;
                                break;
                            case 7:
                                trans = 5;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    case 3:
                        switch (anchor) {
                            case 1:
                                trans = 2;
                                break;
                            case 2:
                                trans = 1;
                                break;
                            case 3:
                                trans = 0;
                                break;
                            case 4:
                                trans = 7;
                                break;
                            case 5:
                                trans = 6;
                                break;
                            case 6:
                                trans = 5;
                                break;
                            case 7:
                                trans = 4;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    case 4:
                        switch (anchor) {
                            case 1:
                                trans = 6;
                                break;
                            case 2:
                                trans = 5;
                                break;
                            case 3:
                                trans = 7;
                                break;
                            case 4:
                                trans = 0;
                                break;
                            case 5:
                                trans = 2;
                                break;
                            case 6:
                                trans = 1;
                                break;
                            case 7:
                                trans = 3;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    case 5:
                        switch (anchor) {
                            case 1:
                                trans = 7;
                                break;
                            case 2:
                                trans = 4;
                                break;
                            case 3:
                                trans = 6;
                                break;
                            case 4:
                                trans = 1;
                                break;
                            case 5:
                                trans = 3;
                                break;
                            case 6:
                                trans = 0;
                                break;
                            case 7:
                                trans = 2;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    case 6:
                        switch (anchor) {
                            case 1:
                                trans = 4;
                                break;
                            case 2:
                                trans = 7;
                                break;
                            case 3:
                                trans = 5;
                                break;
                            case 4:
                                trans = 2;
                                break;
                            case 5:
                                trans = 0;
                                break;
                            case 6:
                                trans = 3;
                                break;
                            case 7:
                                trans = 1;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    case 7:
                        switch (anchor) {
                            case 1:
                                trans = 5;
                                break;
                            case 2:
                                trans = 6;
                                break;
                            case 3:
                                trans = 4;
                                break;
                            case 4:
                                trans = 3;
                                break;
                            case 5:
                                trans = 1;
                                break;
                            case 6:
                                trans = 2;
                                break;
                            case 7:
                                trans = 0;
                                break;
                            default:
                                trans = anchor + trans;
                                break;
                        }
                        break;
                    default:
                        trans = anchor + trans;
                        break;
                }
            }
        } else {
            trans = anchor;
        }
        // Places the image in the region by the anchor alone, using the footprint taken from the
        // original trans. Example for anchor 3: frmx=0, w=100, x=10, imgW=20 gives xx=70, so the
        // right edge sits 10 px inside the region's right edge. Codes 4 to 7 swap the x and y
        // offsets.
        switch (anchor) {
            case 1:
                yy = (frmy + h) - y - imgH;
                break;
            case 2:
                xx = (frmx + w) - x - imgW;
                break;
            case 3:
                xx = (frmx + w) - x - imgW;
                yy = (frmy + h) - y - imgH;
                break;
            case 4:
                xx = frmx + y;
                yy = frmy + x;
                break;
            case 5:
                xx = frmx + h - y - imgH;
                yy = frmy + x;
                break;
            case 6:
                xx = frmx + y;
                yy = frmy + w - imgW - x;
                break;
            case 7:
                xx = frmx + h - y - imgH;
                yy = frmy + w - x - imgW;
                break;
        }
        // Draws with the combined code, not the original trans.
        GameCanvas.drawAnchored(img, xx, yy, trans);
    }

    /**
     * drawWithMode - Draws the specified image at the top left corner, or
     * through the canvas with the given transform when mode is not 0.
     *
     * @param img the image to be drawn
     * @param x the x coordinate of the image
     * @param y the y coordinate of the image
     * @param mode the transform; 0 draws the image unchanged
     */
    public static void drawWithMode(final Image img, final int x, final int y, final int mode) {
        // 20 is Graphics.TOP | LEFT (16 + 4), so with mode 0 (x, y) is the top-left corner and
        // GameCanvas.drawAnchored is skipped.
        if (mode == 0) {
            GameCanvas.graphics.drawImage(img, x, y, 20);
        } else {
            GameCanvas.drawAnchored(img, x, y, mode);
        }
    }

    /**
     * withAlpha - Creates a copy of the specified image whose opaque pixels
     * are scaled to the specified alpha level.
     *
     * @param src the source image
     * @param a the alpha level in percent, clamped to 0..100
     * @return the new image, or null when src is null or creation fails
     */
    public static Image withAlpha(final Image src, int a) {
        if (src == null) {
            return null;
        }
        // Clamping keeps the scaled alpha inside 0..255, so the shift into the top byte cannot
        // spill or go negative.
        if (a < 0) {
            a = 0;
        }
        if (a > 100) {
            a = 100;
        }
        Image dest = null;
        try {
            final int w = src.getWidth();
            final int h = src.getHeight();
            final int[] buf = new int[w * h];
            src.getRGB(buf, 0, w, 0, 0, w, h);
            for (int i = 0; i < buf.length; i++) {
                // Fully transparent pixels are skipped and stay at alpha 0.
                if (buf[i] >>> 24 == 0) {
                    continue;
                }
                // Keeps the low 24 RGB bits and scales the alpha, with truncating integer
                // division. Example: alpha 200 at a=50 gives 100, and alpha 255 at a=33 gives 84.
                final int alpha = buf[i] >>> 24;
                buf[i] &= 16777215;
                buf[i] |= (alpha * a / 100) << 24;
            }
            // processAlpha is true, so the scaled top bytes become real transparency in the new
            // image.
            dest = Image.createRGBImage(buf, w, h, true);
        } catch (Exception e) {
            // On any exception dest is still null, so the method returns null.
            new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
        }
        return dest;
    }

    /**
     * Initializes the pixel buffer and the per-color/alpha image cache used by
     * the tiling fills.
     */
    public static void initCache() {
        // The null checks make repeated calls harmless; an existing cache and its contents are
        // kept.
        if (pixelBuffer == null) {
            pixelBuffer = new int[900];
        }
        if (patternImages == null) {
            patternImages = new Image[5];
            cacheColors = new int[5];
            cacheAlphas = new int[5];
            for (int i = 0; i < 5; i++) {
                // Marks every slot empty. Alphas keep Java's default of 0 until a slot is filled.
                cacheColors[i] = -1;
            }
        }
    }

    /**
     * Creates an ARGB image for the currently active color/alpha pair and
     * stores it in the active cache slot.
     */
    private static void buildCachedImage() {
        // Every tile pixel is the same ARGB value: the slot's colour ORed with its alpha in the
        // top byte. Example: alpha 50 gives 50 * 255 / 100 = 127. The colour is expected to carry
        // nothing in its top byte, because any bits there would merge into the alpha.
        for (int i = 0; i < pixelBuffer.length; i++) {
            final int alpha = cacheAlphas[activeSlot] * 255 / 100;
            pixelBuffer[i] = cacheColors[activeSlot] | (alpha << 24);
        }
        try {
            // Size 30x30 matches the 900-entry buffer. If creation fails, the slot keeps whatever
            // image it held before, while its colour and alpha already name the new pair.
            patternImages[activeSlot] = Image.createRGBImage(pixelBuffer, 30, 30, true);
        } catch (Exception e) {
            new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
        }
    }

    /**
     * fillTiled - Renders a rectangular region filled with the specified
     * color and alpha level, using cached 30x30 tiles.
     *
     * @param x1 x - coordinate of the region
     * @param y1 y - coordinate of the region
     * @param w region width
     * @param h region height
     * @param col the base color for the region
     * @param alpha alpha level for the region
     */
    public static void fillTiled(final int x1, final int y1, final int w, final int h, final int col, final int alpha) {
        int n = 0;
        int k = 0;
        final int color = col;
        final int alfa = alpha;
        // Fast path: the active slot already holds this exact colour and alpha, so the cached tile
        // is drawn with no search or rebuild.
        if (activeSlot >= 0 && color == cacheColors[activeSlot] && alfa == cacheAlphas[activeSlot]) {
            GameCanvas.graphics.setClip(x1, y1, w, h);
            // Tile counts per axis. Example: w=100 gives 3, then 4 after the increment, which
            // covers 120 px; the clip cuts the overhang. w=0 gives 0, which the minimum below
            // raises to 1.
            n = w / 30;
            if (n % 30 != 0) {
                n++;
            }
            k = h / 30;
            if (k % 30 != 0) {
                k++;
            }
            // At least one tile per axis is always drawn, even for a zero or negative size.
            if (n <= 0) {
                n = 1;
            }
            if (k <= 0) {
                k = 1;
            }
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < k; j++) {
                    GameCanvas.graphics.drawImage(patternImages[activeSlot], x1 + i * 30, y1 + j * 30, 20);
                }
            }
            // Restores the full-screen clip before returning.
            GameCanvas.graphics.setClip(0, 0, 320, 240);
            return;
        }
        // Looks for a slot holding the same pair and makes it active. Only after the last slot (in
        // == 4) fails to match does it allocate a slot.
        for (int in = 0; in < 5; in++) {
            if (cacheColors[in] == color && cacheAlphas[in] == alfa) {
                activeSlot = in;
                break;
            }
            if (in != 4) {
                continue;
            }
            // Takes the first empty slot and builds its tile. If no slot is empty by il == 4, the
            // slot at nextSlot is overwritten instead.
            for (int il = 0; il < 5; il++) {
                if (cacheColors[il] == -1) {
                    activeSlot = il;
                    cacheColors[il] = color;
                    cacheAlphas[il] = alfa;
                    buildCachedImage();
                    break;
                }
                if (il != 4) {
                    continue;
                }
                activeSlot = nextSlot;
                cacheColors[nextSlot] = color;
                cacheAlphas[nextSlot] = alfa;
                buildCachedImage();
                // Advances the eviction index, with 4 wrapping to 0. Example: with all five slots
                // full, the sixth new pair replaces slot 0 and the seventh replaces slot 1.
                nextSlot = ++nextSlot % 5;
            }
        }
        // Draws from the slot just found or built, with the same tiling and clip handling as the
        // fast path.
        GameCanvas.graphics.setClip(x1, y1, w, h);
        n = w / 30;
        if (n % 30 != 0) {
            n++;
        }
        k = h / 30;
        if (k % 30 != 0) {
            k++;
        }
        if (n <= 0) {
            n = 1;
        }
        if (k <= 0) {
            k = 1;
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) {
                GameCanvas.graphics.drawImage(patternImages[activeSlot], x1 + i * 30, y1 + j * 30, 20);
            }
        }
        GameCanvas.graphics.setClip(0, 0, 320, 240);
    }
}

package app.game;

import javax.microedition.lcdui.Image;

// giải mã ảnh PNG trong ImageBank: ảnh xám, đổi màu bảng PLTE
public final class ImageDecoder {
    private static int[] crcTable = null;

    // ảnh xám, giữ nguyên alpha
    public static Image decode(byte[] png) {
        Image src = Image.createImage(png, 0, png.length);
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buf = new int[w * h];
        src.getRGB(buf, 0, w, 0, 0, w, h);
        for (int i = 0; i < buf.length; i++) {
            int p = buf[i];
            int grey = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
            buf[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }
        return Image.createRGBImage(buf, w, h, true);
    }

    // đổi các màu from[i] trong PLTE thành to[i]
    public static Image decode(byte[] png, int[] from, int[] to) {
        int n = from.length < to.length ? from.length : to.length;
        int pos = 8;
        while (pos + 8 <= png.length) {
            int len = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int j = pos + 8; j + 2 < pos + 8 + len; j += 3) {
                    int rgb = ((png[j] & 0xFF) << 16) | ((png[j + 1] & 0xFF) << 8) | (png[j + 2] & 0xFF);
                    for (int i = 0; i < n; i++) {
                        if (rgb == from[i]) {
                            png[j] = (byte) (to[i] >> 16);
                            png[j + 1] = (byte) (to[i] >> 8);
                            png[j + 2] = (byte) to[i];
                            break;
                        }
                    }
                }
                int crc = crc32(png, pos + 4, len + 4);
                png[pos + 8 + len] = (byte) (crc >> 24);
                png[pos + 9 + len] = (byte) (crc >> 16);
                png[pos + 10 + len] = (byte) (crc >> 8);
                png[pos + 11 + len] = (byte) crc;
                break;
            }
            pos += len + 12;
        }
        return Image.createImage(png, 0, png.length);
    }

    public static Image decode(byte[] png, int a, int b) {
        return Image.createImage(png, 0, png.length);
    }

    public static Image decode(byte[] png, int a) {
        return Image.createImage(png, 0, png.length);
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static int crc32(byte[] b, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc = crcTable[(crc ^ b[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ 0xFFFFFFFF;
    }
}

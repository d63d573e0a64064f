package app.engine.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.display.GameCanvas;
import app.engine.core.SpriteOwner;
import app.resource.ImageBank;

// Frame player. The resource is an ImageBank file, one entry per frame:
//   s16 pivotX, s16 pivotY, s16 span, u8 n,
//   n x { u8 category, u8 bank id, u8 image, s16 dx, s16 dy, u8 flags (1 = mirrored) }
// dx/dy place a part inside the frame box (left edge 0, width span); the images come from owner.getSprite.
public final class SpriteRenderer {
    private SpriteOwner owner;
    private ImageBank table;
    private byte[] data;
    private int pos;
    private Vector banks = new Vector();

    public SpriteRenderer(SpriteOwner owner, String name, int frames) {
        this.owner = owner;
        try {
            table = new ImageBank(name);
            data = table.getData();
        } catch (Exception e) {
        }
    }

    public final void setFrame(int frame) {
        pos = table.getOffset(frame);
    }

    private int readShort(int at) {
        return (short) ((data[at] << 8) | (data[at + 1] & 0xFF));
    }

    public final void draw(int x, int y, int anchor, int transform) {
        int span = getSpan();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= span / 2;
        }
        int count = data[pos + 6] & 0xFF;
        for (int p = pos + 7; count > 0; count--, p += 8) {
            ImageBank bank = owner.getSprite(data[p] & 0xFF, data[p + 1] & 0xFF);
            if (!banks.contains(bank)) {
                banks.addElement(bank);
            }
            Image image = bank.getImageAt(data[p + 2] & 0xFF);
            int dx = readShort(p + 3);
            boolean mirror = (data[p + 7] & 1) != 0;
            if (transform == 2) {
                dx = span - dx - image.getWidth();
                mirror = !mirror;
            }
            GameCanvas.drawTransformed(image, x + dx, y + readShort(p + 5), 20, mirror ? 2 : 0);
        }
    }

    public final int getWidth() {
        return readShort(pos);
    }

    public final int getHeight() {
        return readShort(pos + 2);
    }

    public final int getSpan() {
        return readShort(pos + 4);
    }

    public final void reset() {
        for (int i = 0; i < banks.size(); i++) {
            ((ImageBank) banks.elementAt(i)).clearCache();
        }
        banks.removeAllElements();
    }
}

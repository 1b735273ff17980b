import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One frame of the image bank: a PNG image, its animation grid, how often it repeats and the
 * insets of its collision box.
 */
final class Frame {
    Image image;
    int columns;
    int rows;
    int repeatX;
    int repeatY;
    int insetLeft;
    int insetTop;
    int insetRight;
    int insetBottom;

    /**
     * Record layout: unsigned short PNG length (read only when length is -1), the PNG bytes, then
     * unsigned bytes columns, rows, repeatX, repeatY, insetLeft, insetTop, insetRight, insetBottom.
     */
    Frame(final ImageBank bank, final DataInputStream dis, int length) throws IOException {
        if (length < 0) length = dis.readUnsignedShort();
        final byte[] png = new byte[length];
        dis.readFully(png);
        image = Image.createImage(png, 0, length);
        columns = dis.readUnsignedByte();
        rows = dis.readUnsignedByte();
        repeatX = dis.readUnsignedByte();
        repeatY = dis.readUnsignedByte();
        insetLeft = dis.readUnsignedByte();
        insetTop = dis.readUnsignedByte();
        insetRight = dis.readUnsignedByte();
        insetBottom = dis.readUnsignedByte();
    }
}

import java.io.DataInputStream;
import java.io.IOException;

/** A list of placed sprites: an unsigned short count, then one Sprite record each. */
final class RectEntry extends Entry {
    Sprite[] sprites;

    RectEntry(final StageData stage, final DataInputStream dis) throws IOException {
        sprites = new Sprite[dis.readUnsignedShort()];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(stage, dis);
            width = Math.max(width, sprites[i].bounds.getRight());
            height = Math.max(height, sprites[i].bounds.getBottom());
        }
    }
}

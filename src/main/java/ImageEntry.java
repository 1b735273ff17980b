import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tile map: unsigned bytes tileWidth and tileHeight, an unsigned short columnCount, an
 * unsigned byte row count, then one unsigned byte frame id per tile, row by row.
 */
final class ImageEntry extends Entry {
    int tileWidth;
    int tileHeight;
    int columnCount;
    Sprite[][] tiles;

    ImageEntry(final StageData stage, final DataInputStream dis) throws IOException {
        tileWidth = dis.readUnsignedByte();
        tileHeight = dis.readUnsignedByte();
        columnCount = dis.readUnsignedShort();
        tiles = new Sprite[dis.readUnsignedByte()][columnCount];
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < columnCount; column++) {
                tiles[row][column] = new Sprite(stage, dis.readUnsignedByte(), column, row, tileWidth, tileHeight);
            }
        }
        width = columnCount * tileWidth;
        height = tiles.length * tileHeight;
    }
}

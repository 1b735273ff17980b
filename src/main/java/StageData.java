/*
 * Loads a stage from the resource /<name>.bin into an array of rectangle and image entries, then
 * records the largest width and height among them. A read failure is swallowed after the stream is
 * closed, keeping whatever entries were read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class StageData {
    private int maxW;
    private int maxH;
    Entry[] entries;

    public StageData(String s) {
        InputStream inputStream = s.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(".bin").toString());
        try {
            readEntries(inputStream);
        } catch (Exception exception) {
        } finally {
            AppContext.closeInput(inputStream);
        }
        maxW = 0;
        maxH = 0;
        // Every slot is visited, so each one must hold an entry. Example: widths 8, 20 and 12 give
        // maxW 20. Since the maxima start at 0, sizes of 0 or less leave them at 0.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].width > maxW) {
                maxW = entries[i].width;
            }
            if (entries[i].height > maxH) {
                maxH = entries[i].height;
            }
        }
    }

    private void readEntries(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // One unsigned byte gives the entry count (0 to 255). The next four bytes are read and
        // discarded so that the entries start at the right offset.
        entries = new Entry[dataInputStream.readUnsignedByte()];
        dataInputStream.readUnsignedByte();
        dataInputStream.readUnsignedByte();
        dataInputStream.readUnsignedByte();
        dataInputStream.readUnsignedByte();
        for (int i = 0; i < entries.length; i++) {
            // A signed type byte picks RectEntry (0) or ImageEntry (1), and each reads its own
            // fields from the same stream. Any other type leaves the slot null.
            switch (dataInputStream.readByte()) {
                case 0: {
                    entries[i] = new RectEntry(this, dataInputStream);
                    break;
                }
                case 1: {
                    entries[i] = new ImageEntry(this, dataInputStream);
                    break;
                }
            }
        }
    }
}

/*
 * Loads a bank of frames from the resource /<name>.bin. One unsigned byte gives the frame count (0
 * to 255), then each Frame reads its own data from the same stream in turn. Any read failure is
 * swallowed after the stream is closed, leaving the later slots null. getImage returns null for
 * such a slot.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageBank {
    private String resourceName;
    Frame[] frames;

    ImageBank(String resourceName, int[] frameTimes, boolean isSplashScreen) {
        this.resourceName = resourceName;
        InputStream stream = null;
        try {
            stream = this.resourceName.getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(this.resourceName).append(
                            ".bin").toString());
            DataInputStream data = new DataInputStream(stream);
            int size = data.readUnsignedByte();
            frames = new Frame[size];
            for (int i = 0; i < size; i++) {
                frames[i] = new Frame(this, data, -1);
            }
        } catch (Exception e) {
        } finally {
            AppContext.closeInput(stream);
        }
    }

    final Image getImage(int frame) {
        if (frames[frame] == null) {
            return null;
        }
        return frames[frame].image;
    }
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Sprite {

    /**
     * Load sprite
     * @param stage StageData
     * @param dis DataInputStream
     * @throws IOException
     */
    Sprite(final StageData stage, final DataInputStream dis) throws IOException {
        // Record layout: unsigned byte image index, unsigned byte start frame, signed short left,
        // signed short top.
        this.imageIndex = dis.readUnsignedByte();
        this.startFrame = dis.readUnsignedByte();
        this.bounds.left = dis.readShort();
        this.bounds.top = dis.readShort();

        init();
    }
    
    Sprite(final StageData stage, final int frame, final int left, final int top, final int column, final int row) {
        this.imageIndex = frame;
        this.startFrame = 0;
        // Position is scaled by the cell size. For example, left 3 with column 16 gives x 48.
        this.bounds.left = left * column;
        this.bounds.top = top * row;

        init();
    }
    
    private void init() {
        this.sheet = AlienPatrolMidlet.frameBank.frames[imageIndex];
        
        // A missing sheet leaves the sprite uninitialized, with zero-size bounds and no collision
        // box, so paint skips it.
        if (sheet == null) return;
        
        initialized = true;

        // compute bounds
        this.bounds.width = sheet.image.getWidth() * sheet.repeatX;
        // Bounds hold a single frame: the repeated image size divided by the sheet grid. A 64 px
        // strip with 4 columns gives 16 px frames.
        this.bounds.height = sheet.image.getHeight() * sheet.repeatY;
        this.bounds.width /= sheet.columns;
        this.bounds.height /= sheet.rows;

        // A copy, so shrinking it by the insets leaves the frame bounds untouched.
        this.collisionBox = new Rect(this.bounds);
        this.collisionBox.left += sheet.insetLeft;
        this.collisionBox.top += sheet.insetTop;
        this.collisionBox.width -= (sheet.insetLeft + sheet.insetRight);
        this.collisionBox.height -= (sheet.insetTop + sheet.insetBottom);

        // set animation values
        this.currentFrame = startFrame;
        this.frameCount = sheet.columns * sheet.rows;
        // In paint, animated takes priority over tiled.
        this.animated = frameCount > 1;
        this.tiled = sheet.repeatX > 1 || sheet.repeatY > 1;
    }
    
    /**
     * Draw sprite
     * @param g Graphics
     */
    final void paint(final Graphics g) {
        if (!initialized) return;

        if (animated) {
            // clip to the frame, and restore the caller's clip after it
            final int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);

        	// Only the horizontal offset follows the frame, so animation reads a single row. Frame
        	// 2 of 16 px frames draws the strip at left - 32.
        	g.drawImage(this.sheet.image, this.bounds.left - (currentFrame * this.bounds.width), bounds.top, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (tiled) {
            // Copies step by the raw image size, repeatX by repeatY times.
            for (int i = 0; i < sheet.repeatX; i++) {
                for (int j = 0; j < sheet.repeatY; j++) {
                    g.drawImage(this.sheet.image, bounds.left + i * sheet.image.getWidth(), bounds.top + j * sheet.image.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
        	g.drawImage(this.sheet.image, this.bounds.left, this.bounds.top, Graphics.LEFT | Graphics.TOP);
        }
    }

    private boolean initialized;

    private boolean animated;
    
    private boolean tiled;
    
    /** Frame index in image bank. */
    int imageIndex;

    int startFrame;

    Frame sheet;
    
    /** Sprite frame bounds. */
    Rect bounds = new Rect();

    Rect collisionBox;
    
    /** Current animation frame. */
    private int currentFrame;

    /** Animation frames count (VERT * HORZ). */
    private int frameCount;
}

/**
 * Shared sprite state: position, mode, animation and explosion frames, and two counters starting
 * at zero. The single-frame constructor wraps its frame in a one-element array.
 */
public class Agent {
    Rect position = new Rect();
    int mode;
    int[] frames;
    int[] explosionFrames;
    int frameIndex;
    int stepCount;

    public Agent(int frame, int[] explosionFrames) {
        frameIndex = 0;
        stepCount = 0;
        this.frames = new int[1];
        this.frames[0] = frame;
        this.explosionFrames = explosionFrames;
    }

    public Agent(int[] frames, int[] explosionFrames) {
        frameIndex = 0;
        stepCount = 0;
        this.frames = frames;
        this.explosionFrames = explosionFrames;
    }
}

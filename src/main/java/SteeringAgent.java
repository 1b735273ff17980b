/**
 * Agent whose update moves it by mode. Mode 1 steers toward its goal rectangle, goalFlags[0] for
 * team 0 and goalFlags[1] for any other team. Mode 2 moves only team 1, mode 3 drifts at scroll
 * speed and counts steps on frame ticks, and other modes do nothing. Modes 1 and 2 cycle
 * frameIndex with wrap-around. stepX and stepY persist between calls, so inside the goal's
 * horizontal span an agent keeps its last step. Example: scrollSpeed 3 gives a step of 6 when left
 * of the goal.
 */
final class SteeringAgent extends Agent {
    int team;
    private int stepX;
    private int stepY;

    public SteeringAgent(int frame, int[] explosionFrames, int team) {
        super(frame, explosionFrames);
        this.team = team;
    }

    public SteeringAgent(int[] frames, int[] explosionFrames, int team) {
        super(frames, explosionFrames);
        this.team = team;
    }

    public final void update(GameScene scene) {
        switch (mode) {
            case 1: {
                Rect goal = team == 0 ? scene.goalFlags[0] : scene.goalFlags[1];
                if (position.left < goal.left) {
                    stepX = scene.scrollSpeed << 1;
                    stepY = AlienPatrolMidlet.randomInt(2);
                } else if (position.getRight() > goal.getRight()) {
                    stepX = 0;
                    stepY = AlienPatrolMidlet.randomInt(2);
                }
                if (position.top < goal.top)
                    stepY = 1;
                if (position.getBottom() > goal.getBottom())
                    stepY = -1;
                position.left += stepX;
                position.top += stepY;
                if (scene.frameTick) {
                    frameIndex++;
                    if (frameIndex >= frames.length)
                        frameIndex = 0;
                }
                break;
            }
            case 2: {
                if (team == 1) {
                    position.left += scene.scrollSpeed << 1;
                }
                if (scene.frameTick) {
                    frameIndex++;
                    if (frameIndex >= frames.length)
                        frameIndex = 0;
                }
                break;
            }
            case 3: {
                position.left += scene.scrollSpeed;
                if (scene.frameTick)
                    stepCount++;
                break;
            }
        }
    }
}

public final class PageScreen extends Agent {
  Sprite activity;

  public PageScreen (Sprite activity) {
    super(activity.imageIndex, GameCanvas.explosionFrames);
    this.activity = activity;
    // The superclass constructor has already run, so position always starts null here.
    this.position = null;
  }
}

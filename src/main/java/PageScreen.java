/**
 * Agent built from a sprite's image with the explosion frames, keeping the sprite and clearing its
 * position.
 */
public final class PageScreen extends Agent {
  Sprite sprite;

  public PageScreen (Sprite sprite) {
    super(sprite.imageIndex, GameCanvas.explosionFrames);
    this.sprite = sprite;
    this.position = null;
  }
}

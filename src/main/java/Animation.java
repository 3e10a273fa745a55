/**
 * Holds one drawable entity: its current sprite, frame and screen position, plus a next link for
 * chaining entities; setAnimation swaps sprite and frame only after a range check.
 */
public final class Animation {
  private static GameScreen screen;
  public Sprite sprite;
  public int index;
  public int lateral;
  public int frame;
  public int posX;
  public int posY;
  public int distance;
  public int height;
  public Animation next;

  public Animation(Sprite sprite, GameScreen screen) {
    this.index = 1;
    this.sprite = sprite;
    Animation.screen = screen;
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  /**
   * Anchors the frame at its bottom-centre, so a 24x16 frame at (100, 80) is drawn from (88, 64).
   */
  public void draw() {
    sprite.draw(posX - sprite.frameWidth / 2, posY - sprite.frameHeight, frame, 0);
  }

  public boolean setAnimation(Sprite sprite, int frame) {
    if (sprite == null || frame < 0 || frame > sprite.frameCount) {
      System.out.println("Anim error");
      return false;
    }
    this.sprite = sprite;
    this.frame = frame;
    return true;
  }

  public void setFrameIndex(int frame) {
    this.frame = frame;
  }
}

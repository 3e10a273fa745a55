import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one image cut into equal-width frames laid out in a row and draws a single frame. It clips
 * to the frame's rectangle intersected with the screen viewport, then shifts the whole image so
 * that the chosen frame lands at the target point.
 */
public final class Sprite {
  private GameScreen screen;
  private int offsetX;
  private int offsetY;
  public Image image;
  public int frameWidth;
  public int frameHeight;
  public int frameCount;
  public int transform;
  public int frameIndex;
  public int layer;

  /**
   * Frame width is the raw width divided by frameCount. Height is divided by a non-zero divisor,
   * then halved for transforms 1 and 2 and quartered for transform 3, so a 96x32 image with 4
   * frames and transform 1 gives 24x16 frames.
   */
  public Sprite(GameScreen screen, int rawWidth, int rawHeight, int frameCount, int divisor, int transformType, Image image, int offsetX, int offsetY, boolean flag, int frameIndex, int layer, boolean unusedFlag) {
    this.screen = screen;
    this.frameIndex = frameIndex;
    this.layer = layer;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.frameCount = frameCount;
    this.transform = transformType;
    this.frameHeight = rawHeight;
    this.frameWidth = rawWidth / frameCount;
    if (divisor != 0) {
      this.frameHeight /= divisor;
    }
    if (this.transform == 1 || this.transform == 2) {
      this.frameHeight >>= 1;
    } else if (this.transform == 3) this.frameHeight >>= 2;
    this.image = image;
  }

  /**
   * The frame is chosen by shifting the image left by frame*frameWidth, and the row by shifting it
   * up by frameHeight*flip. For transform 2, flip bit 2 selects row 1. Frame 2 of 24-pixel frames
   * shifts the image 48 pixels.
   */
  public final void draw(int x, int y, int frame, int flip) {
    Graphics graphics = screen.graphics;
    int left = x;
    int top = y;
    int right = x + frameWidth;
    int bottom = y + frameHeight;
    if (screen.clipX > left) left = screen.clipX;
    if (screen.clipY > top) top = screen.clipY;
    if (screen.clipRight < right) right = screen.clipRight;
    if (screen.clipBottom < bottom) bottom = screen.clipBottom;
    graphics.setClip(left, top, right - left, bottom - top);
    if (transform == 0 || transform == 1 || transform == 3) {
      // flip stays the same
    } else if (transform == 2) {
      flip = (flip & 2) != 0 ? 1 : 0;
    }
    graphics.drawImage(image, x - frame * frameWidth - offsetX, y - frameHeight * flip - offsetY, 0);
  }
}

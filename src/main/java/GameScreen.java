/*
 * Provides a full-screen game canvas that a subclass drives through update: a background thread
 * repaints about every 100 ms, and each paint captures the pending key, clears the soft-key
 * labels, runs update, draws the labels and latches held keys. Data comes from /resource.bin,
 * whose head is a table of little-endian 16-bit offsets; getData, getSprite and loadString read
 * records through it, and sprites and sheet images are cached. Nine MIDI players are prefetched at
 * construction and played through a two-slot queue that updateSound advances. Saving and loading
 * share one byte buffer and cursor, and a separate LSB-first bit reader decodes packed records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameScreen
extends FullCanvas
implements Runnable {
  /**
   * Volatile so the loop in run sees stopThread's null at once; the loop ends as soon as this no
   * longer refers to the running thread.
   */
  private volatile Thread thread = null;
  protected CMIDlet midlet;
  public int screenWidth;
  public int screenHeight;
  public int clipX;
  public int clipY;
  public int clipRight;
  public int clipBottom;
  public int clipWidth;
  public int clipHeight;
  public Graphics graphics;
  public int frameCounter;
  /**
   * Record i starts at the 16-bit offset stored at byte 2*i and ends at the offset stored at byte
   * 2*(i+1); the first byte of each record is its flags byte.
   */
  private byte[] resourceData;
  private Image[] images;
  private int[] imageUseCount;
  private Sprite[] sprites;
  /**
   * Ids with bit 4096 set are relative and are rebased onto this value by getData and getSprite.
   */
  private int indexBase;
  /**
   * Holds the flags byte of the record that getData fetched last; loadString checks it straight
   * after the fetch.
   */
  private int recordFlags;
  private Font[] fonts;
  private int[] fontColors;
  private Sprite[] textSprites;
  public boolean soundEnabled;
  public boolean busy;
  private Player[] players;
  private int currentTrack;
  public boolean musicAllowed = true;
  public int lastTrack = -1;
  public int frameRate = 70;
  public boolean trackPending = false;
  /**
   * Pending sound ids (153 to 161) in FIFO order, with -1 marking an empty slot; queueLength
   * counts the live entries.
   */
  public int[] queue = new int[2];
  public int queueLength = 0;
  public long trackStartTime = 0L;
  /**
   * Milliseconds after which updateSound stops a track that is still playing, indexed by track
   * (sound id minus 153).
   */
  public long[] trackTimeouts = {2000L, 2000L, 2000L, 2000L, 2000L, 2000L, 5000L, 2000L, 2000L};
  public int playCount = 0;
  private int pendingKey;
  private int pendingAction;
  /**
   * Collects keyMask bits on every press since the last latch, so a key pressed and released
   * within one frame still shows up once.
   */
  private int inputState;
  /**
   * Bits for keys held now: 1 up, 2 down, 4 left, 8 right, 16 fire, and 32, 64, 128 and 256 for
   * keys 1, 7, 3 and 9.
   */
  private int keyMask;
  private boolean inputLatched;
  private int prevInputState;
  public int lastKey;
  public int keyCode;
  public int lastAction;
  public int action;
  public int statusY;
  private String leftText;
  private String rightText;
  private boolean showStatus;
  private int statusColor;
  private boolean statusLocked;
  private boolean hasLeftSoftKey;
  private boolean hasRightSoftKey;
  /**
   * Used both for saving through the write methods and for loading through the read methods, with
   * writePos as the one shared cursor.
   */
  private byte[] writeBuffer;
  private int writePos;
  private int bitLength;
  private byte[] bitData;
  private int bitBuffer;
  private int bitCount;
  private int bytePos;

  /**
   * The order matters: the font slots must exist before loadFont, font -2 must be loaded before
   * initLayout measures it, and initSounds needs the resource data that loadResources reads.
   */
  public GameScreen(CMIDlet midlet) {
    this.midlet = midlet;
    this.screenWidth = this.getWidth();
    this.screenHeight = this.getHeight();
    this.clipRight = this.screenWidth;
    this.clipBottom = this.screenHeight;
    this.clipWidth = this.screenWidth;
    this.clipHeight = this.screenHeight;
    this.loadResources();
    this.initFonts();
    this.loadFont(-1);
    this.loadFont(-2);
    this.initLayout();
    this.initSounds();
    this.resetInput();
  }

  public synchronized void startThread() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public synchronized void stopThread() {
    this.thread = null;
  }

  /**
   * Paints synchronously through repaint and serviceRepaints, then waits out the rest of a 100 ms
   * budget: a 30 ms frame waits 70 ms, which gives about ten frames a second. A frame over budget
   * only yields.
   */
  public final void run() {
    Thread thread = Thread.currentThread();
    try {
      while (thread == this.thread) {
        long frameStart = System.currentTimeMillis();
        this.repaint(0, 0, this.screenWidth, this.screenHeight);
        this.serviceRepaints();
        long elapsed = System.currentTimeMillis() - frameStart;
        if (elapsed < 100L) {
          synchronized (this) {
            this.wait(100L - elapsed);
          }
          continue;
        }
        Thread.yield();
      }
    }
    catch (InterruptedException interruptedException) {
    }
  }

  /**
   * Soft-key labels are cleared before update, so update has to call setSoftKeys on every frame
   * for them to appear. They are drawn after update so they sit on top. graphics is cleared at the
   * end, so drawing helpers work only while paint runs.
   */
  protected final void paint(Graphics graphics) {
    this.graphics = graphics;
    this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    this.beginFrame();
    this.clearSoftKeys();
    this.update();
    this.drawSoftKeys();
    this.flushInput();
    ++this.frameCounter;
    this.graphics = null;
  }

  private final InputStream openResource(String name) {
    return this.getClass().getResourceAsStream(name);
  }

  /**
   * Sets the clip at once through graphics, so it may only be called during paint.
   */
  public void setViewport(int x, int y, int width, int height) {
    this.clipX = x;
    this.clipY = y;
    this.clipWidth = width;
    this.clipHeight = height;
    this.clipRight = x + width;
    this.clipBottom = y + height;
    this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
  }

  public void applyClip() {
    this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
  }

  protected void update() {
  }

  public void hideNotify() {
  }

  public void showNotify() {
  }

  /**
   * The size is found by skipping to the end of the stream. The stream is then reopened because it
   * cannot rewind, and read runs in a loop because one call may return fewer bytes than asked for.
   * On IOException the exception is printed, and the result stays null if the failure came before
   * allocation.
   */
  private final byte[] readResource(String string) {
    byte[] result = null;
    try {
      InputStream stream = this.openResource(string);
      int size = (int) stream.skip(Integer.MAX_VALUE);
      stream.close();
      stream = this.openResource(string);
      result = new byte[size];
      int offset = 0;
      while (offset < size) {
        offset += stream.read(result, offset, size - offset);
      }
      stream.close();
    }
    catch (IOException iOException) {
      System.out.println(iOException);
    }
    return result;
  }

  /**
   * Returns null if the image cannot be created.
   */
  private final Image loadImage(String path, boolean transparent) {
    Image img = null;
    try {
      img = Image.createImage(path);
    }
    catch (IOException iOException) {
      System.out.println(iOException);
    }
    return img;
  }

  private final int readByte(int index) {
    return this.resourceData[index] & 255;
  }

  /**
   * Reads little-endian, so the bytes 0x34, 0x12 give 0x1234.
   */
  private final int readShort(int index) {
    return this.resourceData[index] & 255 | (this.resourceData[index + 1] & 255) << 8;
  }

  private final void loadResources() {
    this.resourceData = this.readResource("/resource.bin");
    this.images = new Image[9];
    this.imageUseCount = new int[9];
    // getSprite indexes this cache by sprite id, so sprite ids must stay below 81.
    this.sprites = new Sprite[81];
  }

  /**
   * Flag bit 2 means no data (null). With bit 1 clear, the bytes after the flags byte are copied
   * out. With bit 1 set, the data lives in its own file named by the id's four octal digits: id
   * 153 (octal 0231) reads /r0231.bin.
   */
  public final byte[] getData(int resourceId) {
    if ((resourceId & 4096) != 0) {
      resourceId += this.indexBase - 4096;
    }
    int dataStart = this.readShort(resourceId * 2);
    int dataEnd = this.readShort((resourceId + 1) * 2);
    this.recordFlags = this.readByte(dataStart++);
    // Measured after dataStart has stepped past the flags byte, so the length leaves that byte
    // out.
    int length = dataEnd - dataStart;
    if ((this.recordFlags & 2) != 0) {
      return null;
    }
    if ((this.recordFlags & 1) == 0) {
      byte[] result = new byte[length];
      for (int i = 0; i < length; ++i) {
        result[i] = this.resourceData[dataStart + i];
      }
      return result;
    }
    return this.readResource(new StringBuffer().append("/r").append(resourceId >> 9 & 7).append(resourceId >> 6 & 7).append(resourceId >> 3 & 7).append(resourceId >> 0 & 7).append(".bin").toString());
  }

  /**
   * Returns null when the record is empty or when flag bit 4 or 8 is set. Otherwise it decodes the
   * bytes with the platform's default encoding.
   */
  public final String loadString(int resourceId) {
    byte[] bytes;
    if ((bytes = this.getData(resourceId)) == null) {
      return null;
    }
    String result = null;
    if ((this.recordFlags & 4) == 0 && (this.recordFlags & 8) == 0) {
      result = new String(bytes);
    }
    return result;
  }

  /**
   * Flag byte layout: bit 7 marks an alias, bit 0 reverse, bit 1 palette (the sprite is
   * transparent when this is clear), bits 2-3 rotation and bit 6 a region of a shared sheet. An
   * alias holds a 16-bit target id, where 65535 means none, and resolves through recursion; the
   * result is cached only under the target id.
   */
  public final Sprite getSprite(int spriteId) {
    if ((spriteId & 4096) != 0) {
      spriteId += this.indexBase - 4096;
    }
    if (this.sprites[spriteId] == null) {
      int dataStart = this.readShort(spriteId * 2);
      int dataEnd = this.readShort((spriteId + 1) * 2);
      int flags = this.readByte(dataStart++);
      if (flags >> 7 != 0) {
        int referencedId = this.readShort(dataStart);
        if (referencedId == 65535) {
          return null;
        }
        return this.getSprite(referencedId);
      }
      int frameCount = this.readByte(dataStart++);
      int scale = this.readByte(dataStart++);
      boolean reverse = (flags >> 0 & 1) != 0;
      boolean paletteFlag = (flags >> 1 & 1) != 0;
      int rotation = flags >> 2 & 3;
      boolean external = (flags >> 6 & 1) != 0;
      boolean transparent = !paletteFlag;
      Sprite sprite;
      if (!external) {
        // A standalone sprite uses the whole /rNNNN.png image, named by the same octal-digit
        // scheme as getData.
        Image image = this.loadImage(new StringBuffer().append("/r").append(spriteId >> 9 & 7).append(spriteId >> 6 & 7).append(spriteId >> 3 & 7).append(spriteId >> 0 & 7).append(".png").toString(), transparent);
        sprite = new Sprite(this, image.getWidth(), image.getHeight(), frameCount, scale, rotation, image, 0, 0, transparent, spriteId, -1, reverse);
      } else {
        // A sheet region follows: a one-byte sheet id, then little-endian 16-bit x, y, width and
        // height. The sheet image is loaded once into images and shared by every sprite that uses
        // it.
        int imageId = this.readByte(dataStart++);
        int ox = this.readShort(dataStart);
        dataStart += 2;
        int oy = this.readShort(dataStart);
        dataStart += 2;
        int width = this.readShort(dataStart);
        dataStart += 2;
        int height = this.readShort(dataStart);
        dataStart += 2;
        if (this.images[imageId] == null) {
          this.images[imageId] = this.loadImage(new StringBuffer().append("/c").append(imageId >> 9 & 7).append(imageId >> 6 & 7).append(imageId >> 3 & 7).append(imageId >> 0 & 7).append(".png").toString(), transparent);
          ++this.imageUseCount[imageId];
        }
        sprite = new Sprite(this, width, height, frameCount, scale, rotation, this.images[imageId], ox, oy, transparent, spriteId, imageId, reverse);
      }
      this.sprites[spriteId] = sprite;
    }
    return this.sprites[spriteId];
  }

  public final Sprite clearSprite(int spriteId) {
    if (this.sprites[spriteId] != null) {
    }
    return null;
  }

  public final void unloadAllSprites() {
    for (int i = 0; i < this.sprites.length; ++i) {
      this.clearSprite(i);
    }
  }

  public final void initFonts() {
    this.fonts = new Font[2];
    this.fontColors = new int[2];
    this.textSprites = new Sprite[2];
  }

  /**
   * Negative ids are system fonts in slot -id-1, so -1 uses slot 0 and -2 uses slot 1; each is set
   * up through IceAgeSkaterGame.setFontMode, and its static font and colour are copied. Ids zero
   * and up are bitmap fonts loaded as sprites. A slot that is already filled is left as it is.
   */
  public final void loadFont(int fontId) {
    if (fontId < 0) {
      if (this.fonts[-fontId - 1] == null) {
        IceAgeSkaterGame.setFontMode(fontId);
        this.fonts[-fontId - 1] = IceAgeSkaterGame.font;
        this.fontColors[-fontId - 1] = IceAgeSkaterGame.fontColor;
      }
    } else if (this.textSprites[fontId] == null) {
      this.textSprites[fontId] = this.getSprite(IceAgeSkaterGame.fontSpriteId(fontId));
    }
  }

  public final void unloadFont(int fontId) {
    if (fontId < 0) {
      this.fonts[-fontId - 1] = null;
      this.fontColors[-fontId - 1] = 0;
    } else {
      // clearSprite always returns null, so this empties the bitmap font slot.
      this.textSprites[fontId] = this.clearSprite(IceAgeSkaterGame.fontSpriteId(fontId));
    }
  }

  public final int getTextWidth(int fontId, String text) {
    if (fontId < 0) {
      return this.fonts[-fontId - 1].stringWidth(text);
    }
    // Bitmap glyphs advance by their frame width plus a 1-pixel gap, so five 7-pixel glyphs
    // measure 40.
    return text.length() * (this.textSprites[fontId].frameWidth + 1);
  }

  public final int getTextHeight(int fontId) {
    if (fontId < 0) {
      return this.fonts[-fontId - 1].getHeight();
    }
    return this.textSprites[fontId].frameHeight + 1;
  }

  public final void drawText(String string, int x, int y, int anchor, int fontId) {
    this.drawChars(string.toCharArray(), x, y, anchor, fontId);
  }

  /**
   * Bitmap fonts ignore anchor and draw left to right from x, taking each glyph's cell from
   * IceAgeSkaterGame.setGlyph. System fonts first call applyClip, because Sprite.draw leaves the
   * clip narrowed to its last frame.
   */
  public final void drawChars(char[] characters, int x, int y, int anchor, int fontId) {
    if (fontId >= 0) {
      int advance = this.textSprites[fontId].frameWidth + 1;
      for (int i = 0; i < characters.length; ++i) {
        IceAgeSkaterGame.setGlyph(characters[i], fontId);
        this.textSprites[fontId].draw(x, y, IceAgeSkaterGame.glyphCol, IceAgeSkaterGame.glyphRow);
        x += advance;
      }
    } else {
      this.applyClip();
      this.graphics.setColor(this.fontColors[-fontId - 1]);
      this.graphics.setFont(this.fonts[-fontId - 1]);
      this.graphics.drawChars(characters, 0, characters.length, x, y, anchor);
    }
  }

  /**
   * Records 153 to 161 become players 0 to 8. Each is realized and prefetched now so that start
   * only has to begin playback. A player whose setup throws stays null. The two queue slots are
   * set to -1 along the way.
   */
  private final void initSounds() {
    this.soundEnabled = true;
    this.players = new Player[9];
    this.currentTrack = -1;
    for (int i = 0; i < 9; ++i) {
      byte[] soundData = this.getData(153 + i);
      try {
        ByteArrayInputStream stream = new ByteArrayInputStream(soundData);
        this.players[i] = Manager.createPlayer(stream, "audio/midi");
        this.players[i].realize();
        this.players[i].prefetch();
        if (i < this.queue.length) {
          this.queue[i] = -1;
        }
        this.players[i].setLoopCount(1);
        stream.close();
      }
      catch (MediaException mediaException) {
        System.out.println("sound error - MediaException");
      }
      catch (IOException iOException) {
        System.out.println("sound error - IOException");
      }
    }
  }

  public void resetSounds() {
    this.queueLength = 0;
    this.currentTrack = -1;
    this.trackStartTime = 0L;
    for (int i = 0; i < this.queue.length; ++i) {
      this.queue[i] = -1;
    }
  }

  /**
   * A sound is dropped when sound is off, the queue is full or the same id is already waiting.
   */
  private void queueSound(int soundId) {
    if (!this.soundEnabled || this.queueLength >= this.queue.length) {
      return;
    }
    for (int i = 0; i < this.queueLength; ++i) {
      if (this.queue[i] != soundId) continue;
      return;
    }
    this.queue[this.queueLength] = soundId;
    ++this.queueLength;
  }

  /**
   * Releases the current track once it has stopped, or once it has played past its timeout (track
   * 6 gets 5000 ms, the others 2000 ms). When the queue is not empty and nothing is pending or
   * playing, it starts the head and shifts the rest forward one slot.
   */
  public void updateSound() {
    if (!this.soundEnabled) {
      return;
    }
    if (this.currentTrack >= 0) {
      if (this.players[this.currentTrack].getState() != Player.STARTED) {
        this.trackStartTime = 0L;
        this.currentTrack = -1;
      } else if (this.trackStartTime > 0L && System.currentTimeMillis() - this.trackStartTime >= this.trackTimeouts[this.currentTrack]) {
        this.trackStartTime = 0L;
        try {
          this.players[this.currentTrack].stop();
        }
        catch (Exception exception) {
        }
        this.currentTrack = -1;
      }
    }
    if (!(this.queueLength <= 0 || this.currentTrack != -1 && (this.trackPending || this.players[this.currentTrack].getState() == Player.STARTED))) {
      this.trackPending = true;
      this.startTrack(this.queue[0] - 153);
      this.currentTrack = this.queue[0] - 153;
      for (int i = 1; i < this.queue.length; ++i) {
        this.queue[i - 1] = this.queue[i];
      }
      --this.queueLength;
      return;
    }
  }

  /**
   * Only ids 153 to 161 are accepted. While a track is pending or playing, the id is queued.
   * Otherwise it starts at once, unless music is disallowed or that player failed to load.
   */
  public final void playSound(int soundId) {
    if (!this.soundEnabled || this.players == null) {
      return;
    }
    if (soundId < 153 || soundId >= 162) {
      return;
    }
    if (this.currentTrack != -1 && (this.trackPending || this.players[this.currentTrack].getState() == Player.STARTED)) {
      this.queueSound(soundId);
    } else {
      this.trackPending = true;
      if (!this.musicAllowed) {
        return;
      }
      if (this.players[soundId - 153] == null) {
        return;
      }
      this.startTrack(soundId - 153);
      this.currentTrack = soundId - 153;
    }
  }

  /**
   * Does nothing for the track already current, and starts nothing while the last track is still
   * playing. A track starts only from the PREFETCHED state, and its start time feeds the timeout
   * in updateSound. trackPending is cleared whatever the outcome.
   */
  private void startTrack(int track) {
    if (track == this.currentTrack) {
      return;
    }
    ++this.playCount;
    try {
      if (this.lastTrack >= 0 && this.players[this.lastTrack].getState() == Player.STARTED) {
        return;
      }
    }
    catch (Exception exception) {
      System.err.println("stop error");
    }
    try {
      if (this.lastTrack >= 0) {
      }
    }
    catch (Exception exception) {
      System.err.println("deallocate error");
    }
    try {
      if (this.players[track].getState() == Player.PREFETCHED) {
        this.players[track].start();
        this.trackStartTime = System.currentTimeMillis();
      }
    }
    catch (Exception exception) {
      System.err.println(new StringBuffer().append("play error: ").append(track).toString());
    }
    this.lastTrack = track;
    this.trackPending = false;
  }

  public final void onSoundEvent(int event) {
    if (this.busy) {
    }
  }

  /**
   * Moves the key and action gathered since the last frame into lastKey and lastAction, so update
   * sees each press exactly once. It also clears the latch so that flushInput latches again at the
   * end of this frame.
   */
  private final void beginFrame() {
    this.lastKey = this.pendingKey;
    this.pendingKey = 0;
    this.lastAction = this.pendingAction;
    this.pendingAction = 0;
    this.inputLatched = false;
  }

  private final void flushInput() {
    this.latchInputState();
  }

  /**
   * Raw codes -6 and -7 give actions 10 and 11 only if a label for that soft key was drawn in the
   * last frame, and the flag is consumed so the same label fires once. Number keys are checked
   * before game actions. Actions 1 to 5 mean up, down, left, right and fire, and 6 to 9 mean game
   * keys A to D.
   */
  protected final void keyPressed(int keyCode) {
    int handled;
    this.pendingKey = keyCode;
    this.keyCode = keyCode;
    handled = 1;
    switch (keyCode) {
      case -6: {
        if (this.hasLeftSoftKey) {
          this.pendingAction = 10;
          this.hasLeftSoftKey = false;
        }
        break;
      }
      case -7: {
        if (this.hasRightSoftKey) {
          this.pendingAction = 11;
          this.hasRightSoftKey = false;
        }
        break;
      }
      case KEY_NUM2: {
        this.keyMask |= 1;
        this.pendingAction = 1;
        break;
      }
      case KEY_NUM8: {
        this.keyMask |= 2;
        this.pendingAction = 2;
        break;
      }
      case KEY_NUM4: {
        this.keyMask |= 4;
        this.pendingAction = 3;
        break;
      }
      case KEY_NUM6: {
        this.keyMask |= 8;
        this.pendingAction = 4;
        break;
      }
      case KEY_NUM5: {
        this.keyMask |= 16;
        this.pendingAction = 5;
        break;
      }
      case KEY_NUM1: {
        this.keyMask |= 32;
        break;
      }
      case KEY_NUM7: {
        this.keyMask |= 64;
        break;
      }
      case KEY_NUM3: {
        this.keyMask |= 128;
        break;
      }
      case KEY_NUM9: {
        this.keyMask |= 256;
        break;
      }
      default: {
        handled = 0;
      }
    }
    if (handled == 0) {
      switch (this.getGameAction(keyCode)) {
        case UP: {
          this.keyMask |= 1;
          this.pendingAction = 1;
          break;
        }
        case DOWN: {
          this.keyMask |= 2;
          this.pendingAction = 2;
          break;
        }
        case LEFT: {
          this.keyMask |= 4;
          this.pendingAction = 3;
          break;
        }
        case RIGHT: {
          this.keyMask |= 8;
          this.pendingAction = 4;
          break;
        }
        case FIRE: {
          this.keyMask |= 16;
          this.pendingAction = 5;
          break;
        }
        case GAME_A: {
          this.pendingAction = 6;
          break;
        }
        case GAME_B: {
          this.pendingAction = 7;
          break;
        }
        case GAME_C: {
          this.pendingAction = 8;
          break;
        }
        case GAME_D: {
          this.pendingAction = 9;
        }
      }
    }
    this.inputState |= this.keyMask;
    this.action = this.pendingAction;
  }

  /**
   * Clears only keyMask bits (-2 is ~1, -3 is ~2, and so on); inputState keeps its bits until the
   * next latch, so a short tap still counts.
   */
  protected final void keyReleased(int keyCode) {
    int handled;
    this.keyCode = 0;
    this.action = 0;
    handled = 1;
    switch (keyCode) {
      case KEY_NUM2: {
        this.keyMask &= -2;
        break;
      }
      case KEY_NUM8: {
        this.keyMask &= -3;
        break;
      }
      case KEY_NUM4: {
        this.keyMask &= -5;
        break;
      }
      case KEY_NUM6: {
        this.keyMask &= -9;
        break;
      }
      case KEY_NUM5: {
        this.keyMask &= -17;
        break;
      }
      case KEY_NUM1: {
        this.keyMask &= -33;
        break;
      }
      case KEY_NUM7: {
        this.keyMask &= -65;
        break;
      }
      case KEY_NUM3: {
        this.keyMask &= -129;
        break;
      }
      case KEY_NUM9: {
        this.keyMask &= -257;
        break;
      }
      default: {
        handled = 0;
      }
    }
    if (handled == 0) {
      switch (this.getGameAction(keyCode)) {
        case UP: {
          this.keyMask &= -2;
          break;
        }
        case DOWN: {
          this.keyMask &= -3;
          break;
        }
        case LEFT: {
          this.keyMask &= -5;
          break;
        }
        case RIGHT: {
          this.keyMask &= -9;
          break;
        }
        case FIRE: {
          this.keyMask &= -17;
        }
      }
    }
  }

  public void clearKeyMask() {
    this.keyMask = 0;
  }

  protected void pointerReleased(int x, int y) {
  }

  public final void resetInput() {
    this.lastKey = 0;
    this.keyCode = 0;
    this.inputState = 0;
    this.pendingKey = 0;
    this.keyMask = 0;
    this.inputLatched = false;
    this.prevInputState = 0;
  }

  /**
   * Runs once per frame: the state gathered so far becomes prevInputState, and inputState is
   * reseeded with the keys still held. A fire tap pressed and released in one frame gives prev 16
   * and inputState 0.
   */
  public final int latchInputState() {
    if (!this.inputLatched) {
      this.prevInputState = this.inputState;
      this.inputState = this.keyMask;
      this.inputLatched = true;
    }
    return this.prevInputState;
  }

  private final void initLayout() {
    this.computeStatusY();
  }

  /**
   * Top row of the soft-key bar, one font -2 line above the bottom of the screen.
   */
  private final void computeStatusY() {
    this.statusY = this.screenHeight - this.getTextHeight(-2);
  }

  /**
   * Must be repeated on every frame from update, because paint clears these values before update.
   * With single set, nothing is drawn, but the soft keys still respond as long as their labels are
   * not null.
   */
  public final void setSoftKeys(String left, String right, boolean show, int color, boolean single) {
    this.leftText = left;
    this.rightText = right;
    this.showStatus = show;
    this.statusColor = color;
    this.statusLocked = single;
  }

  private final void clearSoftKeys() {
    this.leftText = null;
    this.rightText = null;
    this.showStatus = false;
    this.statusColor = -1;
    this.statusLocked = false;
  }

  /**
   * The soft-key flags are set before the early return, so hidden labels still enable their keys.
   * The viewport is widened to the full screen for the bar and then restored. Screens 80 or more
   * pixels tall lift the text by one pixel.
   */
  private final void drawSoftKeys() {
    this.hasLeftSoftKey = this.leftText != null;
    this.hasRightSoftKey = this.rightText != null;
    if (!this.showStatus || this.statusLocked) {
      return;
    }
    int savedX = this.clipX;
    int savedY = this.clipY;
    int savedW = this.clipWidth;
    int savedH = this.clipHeight;
    this.setViewport(0, 0, this.screenWidth, this.screenHeight);
    if (this.statusColor != -1) {
      this.graphics.setColor(this.statusColor);
      this.graphics.fillRect(0, this.statusY, this.screenWidth, this.screenHeight - this.statusY);
    }
    int margin = 1;
    int extraRow = this.screenHeight >= 80 ? 1 : 0;
    if (this.leftText != null) {
      this.drawText(this.leftText, 0 + margin, this.screenHeight - (this.getTextHeight(-2) - 1) - extraRow, Graphics.TOP | Graphics.LEFT, -2);
    }
    if (this.rightText != null) {
      this.drawText(this.rightText, this.screenWidth - this.getTextWidth(-2, this.rightText) - margin, this.screenHeight - (this.getTextHeight(-2) - 1) - extraRow, Graphics.TOP | Graphics.LEFT, -2);
    }
    this.setViewport(savedX, savedY, savedW, savedH);
  }

  /**
   * Writes into the 1024-byte buffer from createWriteBuffer, so writing past 1024 bytes throws an
   * index exception.
   */
  public final void writeByte(int value) {
    this.writeBuffer[this.writePos++] = (byte) value;
  }

  /**
   * Little-endian: the low byte goes first.
   */
  public final void writeShort(int value) {
    this.writeByte(value & 255);
    this.writeByte(value >> 8);
  }

  /**
   * Written as two little-endian shorts, low half first, to match readInt.
   */
  public final void writeInt(int value) {
    this.writeShort(value & 65535);
    this.writeShort(value >> 16);
  }

  public final void writeBoolean(boolean value) {
    this.writeByte(value ? 1 : 0);
  }

  /**
   * Reads from the loaded record in the same buffer and cursor and maps signed bytes to 0-255, so
   * -1 becomes 255.
   */
  public final int readUnsignedByte() {
    byte value = this.writeBuffer[this.writePos++];
    return value >= 0 ? value : 256 + value;
  }

  public final int readUnsignedShort() {
    return this.readUnsignedByte() | this.readUnsignedByte() << 8;
  }

  public final int readInt() {
    return this.readUnsignedShort() | this.readUnsignedShort() << 16;
  }

  public final boolean readBoolean() {
    return this.readUnsignedByte() == 1;
  }

  /**
   * Returns -1 on a store error; the stores here are used with a single record.
   */
  private final int getFirstRecordId(RecordStore store) {
    RecordEnumeration enumer = null;
    try {
      enumer = store.enumerateRecords(null, null, false);
      int recordId = enumer.nextRecordId();
      enumer.destroy();
      return recordId;
    }
    catch (RecordStoreException recordStoreException) {
      enumer.destroy();
      return -1;
    }
  }

  /**
   * Opens without creating, so a missing store returns false. On success the record is held in the
   * buffer with the cursor at 0, ready for the read methods.
   */
  public final boolean loadRecordStore(String name) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      this.writeBuffer = store.getRecord(this.getFirstRecordId(store));
      store.closeRecordStore();
      this.writePos = 0;
      return true;
    }
    catch (RecordStoreException recordStoreException) {
      this.closeRecordStore(store);
      return false;
    }
  }

  private final void closeRecordStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (RecordStoreException recordStoreException) {
    }
  }

  public final void discardBuffer() {
    this.writeBuffer = null;
    this.writePos = 0;
  }

  public final void createWriteBuffer() {
    this.writeBuffer = new byte[1024];
    this.writePos = 0;
  }

  /**
   * Creates the store if needed, adds the record the first time and overwrites the first record
   * after that, storing only the writePos bytes written so far. The buffer is dropped whether or
   * not the save succeeded.
   */
  public final void saveRecordStore(String name) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(this.writeBuffer, 0, this.writePos);
      } else {
        store.setRecord(this.getFirstRecordId(store), this.writeBuffer, 0, this.writePos);
      }
      store.closeRecordStore();
    }
    catch (RecordStoreException recordStoreException) {
      System.out.println("save error - RecordStoreException");
      this.closeRecordStore(store);
    }
    this.writeBuffer = null;
    this.writePos = 0;
  }

  /**
   * A zero position with centring on centres the text in the current viewport; any other value is
   * taken as the text's centre. With a viewport from 0 to 176 and 40-pixel text, x becomes 68.
   */
  public final void drawTextAligned(String text, int fontId, boolean centerX, int posX, boolean centerY, int posY) {
    if (centerX) {
      int w = this.getTextWidth(fontId, text);
      posX = posX == 0 ? this.clipX + (this.clipRight - this.clipX - w) / 2 : (posX -= w / 2);
    }
    if (centerY) {
      int h = this.getTextHeight(fontId);
      posY = posY == 0 ? this.clipY + (this.clipBottom - this.clipY - h) / 2 : (posY -= h / 2);
    }
    this.drawChars(text.toCharArray(), posX, posY, Graphics.TOP | Graphics.LEFT, fontId);
  }

  /**
   * Splits the record on byte 10 into newline count plus one strings. Bytes are read as unsigned,
   * bytes below 32 are dropped, and each '%' (37) takes the next args entry. A virtual newline
   * after the last byte flushes the final line, so "A%\nB" with args {"x"} gives {"Ax", "B"}.
   */
  public final String[] loadStrings(int resourceId, String[] args) {
    byte[] bytes = this.getData(resourceId);
    int count = 0;
    for (int i = 0; i < bytes.length; ++i) {
      if (bytes[i] != 10) continue;
      ++count;
    }
    String[] result = new String[++count];
    StringBuffer buffer = new StringBuffer();
    int idx = 0;
    int argIdx = 0;
    for (int j = 0; j < bytes.length + 1; ++j) {
      int c = j < bytes.length ? bytes[j] : 10;
      if (c < 0) {
        c += 256;
      }
      if (c >= 32 && c <= 256) {
        if (c == 37) {
          buffer.append(args[argIdx++]);
        } else {
          buffer.append((char) c);
        }
      }
      if (c == 10) {
        result[idx] = new String(buffer);
        buffer.setLength(0);
        ++idx;
      }
    }
    return result;
  }

  /**
   * Loads the whole record and resets the bit reader to its first byte.
   */
  public void openBitStream(int resourceId) {
    this.bitBuffer = 0;
    this.bitCount = 0;
    this.bitData = this.getData(resourceId);
    this.bytePos = 0;
    this.bitLength = this.bitData.length;
  }

  public void closeBitStream() {
    this.bitData = null;
  }

  /**
   * Takes bits from each byte starting with the least significant. The sign-extended byte still
   * yields its own eight bits because it is reloaded after eight shifts.
   */
  public int readBit() {
    if (this.bitCount == 0) {
      this.bitBuffer = this.bitData[this.bytePos];
      ++this.bytePos;
      this.bitCount = 8;
    }
    int bit = this.bitBuffer & 1;
    this.bitBuffer >>= 1;
    --this.bitCount;
    return bit;
  }

  /**
   * The first bit read becomes bit 0, so reading 1, 0, 1 gives 5.
   */
  public int readBits(int bitCount) {
    int result = 0;
    int i = 0;
    while (i < bitCount) {
      result |= this.readBit() << i;
      ++i;
    }
    return result;
  }

  /**
   * Sign-extends from the top bit that was read: three bits forming 101 give 5, which is extended
   * to -3.
   */
  public int readSignedBits(int bitCount) {
    int result = 0;
    for (int i = 0; i < bitCount; ++i) {
      result |= this.readBit() << i;
    }
    if (result >> bitCount - 1 == 1) {
      result |= -1 << bitCount;
    }
    return result;
  }

  /**
   * Unlike resetInput, this keeps the last key, the pending key and the latch state.
   */
  public void resetKeys() {
    this.inputState = 0;
    this.keyMask = 0;
  }
}

/*
 * Runs one race level of a scrolling pseudo-3D road game. loadLevel reads the track shape, an
 * obstacle list and timings from a numbered bit stream, then builds a chain of Animation objects
 * linked from far to near. update runs once per frame and returns a state code to its caller. When
 * the game is racing and the intro has reached its countdown, it calls tick, which runs steer,
 * animatePuffs, checkHits and tickTimer in that order. It then calls renderFrame, which fills the
 * band arrays and relinks the moving objects, and only after that drawSky, drawRoad, updateChaser
 * and drawHud, which read those results. The shared state is distance, lateral, speed, speedLevel,
 * the race clock and the object chain.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

import java.util.Random;

/**
 * The constructor loads the level numbered cupIndex*2+trackIndex, so an instance always races the
 * level chosen when it was built; reset releases that level's fonts, sprites and chain.
 */
public final class RoadRacer {
	/**
	 * Set by tickTimer once timeUpCount reaches 80 ticks; drawHud shows the time-up text only
	 * after that.
	 */
	public boolean timeUp = false;
	public int timeUpCount = 0;

	/**
	 * Half-width of the finish line: drawRoad projects the line from lateral -64 to +64.
	 */
	public final int laneHalfWidth = 64;

	public final int roadWidth = 40;
	public final int farLimit = -48;
	public final int centerOffset = 32;
	public final int wheelOffset = 16;
	public final int opponentDrive = 16;
	public final int stage = 5;
	/**
	 * Indexed in steer by (64+slope)>>3, so slopes from -64 to 63 select entries 0 to 15; a flat
	 * road (slope 0) selects index 8, giving 92 here and 112 in gearTable.
	 */
	public final int[] speedTable = {60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120};
	/**
	 * Upper speed bound per slope, scaled by speedLevel in steer; at speedLevel 4 the scaling
	 * factor is exactly 1, so on flat road the maximum is 112.
	 */
	public final int[] gearTable = {80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140};
	/**
	 * Puffs are placed at ±16 lateral, and drawRoad lowers a descending roadside object by 16 per
	 * frame.
	 */
	public final int stepSize = 16;
	public final int stepCount = 4;
	/**
	 * Lane scale used in loadLevel: laneX = lane*160/16+14 = lane*10+14.
	 */
	public final int segmentLength = 160;
	public final int lineHeight = 14;
	public final int farDistance = 0x186a0;
	public final int hudMargin = 20;
	/**
	 * One-shot guard so sound 156 plays once per airborne spell; steer re-arms it whenever
	 * jumpStep is 0.
	 */
	public boolean sendPending = true;
	/**
	 * Filled by renderFrame for the 10 sampled road rows and read by drawRoad, which draws band i
	 * between rows i+1 and i.
	 */
	public int[] bandLefts = new int[10];
    public int[] bandRights = new int[10];
    public int[] bandTops = new int[10];
    /**
     * Running minimum of bandTops over rows 0..i. For example, tops 200, 180, 185, 150 give clips
     * 200, 180, 180, 150, so a rise in an earlier row clips everything drawn for later bands.
     */
    public int[] bandClips = new int[10];

    /**
     * Colour used by drawQuad; drawRoad sets it just before each call.
     */
    public int fillColor;
    /**
     * Smallest band top found by renderFrame. The sky is drawn above this row and the road colour
     * below it.
     */
    public int skyBottom;
    /**
     * Chosen by levelIndex/2, so levels 0-1, 2-3 and 4-5 each share one sky image.
     */
    public final int[] skySpriteIds = { 77, 78, 79 };
    /**
     * Four frames that animatePuffs cycles through with puffTick&3.
     */
    private Sprite[] puffSprites = new Sprite[4];
    public int segmentCount;
    /**
     * segments[0] is a sentinel at a very negative distance and segments[segmentCount+1] is an end
     * sentinel at 0x1000000, with obstacles between them in order of distance. Each next points to
     * the lower index, so following next walks from far to near.
     */
    public Animation[] segments;
    public Animation finishSegment;
    /**
     * Cached start indexes for findCar. renderFrame moves them to the far and near view edges each
     * frame, so each search only steps a few entries.
     */
    public Animation cameraSegment;
    public Animation playerSegment;
    private int[] nearbyIndices = new int[8];
    /**
     * Side from which the bouncing sprite-36 obstacle entered; drawRoad sets it and checkHits uses
     * it to choose which way a hit pushes the car.
     */
    private boolean turnRight;
    public Animation playerCar;
    private Animation[] puffs;
    private IceAgeSkaterGame core;
    private GameScreen canvas;
    public Sprite straightSprite;
    public Sprite leftSprite;
    public Sprite rightSprite;
    public Sprite spinSprite;
    public Sprite signSprite;
    private Sprite skidSpriteA;
    private Sprite skidSpriteB;
    private Sprite crashSprite;
    private Sprite roadsideSpriteA;
    private Sprite roadsideSpriteB;
    private Sprite bumpSprite;
    private Sprite rivalMarker1;
    private Sprite rivalMarker2;
    private Sprite rivalMarker3;
    private Sprite passBadge;
    public int signFrame;
    public int signState;
    public int signX;
    public int signY;
    public boolean crashing;
    public int spinTicks;
    public boolean centered;
    public boolean driftLeft;
    public boolean driftRight;
    public boolean jumping;
    public boolean hazardActive;
    public int jumpAngle;
    public int jumpStep;
    /**
     * Animation state for advanceAnimation: [0] mode (0 freezes), [1] ticks per frame step, [2]
     * tick counter, [3] ping-pong direction +1/-1.
     */
    public int[] carAnimation = new int[4];
    /**
     * Player position along the track. The finish line is at 15600 and the race ends past 16000;
     * the player starts at 50.
     */
    public int distance = 50;
    public int speed;
    /**
     * Scales the speed window in steer. tickTimer raises it by one per second up to 4, a boost
     * pickup raises it to at least 5 and then up to 8, and hits lower it.
     */
    public int speedLevel;
    /**
     * While nonzero, steer drops the minimum-speed floor, so the speed of 40 set by an edge or
     * obstacle hit is kept for that tick.
     */
    public int skidTimer;

    public final int leftMargin = 32;
    public final int rightMargin = 32;
    /**
     * Rivals 0-2 advance by a fixed random per-tick step until they cross finishLine; drawHud and
     * showResults read their positions.
     */
    public int[] rivalDistances = new int[4];
    public int[] rivalSpeeds = new int[3];

    public final int speedCap = 16;
    /**
     * Per-level number of frames before the chaser starts moving in updateChaser; for example,
     * level 0 waits 100 frames.
     */
    public final int[] startDelays = {
        100, 70, 55, 62, 45, 45
    };

    /**
     * Per-level chaser advance per frame: (256*v)>>8 equals v, so level 0 gains 18 distance units
     * each frame.
     */
    public final int[] chaserSpeeds = { 18, 18, 19, 19, 19, 19 };
    public final int fuelRefill = 100;
    public final int crashPoints = 250;
    public final int finishBonus = 500;
    private final int warnStep = 10;
    private final int skidStep = 20;
    private final int bumpStep = 30;
    private final int blinkStep = 40;
    private final int passStep = 50;
    private final int boostStep = 60;

    private Sprite skySprite;
    private int puffTick;
    /**
     * Copied from Track in renderFrame: the horizontal pan of the sky image and the y at which it
     * is drawn.
     */
    public int skyOffset;
    public int skyHeight;
    /**
     * Player's sideways position: steer moves it 5 per key tick and checkHits clamps it to ±56.
     */
    private int lateral;
    private int edgeHit;

    private Sprite countdownSprite;
    private Sprite finishBanner;
    private Sprite groundSprite;
    private Sprite dashSprite;

    /**
     * jumpHeight accumulates jumpVel each tick; jumpAngle and jumpStep drive jumpVel through
     * track.sin.
     */
    private int jumpHeight;
    private int forwardVel;
    private int lateralVel;
    private int jumpVel;

    /**
     * Counted up to 60 by drawHud; update lets tick run only from 50 on, which is when the last
     * countdown frame is shown.
     */
    private int introTicks = 0;
    /**
     * Race clock. In raceMode 0 it counts down from timeLimits; in other modes it counts up from
     * 0:00.0.
     */
    private int minutes;
    private int seconds;
    private int tenths;
    /**
     * Incremented for each collected object whose sprite frameIndex is 3. drawHud shows it over
     * passCount as collected/total.
     */
    private int crashCount;
    private int passCount;
    /**
     * Advanced by updateChaser once startDelay has run out, and compared with distance through
     * chaserToGo.
     */
    private int chaserDistance;

    private Sprite timerSprite;
    private Sprite counterSprite;
    /**
     * Stream layout: a 16-bit curve count with signed 8-bit curves, a 16-bit height count with
     * signed 8-bit heights (negated on read), then a 16-bit object count followed by type, signed
     * lane and gap bytes for each object. Rival, clock, car and puff state is reset here as well.
     */
    public void loadLevel(int levelIndex) {
        System.gc();

        // Level data is stored at stream index 162+levelIndex, so level 3 reads stream 165.
        canvas.openBitStream(162 + levelIndex);
        // Levels come in pairs: levelIndex/2 selects the colour set, so levels 2 and 3 both use
        // index 1.
        skyColor = skyColors[levelIndex / 2];
        horizonColor = 0x88c0ff;
        groundColor = groundColors[levelIndex / 2];
        roadColor = groundColors[levelIndex / 2];
        this.levelIndex = levelIndex;
        playerToGo = 0;
        rivalDistances[0] = 0;
         rivalDistances[1] = 0;
         rivalDistances[2] = 0;
         rivalDistances[3] = 0;
        rivalSpeeds[0] = 0;
         rivalSpeeds[1] = 0;
        rivalSpeeds[2] = 0;
        totalPoints = 0;
        // The chaser waits this many frames before it starts to move.
        startDelay = startDelays[levelIndex];
        chaserToGo = 0;
        // Four copies of sprite 67, drawn by updateChaser as a row of eight.
        wheelSprites = new Sprite[4];
        wheelSprites[0] = canvas.getSprite(67);
         wheelSprites[1] = canvas.getSprite(67);
         wheelSprites[2] = canvas.getSprite(67);
         wheelSprites[3] = canvas.getSprite(67);
        rivalMarker2 = canvas.getSprite(46);
        rivalMarker1 = canvas.getSprite(50);
        rivalMarker3 = canvas.getSprite(52);
        passBadge = canvas.getSprite(56);
        // The roadside sprites are loaded only for levels 2-3 and the bump sprite only for levels
        // 4-5; drawRoad swaps them in when it meets frameIndex 24 or 36.
        if (levelIndex == 2 || levelIndex == 3) {
            roadsideSpriteA = canvas.getSprite(24);
            roadsideSpriteB = canvas.getSprite(25);
        }
        if (levelIndex == 4 || levelIndex == 5) {
            bumpSprite = canvas.getSprite(36);
        }
        Random r = new Random();
        // Math.abs(nextInt()%16) lies in 0..15, so each rival steps 9 to 24 per tick; at 9 a rival
        // needs about 1734 ticks to reach 15600.
        rivalSpeeds[0] = 9 + Math.abs((r.nextInt() % 16));
         rivalSpeeds[1] = 9+Math.abs(( r.nextInt() % 16));
        rivalSpeeds[2] = 9 +Math.abs(( r.nextInt() % 16));
        // Clears the rank bytes; 0 means not placed yet, and steer hands out places 1 to 4.
        for (int i = 0; i < 4; i++) {
             core.playerCharacters[i] = 0;
        }
        int curveCount = canvas.readBits(16);
        int[] curves = new int[curveCount];
        for (int i = 0; i < curveCount; i++) {
            int curve = canvas.readSignedBits(8);
            // The array is sized by curveCount, so every read value is stored.
            if (i < curves.length) {
                curves[i] = curve;
            }
        }
        int heightCount = canvas.readBits( 16);
        int[] heights = new int[heightCount];
        for (int i = 0; i < heightCount; i++) {
            // Heights are stored with their sign flipped before being passed to track.load.
            int height = -canvas.readSignedBits(8);
            if (i < heights.length) {
                heights[i] = height;
            }
        }

        // Paints the whole screen in the current colour while the rest of the level loads.
        canvas.graphics.fillRect(0, 0,  canvas.screenWidth,  canvas.screenHeight );
        track.load(curveCount, curves, heights);
        segmentCount = canvas.readBits( 16);
        // Caps the object count at 100000, which also bounds the array below.
        if (segmentCount > (100000)) segmentCount = 100000;

        // Two extra slots hold the start and end sentinels.
        segments = new Animation[ segmentCount + 2];
        skySprite = (canvas.getSprite(skySpriteIds[levelIndex / 2]));
        timerSprite = canvas.getSprite(66);
        counterSprite = canvas.getSprite(51);
        groundSprite = canvas.getSprite( 64);
         dashSprite = canvas.getSprite(65);
        countdownSprite = canvas.getSprite(76);
        finishBanner = canvas.getSprite(54);
        passCount = 0;
        // In countdown mode the clock starts at the level's limit; for example, level 3 has 35 s
        // and starts at 0:35.0. Other modes start at zero and count up.
        if (core.raceMode == 0) {
            minutes = timeLimits[levelIndex] / 60;
            seconds = timeLimits[levelIndex] % 60;
            tenths = 0;
        }
        else {
            minutes = 0;
            seconds = 0;
            tenths = 0;
        }
        straightSprite = canvas.getSprite( 60);
       leftSprite = canvas.getSprite(63);
        rightSprite = canvas.getSprite(62);
        spinSprite = canvas.getSprite(61);
        signSprite = canvas.getSprite( 58);
        skidSpriteA = canvas.getSprite(38);
         skidSpriteB = canvas.getSprite(39);
        crashSprite = canvas.getSprite( 57);
        playerCar = new Animation( straightSprite, core);
        playerCar.distance = distance;
        playerCar.setAnimation(straightSprite, 0);
        // Mode 1 ping-pong, stepping every tick, counter 0, direction forward.
        carAnimation[0] = 1;
        carAnimation[1] = 1;
        carAnimation[2] = 0;
        carAnimation[3] = 1;
        centered = true;
        driftLeft = false;
        driftRight = false;
        crashing = false;
        spinTicks = 0;
        jumping = false;
        hazardActive = false;
        jumpAngle = 0;
        jumpStep = 0;
        // Puff i starts at distance 640*(i+1) (roadWidth*16 = 640) and lateral +16 for even i or
        // -16 for odd i.
        puffs = new Animation[5];
        puffSprites[0] = canvas.getSprite( 40);
         puffSprites[1] = canvas.getSprite( 41);
        puffSprites[2] = canvas.getSprite( 42);
         puffSprites[3] = canvas.getSprite( 43);
        for (int i = 0; i < 5; i++) {
            puffs[i] = new Animation( puffSprites[0], core);
            puffs[i].distance = roadWidth * 16 + roadWidth * i * 16;
            puffs[i].lateral = stepSize * ((i & 1) != 0 ? -1 : 1);
        }
        segments[0] = new Animation(canvas.getSprite( 1), core);
        // This value is a large negative int, so findCar's backward scan always stops at slot 0.
        segments[0].distance = 0xff000000;
        // Sprite id base per level pair: 1 for levels 0-1, 13 for 2-3 and 27 for 4-5; for example,
        // type 11 on level 2 gives sprite 24.
        int baseSprite = ((levelIndex >= 2) ? ((levelIndex >= 4) ? 26 : 12) : 0) + 1;
        int i = 0;
        int j = 0;

        for (int k = 0; k < segmentCount; ++k) {
            int type = canvas.readBits( 8);
            int lane = canvas.readSignedBits( 8);
            int gap = canvas.readBits( 8);
            // Lane -3 gives -30+14 = -16 lateral and lane 2 gives 34.
            int laneX = lane * segmentLength / stepSize + lineHeight;
            // Each object lies gap*16 beyond the previous one, so gap 10 adds 160. Distances only
            // grow while gaps are non-negative, which keeps the chain ordered.
            i += gap * 64 / 4;

           int  spriteId = baseSprite + type;
            // Sprites 24, 36 and 51 are marked wide and parked at ±100000; drawRoad recognises
            // that value for sprite 36 and moves it onto the road from that side.
            int wide = (((spriteId) == 24) ? 1 : 0)|(((spriteId) == 36) ? 1 : 0)|(((spriteId) == 51) ? 1 : 0);
            segments[j+1] = new Animation( canvas.getSprite( spriteId), core);
            // wide obstacles start fully off to one side
            if(wide != 0) {
                if(laneX >= 0) {
                    laneX = 100000;
                } else {
                    laneX = -100000;
                }
            }

            segments[j+1].lateral = (laneX);
            // Counts the objects of these sprite ids as the total shown after the slash in the HUD
            // counter.
            if(spriteId == 3 || spriteId == 15 || spriteId == 29) {
                ++passCount;
            }

            segments[j+1].distance  = (i);
            j++;
        }

       segmentCount = j;
        // 0x1000000 lies far beyond endDistance, so findCar's forward scan always stops here.
        segments[ segmentCount + 1] = new Animation(canvas.getSprite(2), core);
       segments[ segmentCount + 1].distance = 0x1000000;
        // Links every slot to the one before it, which gives a far-to-near chain that ends with
        // null at segments[0]; insertCar later splices moving objects into this chain.
        for(j = 0; j < segmentCount + 2; ++j) {
            segments[j].index = j;
            segments[j].next =  j > 0 ? segments[j - 1] : null;
        }

        finishSegment = segments[segmentCount + 1];
        // Both cached search positions start at the first real object.
        cameraSegment = segments[1];
        playerSegment = segments[1];
        canvas.closeBitStream();
        System.gc();
    }

    private Sprite[] wheelSprites;
    /**
     * Loads the font and the UI strings, builds the Track, then loads level cupIndex*2+trackIndex
     * (cup 1, track 1 gives level 3). The cup and track names become the two intro lines that
     * drawHud shows.
     */
    public RoadRacer( IceAgeSkaterGame game){
        canvas = game;

        core = game;
        canvas.loadFont(0);

        startText = canvas.loadString(135);
       helpText = canvas.loadString(87);
        finishTextA = canvas.loadString(136);
        finishTextB = canvas.loadString(137);
        timeWarnText = canvas.loadString(138);
        outOfTimeText =  canvas.loadString(139);
       crashText = canvas.loadString(140);
        nearMissText =  canvas.loadString(141);
        timeUpText = canvas.loadString(142);
       track = new Track( game, this);
       loadLevel(game.cupIndex * 2 + game.trackIndex);
        readyText = (game.getCupName());
        goText = game.getTrackName();
       running = true;
       paused = false;
        canvas.resetSounds();
    }

    /**
     * Called on every path where update or updateChaser ends the race; afterwards segments is
     * null, so renderFrame and drawRoad must not run again on this instance.
     */
    public void reset(){
       canvas.unloadFont(0);
        canvas.unloadFont(1);
        canvas.unloadAllSprites();

       segments = null;
        System.gc();
    }

    private Track track;
    private int frameCount;
    private boolean running;
    private int skyColor;
    private int horizonColor;
    private int groundColor;
    private int roadColor;
    private String readyText;
    private String goText;
    public boolean paused;
    /**
     * Returns -1 to stay in the race. Other return values are 38 (caught or out of time), 42
     * (crossed endDistance), 46 or 47 (the two overlay states), 2 (left from state 47) and 3
     * (resume).
     */
    public int update(){
       canvas.updateSound();

        // Physics waits until introTicks reaches 50, the first frame that shows the final
        // countdown image, and stops once the clock has run out.
        if(core.state == 3 && introTicks >= 50 && !outOfTime ) {
            tick();
        }
        running = true;
        if(running){
            renderFrame();
           int keys =  canvas.latchInputState();
            // With cheatUnlocked, input bit 2 moves the player to 15500, just short of finishLine.
            if((keys & 2) != 0 && core.cheatUnlocked){
                System.out.println("skipping to level end.....");
                distance = ((15500));
            }
            drawSky();
            drawRoad();
            // updateChaser returns 38 only after its caught sequence has run past 40 frames and
            // showResults has been called.
            if (updateChaser() == 38) {
                reset();
                return 38;
            }
            // The HUD is hidden once the chaser has pulled ahead of the player.
            if (!playerDown) drawHud();
            // State 46 shows the single line of string 133; state 47 shows the lines of string
            // group 134 stacked by text height.
            if(core.state == 46){
                dialogShown = true;
               canvas. drawTextAligned(core.loadString(133), 0,true,  canvas.screenWidth/2,true, canvas.screenHeight/2);
            } else if (core.state == 47){
                String[] temp = core.loadStrings(134, null);
                for(int i=0;i<temp.length;i++){

                    canvas.
                            drawTextAligned(temp[i],0,true,  canvas.screenWidth/2,true, canvas.screenHeight/2+(i* core.getTextHeight(0)));
                }
            }
            running = false;
        }

        if(core.state == 3){
           canvas.setSoftKeys( startText, startText, paused, 0xffffff,true);
        } else if(core.state == 47){
           canvas.setSoftKeys(canvas.loadString(88), canvas.loadString(89), paused, 0xffffff, false);
        } else if(core.state == 46){
           canvas.setSoftKeys(canvas.loadString(118), canvas.loadString(87), paused, 0xffffff, false);
        }

        frameCount++;
        // Between 15600 and 16000 the car keeps moving while the finish text and banner stay on
        // screen; odd-numbered levels use finishTextA.
        if(distance > finishLine){
            int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0)+2));
            offsetY = offsetY >> 1;
            if(levelIndex == 1 || levelIndex == 3 || levelIndex == 5) {
               canvas. drawTextAligned(finishTextA, 0,true,  0,false, offsetY+30 );
            } else {
               canvas.drawTextAligned(finishTextB, 0,true,  0,false, offsetY+30 );
            }
            finishBanner.draw(( canvas.screenWidth/2)-(finishBanner.frameWidth/2),
                    ( canvas.screenHeight/2) -(finishBanner.frameHeight)+20,0,0 );
        }

        // Past endDistance, the points and the final clock are handed to core before teardown.
        if(distance > endDistance){
            core.bonusPoints = totalPoints;
            core.setTime(minutes,seconds,tenths);
            reset();
            return 42;
        }
        // With ten seconds or less left in countdown mode, the warning is drawn on 2 or 3 of every
        // 5 frames, depending on whether another message is up.
        if (core.raceMode == 0) {
            if(minutes == 0 && seconds <=10) {
                if (canvas.frameCounter % 5 == 0 || canvas.frameCounter % 5 == 1
                        || (canvas.frameCounter % 5 == 2 && !playerDown && !outOfTime && !nearMiss)) {
                    int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0)+2))  >> 3;
                   canvas.drawTextAligned(timeWarnText, 0,true,  0,false, offsetY );

                    warnShown = true;
                }

            } else {
                warnShown = false;
            }
        }

        // Plays sound 154 with the second value at 5, 4, 3, 2 and 1 seconds. Because sendEvent
        // skips an identical repeat, each second sounds once even if tenths stays 0 for several
        // frames.
        if (((minutes == 0 && seconds == 5) || (minutes == 0 && seconds == 4) || (minutes == 0 && seconds == 3)
                || (minutes == 0 && seconds == 2) || (minutes == 0 && seconds == 1) || (minutes == 0 && seconds == 0)) && tenths == 0 && !(playerDown || dialogShown))
            if (core.raceMode == 0 && !(minutes == 0 && seconds == 0 && tenths == 0)) sendEvent(154, seconds);

        // Reaching 0:00.0 in countdown mode stops tick, the chaser and the clock.
        if (minutes <= 0 && seconds <= 0 && tenths <= 0)
            if (core.raceMode == 0)
                outOfTime = true;
        if (outOfTime && !playerDown) {
            int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0)+2)) >> 2;
            canvas.drawTextAligned(outOfTimeText,0, true, 0,false, offsetY);
            // The out-of-time text stays up for 45 frames before results are built and 38 is
            // returned.
            warnCount++;
            if (warnCount > 45) {
                reset();
                showResults();
                return 38;
            }
        }
        // Action 10 (or 11 while paused) pauses from racing (46), quits from state 47 (2), and
        // otherwise resumes (3). Action 11 while not paused switches to 47, or from 47 back to 46.
        if(canvas.lastAction == 10
                || (canvas.lastAction == 11 && paused)){
            if(core.state == 3){
                paused = true;
                return 46;
            } else if(core.state  == 47){
                paused = true;
                reset();
                return 2;
            }
            paused = false;
            dialogShown = false;
            return 3;
        } else if (canvas.lastAction == 11){
            if(core.state == 47) return 46;
            return 47;
        }
        return -1;
    }
    private String startText;
    private String helpText;
    private String finishTextA;
    private String finishTextB;
    private String timeWarnText;
    private String outOfTimeText;
    private String crashText;
    private String nearMissText;
    private String timeUpText;
    /**
     * The order matters: checkHits reads the position that steer has just moved, and the clock
     * stops once the player reaches finishLine or time has run out.
     */
    public void tick() {
        steer();
        animatePuffs();
        checkHits();

        if (distance < finishLine && !outOfTime) {
            tickTimer();

        }
    }
    /**
     * Reads input, updates speed and position along the track, advances rivals and assigns places,
     * then updates the car's animation state and copies the result into playerCar.
     */
    public void steer() {
        int keys = canvas.latchInputState();
        // Left (bit 4) moves 5 left per tick; right (bit 8) is read only when left is not held, so
        // left wins when both are down.
        if((keys & 4) != 0)
            lateral -= 5;
        else  {
            keys =   canvas.latchInputState();
            if((keys & 8) != 0) lateral += 5;
        }
       keys =  canvas.latchInputState();
        // A jump adds 28 to jumpAngle per tick; jumpHeight accumulates track.sin(jumpAngle)>>6
        // until it drops below zero, which ends the jump further down.
        if((keys & 0x10) != 0){
            jumping = true;
            jumpStep = 28;
        }
        // The sprite is changed only when it differs, so setAnimation does not restart the
        // animation every tick.
        if(!jumping && !hazardActive){
            if(carSprite != straightSprite){
                carSprite = straightSprite;
                playerCar.setAnimation(carSprite, 0);
            }
        } else {
            jumpAngle += jumpStep;
            if(carSprite != rightSprite){
                carSprite = rightSprite;
                playerCar.setAnimation(carSprite, 0);
            }
            if(sendPending){
                sendEvent(156, seconds);
                sendPending = false;
            }
        }
        // Re-arms the airborne sound once no jump or hop is in progress.
        if(jumpStep == 0) sendPending = true;
        // Samples the slope at the car and the heading 32 units behind and 32 ahead; the heading
        // difference measures how much the road turns across the car.
        track.seek(distance);
        int slope = -track.slope;
        track.seek(distance - (64 >> 1));
        int angleBehind = track.heading;
        track.seek(distance + (64 >> 1));
        int angleAhead = track.heading;
        // Slope pushes speed up or down by 32*sin(slope)>>8 each tick before the clamp.
        int slopeAccel = (32 * track.sin(slope)) >> 8;
        speed += slopeAccel;
        int idx = (64 + slope) >> 3;
        int baseSpeed = speedTable[idx];
        int baseGear = gearTable[idx];
        // Example on flat road at speedLevel 8: max = 112*256>>7 = 224 and min = 92*256>>7 = 184.
        // Higher levels are capped at 256.
        int maxSpeed = (baseGear * (speedLevel * 32)) >> 7;
        if (maxSpeed > 256) maxSpeed = 256;
        int minSpeed = (baseSpeed * (speedLevel * 32)) >> 7;
        // While skidTimer is set, the lower bound is 0 instead of minSpeed.
        if (speed > maxSpeed) {
            speed = maxSpeed;
        } else if (skidTimer == 0) {
            if (speed < minSpeed) {
                speed = minSpeed;
            }
        } else if (speed < 0) {
            speed = 0;
        }


        int angDiff = angleBehind - angleAhead;
        forwardVel = (speed * track.cos(angDiff)) >> 8;
        lateralVel = (speed * track.sin(angDiff)) >> 8;
        jumpVel = track.sin(jumpAngle) >> 6;
        // Distance grows by forwardVel/8 per tick, so a forwardVel of 112 adds 14.
        distance += (forwardVel * 32) >> 8;
        lateral += (lateralVel * 32) >> 8;
        jumpHeight += jumpVel;
        // Highest place handed out so far; the next rival or player to finish gets highestRank+1.
        byte highestRank = 0;
        for(int i = 0; i < 4; i++){
            if(core.playerCharacters[i] > highestRank)
                highestRank = core.playerCharacters[i];
        }
        // Until the player finishes (or once the player already has a place), each unplaced rival
        // either claims the next place on reaching finishLine or keeps advancing; rank slots 1-3
        // belong to rivals 0-2.
        if(distance < finishLine || core.playerCharacters[0] != 0) {
            for(int i = 0; i < 4; i++){
                if(core.playerCharacters[i] > highestRank)
                    highestRank = core.playerCharacters[i];
            }
            if(rivalDistances[0] >= finishLine && core.playerCharacters[1] == 0){

                core.playerCharacters[1] = (byte)(highestRank+1);
            } else {
                rivalDistances[0] = rivalDistances[0] + rivalSpeeds[0];
            }
            for(int i = 0; i < 4; i++){
                if(core.playerCharacters[i] > highestRank)
                    highestRank = core.playerCharacters[i];
            }
            if(rivalDistances[1] >= finishLine && core.playerCharacters[2] == 0){

                core.playerCharacters[2] = (byte)(highestRank+1);
            } else {
                rivalDistances[1] = rivalDistances[1] + rivalSpeeds[1];
            }
            for(int i = 0; i < 4; i++){
                if(core.playerCharacters[i] > highestRank)
                    highestRank = core.playerCharacters[i];
            }
            if(rivalDistances[2] >= finishLine && core.playerCharacters[3] == 0){

                core.playerCharacters[3] = (byte)(highestRank+1);
            } else {
                rivalDistances[2] = rivalDistances[2] + rivalSpeeds[2];
            }
        } else {
            // The player takes the next place, and the remaining rivals are placed by current
            // distance. One unplaced rival gets 4, two get 3 and 4, three get 2 to 4. For example,
            // with rivals at 9000, 12000 and 8000, rival 1 gets 2, rival 0 gets 3 and rival 2 gets
            // 4.
            System.out.println("deciding ranks...");
            core.playerCharacters[0] = (byte)(highestRank+1);
            for(int i = 0; i < 4; i++){
                if(core.playerCharacters[i] > highestRank)
                    highestRank = core.playerCharacters[i];
            }
            if(core.playerCharacters[1] == 0
                    && core.playerCharacters[2] != 0 && core.playerCharacters[3] != 0){

                core.playerCharacters[1] = 4;
            } else if(core.playerCharacters[1] != 0
                    && core.playerCharacters[2] == 0 && core.playerCharacters[3] != 0){

                core.playerCharacters[2] = 4;
            } else if(core.playerCharacters[1] != 0
                    && core.playerCharacters[2] != 0 && core.playerCharacters[3] == 0){

                core.playerCharacters[3] = 4;
            } else if(core.playerCharacters[1] == 0
                    && core.playerCharacters[2] == 0 && core.playerCharacters[3] != 0){

                if(rivalDistances[0] >= rivalDistances[1]){
                    core.playerCharacters[2] = 4;
                    core.playerCharacters[1] = 3;
                } else {
                    core.playerCharacters[2] = 3;
                    core.playerCharacters[1] = 4;
                }
            } else if(core.playerCharacters[1] == 0
                    && core.playerCharacters[2] != 0 && core.playerCharacters[3] == 0){

                if(rivalDistances[0] >= rivalDistances[2]){
                    core.playerCharacters[3] = 4;
                    core.playerCharacters[1] = 3;
                } else {
                    core.playerCharacters[3] = 3;
                    core.playerCharacters[1] = 4;
                }
            } else if(core.playerCharacters[1] != 0
                    && core.playerCharacters[2] == 0 && core.playerCharacters[3] == 0){

                if(rivalDistances[1] >= rivalDistances[2]){
                    core.playerCharacters[2] = 3;
                    core.playerCharacters[3] = 4;
                } else {
                    core.playerCharacters[2] = 4;
                    core.playerCharacters[3] = 3;
                }
            } else if(core.playerCharacters[1] == 0
                    && core.playerCharacters[2] == 0 && core.playerCharacters[3] == 0){

                if(rivalDistances[0] >= rivalDistances[1] && rivalDistances[0] >= rivalDistances[2]){
                    core.playerCharacters[1] = 2;
                    if(rivalDistances[1] >= rivalDistances[2]){
                        core.playerCharacters[2] = 3;
                        core.playerCharacters[3] = 4;
                    } else {
                        core.playerCharacters[2] = 4;
                        core.playerCharacters[3] = 3;
                    }
                } else if(rivalDistances[0] >= rivalDistances[1] && rivalDistances[0] < rivalDistances[2]){
                    core.playerCharacters[3] = 2;
                    core.playerCharacters[1] = 3;
                    core.playerCharacters[2] = 4;
                } else if(rivalDistances[0] < rivalDistances[1] && rivalDistances[0] >= rivalDistances[2]){
                    core.playerCharacters[3] = 4;
                    core.playerCharacters[1] = 3;
                    core.playerCharacters[2] = 2;
                } else{
                    core.playerCharacters[1] = 4;
                    if(rivalDistances[1] >= rivalDistances[2]){
                        core.playerCharacters[2] = 2;
                        core.playerCharacters[3] = 3;
                    } else {
                        core.playerCharacters[2] = 3;
                        core.playerCharacters[3] = 2;
                    }
                }
            }
        }
        if (highestRank != 0) {
            System.out.println("SID : "+core.playerCharacters[0]+" MANNY: "+core.playerCharacters[1]+" DIEGO: "+core.playerCharacters[2]+" SCRAT: "+core.playerCharacters[3]);
        }
        // Landing clears all jump and hop state so the next jump starts from zero height.
        if (jumpHeight < 0) {
            jumpAngle = 0;
            jumping = false;
            hazardActive = false;
            jumpHeight = 0;
            jumpVel = 0;
            jumpStep = 0;
        }
        // Plays frames 0 to 4 of the sign popup, then clears it.
        if (signState == 1 || signState == 2){
            if(signFrame < 4)
                signFrame++;
            else{
                signState = 0;
                signFrame = 0;
            }
        }

        if (crashing) {
            // On the first crash tick the car switches to the spin sprite in mode 4 (run to the
            // last frame), and the steer flags are cleared.
            if (spinTicks == 0) {
                carAnimation[0] = 4;
                carAnimation[1] = 1;
                carAnimation[2] = 0;
                carAnimation[3] = 1;
                playerCar.setAnimation(spinSprite, 0);
                driftRight = false;
                driftLeft = false;
                centered = false;
                running = true;
                spinTicks++;
            }
            else if (spinTicks++ == 12) {
                // Reached 12 ticks after the crash starts; the car returns to the straight sprite.
                crashing = false;
                spinTicks = 0;
                carAnimation[0] = 4;
                // Frame delay falls with speed: 0 gives 5 ticks per frame, 128 gives 3 and 256
                // gives 1.
                carAnimation[1] = 1 + (4 - (speed >> 6));
                carAnimation[2] = 0;
                carAnimation[3] = 1;
                playerCar.setAnimation(straightSprite, 0);
            }
        }else {
            keys = canvas.latchInputState();
            // The left key uses leftSprite in mode 4 (frames forward) and sets driftRight; the
            // sign popup direction is set only if no popup is playing.
            if ((keys & 4) != 0) {
                carAnimation[1] = 1;
                if (centered || driftLeft) {
                    if (signState == 0)
                        signState = 1;
                    playerCar.setAnimation(leftSprite, 2);
                    carAnimation[0] = 4;
                    carAnimation[2] = 0;
                    carAnimation[3] = 1;
                }
                driftRight = true;
                driftLeft = false;
                centered = false;
                crashing = false;
                running = true;
            } else {
                keys = canvas.latchInputState();
                // The right key uses the same leftSprite but in mode 5 (frames backward) and sets
                // driftLeft.
                if ((keys & 8) != 0) {
                    carAnimation[1] = 1;
                    if (centered || driftRight) {
                        if (signState == 0)
                            signState = 2;
                        playerCar.setAnimation(leftSprite, 2);
                        carAnimation[0] = 5;
                        carAnimation[2] = 0;
                        carAnimation[3] = 1;
                    }
                    driftLeft = true;
                    driftRight = false;
                    centered = false;
                    crashing = false;
                    running = true;
                } else {
                    // With no key held, the drift unwinds one frame per tick until frame 2 is
                    // reached, and then the car snaps back to the straight sprite.
                    carAnimation[1] = 1 + (4 - (speed >> 6));
                    if (driftLeft) {
                        if (playerCar.frame == 2) {
                            if (signState == 0)
                                signState = 1;
                            playerCar.setAnimation(straightSprite, 0);
                            carAnimation[0] = 1;
                            carAnimation[2] = 0;
                            carAnimation[3] = 1;
                            driftLeft = false;
                            driftRight = false;
                            centered = true;
                            crashing = false;
                        } else
                            playerCar.frame++;
                    } else if (driftRight) {
                        if (playerCar.frame == 2) {
                            if (signState == 0)
                                signState = 2;
                            playerCar.setAnimation(straightSprite, 0);
                            carAnimation[0] = 1;
                            carAnimation[2] = 0;
                            carAnimation[3] = 1;
                            driftLeft = false;
                            driftRight = false;
                            centered = true;
                            crashing = false;
                        } else if (playerCar.frame > 0)
                            playerCar.frame--;
                    }
                    running = true;
                }
            }
        }
        // playerCar picks up the new position and height here, and renderFrame later relinks it by
        // this distance.
        carAnimation = advanceAnimation(carAnimation,playerCar);
        playerCar.distance = (distance);
        playerCar.lateral = (lateral);
        playerCar.height = (jumpHeight);
    }
    /**
     * Modes: 1 ping-pong between the first and last frame, 2 count up with wrap, 3 count down with
     * wrap, 4 stop at the last frame, 5 stop at frame 0. The frame moves when the counter reaches
     * the delay; with delay 3 it steps on the 4th call and then on every 3rd call. The same array
     * is updated in place and returned.
     */
    public int[] advanceAnimation(int[] state, Animation car) {
        if (state[0] == 0) return state;
        if (state[1] > 0 && state[2] >= state[1]) {
            state[2] = 0;
            switch(state[0]) {
                case 1:
                    if(car.frame == 0) state[3] = 1;
                    if(car.frame == car.sprite.frameCount-1) state[3] = -1;
                    car.frame += state[3];
                    break;
                case 2:
                    if (car.frame > car.sprite.frameCount-1)
                        car.frame = 0;
                    car.frame++;
                    break;
                case 3:
                    if (car.frame == 0) car.frame = car.sprite.frameCount-1;
                    car.frame--;
                    break;
                case 4:
                    if (car.frame < car.sprite.frameCount-1) car.frame++;
                    break;
                case 5:
                    if (car.frame > 0) car.frame--;
                    break;
                default:
                    break;
            }
        }

        state[2]++;
        return state;
    }

    /**
     * Each puff moves 8 units forward per tick and cycles through four frames; renderFrame relinks
     * the puffs at their new distances.
     */
    public void animatePuffs(){
        puffTick++;
        for(int i = 0; i < 5; i++){
            if(puffs[i] != null){
                puffs[i].distance += 8;
                puffs[i].sprite = puffSprites[puffTick & 3];
            }
        }
    }
    /**
     * steer compares this sprite with the wanted one and calls setAnimation only when they differ.
     */
    public Sprite carSprite;
    public boolean boostCrash = false;
    public boolean nearMiss;
    public int bounceState = 0;
    /**
     * Only one roadside object descends at a time: signReady is cleared while one is falling and
     * set again when it lands.
     */
    public boolean signReady = true;
    public int signIndex = 0;
    public int lastSignSegment = 0;
    public int signSegment = 0;
    public boolean resetFlag = true;
   /**
    * Screen y of the car, remembered while it is airborne, used to place the crash sprite relative
    * to the projected ground point.
    */
   public int skidY;
    /**
     * Clamps the car to the road edges, then tests the objects near the car; at most one switch
     * case runs per tick because each one returns.
     */
    public void checkHits(){
        // An edge hit sets skidTimer to 1 after steer has already run, so the next steer skips the
        // speed floor and this call then clears it.
        if (skidTimer != 0) skidTimer--;
        if(lateral > 56){
            lateral = 56;
            speed = 40;
            edgeHit = 0;
            skidTimer = 1;
        } else if(lateral < -56){
            lateral = -56;
            speed = 40;
            edgeHit = 0;
            skidTimer = 1;
        }
        if(distance < endDistance) {
            // Scanning starts 4 slots ahead, so no tests run once fewer than 4 objects remain
            // before the end sentinel.
            if (playerCar.index + 4 > segmentCount) return;
            if (segments[playerCar.index + 4] != null) {
                Animation closest = segments[playerCar.index + 4];
                // Walks next from 4 slots ahead toward the camera, checking up to 7 objects,
                // including any puffs spliced in.
                for (int i = 0; i < 7 && closest != null; i++, closest = closest.next) {
                    nearbyIndices[i] = closest.index;
                    if ((closest != playerCar)) {
                        // Boxes used: the car is 16 wide and 8 long, the object is 16 wide and 24
                        // long. This pickup is tested even while airborne and does not return, so
                        // the scan continues.
                        if (closest.sprite.frameIndex == 3) {
                            if (overlaps(lateral - 8, distance - (8 >> 1),
                                    lateral + 8, distance + (8 >> 1),
                                    closest.lateral - 8, closest.distance - 12,
                                    closest.lateral + 8, closest.distance + 12)) {
                                nearMiss = true;
                                // Countdown mode adds 5 s, e.g. 0:58 becomes 1:03; count-up mode
                                // subtracts 5 s, with a floor of 0:00.0. The object is then moved
                                // to lateral 1000, far outside the ±56 the car can reach, so it is
                                // collected once.
                                if(core.raceMode == 0){
                                    seconds = (seconds + pickupSeconds);
                                    if(seconds > 59){
                                        seconds -= 60;
                                        minutes = (minutes+1);
                                    }
                                } else{
                                    seconds = (seconds - pickupSeconds);
                                    if(seconds < 0){
                                        seconds += 60;
                                        minutes = (minutes-1);
                                    }
                                    if(minutes < 0){
                                        minutes = 0;
                                        seconds = 0;
                                        tenths = 0;
                                    }
                                }
                                closest.lateral = 1000;
                                crashCount = (crashCount+1);
                                sendEvent(153, closest.index);
                            }
                        } else if (!hazardActive && (!jumping || closest.sprite.frameIndex == 35
                                || closest.sprite.frameIndex == 22)
                                && overlaps(lateral - 8, distance - (8 >> 1),
                                lateral + 8, distance + (8 >> 1),
                                closest.lateral - 8, closest.distance - 12,
                                closest.lateral + 8, closest.distance + 12)) {
                            // Reached only when not hopping, and either on the ground or the
                            // object is 22 or 35, which also hit while airborne.
                            switch (closest.sprite.frameIndex) {
                                // Boost: a speedLevel below 5 jumps to 5, then each further boost
                                // adds one up to 8.
                                case 1:
                                    if (speedLevel < 5)
                                        speedLevel = 5;
                                    else if (speedLevel < 8)
                                        speedLevel = (speedLevel+1);
                                    sendEvent(158, closest.index);
                                    return;
                                // Slow-down: speedLevel drops by 2, with a minimum of 1.
                                case 2:
                                    speedLevel = (speedLevel - 2);
                                    if (speedLevel < 1)
                                        speedLevel = 1;
                                    sendEvent(155, closest.index);
                                    return;
                                case 3:
                                    if(core.raceMode == 0){
                                        seconds = (seconds + pickupSeconds);
                                        if(seconds > 59){
                                            seconds -= 60;
                                            minutes = (minutes+1);
                                        }
                                    } else{
                                        seconds = (seconds - pickupSeconds);
                                        if(seconds < 0){
                                            seconds += 60;
                                            minutes = (minutes-1);
                                        }
                                    }
                                    closest.lateral = 1000;
                                    crashCount = (crashCount+1);
                                    sendEvent(153, closest.index);
                                    return;
                                case 4:
                                case 5:
                                case 8:
                                case 9:
                                case 10:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                    // Crash: steer starts the 12-tick spin on its next call.
                                    crashing = true;
                                    speedLevel = 2;
                                    canvas.onSoundEvent(100);
                                    return;
                                case 11:
                                case 23:
                                    // Starts a hop with jumpStep 16; steer shows rightSprite while
                                    // it lasts.
                                    hazardActive = true;
                                    jumpStep = 16;
                                    sendEvent(156, closest.index);
                                    return;
                                case 22:
                                case 35:
                                    speedLevel = 1;
                                    // Lowers the car by 60 for this frame's drawing only; steer
                                    // rewrites height from jumpHeight on the next tick.
                                    playerCar.height = playerCar.height - 60;
                                    canvas.onSoundEvent(250);
                                    return;
                                case 24:
                                    crashing = true;
                                    speedLevel = 2;
                                    canvas.onSoundEvent(500);
                                    return;
                                case 36:
                                    crashing = true;
                                    speedLevel = 2;
                                    canvas.onSoundEvent(500);
                                    // The push goes 10 to the right when the obstacle came from
                                    // the left, otherwise 10 to the left; speedLevel ends at -2.
                                    if(turnRight && !dialogShown){
                                        lateral += 10;
                                    } else {
                                        lateral -= 10;
                                    }
                                    speedLevel = -speedLevel;
                                    return;
                                // Any other obstacle: the car bounces 6 away from the object's
                                // side, drops to speed 40, loses its speed floor for 2 ticks, and
                                // the sign popup shows on that side.
                                default:
                                    canvas.onSoundEvent(100);
                                    sendEvent(155, closest.index);
                                    if (lateral <= closest.lateral) {
                                        signState = 1;
                                        lateral = (lateral - 6);

                                    } else {
                                        signState = 2;
                                        lateral = (lateral + 6);

                                    }
                                    speed = 40;
                                    skidTimer = 2;
                                    return;
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Builds the camera at the player's distance and samples 10 road rows 64 units apart. It then
     * updates the far and near chain positions and relinks the player and the puffs; drawSky and
     * drawRoad depend on all of this.
     */
    public void renderFrame(){
       track.seek(distance);
        track.build(144, 128, 144, 0,
                -64,
                track.heading, track.slope - 14, -96, distance);
        track.layout();
       skyOffset = track.skyPan;
       skyHeight = track.horizon;
        int screenHeight  = canvas.screenHeight;

        for( int i = 0; i <= 9; i++ ){
            track.sample(i, 64);
           bandLefts[i] = track.bandLeft;
            bandRights[i] = track.bandRight;
           int  y = track.bandTop;
            bandTops[i] = y;
            // Keeps the running minimum of the row tops, which ends as skyBottom.
            if (y < screenHeight) {
                screenHeight = y;
            }
           bandClips[i] = screenHeight;
        }
       skyBottom = screenHeight;
       // The far edge is found from the cached index, so the search only moves a few slots per
       // frame.
       cameraSegment = findCar(track.farEdge,cameraSegment.index);
       playerSegment = findCar(track.nearEdge,playerSegment.index);
       // All movers are unlinked before any are reinserted, so findCar never lands on a stale link
       // of a mover that has moved since the last frame.
       unlinkCar(playerCar);
        for(int i = 0; i < puffs.length;i++){
            if(puffs[i] != null) unlinkCar(puffs[i]);
        }
        insertCar(playerCar);
        for(int i = 0; i < puffs.length;i++){
            if(puffs[i] != null) insertCar(puffs[i]);
        }
    }

    /**
     * Counts the clock one tenth per tick, down in countdown mode or up otherwise. Each whole
     * second also raises speedLevel by one up to 4.
     */
    public void tickTimer(){
        if(!timeUp){
            timeUpCount++;
            if(timeUpCount >= 80){
                timeUp = true;
            }
        }

        if (core.raceMode == 0) {
            // The post-decrement tests the old value, so 0:10.0 becomes 0:09.9, and 0:00.0 would
            // become -1:59.9; update stops the clock before that happens.
            if(tenths-- <= 0){
                if(speedLevel < 4) speedLevel++;
                tenths = 9;
                if(seconds-- <= 0){
                    seconds = 59;
                    minutes--;
                }
            }
        }
        else if(tenths++ >= 9){
            // The post-increment tests the old value: tenths 9 rolls to 0 and carries into
            // seconds, and 59 seconds rolls into minutes.
            if(speedLevel < 4) speedLevel++;
            tenths = 0;
            if(seconds++ >= 59){
                seconds = 0;
                minutes++;
            }
        }

    }

    /**
     * Draws the sky image twice for a seamless wrap, then fills above it with the horizon colour
     * and below it down to skyBottom with the road colour.
     */
    public void drawSky(){
        // Nothing to draw when the road reaches the top of the screen.
        if(skyBottom <= 0) return;
       canvas.setViewport(0, 0,  canvas.screenWidth,skyBottom);
        // Wraps the pan into the screen width; a second copy is drawn one image width to the side
        // the first copy leaves uncovered.
        int offset = skyOffset % ( canvas.screenWidth-1);
        skySprite.draw(offset, skyHeight, 0, 0);


        if(offset < 0){
            skySprite.draw(offset+skySprite.frameWidth, skyHeight, 0, 0);
        } else {
            skySprite.draw(offset-skySprite.frameWidth, skyHeight, 0, 0);
        }
        canvas.applyClip();
        if(skyHeight > 0) {
           canvas.graphics.setColor(horizonColor);
           canvas.graphics.fillRect(0,0, canvas.screenWidth,skyHeight);
        }
        // Fills any gap between the bottom of the sky image and the road.
        int afterSkyY = skyHeight+skySprite.frameHeight;
        if(afterSkyY < skyBottom) {

                canvas.graphics.setColor(roadColor);
               canvas.graphics.fillRect(0,afterSkyY, canvas.screenWidth,skyBottom-afterSkyY);

        }
    }
    /**
     * Fills the road colour below the sky, then paints the bands from far to near. For each band
     * it draws the quad, the finish line if it falls inside, and every chain object whose distance
     * falls in it, so nearer things are painted over farther ones.
     */
    public void drawRoad() {
       canvas.setViewport(0, 0, canvas.screenWidth, canvas.screenHeight);

                canvas.graphics.setColor(roadColor);
       canvas.graphics.fillRect(0,skyBottom, canvas.screenWidth, canvas.screenHeight - skyBottom);
                Animation segment = cameraSegment;

                int segWidth = track.farEdge;
                // Skips objects beyond the visible far edge.
                while (segment.distance >= segWidth)
                    segment = segment.next;

                for (int i = 8; i >= 0; --i) {
                    // Band i covers distances from segWidth up to segWidth+64.
                    segWidth -= 64;
           // Clipping to bandClips[i] hides anything lower on screen than a nearer rise.
           canvas. setViewport(0,0, canvas.screenWidth, bandClips[i]);
           // The road quads are painted in the level's skyColors entry, not in roadColor.
           fillColor = skyColor;
                    drawQuad(bandLefts[i + 1], bandRights[i + 1], bandLefts[i], bandRights[i], bandTops[i + 1], bandTops[i]);
                    // finish line across the road
                    if ((segWidth + 64 >= finishLine )
                        && segWidth <= finishLine) {
                    // The line is projected at the ends of lateral ±64 and drawn flat at the left
                    // end's y.
                    track.project( finishLine, -laneHalfWidth, 0);
                        int startX = track.screenX;
                        int startY = track.screenY;
                    track.project( finishLine, laneHalfWidth, 0);
                        int endX = track.screenX;
               canvas.graphics.setColor(0xFF0000);
               canvas.graphics.drawLine(startX, startY, endX, startY);
                    }
                    while (segment.distance >= segWidth) {
                // isVisible leaves the object's screen position in track.screenX and screenY,
                // which the drawing below uses.
                if (track.isVisible(segment.distance, segment.lateral, segment.height)) {
                            segment.setPosition(track.screenX, track.screenY);
                            if (segment == playerCar) {
                                if (crashing) {
                                    crashSprite.draw(track.screenX, skidY+(skidY - track.screenY) / 3 - 10, 0, 0);
                                    System.out.print("sid crashed");
                                }
                                // While airborne, the car's screen y is saved, then the same point
                                // is reprojected at height 0 to draw the ground mark; the crash
                                // sprite goes one third of the height gap below the saved y.
                                if (jumping || hazardActive) {
                                    skidY = track.screenY;
                                    track.project(segment.distance, segment.lateral, 0);
                                    if (core.cupIndex==1) {
                                        skidSpriteB.draw(track.screenX - 4, track.screenY, 0 , 0);
                                    } else  {
                                        skidSpriteA.draw(track.screenX - 4, track.screenY, 0 , 0);
                                    }
                                    if(resetFlag) {
                                    }
                                    if (!crashing) {
                                        crashSprite.draw(track.screenX - 4, skidY + (skidY - track.screenY) / 3, 0, 0);
                                    }
                                }

                                if (!jumping && !hazardActive && !driftRight && !driftLeft && !crashing) {
                                    resetFlag = true;
                                    running = true;
                                }

                                // The popup position is fixed on frame 0, beside the car on the
                                // right for state 1 or on the left, mirrored, for state 2, and it
                                // stays there while frames 1 to 4 play.
                                if (signState == 1) {
                                    if (signFrame == 0) {
                                        signX = track.screenX + (segment.sprite.frameWidth/2);
                                        signY = track.screenY - (segment.sprite.frameHeight/2) - 5;
                                    }
                                    signSprite.draw(signX-6, signY, signFrame, 0);
                                } else if (signState == 2) {
                                    if (signFrame == 0) {
                                        signX = track.screenX - (segment.sprite.frameWidth/2) - signSprite.frameWidth;
                                        signY = track.screenY - (segment.sprite.frameHeight/2) - 5;
                                    }
                                    signSprite.draw(signX+6, signY, signFrame, 1);
                                }
                            } else if (segment.sprite.frameIndex == 24) {
                                // The first one seen starts at height screenHeight and lateral
                                // screenWidth/4, then drops 16 per frame; on a 208-pixel screen it
                                // lands after 13 frames and switches to roadsideSpriteB frame
                                // signIndex.
                                signSegment = segment.index;
                                if (signReady) {
                                    segment.setAnimation(roadsideSpriteA, 0);
                                    segment.setFrameIndex(0);
                                    segment.height =  canvas.screenHeight;
                                    segment.lateral =  canvas.screenWidth/4;
                                    signReady = false;
                                }
                                else
                                {
                                    segment.height = segment.height - stepSize;
                                   if (segment.height <=0) {
                                        segment.setAnimation(roadsideSpriteB, signIndex);
                                        segment.setFrameIndex(signIndex);
                                        signReady = true;
                                        signIndex++;
                                        lastSignSegment = segment.index;
                                            }
                                        }
                                    } else if (segment.sprite.frameIndex == 36) {
                                // The ±100000 placeholder from loadLevel sets the side of entry
                                // and moves the object to ±384; after that it moves 20 toward the
                                // other side each frame, and the bounce frame toggles only when it
                                // came from the left.
                                segment.setAnimation(bumpSprite, 0);
                                segment.setFrameIndex(bounceState);
                                if(segment.lateral == -100000 ) {
                                    turnRight = true;
                                    segment.lateral = -384;
                                } else if(segment.lateral == 100000){
                                    turnRight = false;
                                    segment.lateral = 384;
                                } else if(turnRight){
                                    if(bounceState == 0){
                                        bounceState = 1;
                                    } else{
                                        bounceState = 0;
                                    }

                                    segment.lateral = segment.lateral + 20;
                                } else {
                                    segment.lateral = segment.lateral - 20;
                                }
                            }  else {
                                // Ordinary objects pick their frame from the projected scale, so
                                // they grow as they approach.
                                segment.setFrameIndex(track.scale);
                            }

                            // Uses a margin of 9 where updateChaser uses 10, so the car starts
                            // crashing one step before the caught sequence begins.
                            if(chaserToGo <= playerToGo - 9 ){
                                crashing = true;
                            }
                    segment.draw();
                        }
                segment = segment.next;
                    }
                }
    }

    /**
     * Fills the trapezoid between two road rows as two triangles. Nothing is drawn when the far
     * row lies below the near one on screen, which is the case behind a crest. The 0xff000000
     * alpha makes the ARGB colour opaque for DirectGraphics.
     */
    public void drawQuad(int left, int right, int left2, int right2, int y, int y2){
       DirectGraphics gr = DirectUtils.getDirectGraphics(canvas.graphics);
        if(y <= y2) {
            gr.fillTriangle(left, y, right, y, right2, y2, 0xff000000 | fillColor);
            gr.fillTriangle(left, y, left2, y2, right2, y2, 0xff000000 | fillColor);
        }
    }
    public boolean outOfTime = false;
    public int warnCount = 0;
    public boolean dialogShown = false;
    public boolean warnShown = false;
    public boolean playerDown = false;
    /**
     * Moves the chaser and converts both positions to the remaining fraction of endDistance in
     * 1/256 steps. It then draws either the caught sequence (returns -1 until 40 frames pass, then
     * 38) or the row of wheels rising near the bottom of the screen (returns 1).
     */
    public int updateChaser(){
        if (core.state != 46 && core.state != 47 && !outOfTime) {
            if (startDelay == 0) {
                // The shift by 8 cancels the multiply by 256, so this adds
                // chaserSpeeds[levelIndex] each frame.
                chaserDistance += ((256 * chaserSpeeds[levelIndex]) >> 8);
            } else {
                startDelay--;
            }
            // Example: distance 8000 gives 256-128 = 128; a chaser at 4800 gives 256-76 = 180.
            playerToGo = 256 - (((distance << 8) / endDistance));
            chaserToGo = 256 - (((chaserDistance << 8) / endDistance));
        }
        // True when the chaser's remaining fraction is at least 10/256 below the player's, i.e.
        // about 625 units ahead.
        if(chaserToGo <= playerToGo - 10){
            playerDown = true;
            int yOffset = hudMargin;
            hitCount+=4;

            int yGroundAdjust = groundSprite.frameHeight + (playerToGo - chaserToGo);
            // hitCount grows 4 per frame, so the row and the white fill below it climb the screen.
            int wheelY = canvas.screenHeight - yOffset - yGroundAdjust - hitCount;
            wheelSprites[0].draw(0, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[1].draw(32, wheelY, (frameCount+1 & 1)
                    , 0);
            wheelSprites[2].draw(64, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[3].draw(96, wheelY, (frameCount + 1& 1)
                    , 0);
            wheelSprites[0].draw(100, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[1].draw(132, wheelY, (frameCount+1 & 1)
                    , 0);
            wheelSprites[2].draw(164, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[3].draw(196, wheelY, (frameCount+1 & 1)
                    , 0);
            canvas.graphics.setColor(-1);
            canvas.applyClip();
            int yCamDown = groundSprite.frameHeight + (playerToGo - chaserToGo) -wheelSprites[0].frameHeight;
            canvas.graphics.fillRect(0, canvas.screenHeight-yOffset-yCamDown-hitCount, canvas.screenWidth,
                    canvas.screenHeight+yOffset-groundSprite.frameHeight);
               System.out.println("y val. "+(canvas.screenHeight-yOffset-yCamDown-hitCount));
           if(playerDown) {
               int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0)+2)) >> 2;
               canvas.drawTextAligned(crashText, 0,true,  0,false, offsetY);
               // bonusCount counts frames of this sequence: speedLevel drops for the first 9
               // frames, the badge appears from the third, and results follow after frame 40.
               if(bonusCount > 1) {
                passBadge.draw(playerCar.posX - 10, playerCar.posY - 15, 0, 0);
               }
                bonusCount++;
               if(bonusCount < 10) speedLevel--;
           }
           if(bonusCount > 40){
               showResults();
               return 38;
           }
           return -1;
        }
        int yGroundAdjust = groundSprite.frameHeight + (playerToGo - chaserToGo);
        // The row is drawn while the gap is under 16, which includes a chaser far behind. For
        // example, with a 20-pixel ground image, blinkCount 20 and a gap of -72, wheelY is
        // screenHeight+32, below the screen; a gap of 5 puts it at screenHeight-45.
        if((playerToGo - chaserToGo) < 16){
            // During the intro the row rises one pixel every other frame, up to 20; after the
            // intro it stays at 20.
            if(introTicks < 60) {
                if(blinkPhase) {
                    blinkCount++;
                    blinkPhase = false;
                } else {
                    blinkPhase = true;
                }
                if(blinkCount > 20)  blinkCount = 20;
            } else {
                blinkCount = 20;
            }

            int wheelY = canvas.screenHeight - blinkCount - yGroundAdjust;
            wheelSprites[0].draw(0, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[1].draw(32, wheelY, (frameCount+1 & 1)
                    , 0);
            wheelSprites[2].draw(64, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[3].draw(96, wheelY, (frameCount + 1& 1)
                    , 0);
            wheelSprites[0].draw(100, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[1].draw(132, wheelY, (frameCount+1 & 1)
                    , 0);
            wheelSprites[2].draw(164, wheelY, (frameCount & 1)
                    , 0);
            wheelSprites[3].draw(196, wheelY, (frameCount+1 & 1)
                    , 0);
            canvas.graphics.setColor(-1);
            canvas.applyClip();
            int yCamDown = groundSprite.frameHeight + (playerToGo - chaserToGo) -wheelSprites[0].frameHeight;
            canvas.graphics.fillRect(0, canvas.screenHeight-blinkCount-yCamDown, canvas.screenWidth,
                    canvas.screenHeight+blinkCount-groundSprite.frameHeight);
        }
        return 1;
    }

    /**
     * Inclusive box test, so touching edges count: a car box from -8 to 8 and an object box from 8
     * to 24 overlap.
     */
    public boolean overlaps(int left, int top, int right, int bottom,
                            int otherLeft, int otherTop, int otherRight, int otherBottom) {
        if (top <= otherBottom && bottom >= otherTop && left <= otherRight && right >= otherLeft) {
            return true;
        }
        return false;
    }

    /**
     * Draws the near-miss text, the speed bar, the clock, the collected/total counter, the
     * vertical progress bar with the chaser and rival markers, and the intro countdown.
     */
    public void drawHud() {
        if (nearMiss && !playerDown) {
            int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0) + 2)) >> 3;
           canvas.drawTextAligned(nearMissText, 0,true,  0,false, offsetY + (canvas.getTextHeight(0) + 4));
            nearMissTimer++;
            // The near-miss text stays up for 20 frames.
            if (nearMissTimer > 20) {
                nearMiss = false;
                nearMissTimer = 0;
            }
        }
        groundSprite.draw(0, canvas.screenHeight - groundSprite.frameHeight, 0, 0);
        // speed bar is clipped to the current speed
        canvas.setViewport(0, canvas.screenHeight - groundSprite.frameHeight,
                (speed * dashSprite.frameWidth >> 8) + 10, dashSprite.frameHeight);
        // With speed 128 and a 100-pixel dash image, the clip is 128*100>>8+10 = 60 pixels wide,
        // so only that part of the bar shows.
        dashSprite.draw(0, canvas.screenHeight - dashSprite.frameHeight, 0, 0);
        canvas.setViewport(0, 0, canvas.screenWidth, canvas.screenHeight);
        timerSprite.draw(0, 0, 0, 0);
        int textY = (timerSprite.frameHeight >> 1) - (canvas.getTextHeight(0) >> 1);
        if (minutes < 10) {
            canvas.drawText("0" + minutes + ":", timerSprite.frameWidth + 4, textY, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            canvas.drawText("" + minutes, timerSprite.frameWidth + 4, textY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (seconds < 10) {
            canvas.drawText("0" + seconds + ".", timerSprite.frameWidth + 4 + 21, textY, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            canvas.drawText("" + seconds + ".", timerSprite.frameWidth + 4 + 21, textY, Graphics.TOP | Graphics.LEFT, 0);
        }
        // Tenths is always a single digit, so it always gets one leading zero.
        canvas.drawText("0" + tenths, timerSprite.frameWidth + 4 + 42, textY, Graphics.TOP | Graphics.LEFT, 0);
        int counterX = canvas.screenWidth - (35 + counterSprite.frameWidth + 3);
        counterSprite.draw(counterX, 0, 0, 0);
        int countTextX = counterX + (counterSprite.frameWidth + 3);
        if (crashCount < 10) {
            canvas.drawText("0" + crashCount + "/", countTextX, textY, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            canvas.drawText("" + crashCount + "/", countTextX, textY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (passCount < 10) {
            canvas.drawText("0" + passCount, countTextX + 21, textY, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            canvas.drawText("" + passCount, countTextX + 21, textY, Graphics.TOP | Graphics.LEFT, 0);
        }
        int barTop = timerSprite.frameHeight + 4;
        int barHeight = canvas.screenHeight - (groundSprite.frameHeight + barTop);
        // Measured against finishLine: at distance 7800 the mark is 128/256 of the bar, and the
        // filled part below it grows as the player advances.
        int playerMark = barHeight * (256 - (distance << 8) / finishLine) >> 8;
        // The chaser mark uses chaserToGo, which is measured against endDistance rather than
        // finishLine.
        int chaserMark = barHeight * chaserToGo >> 8;
        if (playerMark < 0) {
            playerMark = 0;
        }
        if (chaserMark < 0) {
            chaserMark = 0;
        }
        canvas.applyClip();
        canvas.graphics.setColor(0);
        canvas.graphics.fillRect(canvas.screenWidth - 12, barTop, 6, barHeight);
        canvas.graphics.setColor(3717883);
        canvas.graphics.fillRect(canvas.screenWidth - 12, barTop + playerMark, 6, barHeight - playerMark);
        // When the chaser mark is within 2 pixels of the player mark, or above it, the red bar
        // flashes: red on 2 of every 5 frames, black on the other 3, and the time-up text can
        // appear on the black frames.
        if (chaserMark - playerMark < 2) {
            if (canvas.frameCounter % 5 != 0 && canvas.frameCounter % 5 != 1 && canvas.frameCounter % 5 != 2) {
                canvas.graphics.setColor(0xFF0000);
                canvas.graphics.fillRect(canvas.screenWidth - 12, barTop + chaserMark, 6, barHeight - chaserMark);
            } else {
                canvas.graphics.setColor(0);
                canvas.graphics.fillRect(canvas.screenWidth - 12, barTop + chaserMark, 6, barHeight - chaserMark);
                if (timeUp && !playerDown && !outOfTime) {
                    int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0) + 2)) >> 2;
                    canvas.drawTextAligned(timeUpText, 0, true, 0, false, offsetY);
                    if (canvas.frameCounter % 5 == 0 && !warnShown && !dialogShown) {
                        sendEvent(154, seconds);
                    }
                }
            }
        } else {
            canvas.graphics.setColor(0xFF0000);
            canvas.graphics.fillRect(canvas.screenWidth - 12, barTop + chaserMark, 6, barHeight - chaserMark);
        }
        // Rival markers use the same scale as the player mark and are clamped to the top once the
        // rival passes finishLine.
        int mannyMark = 256 - (rivalDistances[0] << 8) / finishLine;
        if (mannyMark < 0) {
            mannyMark = 0;
        }
        rivalMarker1.draw(canvas.screenWidth - 9 - rivalMarker1.frameWidth / 2,
                barTop + (barHeight * mannyMark >> 8) - rivalMarker1.frameHeight / 2, 0, 0);
        int diegoMark = 256 - (rivalDistances[1] << 8) / finishLine;
        if (diegoMark < 0) {
            diegoMark = 0;
        }
        rivalMarker2.draw(canvas.screenWidth - 9 - rivalMarker2.frameWidth / 2,
                barTop + (barHeight * diegoMark >> 8) - rivalMarker2.frameHeight / 2, 0, 0);
        int scratMark = 256 - (rivalDistances[2] << 8) / finishLine;
        if (scratMark < 0) {
            scratMark = 0;
        }
        rivalMarker3.draw(canvas.screenWidth - 9 - rivalMarker3.frameWidth / 2,
                barTop + (barHeight * scratMark >> 8) - rivalMarker3.frameHeight / 2, 0, 0);
        // The intro runs for 60 frames: the cup and track names for frames 0-19, then countdown
        // images 0 to 3 every 10 frames, each with sound 154 and the values 3, 2, 1, 0. sendEvent
        // keeps each sound to one play.
        if (introTicks < 60 && core.state != 46 && core.state != 47) {
            introTicks++;
            if (countdownSprite != null) {
                if (introTicks < 20) {
                    int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0) + 2)) >> 1;
                    canvas.drawTextAligned(readyText, 0, true, 0, false, offsetY);
                    canvas.drawTextAligned(goText, 0, true, 0, false, offsetY + canvas.getTextHeight(0) + 2);
                    // In countdown mode, the intro records this level as unlocked and asks core to
                    // save.
                    if (core.raceMode == 0) {
                        core.unlockedLevel = levelIndex;
                        core.requiresSave = true;
                    }
                } else if (introTicks < 30) {
                    countdownSprite.draw(canvas.screenWidth - countdownSprite.frameWidth >> 1,
                            canvas.screenHeight - countdownSprite.frameHeight >> 1, 0, 0);
                    sendEvent(154, 3);
                } else if (introTicks < 40) {
                    countdownSprite.draw(canvas.screenWidth - countdownSprite.frameWidth >> 1,
                            canvas.screenHeight - countdownSprite.frameHeight >> 1, 1, 0);
                    sendEvent(154, 2);
                } else if (introTicks < 50) {
                    countdownSprite.draw(canvas.screenWidth - countdownSprite.frameWidth >> 1,
                            canvas.screenHeight - countdownSprite.frameHeight >> 1, 2, 0);
                    sendEvent(154, 1);
                } else {
                    countdownSprite.draw(canvas.screenWidth - countdownSprite.frameWidth >> 1,
                            canvas.screenHeight - countdownSprite.frameHeight >> 1, 3, 0);
                    sendEvent(154, 0);
                }
            } else if (introTicks < 20) {
                int offsetY = (canvas.screenHeight - (canvas.getTextHeight(0) + 2)) >> 1;
                canvas.drawTextAligned(readyText, 0, true, 0, false, offsetY);
                canvas.drawTextAligned(goText, 0, true, 0, false, offsetY + canvas.getTextHeight(0) + 2);
            } else if (introTicks < 30 || introTicks < 40 || introTicks < 50) {
            }
        }
    }

    public int playerToGo;
    public int startDelay;
    public int chaserToGo;
    private int totalPoints;
    /**
     * Per-level time limits in seconds for countdown mode.
     */
    public final int[] timeLimits = { 30, 30, 30, 35,30, 36 };
    /**
     * Seconds that a time pickup adds in countdown mode or removes in count-up mode.
     */
    public final int pickupSeconds = 5;
    /**
     * Rivals are placed and the clock stops at finishLine; the race result is taken once the
     * player passes endDistance.
     */
    public final int finishLine = 15600;
    public final int endDistance = 16000;
    public final int zeroOffset = 0;
    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;

    public byte[] rankBytes = new byte[4];
    public int levelIndex;
    /**
     * Indexed by levelIndex/2 and used as the road quad colour in drawRoad.
     */
    public final int[] skyColors = {0xffffff, 0x17B254, 0xffffff};
    /**
     * Indexed by levelIndex/2 for both groundColor and roadColor.
     */
    public final int[] groundColors = {0xF9C195, 0x8ee1ff, 0xd7dffb};
    public int[] rivalOffsets = new int[4];
    public int[] rivalLanes = new int[4];
    public boolean onIntro = true;
    private int blinkCount;
    private boolean blinkPhase;
    public boolean isGating = false;
    public boolean resetReady = true;
    public int nearMissTimer = 0;
    public int hitCount = 0;
    public int bonusCount = 0;
    public int lastSound = -1;
    public int lastSoundParam = -1;
    public final int screenLimit = 239;
    public final int[] emptyList = new int[0];

    /**
     * findCar returns the node at or beyond the car's distance whose next lies below it, so
     * splicing the car after that node keeps the chain in far-to-near order. The car records that
     * node's slot for unlinkCar.
     */
    public void insertCar( Animation car){
        Animation p = findCar(car.distance,playerCar.index);
        car.next = p.next;
        p.next = car;
        car.index = p.index;
    }
    public void unlinkCar( Animation car){
       // Restores the static link of the slot the car was spliced after, which drops every mover
       // spliced at that slot at once.
       segments[car.index].next = segments[car.index-1];
    }

    /**
     * Returns the chain node nearest to segWidth that lies at or beyond it. Example: with
     * distances 100, 260 and 420 and segWidth 300, the index settles on 420; its next (260) is
     * below 300, so 420 is returned. The sentinels stop both scans.
     */
    public Animation findCar(int segWidth, int s){
        // Scans forward to the first slot at or beyond segWidth; otherwise it scans back past
        // every slot at or beyond it and then steps forward one.
        if(segments[s].distance < segWidth) {
            while(segments[s].distance < segWidth) s++;
        } else {
            while(segments[s].distance >= segWidth) s--;
            s++;
        }
        Animation p = segments[s];
        // Follows spliced movers that still lie at or beyond segWidth.
        while (p.next.distance >= segWidth)
            p = p.next;
        return p;
    }

    // plays a sound only when it differs from the last request
    public void sendEvent(int sound, int param) {
        // The sound and value are compared as a pair, so a countdown plays again when only the
        // value changes, while a request repeated every frame plays once.
        if (sound != lastSound || param != lastSoundParam) {
            canvas.playSound(sound);
        }
        lastSound = sound;
        lastSoundParam = param;
    }

    /**
     * Builds the results after a catch or a timeout. Rivals are ranked by distance: the winner
     * gains 1000, the middle rival 750 and the last 500. For example, 9000, 12000, 8000 puts rival
     * 1 first, rival 0 second and rival 2 last. The player's row adds core.bonusPoints.
     */
    private void showResults() {
        if (!playerDown && !outOfTime) {
            System.out.println("error, he aint dead....");
        } else {
            int mannyZ = rivalDistances[0];
            int diegoZ = rivalDistances[1];
            int scratZ = rivalDistances[2];
            System.out.println("mannyZ="+mannyZ+" diegoZ="+diegoZ+" scratZ="+scratZ);
            // Any tie moves rival 0 up 10 and rival 1 down 10; for example, 9000, 9000, 8000
            // becomes 9010, 8990, 8000.
            if ((mannyZ == diegoZ) || (mannyZ == scratZ)
                    || (diegoZ == scratZ)) {
                mannyZ += 10;
                diegoZ -= 10;
            }

            StringBuffer firstPlace = new StringBuffer("DUMMY1");
            StringBuffer secondPlace = new StringBuffer("DUMMY2");
            StringBuffer thirdPlace = new StringBuffer("DUMMY3");
            int firstPoints = 0;
            int secondPoints = 0;
            int thirdPoints = 0;
            if ((mannyZ > diegoZ) && (mannyZ > scratZ)) {
                firstPlace = new StringBuffer ("MANNY");
                this.core.playerScores[1] += 1000;
                firstPoints = this.core.playerScores[1];
            }
            if ((diegoZ > mannyZ) && (diegoZ > scratZ)) {
                firstPlace = new StringBuffer ("DIEGO");
                this.core.playerScores[2] += 1000;
                firstPoints = this.core.playerScores[2];
            }
            if ((scratZ > mannyZ) && (scratZ > diegoZ)) {
                firstPlace = new StringBuffer ("SCRAT");
                this.core.playerScores[3] += 1000;
                firstPoints = this.core.playerScores[3];
            }
            if((mannyZ < diegoZ) && (mannyZ < scratZ)) {
                thirdPlace = new StringBuffer ("MANNY");
               this.core.playerScores[1] += 500;
               thirdPoints = this.core.playerScores[1];
            }
            if((diegoZ < mannyZ) && (diegoZ < scratZ)) {
                thirdPlace =  new StringBuffer ("DIEGO");
               this.core.playerScores[2] += 500;
               thirdPoints = this.core.playerScores[2];
            }
            if((scratZ < mannyZ) && (scratZ < diegoZ)) {
                thirdPlace = new StringBuffer ("SCRAT");
               this.core.playerScores[3] += 500;
               thirdPoints = this.core.playerScores[3];
            }
            // The middle place goes to whichever rival is neither first nor last.
            if ((firstPlace.toString().equals("MANNY")) && (thirdPlace.toString().equals("DIEGO"))
                    || (firstPlace.toString().equals("DIEGO")) && (thirdPlace.toString().equals("MANNY"))) {
                secondPlace = new StringBuffer ("SCRAT");
               this.core.playerScores[3] += 750;
               secondPoints = this.core.playerScores[3];
            }
            else if ((firstPlace.toString().equals("MANNY")) && (thirdPlace.toString().equals("SCRAT"))
                    || (firstPlace.toString().equals("SCRAT")) && (thirdPlace.toString().equals("MANNY"))) {
                secondPlace = new StringBuffer ("DIEGO");
               this.core.playerScores[2] += 750;
               secondPoints = this.core.playerScores[2];
            }

            else if ((firstPlace.toString().equals("DIEGO")) && (thirdPlace.toString().equals("SCRAT"))
                    || (firstPlace.toString().equals("SCRAT")) && (thirdPlace.toString().equals("DIEGO"))) {
                secondPlace = new StringBuffer ("MANNY");
               this.core.playerScores[1] += 750;
               secondPoints = this.core.playerScores[1];
            }
            System.out.println("t "+firstPlace+" m "+secondPlace+" b "+thirdPlace);
            if(core == null) System.out.println("game is null");
            core.playerScores[0] += core.bonusPoints;

            // Rows 1-3 hold the rivals in finishing order and row 4 the player; column 1 is the
            // name and column 2 the running score.
            core.resultTable = new StringBuffer[4 + 1][3];
            core.resultTable[1][1] = firstPlace;
                core.resultTable[1][2] = new StringBuffer(""+firstPoints);

            core.resultTable[2][1] = secondPlace;
                core.resultTable[2][2] = new StringBuffer(""+secondPoints);

            core.resultTable[3][1] = thirdPlace;
                core.resultTable[3][2] = new StringBuffer(""+thirdPoints);
            core.resultTable[4][1] = new StringBuffer("SID");
                core.resultTable[4][2] = new StringBuffer(""+ core.playerScores[0]);
        }
    }


}

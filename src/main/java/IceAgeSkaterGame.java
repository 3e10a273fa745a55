/*
 * Runs the game's front end as a state machine that advances one frame per call. update runs once
 * per frame: it applies the nextState requested on the previous call, with entering true for that
 * first frame, then runs the handler for the current state, which draws its screen, reads
 * super.lastAction and may set nextState again. Menus go through showMenu, updateMenu and
 * hideMenu, while the other screens draw themselves and call reloadImages when they leave, so the
 * next screen loads its own resources on entering. High scores and best times live in flat int
 * arrays of four-int entries, loaded from and saved to the record store by loadScores and
 * saveScores in one fixed field order. A RoadRacer created on entering state 3 runs each race and
 * returns the next state; hideNotify and showNotify pause and resume it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Subclass of GameScreen whose inherited graphics, screen size, frame counter, key state and
 * resource helpers (getSprite, loadString, drawText and the rest) it uses throughout; every screen
 * method shares its state through the instance fields below across frames.
 */
public final class IceAgeSkaterGame extends GameScreen
{

    /* Internal colors */
    private static final int COL_BLACK                   = 0;
    private static final int COL_WHITE                   = 0x00ffffff;
    /**
     * Used for the red strike lines in showDialog and the cursor lines in enterNameScreen.
     */
    private static final int COL_RED_TEXT                = 0x00FF0000;       /* red - menu selected*/

    /**
     * Mode keys for setFontMode; any other value selects no font.
     */
    private static final int FONT_BIG       = -2;
    private static final int FONT_SMALL     = -1;

    /**
     * Result fields of setFontMode.
     */
    public static Font font;
    public static int fontColor;

    /**
     * Result of setGlyph: the sheet cell of the last mapped character, left untouched for
     * unsupported font ids.
     */
    public static int glyphCol;
    public static int glyphRow;

    /**
     * Both mode keys pick the same small plain proportional system font and differ only in colour:
     * FONT_BIG gives black and FONT_SMALL white. Any other value sets font to null and the colour
     * to black, so a caller reading font after an unknown mode gets null.
     */
    public static void setFontMode(int fontMode)
    {
        switch(fontMode)
        {
        case FONT_BIG:
            font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            fontColor = COL_BLACK;
            break;

        case FONT_SMALL:
            font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            fontColor = COL_WHITE;
            break;

        default:
            font = null;
            fontColor = COL_BLACK;
            break;
        }

    }

    /**
     * Maps a font id to its sprite id by a fixed offset of 73, so font 0 is sprite 73 and font 1
     * is sprite 74.
     */
    public static int fontSpriteId(int fontId) {
        return 25 + 48 + fontId;
    }

    /**
     * Turns a character code into a column and row of a 32-column glyph sheet for fonts 0 and 1;
     * other font ids leave glyphCol and glyphRow as they were. For example 0x41 gives column 1 and
     * row 2, which the first shift turns into row 1.
     */
    public static void setGlyph( int ch, int fontId ) {

        switch( fontId )
        {
            case 0:
            case 1:
            {
                // map the character code to a column and row of the glyph sheet
                int col = ch & 0x1F;
                // Each sheet row covers 32 codes, so the low five bits give the column and the
                // remaining bits the row.
                int row = ch >> 5;

                // Codes from 0x20 up move one row up, so 0x20 to 0x3F share row 0 with 0x00 to
                // 0x1F.
                if( row >= 1 ) row--;

                // Codes from 0xC0 up lose two more rows (0xE9: row 7, then 6, then 4). The two
                // special codes reach the else-if because their row is 4 after the first shift,
                // and they are placed in fixed cells instead of their computed ones.
                if( row >= 5 )  row -= 2;
                else if( ch == 0x000000A1 ) { row = 3; col = 23; }
                else if( ch == 0x000000BF ) { row = 4; col = 23; }

                glyphCol = col;
                glyphRow = row;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sprites 80 and 75, loaded by showMenu and drawn by selectable menus as backdrop and header;
     * hideMenu frees them only when asked.
     */
    private Sprite titleImage;
    private Sprite logoImage;
    /**
     * String ids for the soft key labels, or -1 for no label.
     */
    private int leftLabelId;
    private int rightLabelId;
    /**
     * Rows of the menu being shown.
     */
    private String items[];
    /**
     * True for selectable menus with a moving highlight and on/off labels; false for text pages,
     * where up and down scroll the view instead.
     */
    private boolean toggleMode;

    /**
     * selectedIndex is the highlighted row; savedIndex is the row to highlight the next time a
     * selectable menu opens, used once by showMenu.
     */
    private int selectedIndex;
    private int savedIndex;
    /**
     * Menu rows are placed from one pixel below this y.
     */
    private int titleRow;

    /**
     * Number of rows that fit between titleRow and the status area, capped at the item count;
     * firstRowY is the y of the first visible row, chosen to centre the block.
     */
    private int visibleRows;
    private int firstRowY;

    /**
     * Index of the item drawn in the first visible row.
     */
    private int scrollOffset;
    /**
     * Per-item label state for selectable menus: 0 shows nothing, 1 the off label and 2 the on
     * label.
     */
    private int toggleStates[];
    /**
     * Set by hideNotify while a race is paused; update marks no transition as entering until
     * showNotify clears it.
     */
    private boolean hidden;
    /**
     * On and off label texts, loaded by showMenu and dropped by hideMenu.
     */
    private String onLabel;
    private String offLabel;

    public boolean soundOn;

    /** Initialise some variables */
    {
        // Runs before the constructor body. The fields set here are declared further down without
        // initializers, so these values stand; giving those declarations an initializer would
        // overwrite them, because field initializers run in source order.
        soundOn          = true;        // init sound state as on
        scoreIndex       = 0;
        // The sizes fix the stored layout: highScores holds 5 entries of 4 ints and bestTimes 6
        // entries of 4, and saveScores and loadScores move every element, so changing a size
        // changes the record format.
        highScores = new int[20];
        highScoreNames = new String[6];
        bestTimes = new int[24];
        unlockedLevel    = 0;
        musicOn = true;
        // One slot per character: index 0 is the player, shown as SID, then MANNY, DIEGO and
        // SCRAT, as resultScreen labels them.
        playerScores = new int[4];
        playerCharacters = new byte[4];
        bonusPoints = 0;
    }

    public int              scoreIndex;
    /**
     * Entry k uses slots 4k to 4k+3: three character codes for the initials, then the score, with
     * entry 0 at the top. insertScore keeps the entries in descending score order.
     */
    public int              highScores[];
    /**
     * Initials of the high-score entries as strings, filled by loadScores from stored data and by
     * insertScore.
     */
    public String           highScoreNames[];
    /**
     * Entry k, for cup k/2 and track k%2, uses slots 4k to 4k+2 for the initials and 4k+3 for the
     * time in tenths of a second; for example 700 is 1:10.0.
     */
    public int              bestTimes[];
    /**
     * Progress value from 0 to 5 that sets how many cups and tracks the select screens offer; 5
     * offers all of them.
     */
    public int              unlockedLevel;
    public boolean          musicOn;
    /**
     * Points per character for the current run, cleared on each new game and added to by
     * updateScores.
     */
    public int              playerScores[];
    /**
     * Finishing place, 1 to 4, of each character in the last race, read by updateScores and
     * resultScreen.
     */
    public byte             playerCharacters[];
    /**
     * Extra points that updateScores adds to the player at index 0.
     */
    public int              bonusPoints;
    /**
     * 0 for the cup run started from the first main menu item, 1 for time trial, and -1 while
     * state 5 shows its chooser; in state 5 it also picks which table is drawn.
     */
    public int              raceMode;
    /**
     * cupIndex (0 to 2) and trackIndex (0 to 1) pick the race; prepareResults maps them to a
     * best-times slot.
     */
    public int              cupIndex;
    public int              trackIndex;

    /** Number of menu entries that can be visible at once */
    public  int maxRows = 3;

    /**
     * Passed by trackSelectScreen as the row from which showDialog strikes rows through.
     */
    public  int optionsPerPage = 2;

    public final int GM_CUP                = 3;
    public final int GM_RACE               = 2;
    public final int GM_FREE               = 0;
    public final int GM_TIMETRIAL          = 1;
    public final int GM_CHAMPIONSHIP       = 2;
    public final int DIFFICULTY_EASY       = 0;
    public final int DIFFICULTY_HARD       = 1;

    /**
     * Created when state 3 is entered and dropped once its update reports a state that ends the
     * race.
     */
    private RoadRacer       roadRacerScreen;

    // state machine
    public int state;
    /**
     * Requested next state, or -1 for none; update applies it on its next call.
     */
    private int nextState;
    /**
     * True only during the first update after a state change; screens use it to load their
     * resources once.
     */
    private boolean entering;
    /**
     * Header sprite height plus 2, measured once in the constructor and used as the top of the
     * main, scores and options menus.
     */
    private int menuTopY;

    /**
     * Set by championScreen; while true, the main menu's first item uses string 81 and cupIndex is
     * not recomputed there.
     */
    public boolean sidMode = false;
    /**
     * When true, states 2 and 5 write the tables to the record store.
     */
    public boolean requiresSave = false;
    /**
     * Incremented on every frame spent in state 44.
     */
    public int gameOverCount = 0;
    /**
     * Counts how many times the main menu has been opened.
     */
    private int menuCount = 0;

    /**
     * Values of unlockedLevel and cupIndex that the menu and select screens compare against.
     */
    private static final int LEVEL_LONDON      = 0;
    private static final int LEVEL_PARIS       = 1;
    private static final int LEVEL_NOVA_SCOTIA = 2;
    private static final int LEVEL_NEW_YORK    = 3;

    // splash screen
    private static final int SPLASH_WAIT       = 30;
    private Sprite splashImage;
    private Sprite creditsImage;
    /**
     * Frame counters for the splash and credits screens; each screen moves on once its count
     * passes SPLASH_WAIT.
     */
    private int splashAlphaCount = 0;
    private int creditsAlphaCount = 0;

    public boolean sysAltOn = false;
    public boolean sysDeletedOn = false;

    /**
     * Sprite 75, drawn as a header on the intro, score and name screens.
     */
    private Sprite headerImage;
    private Sprite backgroundImage;
    private Sprite carImage;
    /**
     * Intro animation state: dialogY is how far the background has slid up from the bottom,
     * animState the stage (0 left arc, 1 right arc, 2 slide, 3 done), and carX and carY the car's
     * offset from the screen centre and its height above the bottom.
     */
    private int dialogY;
    private int animState;
    private int carX;
    private int carY;

    /**
     * Frame counter for the exit screen, which quits once it passes SPLASH_WAIT.
     */
    private int exitCount = 0;
    private Sprite exitImage;

    // equivalent of some array setup for rendering of menus
    private String rowTexts[];
    private String title;
    /**
     * Number of rows offered by the cup and track select screens.
     */
    public int cupCount = 0;
    public int trackCount = 0;

    /**
     * Sprites 47 and 48, drawn by the cutscene.
     */
    public     Sprite leftImage;
    public     Sprite rightImage;

    /**
     * Lets the cutscene play its sound once per entry.
     */
    public boolean playIntroSound = true;

    public  int selectedCar = 0;

    /**
     * Sprites and texts for the champion screen, loaded on entering it and freed when it is left.
     */
    public  Sprite trophyImage;
    public  Sprite medalImage;
    public  Sprite scratImage;
    public  Sprite mannyImage;
    public  Sprite diegoImage;

    public  String scratLabel;
    public  String mannyLabel;
    public  String diegoLabel;

    public  String lapLabel;
    public  String timeLabel;
    public  String bestLabel;
    public  String detailLabel;

    /**
     * enteredName holds the three initials being edited. It is created as AAA the first time and
     * kept across entries, so the last initials are offered again.
     */
    public StringBuffer playerName;
    public  String currentPlayer;
    public StringBuffer enteredName;

    /**
     * Position, 0 to 2, of the initial being edited.
     */
    public  int initialIndex;
    public final int sidId = 0;
    public final int mannyId = 2;
    public final int scratId = 3;
    /**
     * The initials as character codes and the player's score, copied on every frame of the name
     * screen and read by insertScore and state 5.
     */
    public int enteredChar1;
    public int enteredChar2;
    public int enteredChar3;
    public int finalScore;
    public char displayChar1;
    public char displayChar2;
    public char displayChar3;

    public int raceCount = 0;
    /**
     * newHighScore asks state 5 to run insertScore once.
     */
    public boolean newHighScore = false;
    public boolean raceFinished = false;
    /**
     * Table slot of the score just inserted (3, 7, 11, 15 or 19); enterMenu sets it to -1.
     */
    public int insertSlot = -1;
    /**
     * Set true again at the start of every update call.
     */
    public boolean firstTime = true;
    /**
     * resultSlot (1 to 6) and slotIndex (3 to 23) identify the best-times entry for the current
     * cup and track. playerTime and qualifyTime are the run's time and that entry's time in
     * tenths; enterMenu sets all of them to -1, so no time is written.
     */
    public int resultSlot;
    public int playerTime = -1;
    public int qualifyTime = -1;
    public int slotIndex = -1;
    /**
     * Last race time passed in through setTime; until it is called, the 9s give 9:09.9, which is
     * 5499 tenths.
     */
    public int timeMinutes = 9;
    public int timeSeconds = 9;
    public int timeTenths = 9;
    public final int levelCount = 4;

    /**
     * Header texts and their widths, shared by the score, best-times and result tables.
     */
    private StringBuffer cupLabel, trackLabel, lapHeader;
    private int cupLabelWidth;
    private int trackLabelWidth;
    private int timeLabelWidth;

    /**
     * Result table: row 0 holds the headers and rows 1 to 4 the places; the columns are rank, name
     * and score.
     */
    public StringBuffer resultTable[][];
    public boolean playWinSound = true;
    public final int diegoId = 1;

    /**
     * Progress through cheatSequence: a cheatIndex of 0xFF means no sequence is in progress, and
     * cheatStep is the index of the next key to match.
     */
    public int cheatStep = 0;
    public int cheatIndex = 255;
    public boolean cheatUnlocked = false;
    public final int cheatSequence[] = {KEY_NUM2,KEY_NUM6,KEY_NUM4,KEY_NUM4,KEY_NUM2};

    /**
     * Measures the header sprite once to get menuTopY, then frees it. Loading and then saving the
     * scores leaves a record store in place, filled with defaults when none was found. The screen
     * starts in the splash state with nextState equal to it, so the first update treats that state
     * as entered.
     */
    public  IceAgeSkaterGame(CMIDlet dlet) {

        super(dlet);
        headerImage = getSprite(75);
        menuTopY = headerImage.frameHeight + 2;
        headerImage = clearSprite(75);
        resetSelection();
        loadScores( );
        saveScores( );
        state = 31;
        nextState = state;
    }

    /** Forget what the last game left for the next one */
    public  void enterMenu() {
        // With playerTime and qualifyTime both -1, state 5 finds no better time and writes none.
        insertSlot = -1;
        playerTime = -1;
        qualifyTime = -1;
        slotIndex = -1;
        for(int i=0 ;i<4; i++)
            playerScores[i]=0;
    }

    /** Reset menu */
    public  void resetSelection() {
        savedIndex = 0;
    }

    /**
     * Prepares a menu for updateMenu. A true isAnimated selects a selectable menu drawn in font 1,
     * loads font 0 as well for the flashing highlight, and restores savedIndex. Otherwise it sets
     * up a text page in font 0 that starts at the top.
     */
    public  void showMenu(String[] items, int titleId, int leftLabelId, int rightLabelId, boolean isAnimated, int y) {
        this.leftLabelId = leftLabelId;
        this.rightLabelId = rightLabelId;
        this.titleImage = getSprite(80);
        this.logoImage = getSprite(75);
        this.items = items;
        toggleMode = isAnimated;
        titleRow = y;
        int fontIndex = toggleMode ? 1 : 0;
        loadFont(fontIndex);
        if(isAnimated) {
            loadFont(0);
        }
        // Rows fill the space from titleRow+1 to one pixel above statusY. For example, titleRow
        // 42, statusY 200 and 14-pixel text give 156 pixels and 11 rows; with 7 items, 7 rows are
        // used and the first sits at 43 + (156 - 98) / 2 = 72.
        int fontHeight = getTextHeight(fontIndex);
        int itemsTop = titleRow + 1;
        int itemsTotalHeight = super.statusY - 1 - itemsTop;
        visibleRows = itemsTotalHeight / fontHeight;
        if(visibleRows > this.items.length) {
            visibleRows = this.items.length;
        }
        firstRowY = itemsTop + (itemsTotalHeight - visibleRows * fontHeight) / 2;
        // A fresh array, so every label stays hidden until setToggle is called.
        if(isAnimated) {
            toggleStates = new int[this.items.length];
        }
        selectedIndex = 0;
        scrollOffset = 0;
        if(isAnimated) {
            // Restores the row left by hideMenu, falls back to 0 if the new menu is shorter, then
            // clears savedIndex so it is used only once.
            selectedIndex = savedIndex;
            if(selectedIndex > this.items.length - 1) {
                selectedIndex = 0;
            }
            savedIndex = 0;
        }
        // Drawing may use the whole screen.
        setViewport(0, 0, super.screenWidth, super.screenHeight);
        // The first entries of string lists 92 and 93 are the on and off labels.
        onLabel = loadStrings(92, null)[0];
        offLabel = loadStrings(93, null)[0];
    }

    /** Hide the menu */
    public  void hideMenu(boolean unloadImages, int selected) {
        // Frees the two menu sprites and both fonts only when asked; callers that pass false keep
        // them loaded for the next menu.
        if(unloadImages) {
            titleImage = clearSprite(80);
            logoImage = clearSprite(75);
            unloadFont(0);
            unloadFont(1);
        }

        toggleStates = null;
        // selected is remembered only for selectable menus, so returning to one highlights that
        // item again.
        if(toggleMode) {
            savedIndex = selected; // item to highlight when the menu is shown again
        }

        onLabel = null;
        offLabel = null;
    }

    /** Save the state of an item in an animated menu */
    public  void setToggle(int index, boolean state) {
        // index must lie within the items of the current selectable menu; true shows the on label
        // and false the off label.
        toggleStates[index] = state ? 2 : 1;
    }

    /** Set the selected index in an animated menu */
    public  void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /** Update the menu, returns 2 + the menu item index, 1 for right softkey or 0 */
    public  int updateMenu() {
        // The screen shown in state 12 has one row of interest, so the selection is pinned to item
        // 2 and the view to the top on every frame, and selecting returns 4.
        if (state == 12)
        {
            scrollOffset = 0;
            selectedIndex = 2;
        }
        // draw softkeys
        setSoftKeys(
            leftLabelId != -1 ? loadString(leftLabelId) : null,
            rightLabelId != -1 ? loadString(rightLabelId) : null,
            true,
            COL_WHITE,
            false
        );

        ////////////////////////////////////////////////////////////
        // draw menu
        if(toggleMode) {

            // scroll items up
            if(scrollOffset > selectedIndex) {
                // Keeps the selected row visible. For example, 4 visible rows, selection 5 and
                // offset 0 give offset 2, which shows items 2 to 5.
                scrollOffset = selectedIndex;
            } else
                // scroll items down
                if(scrollOffset < (selectedIndex - (visibleRows - 1))) {
                    scrollOffset = selectedIndex - (visibleRows - 1);
                }

            // draw logo
            if (titleImage != null)
            {
                // Centred backdrop; without it the screen is filled blue instead.
                titleImage.draw( ((super.screenWidth - titleImage.frameWidth) >> 1), 0, 0, 0 );
            }
            else
            {
                super.graphics.setColor( 68, 153, 255 );
                super.graphics.fillRect( 0, 0, super.screenWidth, super.screenHeight );
            }
            logoImage.draw( ((super.screenWidth - logoImage.frameWidth) >> 1) + 5, 10, 0, 0 );//draws watermark
        }
        else
        {
            super.graphics.setColor( 68, 153, 255 );
            super.graphics.fillRect( 0, 0, super.screenWidth, super.screenHeight );
        }

        // Bit 1 of the frame counter flips every two frames, so the selected row of a selectable
        // menu alternates between font 0 and its normal font 1. On text pages both choices are
        // font 0, so nothing flashes.
        int fontType = toggleMode ? 1 : 0;
        // the selected item flashes between the two fonts
        int flashFont = ( toggleMode && (super.frameCounter & 2) == 0 ) ? 0 : fontType;

        // filter for all visible rows
        int fontHeight = getTextHeight(fontType);
        // Draws the items from scrollOffset to scrollOffset+visibleRows-1, each fontHeight apart
        // from firstRowY, and skips indices past the end.
        for(int i = 0; i < visibleRows; i++) {

            // get menu item
            int index = scrollOffset + i;

            if(index < items.length) {
                // With the cheat on, a banner is drawn at the top, once per visible row in the
                // same spot.
                if (cheatUnlocked)
                    drawTextAligned("- SPECIAL -", 0, true, 0, false, 0);
                // determine if item is selected
                int fontNumber = (index == selectedIndex) ? flashFont : fontType;

                // draw item string
                drawTextAligned(items[index], fontNumber, true, 0, false, i * fontHeight + firstRowY);

                // draw on/off labels
                if(toggleMode)
                {
                    // Both labels are placed at the x of the one with more characters, 10 pixels
                    // from the right edge, so on and off line up.
                    int alphaLen;
                    alphaLen = onLabel.length() > offLabel.length() ? getTextWidth(fontNumber, onLabel)
                                                                    : getTextWidth(fontNumber, offLabel);
                    if(toggleStates[index] == 2)
                    {
                        drawText(onLabel, super.screenWidth - 10 - alphaLen, i * fontHeight + firstRowY, 0, fontNumber);
                    }
                    else if(toggleStates[index] == 1)
                    {
                        drawText(offLabel, super.screenWidth - 10 - alphaLen, i * fontHeight + firstRowY, 0, fontNumber);
                    }
                }
            }
        }

        ////////////////////////////////////////////////////////////
        // handle menu input
        if(toggleMode) {
            // Selectable menus move the highlight with actions 1 and 2 and stop at the first and
            // last item.
            if(super.lastAction == 1) {
                if(selectedIndex > 0) {
                    selectedIndex--;
                    System.out.println("UP");
                }
            } else if(super.lastAction == 2) {

                if(selectedIndex < items.length - 1) {
                    selectedIndex++;
                    System.out.println("DOWN");
                }
            }

        }
        else
        {
            // Text pages move the view instead, between 0 and items.length - visibleRows, and
            // selectedIndex stays 0.
            if(super.lastAction == 1)
            {
                if(scrollOffset > 0)
                {
                    scrollOffset--;
                }
            }
            else if(super.lastAction == 2)
            {
                if(scrollOffset < items.length - visibleRows)
                {
                    scrollOffset++;
                }
            }
        }

        // select menu item
        if(super.lastAction == 10 || super.lastAction == 5)
        {
            // Actions 10 and 5 select: a text page returns 2 and a selectable menu 2 plus the
            // highlighted index. Action 11 returns 1 for back.
            return 2 + selectedIndex;
        }

        // go back to previous menu
        else if(super.lastAction == 11)
        {
            return 1;
        }

        return 0;
    }


    /**
     * Reads the settings and tables from the record store in the order saveScores writes them: the
     * sound and music flags, cupIndex, unlockedLevel, five high-score entries of three initial
     * codes and a score, then every bestTimes int. When no store is found it sets defaults
     * instead: sound and music on, no progress, table scores from 7000 down to 3000 in steps of
     * 1000, and every best time at 700 (1:10.0).
     */
    public  void loadScores( ) {
        // open record store
        if(!loadRecordStore("ice_age_skater_rms"))
        {
            //No Record store found, so use some default settings
            System.out.println("nowt in the mem already so use defaults");
            super.soundEnabled = true;
            musicOn = true;
            cupIndex = 0;
            unlockedLevel = 0;

            //default highest scores
            //bottom of table
            highScores[19] = 3000;
            highScores[15] = 4000;
            highScores[11] = 5000;
            highScores[7] = 6000;
            highScores[3] = 7000;

            //populate initials
            highScores[0]= 71; //G
            highScores[1]= 65; //A
            highScores[2]= 90; //Z
            highScores[4]= 70; //F
            highScores[5]= 82; //R
            highScores[6]= 75; //K
            highScores[8]= 71; //G
            highScores[9]= 69; //E
            highScores[10]= 82; //R
            highScores[12]= 68; //D
            highScores[13]= 69; //E
            highScores[14]= 76; //L
            highScores[16]= 78; //N
            highScores[17]= 69; //E
            highScores[18]= 76; //L

            //best times set to 700
            bestTimes[23] = 700;
            bestTimes[19] = 700;
            bestTimes[15] = 700;
            bestTimes[11] = 700;
            bestTimes[7] = 700;
            bestTimes[3] = 700;

            //populate initials for best times list
            bestTimes[0]= 77;   //M
            bestTimes[1]= 73;   //I
            bestTimes[2]= 75;   //K

            bestTimes[4]= 66;   //B
            bestTimes[5]= 82;   //R
            bestTimes[6]= 73;   //I

            bestTimes[8]= 74;   //J
            bestTimes[9]= 79;   //O
            bestTimes[10]=78;   //N

            bestTimes[3*4]= 65;  //A
            bestTimes[3*4+1]= 76;  //L
            bestTimes[3*4+2]= 70;  //F

            bestTimes[4*4]= 87;  //W
            bestTimes[4*4+1]= 69;  //E
            bestTimes[4*4+2]= 78;  //N

            bestTimes[5*4]= 65; //A
            bestTimes[5*4+1]= 76; //L
            bestTimes[5*4+2]= 78; //N

            discardBuffer();
        }
        else
        {
             super.soundEnabled = readBoolean( );
             musicOn = readBoolean( );

             cupIndex = readInt( );

             unlockedLevel = readInt( );
             System.out.println( "unlocked level reached=" + unlockedLevel );

             // Each stored entry is read as three initial codes and then the score, the same order
             // as the highScores layout, and the initials are also kept as a string in
             // highScoreNames.
             for(int i=0;i<5;i++)
             {
                int ch1 = readInt( );
                int ch2 = readInt( );
                int ch3 = readInt( );

                char initial1 = (char) ch1;
                char initial2 = (char) ch2;
                char initial3 = (char) ch3;

                int sco = readInt();

                highScores[i*4] = ch1;
                highScores[i*4+1] = ch2;
                highScores[i*4+2] = ch3;
                highScores[i*4+3] = sco;

                highScoreNames[i]= initial1+"" + initial2+"" + initial3;
             }

             // bestTimes is read whole, matching saveScores.
             for(int i =0; i<bestTimes.length; i++)
             {
                bestTimes[i] = readInt();
             }
        } // end else
    } // end loadScores

    /**
     * Writes every field that loadScores reads, in the same order, and stores the buffer under the
     * same record store name, so a field added or reordered here must change in both methods. A
     * failing writeInt is printed and the loop goes on with the next value.
     */
    public  void saveScores( ) {

        // create record store
        createWriteBuffer();

        // store record
        writeBoolean( super.soundEnabled );
        writeBoolean( musicOn );

        writeInt( cupIndex );

        writeInt( unlockedLevel );

        for(int i = 0; i < highScores.length; i++)
        {
            try
            {
                writeInt(highScores[i]);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        for(int i = 0; i < bestTimes.length; i++)
        {
            try
            {
                writeInt(bestTimes[i]);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        saveRecordStore("ice_age_skater_rms");
    }

    /**
     * Runs one frame: applies nextState, then runs the handler for the current state, which draws
     * its screen and may set nextState for the next call. A state without a case moves to 74,
     * which then stays put.
     */
    public void update() {
        // repaint screen if required
        if(state == 46 && nextState == 3 && !hidden)
        {
            // Coming back from a pause (state 46) into the race switches the state without
            // entering, so case 3 keeps the existing RoadRacer instead of building a new one.
            entering = false;
            state = nextState;
        }
        else
        {
            // While hidden, no transition counts as entering, and the state assignment below is
            // skipped as well.
            if(!hidden)
            {
                entering = nextState != -1;
            }
            else
            {
                entering = false;
            }
        }

        if(entering) {
            state = nextState;
        }

        // A handler must set nextState on the frame it wants to leave; leaving it at -1 keeps the
        // current state.
        nextState = -1;
        // Within one call, insertScore is the only step here that clears it.
        firstTime = true;
        switch(state)
        {

            // main menu
            case 2:

                // The cheat keys are tracked only on the main menu.
                checkCheat();
                if(entering) {
                    enterMenu();

                    String keys[]          = new String[7];

                    // Once unlockedLevel is 2 or more and sidMode is off, item 0 uses string 143
                    // and cupIndex follows progress: levels 2 and 3 give cup 1, and levels 4 and 5
                    // give cup 2.
                    if (unlockedLevel > LEVEL_PARIS && !sidMode)
                    {
                        keys[ 0 ] =  loadString(143);
                        if (unlockedLevel == 0 || unlockedLevel == 1)
                        {
                            cupIndex = 0;
                        }
                        if (unlockedLevel == 2 || unlockedLevel == 3)
                        {
                            cupIndex = 1;
                        }
                        if (unlockedLevel == 4 || unlockedLevel == 5)
                        {
                            cupIndex = 2;
                        }
                    }
                    else
                    {
                        keys[ 0 ] =  loadString(81);
                    }

                    keys[ 1 ]=  loadString(82);
                    keys[ 2 ]=  loadString(83);
                    keys[ 3 ]=  loadString(84);
                    keys[ 4 ]=  loadString(85);
                    keys[ 5 ]=  loadString(86);
                    keys[ 6 ]=  loadString(87);

                    // A selectable menu with soft keys 130 and 129, placed below the header.
                    showMenu(keys, 80, 130, 129, true, menuTopY);

                    menuCount++;
                }

                // Pending saves are written here, so results reach the record store once the
                // player is back on the main menu.
                if(requiresSave)
                {
                    saveScores( );
                    requiresSave = false;
                }

                int choice = updateMenu();

                switch(choice) {

                    // back: select the last item
                    case 1:
                        // Back does not leave the main menu; it moves the highlight to the last
                        // item instead.
                        setSelectedIndex(6);
                        break;

                    // start new game
                    case 2:
                        // Item 0 starts a new run from the first track with cleared points, and
                        // the loading text is drawn at once, before the race state is entered.
                        for(int i=0 ;i<4; i++)
                            playerScores[i]=0;
                        bonusPoints = 0;
                        trackIndex  = 0;
                        nextState = 3;
                        raceMode = 0;
                        hideMenu(true, 0);
                        showLoading();
                        break;

                    case 3:
                        // Item 1 starts time trial through the cup select screen.
                        nextState = 33;
                        raceMode = 1;
                        hideMenu(true, 1);
                        break;

                    case 4:                  // show high scores
                        // raceMode -1 makes state 5 open its chooser between the two tables.
                        nextState = 5;
                        raceMode = -1;
                        // hideMenu(false, ...) keeps the menu sprites and fonts loaded and
                        // remembers this item for the return.
                        hideMenu(false, 2);
                        break;

                    case 5:                  // set options
                        nextState = 6;
                        hideMenu(false, 3);
                        break;

                    case 6:             //  help
                        nextState = 7;
                        hideMenu(false, 4);
                        break;

                    case 7:             // about screen
                        nextState =  8;
                        hideMenu(false, 5);
                        break;

                    case 8:             // exit screen
                        nextState = 9;
                        hideMenu(false, 6);
                        break;
                }
                break;

            // run loading screen state machine
            case 3:

                if(entering)
                {
                    // A new RoadRacer for each entry into this state; its update returns the state
                    // to go to next.
                    roadRacerScreen = new RoadRacer(this);
                }

                nextState = roadRacerScreen.update();
                // Leaving for the main menu, the results states or the cutscene drops the racer.
                if(nextState == 2 || nextState == 42 || nextState == 43 || nextState == 38) {
                    roadRacerScreen = null;
                }
                break;

            // quit game
            case 4:
                // Reached from the exit screen once its delay has passed.
                super.midlet.exit();
                break;

            // high scores / best times
            case 5:
                System.out.println("XXX1 requiresSave=" + requiresSave + " firstTime=" + firstTime + " playerIsInCharts=" + newHighScore);
                // Runs on every frame of state 5 while a save is pending, so newHighScore guards
                // the insert to happen once.
                if(requiresSave)
                {
                    if(firstTime && newHighScore)
                    {
                        insertScore();
                        newHighScore = false;
                        saveScores( );
                    }

                    // Only a faster time than the slot's current one is written: the time goes to
                    // slotIndex and the initials to the three slots before it, so slotIndex 11
                    // puts the initials in 8 to 10. After enterMenu both times are -1 and nothing
                    // is written.
                    if(playerTime < qualifyTime)
                    {
                        //write best time to slot
                        bestTimes[slotIndex] = playerTime;

                        // write new initials into best times slot
                        bestTimes[slotIndex-3] = enteredChar1;
                        bestTimes[slotIndex-2] = enteredChar2;
                        bestTimes[slotIndex-1] = enteredChar3;

                        saveScores( );
                        requiresSave = false;
                        System.out.println("in charts and ready so save." + enteredChar1 + " " + enteredChar2 + " " + enteredChar3);
                    }
                    else
                    {
                        System.out.println("time not good enough: " + qualifyTime + " player time: " + playerTime);
                    }
                }

                // Two-item chooser: item 0 opens the high-score table and item 1 the best times.
                if(entering) {
                    String keys[] = new String[2];
                    keys[0] =  loadString(81);
                    keys[1] = loadString(82);
                    showMenu(keys, 80, 130, 129, true, menuTopY);
                }

                nextState = -1;

                // The chooser is handled only while raceMode is -1, and its result is mapped: 0
                // keeps it open, 1 goes back, and 2 and 3 pick a table and set entering so that
                // table loads its resources this frame.
                if(raceMode==-1)
                {
                    raceMode = updateMenu();
                    switch(raceMode)
                    {
                        case 0:
                            raceMode=-1;
                            break;
                        case 1:
                            nextState = 2;
                            break;
                        case 2:
                            raceMode = 0;
                            entering=true;
                            break;
                        case 3:
                            raceMode = 1;
                            entering=true;
                            break;
                    }

                    // Clears the key so the same press does not also close the table drawn below.
                    super.lastAction = 0;
                }

                // Arriving from a finished race, raceMode is already 0 or 1, so the matching table
                // is drawn without the chooser.
                if(nextState==-1)
                {
                    if(raceMode == 0)
                    {
                        highScoreScreen();
                    }

                    if(raceMode == 1)
                    {
                        bestTimesScreen();
                    }
                }
                break;

            // show set options screen
            case 6:
                if(entering) {
                    String keys[] = new String[2];
                    keys[0] =  loadString(90);
                    keys[1] = loadString(94);
                    showMenu(keys, 80, 130, 129, true, menuTopY);
                }

                // update options
                setToggle(0, super.soundEnabled);
                switch(updateMenu()) {
                    case 1:             // quit menu
                        nextState = 2;
                        hideMenu(false, 3);
                        break;

                    case 2:             // toggle state
                        super.soundEnabled = !super.soundEnabled;
                        break;

                    case 3:             // delete scores
                        nextState = 22;
                        break;
                }

                // Every way out of the options saves the settings.
                if(nextState != -1) {
                    saveScores( );
                }
                break;

            // show help screen
            case 7:
                if(entering) {
                    // Text page from string list 97 with only a right soft key.
                    showMenu(loadStrings(97, null), 80, -1, 129, false, 0);
                }

                // done
                if(updateMenu() != 0) {
                    nextState = 2;
                    hideMenu(false, 4);
                }
                break;

            // show about screen
            case 8:
                if(entering)
                {
                    // The app's version property is substituted into string list 128.
                    String appProperty = super.midlet.getAppProperty("MIDlet-Version");
                    String[] args = { appProperty };
                    showMenu(loadStrings( 128, args), 80, -1, 129, false, 0);
                }

                // done
                if(updateMenu() != 0) {
                    nextState = 2;
                    hideMenu(false, 5);
                }
                break;

            // show exit screen
            case 9:
                exitScreen();
                break;

            case 12:
                if(entering)
                {
                    String text = loadString(152);
                    String line1 = loadString(148);
                    String line2 = loadString(149);
                    // Nine rows with blanks around the text; updateMenu pins the selection to
                    // index 2, so selecting returns 4 and leads to the main menu. A back result of
                    // 1 is not handled, so only select leaves.
                    showMenu(new String[]{"", "", text, "", "", "", "", line1, line2}, 80, -1, -1, true, menuTopY);
                }
                nextState = -1;
                switch(updateMenu()) {
                    case 4:
                        hideMenu(false, 0);
                        nextState = 2;
                        break;
                }
                break;

            case 22:

                if(entering) {
                    // Confirmation page for deleting the scores, with soft keys 88 and 89.
                    showMenu(loadStrings(95, null), 80, 88, 89, false, 0);
                }

                switch(updateMenu()) {

                    // do nothing
                    case 0:
                        nextState = -1;
                        break;

                    // back to the options
                    case 1:
                        nextState = 2;
                        hideMenu(false, 3);
                        break;

                    // delete all scores and preferences
                    case 2:
                        // Confirming resets the settings, progress, points and both tables to
                        // their defaults, saves them and reads them back.
                        super.soundEnabled = true;
                        musicOn = true;
                        trackIndex = 0;
                        cupIndex = 0;
                        unlockedLevel = 0;
                        for(int i=0 ;i<4; i++)
                            playerScores[i]=0;
                        bonusPoints = 0;
                        resetBestTimes();
                        resetHighScores();
                        saveScores();
                        loadScores();

                        nextState = 2;
                        hideMenu(false, 3);
                        break;
                }
                break;

            // show splash screen
            case 31:
                splashScreen();
                break;
            case 32:
                introScreen();
                break;
            case 33:
                cupSelectScreen();
                break;
            case 34:
                trackSelectScreen();
                break;
            case 35:
                break;
            case 38:
                cutsceneScreen();
                break;
            case 39:
                championScreen();
                break;

            case 40:
            case 41:
                // After a cup-run race, the player enters initials only if their points beat the
                // lowest table score, highScores[19]; otherwise the table is shown. Time trial
                // always goes to name entry, and state 5 decides whether the time is good enough.
                if(raceMode==0)
                {
                    System.out.println("xxxRACE MODE");
                    if(playerScores[0]> highScores[19])
                    {
                        System.out.println("score IS good enough to get in charts (Scores[0]="+playerScores[0] + " highScoreTable[19]=" + highScores[19]);
                        enterNameScreen();
                    }else
                    {
                        System.out.println("score not good enough to get in charts (Scores[0]="+playerScores[0] + " highScoreTable[19]=" + highScores[19]);
                        if(raceMode==0)
                        {
                            nextState = 5;
                        }else
                        {
                            nextState = 2;
                        }
                    }
                }else
                {
                    System.out.println("time trial mode");
                    enterNameScreen();
                }
                break;

            case 42:
            case 43:
                System.out.println("STATE RESULT SCREEN GAMEOVER");
                // Cup runs show the placings. Time trial goes on to state 41 after prepareResults
                // has found the slot and time and an insert and a save have been flagged.
                if(raceMode==0)
                {
                    System.out.println("racemode therefore highscore table");
                    resultScreen();
                    break;
                }
                nextState = 41;
                if(firstTime)
                {
                    prepareResults();
                    newHighScore = true;
                    requiresSave = true;
                    firstTime = false;
                }
                break;

            // show game over screen
            case 44:
                // Runs on every frame in this state, so gameOverCount grows and requiresSave is
                // set on each of them.
                winScreen();
                gameOverCount++;
                requiresSave = true;
                break;

            case 45:
                if(entering) {
                    // Text page from string list 116 with no soft keys; any input returns to the
                    // main menu and frees every resource.
                    showMenu(loadStrings(116, null), 80, -1, -1, false, 0);
                }
                if(updateMenu() != 0) {
                    nextState = 2;
                    hideMenu(true, 0);
                    reloadImages();
                }
                break;

            case 46:
            case 47:
                // States 46 and 47 keep calling the existing racer, which hideNotify left in place
                // when it paused a race.
                nextState = roadRacerScreen.update();
                if(nextState == 2) {
                    roadRacerScreen = null;
                }
                break;

            case 74:
                nextState = -1;
                break;

            default:
                // Unknown states fall into 74, where nextState stays -1 and nothing changes
                // afterwards.
                nextState = 74;
                break;
        }
    } //end main state machine

    /** Show the splash image */
    public  void splashScreen() {

        if(entering) {

            splashImage = getSprite(68);
            // If sprite 68 cannot be loaded, nothing is drawn on the entering frame.
            if(splashImage == null) {
                return;
            }
        }

        clearScreen();

        splashImage.draw(( (super.screenWidth - splashImage.frameWidth) >> 1), ( (super.screenHeight - splashImage.frameHeight) >> 1 ), 0, 0);

        // One tick per frame; from frame 31 on, the credits are drawn over the splash on each
        // frame.
        splashAlphaCount++;

        if(splashAlphaCount > SPLASH_WAIT)
        {
            showLoadingCredits();
        }
    }

    /**
     * Draws sprite 69 centred on black with two lines of text near the bottom. After more than
     * SPLASH_WAIT of its own frames, it requests the intro state and frees every resource;
     * splashScreen keeps calling it on each frame until then.
     */
    public  void showLoadingCredits() {
        creditsImage = getSprite(69);
        clearScreen();
        super.graphics.setColor(0, 0, 0);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);

        creditsImage.draw( ( (super.screenWidth  - creditsImage.frameWidth) >> 1), ( (super.screenHeight - creditsImage.frameHeight)>>1 ), 0, 0);

        loadFont(0);
        drawTextAligned( loadString(148),  0, true, 0, false, super.screenHeight - 25 );
        drawTextAligned( loadString(149),  0, true, 0, false, super.screenHeight - 15 );

        creditsAlphaCount++;

        if(creditsAlphaCount > SPLASH_WAIT)
        {
            nextState = 32;
            reloadImages();
        }
    }

    /** Update the intro screen */
    public  void introScreen()
    {

        // The car starts at the right edge, half a screen from centre, and the background starts
        // 32 pixels up from the bottom.
        if(entering)
        {
            headerImage = getSprite(75);
            backgroundImage = getSprite(80);
            carImage = getSprite(70);
            dialogY = 32;

            animState = 0;
            carX = super.screenWidth / 2;

            carY = super.screenHeight-dialogY;
        }

        setSoftKeys(loadString( 130 ), loadString( 129 ), false, COL_WHITE, true);

        clearScreen();
        super.graphics.setColor(68, 153, 255);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);

        if(backgroundImage != null)
        {
            backgroundImage.draw( ((super.screenWidth  - backgroundImage.frameWidth) >> 1), super.screenHeight - dialogY, 0, 0 );
            headerImage.draw( (((super.screenWidth - headerImage.frameWidth) >> 1) + 5), 10, 0, 0 );
        }
        else
        {
            super.graphics.setColor(68, 153, 255);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

        int halfScreen = super.screenWidth / 2;
        // Peak height of the arcs: one and a half header heights.
        int animHeight = headerImage.frameHeight + headerImage.frameHeight / 2;
        switch(animState)
        {
            case 0: // left arc
                if(carImage != null)
                {
                    carX-=4;
                    // A parabola that is 0 at the screen edges and animHeight at the centre. With
                    // a 176-pixel screen (halfScreen 88) and animHeight 60, carX 44 gives 60 ×
                    // (7744 - 1936) / 7744 = 45 pixels above the bottom. Past the edges the height
                    // turns negative and the car is below the screen.
                    carY=(animHeight*(halfScreen*halfScreen) - animHeight*(carX*carX))/(halfScreen*halfScreen);
                    carImage.draw(carX+(super.screenWidth >> 1)-(carImage.frameWidth >> 1), super.screenHeight-carY, 0, 1);

                    // Moves left 4 pixels a frame until it is 32 pixels past the left edge.
                    if(carX <= -(super.screenWidth / 2 + 32))
                    {
                        animState++;
                    }
                }
                else
                {
                    animState++;
                }

                break;

            case 1: // right arc
                if(carImage != null)
                {
                    carX+=4;
                    carY=(animHeight*(halfScreen*halfScreen) - animHeight*(carX*carX))/(halfScreen*halfScreen);
                    carImage.draw(carX+(super.screenWidth>>1)-(carImage.frameWidth >> 1), super.screenHeight-carY, 0, 0);
                    // Then moves back right until carX + 96 reaches one and a half screen widths.
                    if(carX+96 >= super.screenWidth+super.screenWidth/2)
                    {
                        animState++;
                    }
                }
                else
                {
                    animState++;
                }
                break;

            // Slides the background up by as much as 4 pixels a frame until its full height shows.
            case 2: // expand dialog
                if(backgroundImage != null) {
                    for(int i = 0; i < 4; i++)
                    {
                        if(dialogY < backgroundImage.frameHeight)
                        {
                            dialogY++;
                        }
                        else
                        {
                            animState++;
                            break;
                        }
                    }
                }
                else
                {
                    animState++;
                }
                break;
        }

        // When the animation ends, the sound plays and menu state 12 follows; select or action 5
        // skips to it at once.
        if(animState==3)
        {
            playSound(159);
        }
        if(animState!=3)
        {
            if(super.lastAction == 5 || super.lastAction == 10)
            {
                nextState = 12;
                playSound(159);//intro screen menu music
            }
            else
            {
                nextState = -1;
            }
        }
        else
        {
            nextState = 12;
        }

        // Any state change frees the intro sprites and fonts.
        if(nextState != state && nextState != -1)
            reloadImages();
    }

    /**
     * Draws a list dialog and returns the new highlighted row after applying down (2) and up (1).
     * The highest allowed index depends on rowCount: with maxRows 3, three rows allow index 2, two
     * rows index 1, and any other count index 0. Rows are drawn from mid-screen downward, a text
     * height plus 4 apart, and every row at or past underlineIndex is crossed by two red lines.
     */
    private int showDialog(String rows[], int rowCount, int underlineIndex, String dialogTitle, int rowIndex) {

        clearScreen();

        if(backgroundImage != null)
        {
            backgroundImage.draw( ((super.screenWidth  - backgroundImage.frameWidth) >> 1), 0, 0, 0 );
        }
        else
        {
            super.graphics.setColor(68, 153, 255);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

        drawTextAligned(dialogTitle, 0, true, 0, false, 0);

        if(super.lastAction == 2)
        {
            if(rowCount == 3)
            {
                if(rowIndex < maxRows - 1)
                {
                    rowIndex++;
                }
            }

            else if(rowCount == 2)
            {
                if(rowIndex < maxRows - 2)
                {
                    rowIndex++;
                }
            }
            else if(rowIndex < maxRows - 3)
            {
                rowIndex++;
            }
        }

        if(super.lastAction == 1)
        {
            if(rowIndex > 0)
            {
                rowIndex--;
            }
        }
        for(int i = 0; i < rowCount; i++)
        {
            if(rowIndex == i)
            {
                // The highlighted row switches between fonts 0 and 1 every two frames; the other
                // rows use font 1.
                if((super.frameCounter & 2) == 0)
                {
                    drawTextAligned(rows[i], 0, true, 0, false, (super.screenHeight / 2) + (i * (getTextHeight(0)+4)) );
                }
                else
                {
                    drawTextAligned(rows[i], 1, true, 0, false, (super.screenHeight / 2) + (i * (getTextHeight(1)+4)) );
                }
            }
            else
            {
                drawTextAligned(rows[i], 1, true, 0, false, (super.screenHeight / 2) + (i * (getTextHeight(1)+4)) );
            }

            // strike through rows from underlineIndex on
            if(i >= underlineIndex)
            {
                super.graphics.setColor(COL_RED_TEXT);
                // The two lines sit one pixel above and one below the middle of the row text,
                // spanning its measured width.
                int offY = ((super.screenHeight / 2) + (i * (getTextHeight(1)+4))) + (getTextHeight(1) >> 1);
                int length = getTextWidth(1, rows[i]);
                int centeredX = (super.screenWidth - length) >> 1;
                super.graphics.drawLine(centeredX, offY - 1, centeredX + length, offY - 1);
                super.graphics.drawLine(centeredX, offY + 1, centeredX + length, offY + 1);
            }
        }

        return rowIndex;
    }

    /** Show the exit screen, then quit */
    public  void exitScreen() {
        exitImage = getSprite(75);
        clearScreen();
        super.graphics.setColor(68, 153, 255);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        exitImage.draw(((super.screenWidth - exitImage.frameWidth) >> 1) + 5, 10, 0, 0);
        super.graphics.fillRect(0, exitImage.frameHeight - 12, super.screenWidth, super.screenHeight);
        loadFont(0);
        drawTextAligned( loadString(150), 0, true, 0, false, super.screenHeight / 2 + 10 );
        drawTextAligned( loadString(151), 0, true, 0, false, super.screenHeight / 2 + 20 );
        drawTextAligned( loadString(148), 0, true, 0, false, super.screenHeight - 25 );
        drawTextAligned( loadString(149), 0, true, 0, false, super.screenHeight - 15 );
        // After more than SPLASH_WAIT frames the quit state follows.
        exitCount++;
        if(exitCount > SPLASH_WAIT)
        {
            nextState = 4;
            reloadImages();
        }
    }

    /** Update the cup select screen */
    public  void cupSelectScreen()
    {
        // The cups offered grow with progress: levels 0 and 1 give 1 cup, 2 and 3 give 2, 4 and 5
        // give 3; any other value keeps the earlier count.
        if(entering)
        {
            title =  loadString(101);
            backgroundImage = getSprite(80);
            loadFont(0);
            loadFont(1);
            if(unlockedLevel == LEVEL_LONDON || unlockedLevel == LEVEL_PARIS)
            {
                cupCount = 1;
            }
            if(unlockedLevel == LEVEL_NOVA_SCOTIA || unlockedLevel == LEVEL_NEW_YORK)
            {
                cupCount = 2;
            }
            if(unlockedLevel == 4 || unlockedLevel == 5)
            {
                cupCount = 3;
            }

            rowTexts = new String[cupCount];
            for( int i = 0; i < cupCount; i++ )
            {
                rowTexts[ i ] = getLevelName( i );
            }
        }

        setSoftKeys( loadString(130), loadString( 129 ), true, COL_WHITE, false );

        // cupIndex is both the input and the result of the dialog, so the highlight carries across
        // frames. With maxRows as the strike-through start, three or fewer rows are never struck
        // through.
        cupIndex = showDialog( rowTexts, cupCount, maxRows, title, cupIndex );

        nextState = -1;
        // Back (11) returns to the main menu, and select (5 or 10) goes on to the track screen.
        if(super.lastAction == 11)
        {
            nextState = 2;
        }

        if(super.lastAction == 5 || super.lastAction == 10)
        {
            nextState = 34;
        }

        if(nextState != state && nextState != -1)
        {
            reloadImages();
        }
    }

    /**
     * Builds the list of tracks for the chosen cup and lets the player pick one. Two tracks are
     * offered unless unlockedLevel is exactly twice cupIndex: level 2 with cup 1 gives one track,
     * while level 3 with cup 1 gives two.
     */
    public  void trackSelectScreen() {

        if(entering)
        {
            loadFont(0);
            loadFont(1);
            title=loadString(102);
            backgroundImage = getSprite(80);
            // Each entry starts at the first track.
            trackIndex = 0;
            trackCount=2;

            if(unlockedLevel == LEVEL_LONDON && cupIndex==LEVEL_LONDON )
            {
                trackCount=1;
            }
            if(unlockedLevel == LEVEL_PARIS && cupIndex==LEVEL_LONDON )
            {
                trackCount=2;
            }

            if(unlockedLevel == LEVEL_NOVA_SCOTIA && cupIndex==LEVEL_PARIS )
            {
                trackCount=1;
            }

            if(unlockedLevel == LEVEL_NEW_YORK && cupIndex==LEVEL_PARIS )
            {
                trackCount=2;
            }

            if(unlockedLevel == 4 && cupIndex==LEVEL_NOVA_SCOTIA )
            {
                trackCount=1;
            }

            if(unlockedLevel == 5 && cupIndex==LEVEL_NOVA_SCOTIA )
            {
                trackCount=2;
            }

            rowTexts = new String[trackCount];

            for( int i = 0; i < trackCount; i++)
            {
                rowTexts[ i ] = getTrackLabel( i );
            }
        }

        setSoftKeys( loadString(130), loadString(129), true, COL_WHITE, false);
        trackIndex = showDialog(rowTexts, trackCount, optionsPerPage, title, trackIndex);

        nextState = -1;
        if(super.lastAction == 11)
        {
            // Back returns to cup select; select starts the race and draws the loading text at
            // once.
            nextState = 33;
        }

        if(super.lastAction == 5 || super.lastAction == 10)
        {
            nextState = 3;
        }

        if(nextState != state && nextState != -1 )
        {
            reloadImages();
            showLoading();
        }
    }

    /** Show the high score table */
    public  void highScoreScreen()
    {
        if(entering)
        {
            backgroundImage = getSprite(80);
            loadFont(1);
            loadFont(0);
            title =  loadString(83);
            cupLabel = new StringBuffer(loadString(122));
            trackLabel =  new StringBuffer(loadString(121));
            lapHeader =  new StringBuffer(loadString( 123 ));

            cupLabelWidth = getTextWidth(0, new StringBuffer().append(cupLabel).append("    ").toString());
            trackLabelWidth = getTextWidth(0, trackLabel.toString());
            timeLabelWidth = getTextWidth(0,lapHeader.toString());
        }

        setSoftKeys(loadString(130),loadString(129), true, COL_WHITE, false);

        // Layout shared with the other tables: the rank sits one space in, the initials one third
        // across, and the score against the header's width on the right. The header row sits one
        // verticalSpacing above the first entry, which is at nine text heights; 12-pixel text puts
        // the headers at 84 and the entries at 108, 132 and so on.
        int columnSpacing =  (super.screenWidth - getTextWidth( 0, " " )*2 )/3;
        int rowSpacing = getTextWidth( 0, " " );
        int verticalSpacing = getTextHeight( 0 ) * 2;
        int verticalMargin = getTextHeight( 0 ) * 9;

        clearScreen();

        if(backgroundImage != null)
        {
            backgroundImage.draw( ((super.screenWidth  - backgroundImage.frameWidth) >> 1), 0, 0, 0 );
            if(headerImage!=null)
            {
                headerImage.draw( ((super.screenWidth - headerImage.frameWidth) >> 1), 0, 0, 0 );
            }
        }
        else
        {
            super.graphics.setColor(68, 153, 255);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

        // The title is placed an eighth of the way down.
        drawTextAligned(title, 0, true, 0, false, (super.screenHeight - (getTextHeight(0) + 2)) >> 3);

        // score and initials positions of each table entry
        int scoreSlots[] = new int[5];
        // Slots of each entry's score and initials in highScores: entry k uses 4k+3 for the score
        // and 4k to 4k+2 for the initials.
        scoreSlots[0] = 3;
        scoreSlots[1] = 7;
        scoreSlots[2] = 11;
        scoreSlots[3] = 15;
        scoreSlots[4] = 19;
        int nameSlots[] = new int[5];
        nameSlots[0] = 0;
        nameSlots[1] = 4;
        nameSlots[2] = 8;
        nameSlots[3] = 12;
        nameSlots[4] = 16;

        drawText(cupLabel.toString() + "", rowSpacing, verticalMargin-verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );
        drawText(trackLabel.toString() + "", rowSpacing+(1*columnSpacing), verticalMargin-verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );

        int jump=-getTextWidth(0, " ");
        drawText(lapHeader.toString() + "", super.screenWidth - timeLabelWidth - getTextWidth(0, " ") + jump, verticalMargin-verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );

        int jump2 = 0;
        for(int k=0;k<5;k++)
        {
            drawText(" " + (k+1) + ".", rowSpacing, verticalMargin+verticalSpacing*k, Graphics.TOP | Graphics.LEFT, 0 );
            //output high score initials
            drawText(""+((char)highScores[nameSlots[k]]) + "" + ((char)highScores[nameSlots[k]+1]) + "" + ((char)highScores[nameSlots[k]+2]), rowSpacing+(1*columnSpacing), verticalMargin+verticalSpacing*k, Graphics.TOP | Graphics.LEFT, 0 );
            //output high score
            drawText(highScores[scoreSlots[k]] + "", super.screenWidth - timeLabelWidth - getTextWidth(0, " ") + jump2, verticalMargin+verticalSpacing*k, Graphics.TOP | Graphics.LEFT, 0 );
        }

        nextState=-1;
        // Back and select both return to the main menu.
        if(super.lastAction == 11)
        {
            nextState = 2;
        }
        if(super.lastAction == 5 || super.lastAction == 10)
        {
            nextState = 2;
        }

        if(nextState != state && nextState != -1 )
        {
            reloadImages();
        }
    }

    /**
     * Shows two sprites over the background with a sound played once, then goes on to state 43 on
     * back or select and frees its three sprites. If sprite 47 is missing, only sprite 48 is
     * shown, centred.
     */
    public  void cutsceneScreen() {
        if(entering)
        {
            leftImage = getSprite(47);
            rightImage = getSprite(48);
            backgroundImage = getSprite(80);
            playIntroSound = true;
        }

        if(playIntroSound)
        {
            playSound(157);
            playIntroSound = false;
        }

        setSoftKeys(loadString(130), loadString(129), false, COL_WHITE, true);

        clearScreen();

        super.graphics.setColor(68, 153, 255);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);

        if(leftImage == null)
        {
            rightImage.draw( ((super.screenWidth - rightImage.frameWidth) >> 1), ( (super.screenHeight - rightImage.frameHeight) >> 1 ), 0, 0 );
        }
        else
        {
            backgroundImage.draw( ((super.screenWidth  - backgroundImage.frameWidth) >> 1), 0, 0, 0 );

            leftImage.draw( ((super.screenWidth-leftImage.frameWidth) >> 1), (leftImage.frameHeight >>3), 0, 0 );
            rightImage.draw( ((super.screenWidth - rightImage.frameWidth) >> 1), (super.screenHeight>>1), 0, 0 );
        }

        nextState = -1;
        if(super.lastAction == 11)
        {
            nextState = 43;
        }

        if(super.lastAction == 5 || super.lastAction == 10)
        {
            nextState = 43;
        }

        if(nextState != state && nextState != -1 )
        {
            leftImage = clearSprite(47);
            rightImage = clearSprite(48);
            backgroundImage = clearSprite(80);
        }
    }

    /**
     * Draws the loading text at once, outside the state machine, so it is visible while the next
     * state loads. A racer that still exists has its time-up flag and counter cleared.
     */
    public  void showLoading()
    {
        if( roadRacerScreen != null )
        {
            roadRacerScreen.timeUp = false;
            roadRacerScreen.timeUpCount = 0;
        }
        setSoftKeys( "", "", false, COL_WHITE, true );

        applyClip();

        super.graphics.setColor( 68, 153, 255 );
        super.graphics.fillRect( 0, 0, super.screenWidth, super.screenHeight );

        loadFont(0);

        drawTextAligned( loadString( 131 ), 0, true, 0, false, super.screenHeight >> 1 );
    }

    /** Update the champion screen */
    public  void championScreen() {

        setSoftKeys( loadString(130), loadString(129), false, COL_WHITE, true);

        if(entering) {
            // Loads the character, trophy and medal sprites and the labels once; sidMode is set,
            // so the main menu's first item changes from now on.
            cupIndex = 0;
            scratImage = getSprite(44);
            mannyImage = getSprite(53);
            diegoImage = getSprite(49);
            trophyImage  = getSprite(71);
            medalImage = getSprite(72);
            backgroundImage = getSprite(80);
            currentPlayer = "SID";

            sidMode  = true;
            scratLabel =  loadString(113);
            mannyLabel =  loadString(112);
            diegoLabel =  loadString(111);
            lapLabel =  loadString(124);
            timeLabel =  loadString(125);
            bestLabel =  loadString(126);
            detailLabel =  loadString(114);
            loadFont(0);
            loadFont(1);
        }

        clearScreen();
        super.graphics.setColor(68, 153, 255);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);

        int imageY, labelY;
        int infoHeight = 6;
        int rowHeight = getTextHeight(0);
        int infoTotalHeight = rowHeight * infoHeight;
        Sprite image = null;

        String name = null;
        String lap = null;

        //Sort out the character to display
        if(resultTable==null)
        {
            // resultTable exists only if resultScreen has run; otherwise a table with only row 1,
            // named SID, is made, so the lookup below finds the player in row 1.
            resultTable = new StringBuffer[5][3];
            resultTable[1][1] = new StringBuffer("SID");
        }

        // The row holding currentPlayer picks the sprite, name string and label shown; if no row
        // matches, the screen moves on to state 45.
        if(resultTable[1][1].toString().equals(currentPlayer))
        {
            image = diegoImage;
            name = loadString(144);
            lap = diegoLabel;
        }
        else if(resultTable[2][1].toString().equals(currentPlayer))
        {
            image = mannyImage;
            name = loadString(145);
            lap = mannyLabel;
        }
        else if(resultTable[3][1].toString().equals(currentPlayer))
        {
            image =  scratImage;
            name = loadString(146);
            lap = scratLabel;
        }
        else
        {
            nextState = 45;
        }

        if(nextState != 45)
        {
            // Without the trophy sprite, only the character and three lines of text are drawn;
            // with it, the trophy, character and medal are drawn with two lines.
            if(trophyImage == null)
            {
                if(image != null)
                {
                    imageY = ((super.screenHeight - infoTotalHeight - image.frameHeight) >> 1);
                    image.draw(((super.screenWidth - image.frameWidth) >> 1), imageY, 0, 0);
                    labelY = super.screenHeight - infoTotalHeight;
                    drawTextAligned(name, 0, true, 0, false, labelY);
                    drawTextAligned(detailLabel, 0, true, 0, false, labelY + (rowHeight*2));
                    drawTextAligned(lap, 0, true, 0, false, labelY + (rowHeight*4) );
                }
            }
            else
            {
                backgroundImage.draw(( (super.screenWidth - backgroundImage.frameWidth) >> 1 ), 0, 0, 0);

                trophyImage.draw( ((super.screenWidth  - trophyImage.frameWidth) >> 1), ( (super.screenHeight - trophyImage.frameHeight) >> 1 ), 0, 0);

                image.draw(( (super.screenWidth - image.frameWidth) >> 2 ), ( (super.screenHeight - image.frameHeight) >> 1 ), 0, 0);
                medalImage.draw( ((super.screenWidth  - medalImage.frameWidth) >> 2), ( (super.screenHeight - medalImage.frameHeight) >> 1 ), 0, 0);

                imageY = ((super.screenHeight - infoTotalHeight - trophyImage.frameHeight) >> 1);
                labelY = super.screenHeight - infoTotalHeight;
                drawTextAligned( loadString(147), 0, true, 0, false, labelY );
                drawTextAligned(name, 0, true, 0, false, labelY+(2*rowHeight));
            }
            nextState = -1;

            // Back or select goes on to state 40.
            if(super.lastAction == 11)
            {
                nextState = 40;
            }

            if(super.lastAction == 5 || super.lastAction == 10)
            {
                nextState = 40;
            }
        }

        // Leaving drops the labels and names and frees every resource.
        if(nextState != state && nextState != -1)
        {
            scratLabel = null;
            mannyLabel = null;
            diegoLabel = null;
            lapLabel = null;
            timeLabel = null;
            bestLabel = null;
            detailLabel = null;
            playerName = null;
            currentPlayer = null;
            reloadImages();
        }

    } //end champion screen

    /**
     * Lets the player edit three initials: left (3) and right (4) move between them, up (1) and
     * down (2) change the selected letter, and select, 5 or back confirm. On every frame the
     * initials and the player's score are copied into enteredChar1 to enteredChar3 and finalScore
     * for insertScore and state 5.
     */
    public void enterNameScreen()
    {
        System.gc();
        if(entering) {
            backgroundImage = getSprite(80);
            headerImage = getSprite(75);

            loadFont(1);
            loadFont(0);

            if (this.enteredName == null)
            {
                this.enteredName = new StringBuffer("AAA");
            }

            initialIndex =0;
            title =  loadString(117);
        }

        setSoftKeys(loadString(130),loadString(130), false, COL_WHITE, true);
        clearScreen();
        if(backgroundImage != null)
        {
            backgroundImage.draw(( (super.screenWidth - backgroundImage.frameWidth) >> 1 ), 0, 0, 0);
        }
        else
        {
            super.graphics.setColor(68, 153, 255);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

        int myWidth = getTextWidth(1, enteredName.toString());

        int myHeight = getTextHeight(1);
        int startX = (super.screenWidth - myWidth) >> 1;

        int startY = (super.screenHeight - myHeight) >> 1;

        drawTextAligned(title, 0, true, 0, false, super.screenWidth - (3 * myWidth));

        for( int i=0; i<3; i++)
        {
            char displayChar = enteredName.charAt(i);
            StringBuffer buf = new StringBuffer();
            buf.append(displayChar);
            int charFont=1;
            // Letters are drawn four letter-widths below the vertical centre.
            int yOffset=4*getTextWidth(1, "A");
            if(initialIndex == i)
            {
                charFont=0;//is flashing
                // The letter being edited uses font 0 and, during alternate two-frame spans, gets
                // red lines above and below it.
                if((super.frameCounter & 2) == 0)
                {
                    super.graphics.setColor(COL_RED_TEXT);//Draw red line
                    applyClip();

                    super.graphics.drawLine(startX+(i*getTextWidth(1, "A")), startY-2+yOffset, startX+(i*getTextWidth(1, "A")) + getTextWidth(1, "A")-2, startY-2+yOffset);
                    super.graphics.drawLine(startX+(i*getTextWidth(1, "A")), getTextHeight(1)+startY+yOffset, startX+(i*getTextWidth(1, "A")) + getTextWidth(1, "A")-2, getTextHeight(1)+startY+yOffset);
                }
            }

            drawText( buf.toString(), startX+(i*getTextWidth(1, " ")), startY+yOffset, Graphics.TOP | Graphics.LEFT, charFont);
        }

        nextState = -1;
        // Confirming is checked before the edits, so each frame's key is used once; both race
        // modes go to state 5 with an insert requested.
        if(super.lastAction == 5 || super.lastAction == 10 || super.lastAction == 11)
        {
            if(raceMode==0 )
            {
                newHighScore = true;
                nextState=5;
            }
            else if(raceMode==1 )
            {
                newHighScore = true;
                nextState=5;
            }
            else
            {
                nextState = 2;
            }
        }

        if(super.lastAction == 3)
        {
            if(initialIndex>0)
                initialIndex-=1;
        }

        if(super.lastAction == 1)
        {
            // Up steps the code by one while it is below 'Z', and '9' (57) jumps to 'A'. Only the
            // 57 test has the else, so after an earlier remap the value is still stepped by one;
            // for example 46 becomes 47 and then 48.
            if (enteredName.charAt(initialIndex)<'Z' )
            {
                if (enteredName.charAt(initialIndex)==33)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(45));
                }
                if (enteredName.charAt(initialIndex)==32)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(32));
                }
                if (enteredName.charAt(initialIndex)==46)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(47));
                }
                if (enteredName.charAt(initialIndex)==57)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(65));
                }
                else
                {
                    enteredName.setCharAt(initialIndex, (char)(enteredName.charAt(initialIndex) + 1));
                }
            }
        }

        if(super.lastAction == 2)
        {
            // Down steps back by one while the code is above a space, and 'A' (65) jumps to '9'.
            // As with up, only the last test has the else, so 48 becomes 47 and then 46.
            if (enteredName.charAt(initialIndex)>' ')
            {
                if (enteredName.charAt(initialIndex)==48)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(47));
                }
                if (enteredName.charAt(initialIndex)==46)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(34));
                }
                if (enteredName.charAt(initialIndex)==65)
                {
                    //jump over unused chars
                    System.out.println("jump over unused chars..." );
                    enteredName.setCharAt(initialIndex, (char)(57));
                }
                else
                {
                    enteredName.setCharAt(initialIndex, (char)(enteredName.charAt(initialIndex) - 1));
                }
            }
        }

        if(super.lastAction == 4)
        {
            if(initialIndex<2)
                initialIndex+=1;
        }

        // Copied on every frame, so these hold the initials as they were when the player
        // confirmed.
        enteredChar1 = enteredName.charAt(0);
        enteredChar2 = enteredName.charAt(1);
        enteredChar3 = enteredName.charAt(2);
        displayChar1 = (char) enteredChar1;
        displayChar2 = (char) enteredChar2;
        displayChar3 = (char) enteredChar3;
        finalScore = playerScores[0];
        if(nextState != state && nextState != -1 )
        {
            reloadImages();
        }

    }//end enter name screen

    /**
     * Inserts finalScore and the entered initials into the high-score table, pushes lower entries
     * down and drops the last. The slot is the highest entry strictly beaten, found by comparing
     * from the bottom up: with scores 7000 to 3000, 5500 beats 3000, 4000 and 5000 but not 6000,
     * so it goes to slot 11 (third place) and the old third and fourth move down to fourth and
     * fifth. A score that beats none, or only ties, inserts nothing, and insertSlot keeps its
     * earlier value.
     */
    private void insertScore()
    {

        firstTime = false;
        // check if score can be inserted into high score table & set index where high score is inserted
        if(finalScore > highScores[19])
        {

            // Each deeper test runs only if the one below passed, so the last slot reached is the
            // highest one beaten.
            insertSlot = 19;

            // check next level in high score table
            if(finalScore > highScores[15])
            {
                insertSlot = 15;

                // check next level in high score table
                if(finalScore > highScores[11])
                {

                    insertSlot = 11;

                    // check next level in high score table
                    if(finalScore > highScores[7])
                    {

                        insertSlot = 7;

                        // check next level in high score table
                        if(finalScore > highScores[3])
                        {
                            insertSlot = 3;
                        }
                    }
                }
            }
            // Set only when an insert happens.
            requiresSave = true;
        }

        // scroll down existing high scores & insert high score
        if(insertSlot == 19)
        {
            highScores[19]=finalScore;
            highScores[16]=enteredChar1;
            highScores[17]=enteredChar2;
            highScores[18]=enteredChar3;
            char c1 = (char)enteredChar1;
            char c2 = (char)enteredChar2;
            char c3 = (char)enteredChar3;
            // The highScoreNames index is the entry number, insertSlot / 4; slot 19 gives 4.
            highScoreNames[4]= c1+"" + c2+"" + c3;
        }

        if(insertSlot == 15)
        {
            // Displaced entries are read into locals before any write, so the order of the writes
            // does not matter.
            int h1 = highScores[15];
            int h2 = highScores[12];
            int h3 = highScores[13];
            int h4 = highScores[14];
            highScores[15]=finalScore;
            highScores[12]=enteredChar1;
            highScores[13]=enteredChar2;
            highScores[14]=enteredChar3;
            highScores[19]=h1;
            highScores[16]=h2;
            highScores[17]=h3;
            highScores[18]=h4;
            char c1 = (char)enteredChar1;
            char c2 = (char)enteredChar2;
            char c3 = (char)enteredChar3;
            highScoreNames[3]= c1+"" + c2+"" + c3;
        }

        if(insertSlot == 11)
        {
            int h1 = highScores[15];
            int h2 = highScores[12];
            int h3 = highScores[13];
            int h4 = highScores[14];
            int i1 = highScores[11];
            int i2 = highScores[8];
            int i3 = highScores[9];
            int i4 = highScores[10];

            highScores[11]=finalScore;
            highScores[8]=enteredChar1;
            highScores[9]=enteredChar2;
            highScores[10]=enteredChar3;
            highScores[19]=h1;
            highScores[16]=h2;
            highScores[17]=h3;
            highScores[18]=h4;
            highScores[15]=i1;
            highScores[12]=i2;
            highScores[13]=i3;
            highScores[14]=i4;
            char c1 = (char)enteredChar1;
            char c2 = (char)enteredChar2;
            char c3 = (char)enteredChar3;
            highScoreNames[2]= c1+"" + c2+"" + c3;
        }

        if(insertSlot == 7)
        {
            int h1 = highScores[15];
            int h2 = highScores[12];
            int h3 = highScores[13];
            int h4 = highScores[14];
            int i1 = highScores[11];
            int i2 = highScores[8];
            int i3 = highScores[9];
            int i4 = highScores[10];
            int j1 = highScores[7];
            int j2 = highScores[4];
            int j3 = highScores[5];
            int j4 = highScores[6];

            highScores[7]=finalScore;
            highScores[4]=enteredChar1;
            highScores[5]=enteredChar2;
            highScores[6]=enteredChar3;
            highScores[19]=h1;
            highScores[16]=h2;
            highScores[17]=h3;
            highScores[18]=h4;
            highScores[15]=i1;
            highScores[12]=i2;
            highScores[13]=i3;
            highScores[14]=i4;
            highScores[11]=j1;
            highScores[8]=j2;
            highScores[9]=j3;
            highScores[10]=j4;

            char c1 = (char)enteredChar1;
            char c2 = (char)enteredChar2;
            char c3 = (char)enteredChar3;
            highScoreNames[1]= c1+"" + c2+"" + c3;
        }

        if(insertSlot == 3)
        {
            int h1 = highScores[15];
            int h2 = highScores[12];
            int h3 = highScores[13];
            int h4 = highScores[14];
            int i1 = highScores[11];
            int i2 = highScores[8];
            int i3 = highScores[9];
            int i4 = highScores[10];
            int j1 = highScores[7];
            int j2 = highScores[4];
            int j3 = highScores[5];
            int j4 = highScores[6];
            int k1 = highScores[3];
            int k2 = highScores[0];
            int k3 = highScores[1];
            int k4 = highScores[2];

            highScores[3]=finalScore;
            highScores[0]=enteredChar1;
            highScores[1]=enteredChar2;
            highScores[2]=enteredChar3;
            highScores[19]=h1;
            highScores[16]=h2;
            highScores[17]=h3;
            highScores[18]=h4;
            highScores[15]=i1;
            highScores[12]=i2;
            highScores[13]=i3;
            highScores[14]=i4;
            highScores[11]=j1;
            highScores[8]=j2;
            highScores[9]=j3;
            highScores[10]=j4;
            highScores[7]=k1;
            highScores[4]=k2;
            highScores[5]=k3;
            highScores[6]=k4;

            char c1 = (char)enteredChar1;
            char c2 = (char)enteredChar2;
            char c3 = (char)enteredChar3;
            highScoreNames[0]= c1+"" + c2+"" + c3;
        }

        if(insertSlot == -1)
        {
            //do nothing
        }
    }

    /**
     * Draws the six best times, one per cup and track, with the same column layout as
     * highScoreScreen; back or select returns to the main menu.
     */
    public   void bestTimesScreen()
    {

        if(entering)
        {
            backgroundImage = getSprite(80);
            loadFont(1);
            loadFont(0);
            title =  loadString(103);
            cupLabel = new StringBuffer(loadString(107));
            trackLabel =  new StringBuffer(loadString(121));
            lapHeader =  new StringBuffer(loadString( 123 ));

            cupLabelWidth = getTextWidth(0, new StringBuffer().append(cupLabel).append("    ").toString());
            trackLabelWidth = getTextWidth(0, trackLabel.toString());
            timeLabelWidth = getTextWidth(0,lapHeader.toString());
        }

        setSoftKeys(loadString(130),loadString(129), true, COL_WHITE, false);

        int columnSpacing =  (super.screenWidth - getTextWidth( 0, " " )*2 )/3;
        int rowSpacing = getTextWidth( 0, " " );
        int verticalSpacing = getTextHeight( 0 ) * 2;
        int verticalMargin = getTextHeight( 0 ) * 9;

        clearScreen();

        if(backgroundImage != null)
        {
            backgroundImage.draw( ((super.screenWidth  - backgroundImage.frameWidth) >> 1), 0, 0, 0 );
            if(headerImage!=null)
            {
                headerImage.draw( ((super.screenWidth - headerImage.frameWidth) >> 1), 0, 0, 0 );
            }
        }
        else
        {
            super.graphics.setColor(68, 153, 255);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

        drawTextAligned(title, 0, true, 0, false, (super.screenHeight - (getTextHeight(0) + 2)) >> 3);

        drawText(cupLabel.toString() + "", rowSpacing, verticalMargin-verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );
        drawText(trackLabel.toString() + "", rowSpacing+(1*columnSpacing), verticalMargin-verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );

        int jump=-getTextWidth(0, " ");
        // The time column's header comes from string 132.
        drawText(loadString(132) , super.screenWidth - timeLabelWidth-getTextWidth(0, " ") + jump, verticalMargin-verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );

        int jump2 = 0;
        // Each time is printed as minutes:seconds.tenths from its tenths value, so 700 prints as
        // 1:10.0.
        for(int k=0;k<6;k++)
        {
            // Each row is labelled cup-track from its index, so k = 3 gives 2-2.
            drawText(" " + (k/2+1) + "-" + ((k%2)+1), rowSpacing, verticalMargin+verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );
            //output best time initials
            drawText(""+((char)bestTimes[k*4]) + "" + ((char)bestTimes[k*4+1]) + "" + ((char)bestTimes[k*4+2]), rowSpacing+(1*columnSpacing), verticalMargin+verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );
            //output best time
            drawText(""  + getMinutes(bestTimes[k*4+3]) + ":" + getSeconds(bestTimes[k*4+3]) +"."+ getTenths(bestTimes[k*4+3]), super.screenWidth - timeLabelWidth - getTextWidth(0, "  ")-jump2, verticalMargin+verticalSpacing, Graphics.TOP | Graphics.LEFT, 0 );
            // Every row is drawn at verticalMargin + verticalSpacing, so growing verticalMargin by
            // 10 places the rows 10 pixels apart.
            verticalMargin+=10;
        }

        nextState=-1;
        if(super.lastAction == 11)
        {
            nextState = 2;
        }
        if(super.lastAction == 5 || super.lastAction == 10)
        {
            nextState = 2;
        }

        if(nextState != state && nextState != -1 )
        {
            reloadImages();
        }
    }

    /**
     * Finds the best-times entry for cupIndex and trackIndex and the run's time in tenths.
     * resultSlot runs from 1 to 6, and slotIndex is the entry's time slot, 4 × (2 × cup + track) +
     * 3, so cup 1, track 1 gives 4 and 15. Cup and track must be 0 to 2 and 0 to 1; otherwise
     * slotIndex stays -1 and reading bestTimes throws ArrayIndexOutOfBoundsException.
     */
    private void prepareResults()
    {
        this.slotIndex = -1;

        if( this.cupIndex == 0 && this.trackIndex == 0)
        {
            this.resultSlot = 1;
            this.slotIndex = 3;
        }

        if( this.cupIndex == 0 && this.trackIndex == 1)
        {
            this.resultSlot = 2;
            this.slotIndex = 7;
        }

        if( this.cupIndex == 1 && this.trackIndex == 0)
        {
            this.resultSlot = 3;
            this.slotIndex = 11;
        }

        if( this.cupIndex == 1 && this.trackIndex == 1)
        {
            this.resultSlot = 4;
            this.slotIndex = 15;
        }

        if( this.cupIndex == 2 && this.trackIndex == 0)
        {
            this.resultSlot = 5;
            this.slotIndex = 19;
        }

        if( this.cupIndex == 2 && this.trackIndex == 1)
        {
            this.resultSlot = 6;
            this.slotIndex = 23;
        }

        // Minutes × 600 + seconds × 10 + tenths, so 1:05.3 is 653.
        this.playerTime = (this.timeMinutes * 60 * 10) + (this.timeSeconds * 10) + (this.timeTenths);
        // The time currently held by that entry, which state 5 must beat.
        this.qualifyTime = this.bestTimes[this.slotIndex];
    }

    /**
     * Stores the race time parts that prepareResults combines into tenths.
     */
    public void setTime(int minutes, int seconds, int tenths)
    {
        timeMinutes = minutes;
        timeSeconds = seconds;
        timeTenths = tenths;
    }

    /**
     * Splits a time in tenths of a second, with 600 tenths per minute and 10 per second. For 1234:
     * 2 minutes, with 34 tenths left, giving 3 seconds and 4 tenths.
     */
    private int getMinutes(int input)
    {
        return input/600;
    }

    private int getSeconds(int input)
    {
        // Seconds within the minute, 0 to 59.
        return (input%600)/10;
    }

    private int getTenths(int input)
    {
        // Equal to input % 10, since 600 is a multiple of 10.
        return (input%600)%10;
    }

    /**
     * Shows the placings after a cup-run race. On entering, it adds this race's points, then fills
     * rows 1 to 4 of resultTable from playerCharacters, where each character's place picks its
     * row; places {2,1,4,3} put MANNY first, SID second, SCRAT third and DIEGO fourth. Confirming
     * moves to the next track, or after a cup's second track to the win screen with the next cup.
     */
    public  void resultScreen()
    {
        System.out.println("result_screen_paint()");
        if(entering)
        {
            //calculate scores
            System.out.println("sorting scores......");
            // Points are added only on the entering frame, so each visit counts once.
            updateScores();

            backgroundImage = getSprite(80);
            loadFont(1);
            loadFont(0);
            title =  loadString(120);
            // Kept between races; the rows are overwritten by place.
            if(resultTable==null)
            {
                resultTable = new StringBuffer[5][3];
            }

            cupLabel = new StringBuffer(loadString(122));
            trackLabel =  new StringBuffer(loadString(121));
            lapHeader =  new StringBuffer(loadString( 123 ));

            cupLabelWidth = getTextWidth(0, new StringBuffer().append(cupLabel).append("    ").toString());
            trackLabelWidth = getTextWidth(0, trackLabel.toString());
            timeLabelWidth = getTextWidth(0,lapHeader.toString());

            resultTable[0][0] = cupLabel;
            resultTable[0][1] = trackLabel;
            resultTable[0][2] = lapHeader;

            for(int i = 0; i < 4; i++)
            {
                System.out.println("Scores[" + i +"] = " +  playerScores[i]);
            }

            for(int i = 0; i < 4; i++)
            {
                // Rank labels " 1." to " 4." in column 0.
                resultTable[i+1][0] = new StringBuffer(" " + (i+1) + ".");

                // A place outside 1 to 4 writes no row for that character.
                if(playerCharacters[0]==1)
                {
                    resultTable[1][1] = new StringBuffer("SID");
                    resultTable[1][2] = new StringBuffer(""+playerScores[0]);
                }
                if(playerCharacters[0]==2)
                {
                    resultTable[2][1] = new StringBuffer("SID");
                    resultTable[2][2] = new StringBuffer(""+playerScores[0]);
                }
                if(playerCharacters[0]==3)
                {
                    resultTable[3][1] = new StringBuffer("SID");
                    resultTable[3][2] = new StringBuffer(""+playerScores[0]);
                }
                if(playerCharacters[0]==4)
                {
                    resultTable[4][1] = new StringBuffer("SID");
                    resultTable[4][2] = new StringBuffer(""+playerScores[0]);
                }

                if(playerCharacters[1]==1)
                {
                    resultTable[1][1] = new StringBuffer("MANNY");
                    resultTable[1][2] = new StringBuffer(""+playerScores[1]);
                }
                if(playerCharacters[1]==2)
                {
                    resultTable[2][1] = new StringBuffer("MANNY");
                    resultTable[2][2] = new StringBuffer(""+playerScores[1]);
                }
                if(playerCharacters[1]==3)
                {
                    resultTable[3][1] = new StringBuffer("MANNY");
                    resultTable[3][2] = new StringBuffer(""+playerScores[1]);
                }
                if(playerCharacters[1]==4)
                {
                    resultTable[4][1] = new StringBuffer("MANNY");
                    resultTable[4][2] = new StringBuffer(""+playerScores[1]);
                }

                if(playerCharacters[2]==1)
                {
                    resultTable[1][1] = new StringBuffer("DIEGO");
                    resultTable[1][2] = new StringBuffer(""+playerScores[2]);
                }
                if(playerCharacters[2]==2)
                {
                    resultTable[2][1] = new StringBuffer("DIEGO");
                    resultTable[2][2] = new StringBuffer(""+playerScores[2]);
                }
                if(playerCharacters[2]==3)
                {
                    resultTable[3][1] = new StringBuffer("DIEGO");
                    resultTable[3][2] = new StringBuffer(""+playerScores[2]);
                }
                if(playerCharacters[2]==4)
                {
                    resultTable[4][1] = new StringBuffer("DIEGO");
                    resultTable[4][2] = new StringBuffer(""+playerScores[2]);
                }

                if(playerCharacters[3]==1)
                {
                    resultTable[1][1] = new StringBuffer("SCRAT");
                    resultTable[1][2] = new StringBuffer(""+playerScores[3]);
                }
                if(playerCharacters[3]==2)
                {
                    resultTable[2][1] = new StringBuffer("SCRAT");
                    resultTable[2][2] = new StringBuffer(""+playerScores[3]);
                }
                if(playerCharacters[3]==3)
                {
                    resultTable[3][1] = new StringBuffer("SCRAT");
                    resultTable[3][2] = new StringBuffer(""+playerScores[3]);
                }
                if(playerCharacters[3]==4)
                {
                    resultTable[4][1] = new StringBuffer("SCRAT");
                    resultTable[4][2] = new StringBuffer(""+playerScores[3]);
                }
                System.out.println("!!!");
            }
        }

        setSoftKeys( loadString(130),loadString(129), false, COL_WHITE, true);

        int columnSpacing =  (super.screenWidth - getTextWidth( 0, " " )*2 )/3;
        int rowSpacing = getTextWidth( 0, " " );
        int verticalSpacing = getTextHeight( 0 ) * 2;
        int tableHeight = getTextHeight( 0 ) * 9;
        // Centres a block of nine text heights vertically, with the rows two text heights apart.
        int tableTop = (super.screenHeight - tableHeight) / 2;

        clearScreen();

        if(backgroundImage != null)
        {
            backgroundImage.draw( ((super.screenWidth  - backgroundImage.frameWidth) >> 1), 0, 0, 0 );
            if(headerImage!=null)
            {
                headerImage.draw( ((super.screenWidth - headerImage.frameWidth) >> 1), 0, 0, 0 );
            }
        }
        else
        {
            super.graphics.setColor(68, 153, 255);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }

        drawTextAligned(title, 0, true, 0, false, (super.screenHeight - (getTextHeight(0) + 2)) >> 3);

        for(int k=0; k<5; k++)
        {
            drawText(resultTable[k][0].toString(), rowSpacing, tableTop+verticalSpacing*k, Graphics.TOP | Graphics.LEFT, 0 );
            drawText(resultTable[k][1].toString(), rowSpacing+(1*columnSpacing), tableTop+verticalSpacing*k, Graphics.TOP | Graphics.LEFT, 0 );

            int jump=0;
            // The score column of the place rows is shifted one space to the right of the header.
            if(k>0)
            {
                jump=getTextWidth(0, " ");
            }
            drawText(resultTable[k][2].toString() , super.screenWidth - timeLabelWidth-getTextWidth(0, " ") + jump, tableTop+verticalSpacing*k, Graphics.TOP | Graphics.LEFT, 0 );
        }
        nextState = -1;

        if(super.lastAction == 5 || super.lastAction == 10 || super.lastAction == 11)
        {
            // From state 43, after the cutscene, the player goes on to name entry.
            if(state == 43)
            {
                nextState = 41;
            }
            else if(trackIndex == 1)
            {
                // cup finished, move on to the next one
                nextState = 44;
                // Cup finished: cup 0, track 1 leads to cupIndex 1, track 0 and the win screen,
                // while cup 0, track 0 goes on to track 1.
                cupIndex++;
                trackIndex = 0;
            }
            else
            {
                nextState = 3;
                trackIndex++;
            }
        }
        if(nextState != state && nextState != -1 )
        {
            reloadImages();
        }
    }

    /**
     * Marks a finished cup and then starts the next race. When resultScreen has moved cupIndex
     * past the last cup (3, with track 0), the indices are reset and the champion screen follows
     * instead. playWinSound is set true just before it is checked, so the sound plays once per
     * entry.
     */
    public  void winScreen()
    {
        if(entering)
        {
            playWinSound =true;
            // Only the entering frame can reach this, so state 39 follows on the next update.
            if( cupIndex == 3 && trackIndex==0)
            {
                cupIndex = 0;
                trackIndex = 0;
                nextState = 39;
                return;
            }
            if(playWinSound)
            {
                System.out.println("playing win sound");
                playSound(161);//WIN sound
                playWinSound=false;
            }

            loadFont(0);
            loadFont(1);
            String titles[] = null;

            titles = loadStrings(115, null);

            // Text page from string list 115 with right soft key 81.
            showMenu(titles, 80,-1  , 81, false, 0);
        }
        setSoftKeys("OK", "OK", true, COL_WHITE, false);

        clearScreen();
        nextState = -1;
        // Any input starts the next race: every resource is freed and the loading text is drawn at
        // once.
        if(updateMenu() != 0)
        {
            nextState = 3;
            hideMenu(true, 0);
            reloadImages();
            showLoading();
        }
    }

    /**
     * Frees every screen sprite and both fonts, then all remaining sprites, and drops the
     * per-screen title and row texts, so the next screen reloads what it needs on entering.
     */
    public void reloadImages()
    {
        title = null;
        rowTexts = null;
        // clearSprite's result is stored back, so each field no longer refers to its freed sprite.
        splashImage = clearSprite( 68 );
        creditsImage = clearSprite( 69 );
        headerImage  = clearSprite( 75 );
        backgroundImage = clearSprite( 80 );
        carImage = clearSprite( 70 );
        scratImage = clearSprite(44);
        mannyImage = clearSprite( 53 );
        diegoImage = clearSprite( 49 );
        trophyImage  = clearSprite(71);
        medalImage = clearSprite( 72 );
        backgroundImage = clearSprite( 80 );

        unloadFont(0);
        unloadFont(1);

        // Also frees sprites loaded by other screens, such as the cutscene's and the menu's.
        unloadAllSprites();
    }

    /** Clear the screen */
    public  void clearScreen() {
        // -1 has every bit set and setColor(int) ignores the top byte, so this fills the screen
        // white.
        super.graphics.setColor(-1);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
    }

    /**
     * Name of the current cup, string 104 + cupIndex.
     */
    public String getCupName()
    {
        return getLevelName( this.cupIndex );
    }

    /**
     * Label of the current track; trackIndex 1 gives string 107 followed by " 2".
     */
    public String getTrackName()
    {
        return getTrackLabel( this.trackIndex);
    }

    /**
     * Cup names are consecutive strings from 104: cup 0 is 104 and cup 2 is 106.
     */
    private String getLevelName( int levelNumber )
    {
        return loadString( 104 + levelNumber );
    }

    /**
     * Appends a space and the one-based track number to string 107.
     */
    private String getTrackLabel(int trackNumber )
    {
        String name =  loadString( 107 );
        StringBuffer tracknumber = new StringBuffer( name );

        tracknumber.append( new StringBuffer().append( " " ).append( trackNumber + 1 ).toString() );

        return tracknumber.toString();
    }

    /**
     * Adds placement points for the last race to every character: 1000 for first, 750 for second,
     * 500 for third, and nothing for fourth or any other value. Then bonusPoints goes to the
     * player at index 0, so second place with a 120 bonus adds 870.
     */
    private void updateScores()
    {
        //Assign some points depending on the finishing place of each character
        System.out.println("*SID : "+playerCharacters[0]+ " MANNY: "+playerCharacters[1]+ " DIEGO: "+playerCharacters[2]+  " SCRAT: "+playerCharacters[3]);
        for( int i=0 ;i<4; i++)
        {
            int score = 0;

            if( playerCharacters[i] == 1 )
            {
                score = 1000;
            }
            if( playerCharacters[i] == 2 )
            {
                score = 750;
            }
            if( playerCharacters[i] == 3)
            {
                score = 500;
            }
            if( playerCharacters[i] == 4)
            {
                score = 0;
            }

            // Points add up over the run; they are cleared only on a new game, on entering the
            // main menu or when scores are deleted.
            playerScores[i] += score;
        }

        System.out.println("Sid now has " + playerScores[0] + " points");
        System.out.println("Manny now has " + playerScores[1]+ " points");
        System.out.println("Diego now has " + playerScores[2] + " points");
        System.out.println("Scrat now has " + playerScores[3] + " points");

        //Add on bonus points
        playerScores[0] += bonusPoints;

        System.out.println("...");
    }

    /**
     * Called when the app is hidden, and pauses only a running race (state 3): input is cleared,
     * the state becomes 46, and hidden blocks transitions until showNotify. Other screens keep
     * their state.
     */
    public void hideNotify( )
    {
        if( state == 3)
        {
            // Clears the key state so a press made before hiding is not acted on later.
            super.lastAction = 0;
            clearKeyMask();
            state = 46;
            roadRacerScreen.paused=true;
            hidden = true;
        }
    }

    /**
     * Lets update apply transitions again; a racer in state 46 that asks for state 3 then resumes
     * the same race.
     */
    public void showNotify( )
    {
        hidden = false;
    }

    /**
     * Restores the default table used when no record store exists: scores from 7000 down to 3000
     * with their default initials.
     */
    public void resetHighScores()
    {
        //Score
        highScores[19] = 3000;
        highScores[15] = 4000;
        highScores[11] = 5000;
        highScores[7] = 6000;
        highScores[3] = 7000;

        //initials
        highScores[0]= 71;
        highScores[1]= 65;
        highScores[2]= 90;
        highScores[4]= 70;
        highScores[5]= 82;
        highScores[6]= 75;
        highScores[8]= 71;
        highScores[9]= 69;
        highScores[10]= 82;

        highScores[12]= 68;
        highScores[13]= 69;
        highScores[14]= 76;

        highScores[16]= 78;
        highScores[17]= 69;
        highScores[18]= 76;
    }

    /**
     * Restores the default best times, 700 tenths (1:10.0) for each of the six tracks, with their
     * default initials.
     */
    public void resetBestTimes()
    {
        //best times set to 700
        bestTimes[23] = 700;
        bestTimes[19] = 700;
        bestTimes[15] = 700;
        bestTimes[11] = 700;
        bestTimes[7] = 700;
        bestTimes[3] = 700;
        //initials

        bestTimes[0]= 77; //M
        bestTimes[1]= 73; //I
        bestTimes[2]= 75; //K

        bestTimes[4]= 66; //B
        bestTimes[5]= 82; //R
        bestTimes[6]= 73; //I

        bestTimes[8]= 74; //J
        bestTimes[9]= 79; //O
        bestTimes[10]=78; //N

        bestTimes[12]= 65; //A
        bestTimes[13]= 76; //L
        bestTimes[14]= 70; //F

        bestTimes[16]= 87; //W
        bestTimes[17]= 69; //E
        bestTimes[18]= 78; //N

        bestTimes[20]= 65; //A
        bestTimes[21]= 76; //L
        bestTimes[22]= 78; //N
    }

    /**
     * Watches main menu keys for cheatSequence. A matching first key starts the sequence at step
     * 1, and each later key must match the next entry, or progress is dropped; a wrong key does
     * not count as a new start. After all five keys, cheatUnlocked turns on the menu banner and
     * unlockedLevel becomes 5, which offers every cup and track.
     */
    public void checkCheat()
    {
        if (super.lastKey == 0)
        {
            return;
        }

        if(cheatIndex == 0xFF)
        {
            // The loop runs once, with i at 0, so cheatIndex becomes 0 to mark a sequence in
            // progress.
            for(int i = 0; i < 1; i++)
            {
                if (super.lastKey == cheatSequence[0])
                {
                    cheatIndex = i;
                    cheatStep = 1;
                    return;
                }
            }
        }
        else
        {
            // Frames without a key were already skipped above, so only real presses move or reset
            // the sequence.
            if (super.lastKey == cheatSequence[cheatStep])
            {
                cheatStep++;
                if( cheatStep >= cheatSequence.length )
                {
                    System.out.println("Cheat activated - all tracks unlocked in time trial mode.. you dirty cheater ;)");
                    cheatUnlocked = true;
                    // Level 5 makes the cup screen offer three cups and the track screen two
                    // tracks for each.
                    unlockedLevel = 5;
                    cheatStep = 0;
                    cheatIndex = 0xFF; //reset the cheat.
                }
            }
            else
            {
                cheatIndex = 0xFF;
                cheatStep = 0;
            }
        }
    }
}

/*
 * Runs one turn-based fight, either against a scripted monster whose turns are worked out on this
 * device (fightKind 1) or against another character whose rounds arrive as server packets
 * (fightKind 2). update starts a thread that sends the opening packet, builds the sprites,
 * background, fonts and built-in cards, and raises introStep to 3; until then paint draws only the
 * fade and the intro line, and handleInput does nothing. Each round moves through turnPhase. In
 * phase 0 the player picks from the three-action menu or the card list, and finishTurn commits
 * playerPile.pending. Phases 1 and 2 then let playerSide and enemySide play one pending card per
 * frame through cardIndex. Once activeSide names a winner, handleInput counts resultCountdown
 * down, settles experience and items, calls sendResult and shows a tip whose closing message
 * reaches handle, while reset later queues any exit transfer and drops the fight's images, sprites
 * and cards.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScreen extends ComponentPanel {

    /**
     * Object returned by getPreferences; its max HP, max MP, level, exp, gold, crime and items are
     * read and changed here, while the live HP and MP of the fight are kept on playerPile.
     */
    private HeroSprite playerState = null;
    private MonsterData enemyState = null;
    /**
     * Player sprite whose getFlags and getState values are the live HP and MP of the fight, capped
     * by playerState's getMaxHp and getMaxMp; its pending vector holds the cards committed for the
     * current round.
     */
    public HeroSprite2 playerPile = null;
    /**
     * Enemy sprite, built from enemyState by the setup thread in an NPC fight but only when event
     * 1554 arrives in a wild fight, so it is null before that.
     */
    public AvatarSprite enemyPile = null;
    /**
     * Winner of the fight, set by checkBattleEnd or at the end of a decided wild round; null while
     * the fight goes on, and handleInput switches to the result sequence as soon as it is
     * non-null.
     */
    public AnimatedEntity activeSide = null;
    /**
     * Side that acts in phase 1 of a round; it holds enemyPile when the enemy moves first, and
     * getActiveSide and getPassiveSide read it and enemySide.
     */
    private AnimatedEntity playerSide = null;
    /**
     * Side that acts in phase 2, the counterpart of playerSide, so it holds playerPile when the
     * enemy moves first.
     */
    private AnimatedEntity enemySide = null;
    public MapRenderer background2 = null;
    public Image auraImage = null;
    public Image shadowImage = null;
    private Image effectImage;
    private Image menuFrame = null;
    private Image tabFrame = null;
    private Image selectorImage = null;
    private Image arrowImage = null;
    private Image extraImage = null;
    private Image orderImage = null;
    private BitmapFont numberFont = null;
    public BitmapFont smallFont = null;
    /**
     * Cumulative row boundaries in the extra.png strip: the icon for status index i is the band
     * from rowHeights[i-1] to rowHeights[i].
     */
    private int[] rowHeights = LayoutTable.layoutE;
    private Rect bubbleRect = new Rect();
    private Rect toastRect = null;
    /**
     * Bottom box for the stun notice, created the first time it is needed and then reused.
     */
    private Rect paralysisBox = null;
    /**
     * Map scene that opened the fight; it is disabled while the fight runs, and its chatMessages
     * vector keeps the last committed card list for the quick attack.
     */
    private MapScene host = null;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Fight images by file id, with mirrored ones under a "mirror_" prefix; cleared at each turn
     * start by releaseImages and dropped in reset.
     */
    private Hashtable imageCache = new Hashtable();
    /**
     * Card records from packet 1558 keyed by Integer id, used to resolve enemy card ids that the
     * player's inventory cannot.
     */
    private Hashtable cardCache = new Hashtable();
    /**
     * Card list for the card action; created on first open and reused, with its rows rebuilt by
     * openCardMenu each time.
     */
    private ItemList cardMenu = null;
    /**
     * Built-in attack card (slot 101, id 254), which the quick attack and the packet id 254 map
     * to.
     */
    private Card selfCard = null;
    /**
     * Built-in escape card (flags 128, slot 102, id 255); queuing it alone is how the escape
     * action commits a turn.
     */
    private Card escapeCard = null;
    /**
     * Drop card parsed from packet 1558 when battleLevel is positive; added to the inventory at
     * round end and named in the win text.
     */
    private Card dropCard = null;
    /**
     * Added to each of the five effect image positions in paint.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * MP budget while picking in the card list: set from playerPile.getState when the list opens,
     * lowered by each picked card's cost (raised by an MP-restoring card) and kept within 0 and
     * getMaxMp by changeEnergy.
     */
    private int energy = 0;
    /**
     * Frame counter while a cursor key is held; the cursor moves only when it is a multiple of 5,
     * so it steps on the first frame and then every fifth.
     */
    private int moveTick = 0;
    /**
     * Slot of the three-action menu: 0 replays last turn's cards, 1 opens the card list, 2
     * escapes; wrapped to stay in 0..2.
     */
    private int cursorIndex = 0;
    /**
     * Only the value 0 is checked, where it lets the play phases run; beginTurn puts it back to 0.
     */
    public int actionState = 0;
    /**
     * Index of the next card to play from the acting side's pending vector; reset to 0 when a
     * phase starts, and 0 in phase 1 also marks the moment for the round's poison tick.
     */
    private int cardIndex = 0;
    /**
     * Frame of the three-frame selector image, cycled 0, 1, 2 on each painted frame.
     */
    private int flickerPhase = 0;
    /**
     * Damage of the card being played: -1 when it deals none, otherwise at least 1 in an NPC
     * fight, or the packet's value in a wild fight.
     */
    public int pendingDamage = 0;
    /**
     * Frames left on the stun notice; set to 30 when the player starts a turn stunned, counted
     * down in NPC fights and cleared by packet 1558 in wild fights.
     */
    private int paralyzedTimer = 0;
    /**
     * Result code from server event 1001, with 0xFFFF meaning none has arrived; sendResult sends
     * its own update only while it is 0xFFFF, and closing the win tip with any other code shows
     * the drop notice.
     */
    private int resultCode = 0xFFFF;
    private int expGained;
    /**
     * Silver from event 1001, added to gold on an NPC win and shown in the win text.
     */
    private int moneyReward = 0;
    /**
     * Experience taken on a loss, saved as a negative change by saveRoundResult.
     */
    private int expLost;
    /**
     * Seconds left on the 30-second choice timer; paint recomputes it from turnStartTime each
     * frame and stops drawing it once it reaches 0, unless the screen is waiting for the other
     * side.
     */
    private int countdownSeconds = 0;
    /**
     * Frames the start bubble stays up after event 1554 (8); the timer and the action menu wait
     * for it to run out.
     */
    private int introDelay;
    // countdown before the fight result dialog is shown
    private int resultCountdown = -1;
    /**
     * Frames left on the escape notice (10); while it is positive handleInput draws only that
     * notice.
     */
    private int escapeTimer = 0;
    /**
     * Setup progress written by the update thread: 1 after the sprites, 2 after the background and
     * bubble, 3 once everything paint and handleInput need is ready.
     */
    private int introStep = 0;
    /**
     * Step of the opening circle fade, raised by one per painted frame up to 6.
     */
    private int fadeStep = 0;
    private int gridRows = 9;
    private int gridCols = 8;
    /**
     * Tile ids for the 9 by 8 background grid, filled once by the setup thread and released after
     * being passed to MapRenderer.
     */
    private int gridCells[][] = new int[gridRows][gridCols];
    /**
     * Round state: -2 ended by the other side, -1 waiting for setup or the other side, 0 the
     * player choosing, 1 and 2 the first and second side playing, and above 2 the round is over.
     */
    private int turnPhase = -1;
    /**
     * Crime value after an NPC win lowered it, -1 otherwise; sent with the group update.
     */
    private int lastStamina = -1;
    private int menuWidth;
    /**
     * The three menu slots are 33 pixels wide at y 160 and start at x 33 + 38 * i, so at 33, 71
     * and 109.
     */
    private int menuTop = 160;
    private int menuLeft = 33;
    private int menuSpacing = 38;
    /**
     * Pixel width of the bars drawn by drawFrame, 45 once loadImages has run.
     */
    private int numberWidth;
    /**
     * Frames left for the card name bubble, 15 per showBubble.
     */
    private int bubbleTimer = 0;
    /**
     * Round outcome from packet 1558: 0 the fight goes on, 1 the player won, any other positive
     * value the enemy won.
     */
    private int battleLevel = 0;
    /**
     * Item id sent in packet 1558 for an item won or lost.
     */
    private int dropCardId = 0;
    /**
     * Horizontal shifts of the player bar, the enemy bar and the timer, set by display type in the
     * setup thread.
     */
    private int playerBarOffset = 0;
    private int enemyBarOffset = 0;
    private int timerOffset = 0;
    private int encounterType;
    /**
     * Index into GameResources.roleTypes for the wild enemy, -1 until event 1554 sets it.
     */
    private int enemySkill = -1;
    /**
     * Experience at fight start, stored with the round result.
     */
    private int startExp = 0;
    private String bubbleText = null;
    private String enemyName = null;
    /**
     * Text of the centre bubble shown while turnPhase is -1 or introDelay runs.
     */
    private String statusText = "等待对手回应...";
    private String dropText = null;
    private String toastText = "";
    private String selfCardName = "空手搏击";
    private long turnStartTime = 0L;
    /**
     * Set when a consumable card is used, so compactItems runs before the card list is rebuilt,
     * when the win tip closes, or in reset.
     */
    private boolean needRefresh = false;
    /**
     * Outcome of the last escape attempt, read by the escape notice and by reset.
     */
    private boolean escapeSuccess = false;
    /**
     * Whether an attack card is among this round's picks; one attack is allowed per round.
     */
    private boolean attackUsed = false;
    /**
     * Decides whether setup sends the packet naming the enemy and which intro line is shown.
     */
    private boolean isAmbush = false;
    /**
     * True from sending a wild turn until packet 1558 returns; keeps the timer on screen without
     * letting it commit a turn.
     */
    private boolean waitingOpponent = false;
    /**
     * Set by a bit-256 card; the NPC win then pays twice the enemy's base experience.
     */
    private boolean doubleExp = false;
    /**
     * Set by event 1554 or 1555/1556; if it is already set when setup ends, the wait indicator is
     * not shown.
     */
    private boolean battleStarted = false;
    /**
     * Set when the other side ends a wild fight; stops the timer.
     */
    private boolean fightEnded = false;
    /**
     * Set in onKey for game actions -1, -3 and 8, treated by handleInput like the confirm keys and
     * then cleared.
     */
    private boolean actionKeyPressed = false;
    /**
     * True while the card list is open; hides the action menu and shows the cost toast and the
     * order marks.
     */
    private boolean cardPanelOpen = false;

    public int fightKind;
    public int battleId;

    /**
     * FIGHT_NPC rounds are worked out here, FIGHT_WILD rounds come from the server.
     */
    private static final int FIGHT_NPC = 1;
    private static final int FIGHT_WILD = 2;

    /**
     * Round number sent with each wild turn; raised by each packet 1558.
     */
    private int turnCount = 1;
    private String[] actionNames = {"快攻", "卡片", "逃跑"};
    /**
     * Static, so every instance shares one indicator; removed when the fight starts or ends, and
     * cleared in reset.
     */
    private static WaitIndicator pendingScene = null;
    /**
     * Lowest HP that sendResult writes back to preferences, raised to at least 1 there; packet
     * 1558 sets it on a decided wild round.
     */
    private int minEnergy = 1;

    /**
     * Wild fight against the named character; isAmbush makes setup send a packet naming the enemy
     * and changes the intro line.
     */
    public FightScreen(MapScene scene, boolean isAmbush, String enemyName){
        super(10);
        host = scene;
        fightKind = FIGHT_WILD;
        this.isAmbush = isAmbush;
        this.enemyName = enemyName;
    }

    /**
     * NPC fight; encounterType picks the enemy entry from getChat, is sent in the opening packet
     * and is saved with the round result.
     */
    public FightScreen(MapScene scene, int encounterType){
        super(10);
        host = scene;
        this.encounterType = encounterType;
        fightKind = FIGHT_NPC;
    }

    /**
     * Returns at once: the heavy setup runs on a new thread, and paint and handleInput hold back
     * until introStep reaches 3.
     */
    public final void update(){
        startExp = getPreferences().getExp();
        // In blocked mode the option images are freed here and reloaded in reset.
        if (AppState.blocked) {
            GameResources.releaseOptionImages();
        }
        try {
            int topPanel = host.bgMode;
            // Removes every screen stacked above index bgMode except this one, walking from the
            // top so removals do not shift the indexes still to visit.
            int i = area.screenCount() - 1;
            while (i >= topPanel + 1) {
                if (area.screenAt(i) != null &&
                    area.screenAt(i) != this) {
                    area.removeScreenAt(i, false);
                }
                i--;
            }
            System.gc();
            Thread.yield();
        } catch (Exception ex) {
        }
        // host stays disabled until reset enables it again.
        host.enabled = false;
        // Token that server event 1001 must match and that keys the saved round result.
        battleId = GameResources.nextToken();
        // reset puts stage back to 1.
        AppState.stage = 2;
        introStep = 0;
        Thread thread = new Thread() {
            private FightScreen self = FightScreen.this;

            public final void run(){

                // An NPC fight sends the encounter type and the player's position; a wild fight
                // sends a packet naming the enemy only when isAmbush is set.
                if(fightKind == FIGHT_NPC){
                    getNetwork().send(PacketBuilder.buildAssignSkill(battleId, getChat().subId, encounterType,
                            getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                }else if(fightKind==FIGHT_WILD && isAmbush){
                    getNetwork().send(PacketBuilder.buildSendItemMail(enemyName, getChat().mapType,
                            getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                }

                // HUD layout depends on the display type
                if (AppState.displayType == 1) {
                    // The shifts move the HUD bars for each display type, and the timer sits
                    // halfway. For example, a config.width of 20 on type 1 puts the enemy bar 12 px
                    // right and the timer 6 px.
                    enemyBarOffset = AppState.config.width - 8;
                    timerOffset = enemyBarOffset / 2;
                } else if (AppState.displayType == 2) {
                    playerBarOffset = -AppState.config.width + 8;
                    timerOffset = playerBarOffset / 2;

                } else if (AppState.displayType == 3) {
                    enemyBarOffset = AppState.config.width;
                    playerBarOffset = -AppState.config.width;
                    timerOffset = 0;
                }

                // Inventory is compacted before any card is listed or looked up.
                playerState = getPreferences();
                playerState.compactItems();

                playerPile = new HeroSprite2(self);
                // Sprites stand on the line y 150: the player at x 127 on the right, the enemy at
                // x 5 on the left.
                playerPile.setPosition(127, 150 - playerPile.height);
                addChild(playerPile);

                if (fightKind == FIGHT_NPC) {
                    enemyState = getChat().getEntry(encounterType);
                    enemyPile = new AvatarSprite(self, enemyState);
                    enemyPile.setPosition(5, 150 - enemyPile.height);
                    addChild(enemyPile);
                }
                // Marks the sprites as built, then sleeps 450 ms while paint keeps running the
                // fade.
                introStep = 1;
                try{
                	Thread.sleep(450L);
                }catch(Exception ex){
                }
                // background tiles
                for (int rw = 0; rw < gridRows; rw++) {
                    for (int cl = 0; cl < gridCols; cl++) {
                        // Every tile starts as 1.
                        gridCells[rw][cl] = 1;
                    }
                }
                // In blocked mode each tile of the top three rows becomes 2 about 40 percent of
                // the time, since only remainders 60 to 99 pass.
                if (AppState.blocked) {
                    for (int j = 0; j < 3; j++) {
                        for (int k = 0; k < gridCols; k++) {
                            if (Math.abs(random.nextInt()) %
                   100 >= 60) {
                                gridCells[j][k] = 2;
                            }
                        }
                    }
                }
                // Background of 24 by 24 pixel tiles at the origin; the grid field is cleared once
                // it has been handed over.
                background2 = new MapRenderer(gridCells, null, ImageLoader.getCachedImage(
                    "/ui/fightbg.png"),
                                      24, 24);
                background2.setPosition(0, 0);
                gridCells = null;

                // effectImage is loaded only outside blocked mode, and paint draws it only then.
                if (!AppState.blocked) {
                    effectImage = ImageLoader.getCachedImage("/element/e99.png");
                }
                arrowImage = ImageLoader.getCachedImage("/fight/sign.png");
                // With introStep at 2 the centre bubble is sized for the waiting text, then fonts
                // and images load.
                introStep = 2;
                showCenterMessage(statusText);
                loadImages();
                if (!AppState.blocked) {
                    loadMenuImages();
                }
                // Matches the 33-pixel slot clip in paint.
                menuWidth = 33;

                // Slots of 100 and above mark built-in cards: handle reads a selected id under 100
                // as an inventory slot, and the NPC escape branch treats a slot under 100 as an
                // item.
                selfCard = new Card();
                selfCard.name = selfCardName;
                selfCard.flags = 0;
                selfCard.animId = 0;
                selfCard.slot = 101;
                selfCard.id = 254;

                escapeCard = new Card();
                escapeCard.name = "逃跑";
                escapeCard.flags = 128;
                escapeCard.slot = 102;
                escapeCard.id = 255;

                // The 130 px wide toast box is centred, shifted 5 px right or left by currentMode,
                // and sits 34 px above the bottom.
                int curX = AppState.currentMode == 1 ? 5 : -5;
                toastRect = new Rect((AppState.screenWidth - 130) / 2 + curX, AppState.screenHeight - 34, 130,
                                     30);
                // NPC fights start their first turn here; wild fights wait for event 1554.
                if (fightKind == FIGHT_NPC) {
                    beginTurn();
                }
                // Raised after beginTurn, so the first frame that paint and handleInput run in
                // full already sees a turn in progress.
                introStep = 3;
                // If event 1554 already arrived during setup, the indicator is dropped instead of
                // added.
                if (fightKind == FIGHT_WILD) {
                    pendingScene = new WaitIndicator();
                    pendingScene.setPosition(bubbleRect.x, bubbleRect.y);
                    pendingScene.pathRepeat = 2;
                    pendingScene.frameRepeat = 2;
                    if (!battleStarted) {
                        addChild(pendingScene);
                    } else {
                        pendingScene = null;
                    }
                }
                self = null;
            }
        };
        thread.start();
    }

    /**
     * Frees the per-turn image cache; does nothing while saving, and in blocked mode also drops
     * auraImage, which finishTurn loads again.
     */
    public final void releaseImages() {
        if (AppState.saving) {
            return;
        }
        if (AppState.blocked) {
            auraImage = null;
        }
        imageCache.clear();
        System.gc();
        Thread.yield();
    }

    private void loadImages() {
        if (!AppState.blocked) {
            auraImage = ImageLoader.getCachedImage("/fight/aura.png");
        }
        // One left offset in xsf for each character in charsf, in the same order, into num.png.
        char charsf[] = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
        };
        int xsf[] = {
            0, 4, 11, 18, 25, 32, 39, 46, 53, 60
        };
        numberFont = new BitmapFont(ImageLoader.getCachedImage(
            "/fight/num.png"), charsf, xsf);
        numberWidth = 45;
        // Same layout for the twelve glyphs of fontr.png, used for the timer and the damage
        // digits.
        char chars[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-'
        };
        int x[] = {
            0, 10, 15, 24, 33, 42, 50, 59, 66, 75, 83, 91
        };
        smallFont = new BitmapFont(ImageLoader.getCachedImage("/fight/fontr.png"), chars, x);
        orderImage = ImageLoader.getCachedImage("/fight/order.png");
        shadowImage = ImageLoader.getCachedImage("/monster/shadow.png");
    }

    /**
     * Draws a six-row rounded bar numberWidth wide at (xo, yo) and fills its left part in
     * proportion to cur over max; type 1 uses the red and yellow shades, any other type the blue
     * ones.
     */
    private void drawFrame(Graphics g, int type, int cur, int max, int xo, int
			yo){
			setClip(g);
			g.setColor(0,0,0); // 外框黑色
			g.drawLine(xo+2+0,yo,xo+2+0+numberWidth-5,yo);
			g.drawLine(xo+1+0,yo+1,xo+1+0+numberWidth-3,yo+1);
			g.drawLine(xo+0,yo+2,xo+0+numberWidth-1,yo+2);
			g.drawLine(xo+0,yo+3,xo+0+numberWidth-1,yo+3);
			g.drawLine(xo+1+0,yo+4,xo+1+0+numberWidth-3,yo+4);
			g.drawLine(xo+2+0,yo+5,xo+2+0+numberWidth-5,yo+5);
			g.setColor(255,255,255); // 外框高光
			g.drawLine(xo+2+0,yo+1,xo+1+0+numberWidth-4,yo+1);
			g.setColor(238,236,236);
			g.drawLine(xo+1+0,yo+2,xo+1+0+numberWidth-3,yo+2);
			g.setColor(214,211,211); // 外框阴影
			g.drawLine(xo+1+0,yo+3,xo+1+0+numberWidth-3,yo+3);
			g.setColor(197,193,193);
			g.drawLine(xo+2+0,yo+4,xo+2+0+numberWidth-5,yo+4);

			int curX;
			// A max of 0 gives an empty bar instead of a division by zero; otherwise, with
			// numberWidth 45, cur 30 and max 60, the fill ends at 30 * 43 / 60 = 21 pixels.
			if(max == 0) 
				curX = max;
			else 
				curX = cur * (numberWidth-2)/max;
			// Nothing to fill, so only the frame stays.
			if(curX == 0){
				return;
			}

			if(type==1){
				g.setColor(250,243,65); // 内部
			}else{
				g.setColor(157,249,255); // 内部
			}
			// The top and bottom fill rows start at xo + 2, so they are drawn only when the fill
			// reaches past that.
			if(curX > 1)
				g.drawLine(xo+2+0, yo+1, xo+curX, yo+1); 

			if(type==1){
				g.setColor(255,121,90); // 内部
			}else{
				g.setColor(41,164,255); // 内部
			}
			g.drawLine(xo+1+0, yo+2, xo+curX, yo+2);

			if(type==1){
				g.setColor(255,81,41); // 内部
			}else{
				g.setColor(0,141,243); // 内部
			}
			g.drawLine(xo+1+0, yo+3, xo+curX,yo+3);

			if(type==1){
				g.setColor(255,4,0); // 内部
			}else{
				g.setColor(0,108,193); // 内部
			}
			if(curX>1)
				g.drawLine(xo+2+0, yo+4, xo+curX, yo+4);
	}

    /**
     * Each frame shows the intro fade and line until setup is done, then the HUD, bubbles, the
     * panel's own painting, the action menu and the card list marks, in that order, so later parts
     * cover earlier ones.
     */
    public final void paint(Graphics g) {
        if (introStep > 2) {
            setClip(g);
            background2.paint(g);
            if (!AppState.blocked) {
                // Anchor 36 is BOTTOM|LEFT, so each effect image sits with its lower left corner
                // on its layout point.
                g.drawImage(effectImage, LayoutTable.layoutF[0] + offsetX, LayoutTable.layoutG[0] + offsetY,
                                 36);
                g.drawImage(effectImage, LayoutTable.layoutF[1] + offsetX, LayoutTable.layoutG[1] + offsetY,
                                 36);
                g.drawImage(effectImage, LayoutTable.layoutF[2] + offsetX, LayoutTable.layoutG[2] + offsetY,
                                 36);
                g.drawImage(effectImage, LayoutTable.layoutF[3] + offsetX, LayoutTable.layoutG[3] + offsetY,
                                 36);
                g.drawImage(effectImage, LayoutTable.layoutF[4] + offsetX, LayoutTable.layoutG[4] + offsetY,
                                 36);
            }
        }
        // Six frames of a growing circle: fadeStep 1 draws 50 by 50 in grey 212, 3 draws 150 by
        // 150 in grey 127, and 6 draws 300 by 300 in black.
        if (introStep < 3 && fadeStep < 6) {
            fadeStep++;
            setClip(g);
            Rect rect = createCenteredBox(
            fadeStep * 50, fadeStep * 50);
            int grey = 255 *
                     (6 -
                      fadeStep) / 6;
            g.setColor(grey, grey, grey);
            g.fillArc(rect.x, rect.y, rect.width,
                               rect.height, 0, 360);
        }
        // Until setup ends only the intro line is shown, naming the monster once enemyState is
        // loaded.
        if (introStep < 3) {
            setClip(g);
            g.setColor(255, 255, 255);
            if (fightKind == FIGHT_NPC) {
                if (enemyState == null || enemyState.name == null) {
                } else {
                    g.drawString("遭遇 " + enemyState.name,
                                          AppState.screenWidth / 2,
                                       AppState.screenHeight / 2 - 10, 17);
                }
            } else {
                if (isAmbush) {
                    g.drawString("进入战斗", AppState.screenWidth / 2,
                                      AppState.screenHeight / 2 - 10, 17);
                } else {
                    g.drawString("受到" + enemyName + "的攻击",
                                          AppState.screenWidth / 2,
                                       AppState.screenHeight / 2 - 10, 17);
                }
            }
            return;
        }
        // Status icons stack at x 152 from y 80, one band of extra.png for each status index 1 to
        // 6 the player has.
        if (playerPile.effects.size() > 0) {
            int y = 80;
            for (int index = 1; index < 7; index++) {
                if (extraImage == null) {
                	extraImage = ImageLoader.getCachedImage("/fight/extra.png");
                }
                if (!playerPile.effects.contains(new Integer(index)))
                    continue;
                // The clip is the band's height, and the image is drawn shifted up by
                // rowHeights[index-1] so only that band shows; each next icon goes one pixel
                // below.
                g.setClip(152
                       , y, 24,
                               rowHeights[index] -
                               rowHeights[index - 1]);
                g.drawImage(extraImage, 152
                               ,
                               y - rowHeights[index - 1],
                               20);
                y += rowHeights[index] - rowHeights[index - 1] + 1;
            }
        }
        
        // The timer is 30 minus whole seconds since turnStartTime, so after 12.5 s it shows 18,
        // with a 0 added in front of values under 10.
        if ((countdownSeconds > 0 || waitingOpponent) && introDelay == 0 && !fightEnded) {
            countdownSeconds = 30 - (int) (System.currentTimeMillis() -
                                 turnStartTime) / 1000;
            countdownSeconds = Math.max(0, countdownSeconds);
            smallFont.drawText((countdownSeconds < 10 ? "0" : "") + countdownSeconds, g, 83 + timerOffset, 5);
            // When the player's time runs out, the turn commits whatever has been picked; during
            // the stun notice or while waiting for the other side this does not happen.
            if (countdownSeconds == 0 && paralyzedTimer == 0 && !waitingOpponent) {
                finishTurn();
            }
        }

        if (paralyzedTimer > 0) {
            setClip(g);
            if (paralysisBox == null) {
                paralysisBox = createBoxAt(AppState.screenHeight - 30, AppState.screenWidth, 30);
            }
            GraphicsUtil.drawFrame(g, paralysisBox);
            g.setColor(255, 255, 255);
            g.drawString("你周身麻木动弹不得。", paralysisBox.x + 10,
                                  paralysisBox.y +
                                  paralysisBox.height - 7, 36);
        }
        // The bubble over the acting sprite lasts as many frames as bubbleTimer holds.
        if (bubbleTimer > 0) {
            GraphicsUtil.drawOutlinedText(g, bubbleText, bubbleRect.x,
                                          bubbleRect.y,
                                          GraphicsUtil.packColor(0, 0, 0),
                                          GraphicsUtil.packColor(255, 255, 255));
            bubbleTimer--;
        }
        // Enemy HP bar, with getFrame as its maximum.
        if (enemyPile != null) {
            drawFrame(g, 1, enemyPile.getFlags(), enemyPile.getFrame(), 7 + enemyBarOffset, 12);
            numberFont.drawText(String.valueOf(enemyPile.getFlags()), g, 14 + enemyBarOffset, 5);
        }
        drawFrame(g, 1, playerPile.getFlags(), playerState.getMaxHp(), 120 + playerBarOffset, 12);
        // The number is right-aligned at x 156 with six pixels per digit: 120 starts at 138 and 7
        // at 150.
        numberFont.drawText(String.valueOf(playerPile.getFlags()), g, 156 - 
                                       6 *
                                       String.valueOf(
                                              playerPile.getFlags()).length() + playerBarOffset,
                                       5);
        // Second bar shows MP against getMaxMp in the blue shades.
        drawFrame(g, 2, playerPile.getState(), playerState.getMaxMp(), 120 + playerBarOffset, 32);
        numberFont.drawText(String.valueOf(playerPile.getState()), g, 156 - 
                                       6 *
                                       String.valueOf(
                                              playerPile.getState()).length() + playerBarOffset,
                                       25);
        if (fightKind == FIGHT_NPC) {
            GraphicsUtil.drawOutlinedText(g, enemyState.name, 8, 21,
                                          -14005871, -1);
        } else {
            // The wild enemy's role name is added in parentheses once enemySkill is known.
            if (enemySkill >= 0) {
                GraphicsUtil.drawOutlinedText(g,
                                              enemyName + "(" +
                                              GameResources.roleTypes[enemySkill] +
                                              ")", 8, 21, -14005871, -1);
            } else {
                GraphicsUtil.drawOutlinedText(g, enemyName, 8, 21,
                                              -14005871, -1);
            }
        }
        // The centre bubble shows statusText while waiting and during the start delay; introDelay
        // counts down here, once per frame.
        if (turnPhase == -1 || introDelay > 0) {
        	GraphicsUtil.drawFrame(g, bubbleRect);
            g.setColor(0xffffff);
            g.drawString(statusText, AppState.screenWidth / 2,
                                  bubbleRect.y + 7, 17);
            if (introDelay > 0) {
                introDelay--;
            }
        }
        super.paint(g);
        // The menu appears only in phase 0, after the start delay, and when the player is neither
        // stunned nor in the card list.
        if (turnPhase == 0 && introDelay == 0 && menuFrame != null) {
            if (playerPile.stunTurns == 0 && paralyzedTimer <= 0 && !cardPanelOpen) {
                g.setClip(menuLeft, menuTop, menuWidth,
                                   menuFrame.getHeight());
                // The first slot shows menuFrame's left frame, the middle slot tabFrame, and the
                // third menuFrame shifted left by menuWidth so that its second 33-pixel frame
                // shows.
                g.drawImage(menuFrame, menuLeft, menuTop, 20);
                g.setClip(menuLeft + menuSpacing, menuTop,
                                   menuWidth, menuFrame.getHeight());
                g.drawImage(tabFrame, menuLeft + menuSpacing,
                                 menuTop, 20);
                g.setClip(menuLeft + 2 * menuSpacing, menuTop,
                                   menuWidth, menuFrame.getHeight());
                g.drawImage(menuFrame,
                                 menuLeft + 2 * menuSpacing -
                                 menuWidth, menuTop,
                                 20);
                // The selector is clipped to the current slot and shifted left by 33 pixels per
                // flickerPhase, so its three frames play in turn.
                g.setClip(menuLeft + cursorIndex * menuSpacing, menuTop,
                                   33,
                                   33);
                flickerPhase++;
                flickerPhase %= 3;
                g.drawImage(selectorImage,
                                 menuLeft + cursorIndex * menuSpacing
                                 - flickerPhase * 33,
                                 menuTop, 20);
                // The action name sits 20 pixels above its slot, and only when no child holds
                // focus.
                if (activeChild == null) {
                    GraphicsUtil.drawText(g,
                                   actionNames[cursorIndex],
                                   menuLeft + cursorIndex * menuSpacing,
                                   menuTop - 20);
                }

            }
        }
        setClip(g);
        if (AppState.currentMode == 0) {
            // The OK and return icons swap corners with currentMode. Anchor 40 is bottom-right and
            // 36 is bottom-left.
            g.drawImage(GameResources.okImage,
                             AppState.screenWidth - 1,
                            AppState.screenHeight - 1,
                            40);
            g.drawImage(GameResources.returnImage, 1,
                             AppState.screenHeight - 1, 36);
        } else {
            g.drawImage(GameResources.returnImage,
                             AppState.screenWidth - 1,
                            AppState.screenHeight - 1,
                            40);
            g.drawImage(GameResources.okImage, 1,
                             AppState.screenHeight - 1, 36);
        }
        // While the card list is open, the box under it shows the cost or the reason text set by
        // handle.
        if (cardPanelOpen) {
            GraphicsUtil.drawFrame(g, toastRect);
            g.setColor(255, 255, 255);
            g.drawString(toastText, toastRect.x + 17,
                                  toastRect.y + 6, 20);
        }
        
        // Order marks are drawn only while the card list is the single child, so a tip on top
        // hides them.
        if (cardMenu != null && cardPanelOpen && children2.size == 1) {
            setClip(g);
            Point2 point;
            // Pick i gets i + 1 marks four pixels apart beside its row: the first pick one, the
            // third three.
            for (int i = 0; i < playerPile.pending.size(); i++) {
                point = cardMenu.getItemBounds(((Card) playerPile.pending.elementAt(i)).slot);
                if (point != null) {
                    // one order mark per position in the chosen sequence
                    for (int j = 0; j <= i; j++) {
                        g.drawImage(orderImage, 89 + point.x + j * 4,
                                         2 + point.y, 20);
                    }
                }
            }

            // The arrow shows on 8 of every 11 ticks, which makes it blink.
            if (tickCount % 11L < 8L) {
                if (AppState.currentMode == 0) {
                    g.drawImage(arrowImage, AppState.screenWidth - 1,
                                     AppState.screenHeight - 4, 40);
                } else {
                    g.drawImage(arrowImage, 1, AppState.screenHeight - 4, 36);
                }
            }
        }
    }

    /**
     * True only when every bit of flag is set in flags, which for a single-bit flag is a plain bit
     * test.
     */
    private boolean hasFlag(int flags, int flag) {
        if ((flags & flag) == flag) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the card list. The self card comes first. Items of category 2 or 3 are enabled when
     * the player's level meets the card's level, and every other item is listed disabled.
     */
    private void openCardMenu() {
        // Consumables used in earlier rounds are compacted first, so used-up cards no longer
        // appear.
        if(needRefresh) {
        	needRefresh = false;
        	playerState.compactItems();
        }    
        // Same width and horizontal place as toastRect, from y 20 down to 34 pixels above the
        // bottom, leaving room for the toast.
        if (cardMenu == null) {
            int curX = AppState.currentMode == 1 ? 5 : -5;
            cardMenu = new ItemList(new Rect((AppState.screenWidth - 130) / 2 + curX,
                    20, 130, AppState.screenHeight - 20 - 34), new int[] {17, 17, 17, 12}, 10);
        }
        cardMenu.reset();
        // The built-in attack is always the first row.
        cardMenu.addItem(selfCard.slot, selfCardName);
        Card card = null;
        for (int i = 0; i < getPreferences().items.size(); i++) {
            if ((card = getPreferences().getItem(i)).category != 2 && card.category !=
                3) {
                cardMenu.addItem(card.slot, card.name + "\u00d7" + card.count, false);
            } else if (playerState.getLevel() >= card.level) {
                cardMenu.addItem(card.slot, card.name + "\u00d7" + card.count);
            } else {
                cardMenu.addItem(card.slot, card.name + "\u00d7" + card.count, false);
            }
        }

        // The attack count starts over, and message 12 then shows the cost of the highlighted row.
        attackUsed = false;
        cardPanelOpen = true;
        handle(new Message(12, 0, this));
    }

    /**
     * With the card list active, key state 5 commits the picks through message 50.
     */
    public final void onKey(int key) {
        if (activeChild != null && activeChild == cardMenu) {
            if (area.keyStates[5]) {
                area.resetKeyState();
                handle(new Message(50, 0, null));
                return;
            }
        }
        int action;
        // In phase 0 with nothing focused, game actions -1, -3 and 8 count as confirm for the next
        // handleInput.
        if (turnPhase == 0 && activeChild == null) {
            action = area.getGameAction(key);
            if (action == -1 ||
                action == -3 ||
                action == 8) {
                actionKeyPressed = true;
            }
        }
        // Game action -2 opens exit menu 206 when nothing is focused, or at any time before a wild
        // fight starts.
        if (activeChild == null || (fightKind == FIGHT_WILD && !battleStarted)) {
            action = area.getGameAction(key);
            if (action == -2) {
                area.resetKeyState();
                area.replaceScreen(new ExitMenuScene(206));
                return;
            }
        }
        super.onKey(key);
    }

    public final void onKeyRelease(int code){
        super.onKeyRelease(code);
    }

    /**
     * Only one stage acts per frame, in this order: undo in the card list, the escape notice,
     * routeInput, the result sequence, the stun wait, the turn choice, and card play.
     */
    public final void handleInput(boolean[] flags, Graphics g) {
        if (introStep < 3) {
            return;
        }
        // flags[7] in the card list removes the last pick, scrolls to it and gives its MP back the
        // opposite way it was taken, so a 5-cost pick with a budget of 15 returns the budget to
        // 20.
        if (flags[7] && cardPanelOpen && activeChild == cardMenu) {
        	area.resetKeyState();
        	if (playerPile.pending.size() > 0) {
                Card delCard = (Card) playerPile.pending.elementAt(playerPile.pending.size() - 1);
                cardMenu.scrollToKey(delCard.slot);
                if (isAttackCard(delCard)) {
                    attackUsed = false;
                }
                if (hasFlag(delCard.flags, 1) && delCard.mpRestore > 0) {
                    changeEnergy( -delCard.mpRestore);
                } else {
                    changeEnergy(delCard.cost);
                }
                playerPile.pending.removeElementAt(playerPile.pending.size() -1);
                return;
            }
        }

        // The escape notice stays for 10 frames; a successful escape closes the screen when it
        // runs out, and an NPC fight first sends result 3.
        if (escapeTimer > 0) {
        	escapeTimer--;
            GraphicsUtil.drawFrame(g, createBoxAt(AppState.screenHeight - 30, AppState.screenWidth,
                    30));
            g.setColor(255, 255, 255);
            String msg = null;
            if (escapeSuccess) {
                msg = "逃跑成功!";
                if (fightKind == FIGHT_WILD) {
                    // In a wild fight, when the enemy side is the one acting, the text names the
                    // enemy instead.
                    if (getActiveSide() == enemyPile) {
                        msg = enemyName + "落荒而逃";
                    }
                    if (escapeTimer == 0) {
                    	area.resetKeyState();
                    	area.removeScreen(this, true);
                    }
                } else {
                    if (escapeTimer == 0) {
                        sendResult(3);
                        area.resetKeyState();
                        area.removeScreen(this, true);
                    }
                }
            } else {
                // After a failed escape the notice just runs out and play goes on.
                msg = "逃跑失败!";
                if (fightKind == FIGHT_WILD) {
                    if (getActiveSide() == enemyPile) {
                        msg = enemyName + msg;
                    }
                }
            }
            g.drawString(msg, AppState.screenWidth / 2, AppState.screenHeight - 24, 17);
            return;
        }

        // When routeInput reports that it handled the frame, nothing else runs.
        if (routeInput(flags, g)) {
            return;
        }
        if (activeSide != null) {
            // resultCountdown counts frames once a winner is set. At 5 the loser is removed.
            // At 0 the result dialog is built and the result is sent.
            if (resultCountdown == -1) {
                resultCountdown = 5;
            } else if (resultCountdown > 0) {
                resultCountdown--;
            }
            // At 5 the loser's sprite goes; when the player lost, resultCode is reset to 0xFFFF so
            // that sendResult reports the defeat.
            if (resultCountdown == 5) {
                if (activeSide instanceof HeroSprite2) {
                    removeChild(enemyPile);
                } else {
                    resultCode = 0xFFFF;
                    removeChild(playerPile);
                }
            }
            if (resultCountdown == 0) {
                // Closing this tip sends event 20 to handle.
                PagedText resultTip = new PagedText(createCenteredBox(140, 90), true, true);
                resultTip.eventCode = 20;
                int result;
                String msg;
                if (activeSide instanceof HeroSprite2) {
                    result = 1;
                    if (fightKind == FIGHT_NPC) {
                        // An NPC win scales base exp by the level gap (enemy minus player). With
                        // base 100, a gap of -4 gives 80, -7 gives 50, 4 gives 110, 7 gives 120,
                        // and -2 to 2 leaves 100.
                        expGained = enemyState.exp;
                        // experience scales with the level gap
                        int levelGap = enemyState.level - playerState.getLevel();
                        if (levelGap <= -3 && levelGap >= -5) {
                            expGained = expGained * 8 / 10;
                        } else if (levelGap <= -6) {
                            expGained /= 2;
                        } else if (levelGap <= 5 && levelGap >= 3) {
                            expGained += expGained / 10;
                        } else if (levelGap >= 6) {
                            expGained += expGained / 5;
                        }
                        // doubleExp replaces the scaled value with twice the base, and expBonus
                        // then adds a fifth: a base of 100 gives 200, then 240.
                        if (doubleExp) {
                            expGained = 2 * enemyState.exp;
                        }
                        if (playerState.expBonus) {
                            expGained += expGained / 5;
                        }
                        playerState.setExp(playerState.getExp() + expGained);
                        playerState.setGold(playerState.getGold() + moneyReward);
                        // A win lowers crime by 1 plus a tenth of the enemy level, not below 0:
                        // crime 5 against level 23 becomes 2, and lastStamina keeps it for the
                        // update.
                        if (playerState.getCrime() > 0) {
                            playerState.setCrime(playerState.getCrime() - 1 - enemyState.level / 10);
                            playerState.setCrime(Math.max(0, playerState.getCrime()));
                            lastStamina = playerState.getCrime();
                        }
                        msg = "战斗胜利!\n" + "获得 " + expGained + " 点经验\n";
                        if (moneyReward > 0) {
                            msg = msg + "获得 " + moneyReward + " 两银子";
                        }
                    } else {
                        // On a wild win the named item is dropCard or what copyItem returns for
                        // dropCardId; then the enemy's map sprite is removed and a win is counted.
                        msg = "你将" + enemyName + "打倒在地。";
                        String itemName = null;
                        if (dropCard != null) {
                            itemName = dropCard.name;
                        } else {
                            Card wonCard;
                            if (dropCardId > 0 && (wonCard = playerState.copyItem(dropCardId)) != null) {
                                itemName = wonCard.name;
                            }
                        }
                        if (itemName != null) {
                            msg = msg + "\n获得 " + itemName + "!";
                        }
                        if (dropText != null) {
                            msg = msg + "\n" + dropText;
                        }
                        host.removeSprite("thepasser" + enemyName);
                        playerState.wins++;
                    }
                } else {
                    // Result 2 is the defeat code for sendResult.
                    result = 2;
                    // An NPC defeat costs maxExp / 20. A wild defeat costs nothing,
                    // except on mapType 3: /20 at or above maxItems,
                    // /40 below it. The cost is capped at current exp so exp never goes negative.
                    expLost = 0;
                    String itemName = null;
                    if (fightKind == FIGHT_NPC) {
                        expLost = playerState.getMaxExp() / 20;
                    } else {
                        if (getChat().mapType == 3) {
                            if (playerState.getCrime() >= AppState.maxItems) {
                                expLost = playerState.getMaxExp() / 20;
                            } else {
                                expLost = playerState.getMaxExp() / 40;
                            }
                        }
                        Card lostCard;
                        // The lost item's name comes from copyItem(dropCardId).
                        if (dropCardId > 0 && (lostCard = playerState.copyItem(dropCardId)) != null) {
                            itemName = lostCard.name;
                        }
                        playerState.losses++;
                    }
                    expLost = Math.min(expLost, playerState.getExp());
                    playerState.setExp(playerState.getExp() - expLost);
                    msg = "你失血过多,体力不支,晕倒在地。";
                    if (itemName != null) {
                        msg = msg + "\n丢失 " + itemName + "!";
                    }
                }
                resultTip.setText(msg);
                addAndActivate(resultTip);
                // sendResult writes HP and MP back and, in NPC fights, reports the result.
                sendResult(result);
                // Built and paid once: a key released on the event thread can close the tip
                // (drop notice) before the next frame, which would otherwise pay again.
                resultCountdown = -2;
            }
            // The frame ends here for as long as a winner is set.
            return;
        }
        // During the stun notice an NPC fight counts 30 frames and then goes straight to playing
        // the round; a wild fight waits for packet 1558 to clear the timer.
        if (paralyzedTimer > 0) {
            if (fightKind == FIGHT_NPC) {
                paralyzedTimer--;
                if (paralyzedTimer <= 0) {
                    turnPhase = 1;
                    finishTurn();
                }
            }
            return;
        }

        // Waiting for setup or for the other side.
        if (turnPhase == -1) {
            return;
        }

        if (turnPhase == 0) {
            // A stunned player skips choosing: the 30-frame notice starts and one stun turn is
            // used up.
            if (playerPile.stunTurns > 0) {
                paralyzedTimer = 30;
                playerPile.stunTurns--;
                if (paralysisBox == null) {
                    paralysisBox = createBoxAt(AppState.screenHeight - 30,
                                            AppState.screenWidth, 30);
                }
                return;
            }
            if (activeChild == null) {
                if (flags[2]) {
                    // While held, the cursor moves on frames 0, 5, 10 and so on.
                    if (moveTick % 5 == 0) {
                        cursorIndex--;
                    }
                } else if (flags[3]) {
                    if (moveTick % 5 == 0) {
                        cursorIndex++;
                    }
                } else if (flags[6]) {
                	area.replaceScreen(new ExitMenuScene(206));
                    return;
                } else if (actionKeyPressed || flags[4] || flags[5] || flags[7]) {
                    // Slot 0 replays the cards committed last turn from host.chatMessages, or the
                    // built-in attack when the list is empty.
                    if (cursorIndex == 0) {
                        boolean success = true;
                        String notice = null;
                        String cardNames = "";
                        int totalCost = 0;
                        playerPile.pending.removeAllElements();
                        if (host.chatMessages.size() == 0) {
                            host.chatMessages.addElement(selfCard);
                        }

                        // repeat the cards used last turn
                        for (int ix = 0; ix < host.chatMessages.size(); ix++) {
                            Card origCard = (Card) host.chatMessages.elementAt(ix);
                            Card useCard = null;
                            // Both built-in cards replay as the built-in attack; other cards are
                            // looked up again by id, so their current inventory entry is used.
                            if (origCard.id == selfCard.id ||
                                origCard.id == escapeCard.id) {
                                useCard = selfCard;
                            } else {
                                useCard = playerState.findItem(
                                        origCard.id);
                            }
                            // A card no longer held stops the replay with a notice naming it.
                            if (useCard == null) {
                                success = false;
                                notice = origCard.name +
                                        " 已经用完!";
                                break;
                            }

                            totalCost += useCard.cost;
                            playerPile.pending.addElement(useCard);

                            // Names are joined with "、" for the notice.
                            if (ix < host.chatMessages.size() - 1) {
                                cardNames += useCard.name + "、";
                            } else {
                                cardNames += useCard.name;
                            }
                        }

                        // The whole replay must fit the current MP; for example, costs of 8 and 15
                        // against 20 MP fail.
                        if (success && totalCost > playerPile.getState()) {
                            notice = "当前念力不足,无法成功施展 " + cardNames +
                                     " !";
                            success = false;
                        }
                        if (success) {
                            finishTurn();
                        } else {
                        	// On failure both lists are emptied, so the next quick attack falls
                        	// back to the built-in attack, and the notice's event 60 opens the
                        	// card list when it closes.
                        	area.resetKeyState();
                            playerPile.pending.removeAllElements();
                            host.chatMessages.removeAllElements();
                            PagedText tip = new PagedText(
                                    createCenteredBox(140, 90),
                                    true, true);
                            tip.eventCode = 60;
                            tip.setText(notice);
                            addAndActivate(tip);
                        }
                    } else if (cursorIndex == 1) {
                        // The card list starts with the current MP as its budget.
                        energy = playerPile.getState();
                        openCardMenu();
                        addAndActivate(cardMenu);
                        area.resetKeyState();
                    } else {
                        // Slot 2 commits the escape card alone.
                        resetToSelfCard();
                    }
                }

                // moveTick resets when neither cursor key is held, so the next press moves at
                // once.
                if (!flags[2] && !flags[3]) {
                    moveTick = 0;
                } else {
                    moveTick++;
                }

                if (cursorIndex < 0) {
                    cursorIndex = 2;
                } else if (cursorIndex >= 3) {
                    cursorIndex = 0;
                }
                // The confirm flag lasts for this frame only.
                actionKeyPressed = false;
                return;
            }
        } else if (actionState == 0) {
            // Poison ticks once per round at the start of phase 1, the enemy first and then the
            // player, each followed by an end check, so a side poisoned to 0 ends the fight before
            // the other side ticks.
            if (turnPhase == 1 && cardIndex == 0) {
                // poison damage at the start of the round
                if (enemyPile.poisonTurns > 0) {
                    enemyPile.addFlags(-enemyPile.poisonDamage);
                    if (enemyPile.getFlags() < 0) {
                        enemyPile.setFlags(0);
                    }
                    addChild(new HitPopup(this, enemyPile,
                            enemyPile.poisonDamage, 2));
                    // When its turns run out, status 4 is removed.
                    enemyPile.poisonTurns--;
                    if (enemyPile.poisonTurns == 0) {
                        enemyPile.effects.removeElement(new Integer(4));
                    }
                }
                if (checkBattleEnd()) {
                    return;
                }
                if (playerPile.poisonTurns > 0) {
                    playerPile.addFlags(-playerPile.poisonDamage);
                    if (playerPile.getFlags() < 0) {
                        playerPile.setFlags(0);
                    }
                    addChild(new HitPopup(this, playerPile,
                            playerPile.poisonDamage, 2));
                    playerPile.poisonTurns--;
                    if (playerPile.poisonTurns == 0) {
                        playerPile.effects.removeElement(new Integer(4));
                    }
                }
                if (checkBattleEnd()) {
                    return;
                }
            }
            if (checkBattleEnd()) {
                return;
            }
            // When the acting side has played all its cards the next phase starts, and after phase
            // 2 the round is over.
            if (cardIndex >= getActiveSide().pending.size()) {
                turnPhase++;
                cardIndex = 0;
                if (turnPhase > 2) {
                    // A decided wild round sets the winner from battleLevel (1 means the player)
                    // and settles the drop: dropCard, or copyItem's result for dropCardId, is
                    // added, and without dropCard a loss uses up item dropCardId once.
                    if (fightKind == FIGHT_WILD && 
                    		battleLevel > 0) {
                        if (battleLevel == 1) {
                            activeSide = playerPile;
                        } else {
                            activeSide = enemyPile;
                        }
                        if (dropCard != null) {
                            dropCard.count = 1;
                            playerState.addItem(dropCard);
                            playerState.compactItems();
                        } else if (dropCardId > 0) {
                            if (battleLevel == 1) {
                                Card dropItem = playerState.
                                        copyItem(dropCardId);
                                if (dropItem != null) {
                                    dropItem.count = 1;
                                    playerState.addItem(dropItem);
                                }
                                playerState.compactItems();
                            } else {
                                playerState.useItem(dropCardId, -1);
                            }
                        }
                    } else {
                        // Otherwise the next round's choice starts.
                        beginTurn();
                    }
                }
                return;
            }
            Card activeCard = null;
            // NPC fight: the player's cards and the monster's skills are resolved here with local
            // random rolls.
            if (fightKind == FIGHT_NPC) {
                if (getActiveSide() instanceof HeroSprite2) {
                    if (playerPile.stunTurns > 0) {
                        playerPile.stunTurns--;
                        playerPile.pending.removeAllElements();
                        // Moving past index 0 keeps the round's poison tick from running again.
                        cardIndex++;
                        return;
                    }
                    activeCard = (Card) playerPile.pending.
                            elementAt(cardIndex);
                    showBubble(activeCard.name, playerPile);
                    // A consumable is reported to the server with the player's position and one is
                    // taken from the stack; needRefresh compacts the list later.
                    if (activeCard.consumable == 1) {
                        needRefresh = true;
                        getNetwork().send(PacketBuilder.buildCastSpellAt(activeCard.id,
                                getPreferences().getPosition()[0],
                                getPreferences().getPosition()[1]));
                        getPreferences().changeItemCount(activeCard.slot, -1);
                    }
                    // The cost is paid when the card is played, never taking MP below 0.
                    playerPile.addState(-activeCard.cost);
                    playerPile.setState(Math.max(0,
                            playerPile.getState()));
                    // A plain card (flags 0) clears the attack bonus and plays its animation with
                    // its element.
                    if (activeCard.flags == 0) {
                        playerPile.attackBonus = 0;
                        insertChild(new SkillEffect(this,
                                    activeCard.animId,
                                    activeCard.element));
                    }

                    // Flags are bits and a card may have several, each adding its effect in turn;
                    // bit 1 restores HP and MP up to the player's maxima, with popups of kind 3
                    // and 4.
                    if (hasFlag(activeCard.flags, 1)) {
                        if (activeCard.hpRestore > 0) {
                            playerPile.addFlags(activeCard.hpRestore);
                            playerPile.setFlags(Math.min(playerState.getMaxHp(),
                                    playerPile.getFlags()));
                            addChild(new HitPopup(this,
                                    getActiveSide(),
                                    activeCard.hpRestore, 3));
                        }
                        if (activeCard.mpRestore > 0) {
                            playerPile.addState(activeCard.mpRestore);
                            playerPile.setState(Math.min(playerState.getMaxMp(),
                                    playerPile.getState()));
                            addChild(new HitPopup(this,
                                    getActiveSide(),
                                    activeCard.mpRestore, 4));
                        }
                        insertChild(new SkillEffect(this, 20));
                    }
                    // Bit 2 sets an attack or magic bonus used by this card's own damage below, or
                    // a defense bonus: delay takes the card's element and maxHitPoints the bonus,
                    // with status 2.
                    if (hasFlag(activeCard.flags, 2)) {
                        if (activeCard.attackBonus > 0) {
                            playerPile.attackBonus = activeCard.attackBonus;
                            insertChild(new SkillEffect(this,
                                    activeCard.animId,
                                    activeCard.element));
                        }

                        if (activeCard.magicBonus > 0) {
                            playerPile.attackBonus = activeCard.magicBonus;
                            insertChild(new SkillEffect(this,
                                    activeCard.animId,
                                    activeCard.element));
                        }
                        if (activeCard.defenseBonus > 0) {
                            playerPile.delay = activeCard.element;
                            playerPile.maxHitPoints = activeCard.defenseBonus;
                            addPlayerStatus(2);
                            insertChild(new SkillEffect(this, 19));
                        }
                    }

                    if (hasFlag(activeCard.flags, 4)) {
                        // Math.abs(nextInt() % 100) is 0..99 and the test is <=, so a chance of 30
                        // succeeds on 31 of the 100 values; a stun adds status 5 and sets the
                        // enemy's stunTurns.
                        if (Math.abs(host.random.nextInt() % 100) <=
                            activeCard.stunChance) {
                            addEnemyStatus(5);
                            enemyPile.stunTurns = activeCard.stunTurns;
                            insertChild(new SkillEffect(this, 22,true));
                        } else {
                            insertChild(new SkillEffect(this, 22,false));
                        }
                    }
                    // Bit 8 cures the player's poison.
                    if (hasFlag(activeCard.flags, 8)) {
                        removePlayerStatus(4);
                        playerPile.poisonDamage = 0;
                        playerPile.poisonTurns = 0;
                        insertChild(new SkillEffect(this, 21));
                    }
                    // Bit 16 adds status 1 and sets the player sprite's level to boostValue; bit
                    // 32 adds status 3 and sets attack to shieldValue.
                    if (hasFlag(activeCard.flags, 16)) {
                        addPlayerStatus(1);
                        playerPile.level = activeCard.boostValue;
                        insertChild(new SkillEffect(this, 21));
                    }
                    if (hasFlag(activeCard.flags, 32)) {
                        addPlayerStatus(3);
                        playerPile.attack = activeCard.shieldValue;
                        insertChild(new SkillEffect(this, 21));
                    }
                    // Bit 64 poisons the enemy for 3 rounds with the card's poisonDamage when the
                    // roll succeeds.
                    if (hasFlag(activeCard.flags, 64)) {
                        if (Math.abs(host.random.nextInt() % 100) <= activeCard.poisonChance) {
                            insertChild(new SkillEffect(this, 22,true));
                            addEnemyStatus(4);
                            enemyPile.poisonDamage = activeCard.poisonDamage;
                            enemyPile.poisonTurns = 3;
                        } else {
                            insertChild(new SkillEffect(this, 22,false));
                        }
                    }
                    if (hasFlag(activeCard.flags, 128)) {
                        // An escape item from the inventory (slot under 100) always works; the
                        // built-in escape rolls.
                        if (activeCard.slot < 100) {
                            markEscapeSuccess();
                            return;
                        } else {
                            // The escape chance is the level gap plus a band for the player's
                            // level (1-10 +70, 11-20 +55, 21-30 +45, 31-40 +35, higher +25), at
                            // least 10; level 15 against 18 gives 52, so r from 0 to 52 succeeds.
                            int escaperatio = playerState.getLevel() - enemyState.level; 
                            switch ((playerState.getLevel() - 1) / 10) {
                            case 0:
                                escaperatio += 70;
                                break;
                            case 1:
                            	escaperatio += 55;
                                break;
                            case 2:
                            	escaperatio += 45;
                                break;
                            case 3:
                            	escaperatio += 35;
                                break;
                            default:
                            	escaperatio += 25;
                            }
                            int ratio = Math.max(escaperatio,
                                                10); 
                            int r = Math.abs(random.nextInt() % 100);
                            if (r <= ratio) {
                                // A successful escape resets resultCode, so sendResult reports it.
                                resultCode = 0xFFFF;
                                escapeSuccess = true;
                            } else {
                                escapeSuccess = false;
                            }
                            // The notice shows in both cases, and play goes on after a failure.
                            escapeTimer = 10;
                        }
                    }
                    // Bit 256 makes the win pay double experience.
                    if (hasFlag(activeCard.flags, 256)) {
                        insertChild(new SkillEffect(this, 21));
                        doubleExp = true;
                    }
                    // Bit 512 breaks the enemy's defense (status 6) when the roll succeeds.
                    if (hasFlag(activeCard.flags, 512)) {
                        if (Math.abs(host.random.nextInt() % 100) <= activeCard.breakChance) {
                            insertChild(new SkillEffect(this, 22,true));
                            addEnemyStatus(6);
                        } else {
                            insertChild(new SkillEffect(this, 22,false));
                        }
                    }
                    // Damage comes only from plain cards and from bit-2 cards with an attack or
                    // magic bonus; every other card leaves -1.
                    pendingDamage = -1;
                    if (activeCard.flags == 0) {
                        // Status 6 on the enemy zeroes its defense term.
                        int basedefense = enemyPile.effects.
                                contains(new Integer(6)) ? 0 : 1;
                        // Plain damage is totalX minus the enemy's defense plus its defense bonus,
                        // at least 1: totalX 40 against 12 + 3 gives 25.
                        pendingDamage = playerState.getTotalX() -
                                           (enemyState.defense +
                                            enemyPile.maxHitPoints) *
                                           basedefense;
                        if (pendingDamage <= 1) {
                            pendingDamage = 1;
                        }
                    } else if (hasFlag(activeCard.flags, 2)) {
                        int basedefense = enemyPile.effects.
                                contains(new Integer(6)) ? 0 : 1;
                        if (activeCard.attackBonus > 0) {
                            // Attack cards add the bonus set above, subtract defense, then scale
                            // by the element bonus in percent: (40 + 10 - 15) * 125 / 100 = 43.
                            pendingDamage = (playerState.getTotalX() +
                                    playerPile.attackBonus -
                                    (enemyState.defense +
                                     enemyPile.maxHitPoints) * basedefense) *
                                    (100 + getElementBonus(activeCard.element,
                                                           enemyPile.delay)) /
                                    100;
                            // Cleared after use, so the bonus counts for this card only.
                            playerPile.attackBonus = 0;
                            if (pendingDamage <= 1) {
                                pendingDamage = 1;
                            }
                        } else if (activeCard.magicBonus > 0) {
                            // Magic cards do the same starting from getTotalZ.
                            pendingDamage = (playerState.getTotalZ() +
                                    playerPile.attackBonus -
                                    (enemyState.defense + enemyPile.maxHitPoints) *
                                    basedefense) *
                                    (100 + getElementBonus(activeCard.element,
                                                           enemyPile.delay)) /
                                    100;
                            playerPile.attackBonus = 0;
                            if (pendingDamage <= 1) {
                                pendingDamage = 1;
                            }
                        }
                    }
                } else { // npc
                    // A stunned monster skips its whole skill list; status 5 goes when the stun
                    // ends.
                    if (enemyPile.stunTurns > 0) {
                        enemyPile.stunTurns--;
                        if (enemyPile.stunTurns == 0) {
                            removeEnemyStatus(5);
                        }
                        enemyPile.pending.removeAllElements();
                        // Moving past index 0 keeps the round's poison tick from running again.
                        cardIndex++;
                        return;
                    }
                    Stat activeSkill = (Stat)
                                           enemyPile.pending.elementAt(
                                cardIndex);
                    showBubble(activeSkill.name, enemyPile);
                    // Skill types: 1 is a plain attack; 2 and 3 set attackBonus to value for this
                    // skill's damage; 4 sets the defense bonus with status 2; 5, 7 and 8 use value
                    // as a percent chance for poison (extra damage for 3 rounds), stun (extra
                    // turns) and break defense; 6 sets level to value with status 1.
                    switch (activeSkill.type) {
                    case 1:
                        enemyPile.attackBonus = 0;
                        insertChild(new SkillEffect(this,
                                    activeSkill.animId,
                                    enemyPile.delay));
                        break;
                    case 2:
                        enemyPile.attackBonus = activeSkill.value;
                        insertChild(new SkillEffect(this,
                                    activeSkill.animId,
                                    enemyPile.delay));
                        break;
                    case 3:
                        enemyPile.attackBonus = activeSkill.value;
                        insertChild(new SkillEffect(this,
                                    activeSkill.animId,
                                    enemyPile.delay));
                        break;
                    case 4:
                        enemyPile.maxHitPoints = activeSkill.value;
                        addEnemyStatus(2);
                        insertChild(new SkillEffect(this, 19));
                        break;
                    case 5:
                        if (Math.abs(host.random.nextInt() % 100) <=
                            activeSkill.value) {
                            insertChild(new SkillEffect(this, 22,true));
                            addPlayerStatus(4);
                            playerPile.poisonDamage = activeSkill.extra;
                            playerPile.poisonTurns = 3;
                        } else {
                            insertChild(new SkillEffect(this, 22,false));
                        }
                        break;
                    case 6:
                        enemyPile.level = activeSkill.value;
                        addEnemyStatus(1);
                        insertChild(new SkillEffect(this, 21));
                        break;
                    case 7:
                        if (Math.abs(host.random.nextInt() % 100) <=
                            activeSkill.value) {
                            insertChild(new SkillEffect(this, 22,true));
                            playerPile.stunTurns = activeSkill.extra;
                            addPlayerStatus(5);
                        } else {
                            insertChild(new SkillEffect(this, 22,false));
                        }
                        break;
                    case 8:
                        if (Math.abs(host.random.nextInt() % 100) <=
                            activeSkill.value) {
                            insertChild(new SkillEffect(this, 22,true));
                            addPlayerStatus(6);
                        } else {
                            insertChild(new SkillEffect(this, 22,false));
                        }
                        break;
                    }
                    pendingDamage = -1;
                    if (activeSkill.attacking) {
                        // The defender here is the player, so the player's status 6 (set by the
                        // enemy's break-defense skill) cancels the player's defense.
                        int basedefense = playerPile.effects.
                                contains(new Integer(6)) ? 0 : 1;
                        // Types 2 and 3 take the monster's attack or magic plus attackBonus, less
                        // the player's total defense and bonus, scaled by the element bonus
                        // between the monster's delay and the player's delay; type 1 uses neither
                        // the bonus nor elements.
                        if (activeSkill.type == 3) {
                            pendingDamage = (enemyState.magic +
                                    enemyPile.attackBonus -
                                    (playerState.getTotalY() +
                                     playerPile.maxHitPoints) *
                                    basedefense) *
                                    (100 +
                                     getElementBonus(
                                      enemyPile.delay,
                                      playerPile.delay)) /
                                    100;
                        } else if (activeSkill.type == 2) {
                            pendingDamage = (enemyState.attack +
                                    enemyPile.attackBonus -
                                    (playerState.getTotalY() +
                                    playerPile.maxHitPoints) * 
                                    basedefense) *
                                    (100 +
                                     getElementBonus(
                                      enemyPile.delay,
                                      playerPile.delay)) /
                                    100;
                        } else if (activeSkill.type == 1) {
                            pendingDamage =
                                    enemyState.attack -
                                    (playerState.getTotalY() +
                                     playerPile.maxHitPoints) *
                                    basedefense;
                        }
                        enemyPile.attackBonus = 0;

                        // Even a fully blocked hit does 1 damage.
                        if (pendingDamage <= 1) {
                            pendingDamage = 1;
                        }
                    }
                }
            } else {
                // Wild fight: the server already decided each card, so the stun, poison, break and
                // escape chance fields hold only a success flag of 1 or 0 from packet 1558, and
                // damage is taken as sent.
                if (getActiveSide() instanceof HeroSprite2) {
                    activeCard = (Card) playerPile.pending.
                            elementAt(cardIndex);
                } else {
                    activeCard = (Card) enemyPile.pending.
                            elementAt(cardIndex);
                }
                showBubble(activeCard.name,
                           getActiveSide());
                // Only the player's consumables and MP are changed here; enemy cards cost nothing
                // locally.
                if (activeCard.consumable == 1 && getActiveSide() instanceof HeroSprite2
                    ) {
                    needRefresh = true;
                    playerState.changeItemCount(activeCard.slot,
                            -1);
                }
                if (getActiveSide() instanceof HeroSprite2) {
                    playerPile.addState(-activeCard.cost);
                    playerPile.setState(Math.max(0,
                            playerPile.getState()));
                }
                if (activeCard.flags == 0) {
                    insertChild(new SkillEffect(this,
                            activeCard.animId, activeCard.element));
                }
                if (hasFlag(activeCard.flags, 1)) {
                    if (activeCard.hpRestore > 0) {
                        getActiveSide().addFlags(activeCard.hpRestore);
                        if (getActiveSide() instanceof HeroSprite2) {
                            playerPile.setFlags(Math.min(playerState.getMaxHp(),
                                    playerPile.getFlags()));
                        } else {
                            // An enemy heal is capped at getFrame.
                            enemyPile.setFlags(Math.min(enemyPile.getFrame(),
                                    enemyPile.getFlags()));
                        }
                        addChild(new HitPopup(this, getActiveSide(),
                                 activeCard.hpRestore,
                                                 3));
                    }
                    if (activeCard.mpRestore > 0) {
                        if (getActiveSide() instanceof HeroSprite2) {
                            playerPile.addState(activeCard.mpRestore);
                            playerPile.setState(Math.min(playerState.getMaxMp(),
                                    playerPile.getState()));
                        }
                        addChild(new HitPopup(this, getActiveSide(),
                                 activeCard.mpRestore,
                                                 4));
                    }
                    insertChild(new SkillEffect(this, 20));
                }
                if (hasFlag(activeCard.flags, 2)) {
                    if (activeCard.attackBonus > 0) {
                        insertChild(new SkillEffect(this,
                                 activeCard.animId, activeCard.element));
                    }

                    if (activeCard.magicBonus > 0) {
                        insertChild(new SkillEffect(this,
                                 activeCard.animId, activeCard.element));
                    }

                    if (activeCard.defenseBonus > 0) {
                        getActiveSide().delay = activeCard.element;
                        addStatusToActive(2);
                        insertChild(new SkillEffect(this, 19));
                    }
                }

                if (hasFlag(activeCard.flags, 4)) {
                    if (activeCard.stunChance > 0) {
                        // A stun on the side that acts second this round (enemySide, the target in
                        // phase 1) lasts one turn less than the card's stunTurns.
                        if (getPassiveSide() == enemySide) {
                            getPassiveSide().stunTurns = activeCard.stunTurns - 1;
                        } else {
                            getPassiveSide().stunTurns = activeCard.stunTurns;
                        }
                        addStatusToPassive(5);
                        insertChild(new SkillEffect(this, 22,true));
                    } else {
                        insertChild(new SkillEffect(this, 22,false));
                    }
                }
                if (hasFlag(activeCard.flags, 8)) {
                    removeStatusFromActive(4);
                    getActiveSide().poisonDamage = 0;
                    getActiveSide().poisonTurns = 0;
                    insertChild(new SkillEffect(this, 21));
                }
                if (hasFlag(activeCard.flags, 16)) {
                    addStatusToActive(1);
                    getActiveSide().level = activeCard.boostValue;
                    insertChild(new SkillEffect(this, 21));
                }
                if (hasFlag(activeCard.flags, 32)) {
                    addStatusToActive(3);
                    getActiveSide().attack = activeCard.shieldValue;
                    insertChild(new SkillEffect(this, 21));
                }
                if (hasFlag(activeCard.flags, 64)) {
                    if (activeCard.poisonChance > 0) {
                        insertChild(new SkillEffect(this, 22,true));
                        addStatusToPassive(4);
                        getPassiveSide().poisonDamage = activeCard.poisonDamage;
                        getPassiveSide().poisonTurns = 3;
                    } else {
                        insertChild(new SkillEffect(this, 22,false));
                    }
                }
                // The built-in escape or any bit-128 card escapes according to the packet's
                // success flag, which is carried in poisonChance.
                if (activeCard.id == 255 ||
                    hasFlag(activeCard.flags, 128)) {
                    if (activeCard.poisonChance > 0) {
                        markEscapeSuccess();
                    } else {
                        escapeSuccess = false;
                        escapeTimer = 10;
                    }
                }
                if (hasFlag(activeCard.flags, 512)) {
                    if (activeCard.breakChance > 0) {
                        insertChild(new SkillEffect(this, 22,true));
                        addStatusToPassive(6);
                    } else {
                        insertChild(new SkillEffect(this, 22,false));
                    }
                }
                if (activeCard.damage <= 0) {
                    pendingDamage = -1;
                } else {
                    pendingDamage = activeCard.damage;
                }

            }
            // One card is played per frame.
            cardIndex++;
            return;
        }

    }

    /**
     * Writes HP (at least minEnergy) and MP back to preferences; NPC fights with no server result
     * also save the round and send a group update with sel (1 win, 2 defeat, 3 escape) and a
     * destination.
     */
    private void sendResult(int sel) {
        minEnergy = Math.max(1,minEnergy);
        getPreferences().setHp(Math.max(minEnergy,playerPile.getFlags()));
        getPreferences().setMp(playerPile.getState());
        if (fightKind == FIGHT_NPC && resultCode == 0xFFFF) {
            int destOrig = getChat().subId;
            int branch = -1;
            // Escape and defeat use the encounter's escapeExit or defeatExit: 2 uses the profile's
            // y, 3 uses 101, and 1 or any other value keeps subId; a win keeps subId.
            if (sel == 3) {
                branch = getChat().escapeExit;
            } else if (sel == 2) {
                branch = getChat().defeatExit;
            }
            if (branch >= 0) {
                switch (branch) {
                case 1:
                    destOrig = getChat().subId;
                    break;
                case 2:
                    destOrig = getProfile().y;
                    break;
                case 3:
                    destOrig = 101;
                    break;
                default:
                    destOrig = getChat().subId;
                }
            }
            // Saved before the packet goes out.
            saveRoundResult();
            getNetwork().send(PacketBuilder.
            		buildGroupUpdate(getPreferences().getHp(), getPreferences().getMp(),
                    getPreferences().getExp(), getPreferences().getGold(),
                    resultCode, lastStamina, sel, destOrig));
        }
    }

    /**
     * Stores {startExp, encounterType, change} under battleId in the settings table, where the
     * change is expGained on a win or minus expLost otherwise; errors are only printed.
     */
    private void saveRoundResult() {
        try {
            int val;
            if (activeSide instanceof HeroSprite2) {
                val = expGained;
            } else {
                val = -expLost;
            }
            // The put and the size check run under the table's lock, and once more than one result
            // is held, host.saveState runs.
            synchronized (getSettings()) {
            	getSettings().put(new Integer(battleId),
                               new int[] {startExp, encounterType, val});
                if (getSettings().size() > 1) {
                    host.saveState();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sizes bubbleRect for a centred message at menuTop: 100-pixel text on a 176-pixel screen
     * gives a width of 120 at x 28, and x never goes below 1.
     */
    private void showCenterMessage(String msg) {
        bubbleRect.width = 20 + Font.getDefaultFont().stringWidth(msg);
        bubbleRect.height = 10 + Font.getDefaultFont().getHeight();
        bubbleRect.x = AppState.screenWidth / 2 - bubbleRect.width / 2;
        bubbleRect.y = menuTop;
        if (bubbleRect.x < 1) {
            bubbleRect.x = 1;
        }
    }

    /**
     * Places a bubble with "!" added, centred over target and 2 pixels above it, for 15 frames; a
     * 60-pixel bubble over a sprite at x 127 that is 40 wide sits at x 117.
     */
    private void showBubble(String msg, AnimatedEntity target) {
        bubbleText = msg + "!";
        bubbleTimer = 15;
        bubbleRect.width = 10 + Font.getDefaultFont().stringWidth(bubbleText);
        bubbleRect.height = 10 + Font.getDefaultFont().getHeight();
        bubbleRect.x = target.x + (target.width -
                                   bubbleRect.width) / 2;
        bubbleRect.y = target.y - bubbleRect.height - 2;
        if (bubbleRect.x < 1) {
            bubbleRect.x = 1;
        }
    }

    /**
     * NPC fights only; the enemy is checked first, so if both sides reach 0 the player wins, while
     * wild fights end through battleLevel.
     */
    private boolean checkBattleEnd() {
        if (fightKind == FIGHT_NPC) {
            if (enemyPile.getFlags() <= 0) {
                activeSide = playerPile;
                return true;
            } else if (playerPile.getFlags() <= 0) {
                activeSide = enemyPile;
                return true;
            }
        }
        return false;
    }

    /**
     * Percent added to damage by element; an element of 0 on either side gives 0, and the same
     * element gives -10 to -15.
     */
    private int getElementBonus(int attackElement, int defendElement) {
        if (attackElement != 0 && defendElement != 0) {
            if (attackElement == defendElement) {
                //同属性
                return -10 - Math.abs(random.nextInt() % 6);
            }
            // Each pair's first element beats the second: 3 over 4, 4 over 1, 1 over 2, 2 over 5,
            // 5 over 3; the winner gets 25 plus nextInt() % 6 (-5 to 5), so 20 to 30, the loser
            // -30 to -20, and unlisted pairs 0.
            byte attacks[][] = {
                               {3, 4}, {4, 1}, {1, 2}, {2, 5}, {5, 3}}; //元素加成
            for (int i = 0; i < attacks.length; i++) {
                if (attackElement == attacks[i][0] &&
                    defendElement == attacks[i][1]) {
                    return 25 + random.nextInt() % 6;
                } else if (defendElement == attacks[i][0] &&
                           attackElement == attacks[i][1]) {
                    return -25 + random.nextInt() %
                            6;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * The status helpers keep each status at most once in a sprite's effects vector; active and
     * passive follow getActiveSide, so a status lands on whichever sprite is acting or being acted
     * on in this phase.
     */
    private void addStatusToActive(int value) {
        if (getActiveSide() == playerPile) {
            addPlayerStatus(value);
        } else {
            addEnemyStatus(value);
        }
    }

    private void addStatusToPassive(int value) {
        if (getActiveSide() == enemyPile) {
            addPlayerStatus(value);
        } else {
            addEnemyStatus(value);
        }
    }

    private void addEnemyStatus(int value) {
        if (!enemyPile.effects.contains(new Integer(value))) {
            enemyPile.effects.addElement(new Integer(value));
        }
    }

    private void addPlayerStatus(int value) {
        if (!playerPile.effects.contains(new Integer(value))) {
            playerPile.effects.addElement(new Integer(value));
        }
    }

    private void removeStatusFromActive(int value) {
        if (getActiveSide() == playerPile) {
            removePlayerStatus(value);
        } else {
            removeEnemyStatus(value);
        }
    }

    private void removePlayerStatus(int value) {
        playerPile.effects.removeElement(new Integer(value));
    }

    private void removeEnemyStatus(int value) {
        enemyPile.effects.removeElement(new Integer(value));
    }

    /**
     * Phase 1 gives playerSide and phase 2 gives enemySide, which follow acting order rather than
     * ownership; any other phase gives null.
     */
    public final AnimatedEntity getActiveSide() {
        AnimatedEntity sprite = null;
        switch (turnPhase) {
        case 1:
            sprite = playerSide;
            break;
        case 2:
            sprite = enemySide;
            break;
        }
        return sprite;
    }

    /**
     * The side acted on: the opposite of getActiveSide in phases 1 and 2, null otherwise.
     */
    public final AnimatedEntity getPassiveSide() {
        AnimatedEntity sprite = null;
        switch (turnPhase) {
        case 1:
            sprite = enemySide;
            break;
        case 2:
            sprite = playerSide;
            break;
        }
        return sprite;
    }

    /**
     * Starts a player choice: the cursor goes back to the first slot, the 30-second timer starts
     * now, and both pending lists are emptied.
     */
    private void beginTurn() {
    	cursorIndex = 0;
        countdownSeconds = 30;
        turnStartTime = System.currentTimeMillis();
        turnPhase = 0;
        actionState = 0;
        actionKeyPressed = false;
        enemyPile.pending.removeAllElements();
        playerPile.pending.removeAllElements();
        // Status 5 is removed only once the stun has no turns left.
        if (playerPile.stunTurns == 0 &&
            playerPile.effects.contains(new Integer(5))) {
            removePlayerStatus(5);
        }
        // In blocked mode the menu images come back in place of the aura that finishTurn loads.
        releaseImages();
        if (AppState.blocked) {
            loadMenuImages();
        }
    }

    /**
     * Commits the player's picks: saves them for the quick attack, closes any child, records the
     * time used, then either starts resolving an NPC round or sends the turn and waits.
     */
    private void finishTurn() {
        // In blocked mode the menu images are dropped to make room for the aura.
        if (AppState.blocked) {
            unloadMenuImages();
            System.gc();
            Thread.yield();
            auraImage = ImageLoader.getCachedImage("/fight/aura.png");
        }

        // An empty commit keeps the previous list for the next quick attack.
        if (playerPile.pending.size() > 0) {
            host.chatMessages.removeAllElements();
            for (int i = 0; i < playerPile.pending.size(); i++) {
                host.chatMessages.addElement(playerPile.pending.elementAt(i));
            }
        }
        children2.clear();
        activeChild = null;
        focusedChild = null;
        cardPanelOpen = false;

        // Seconds spent choosing, e.g. 30 - 18 = 12.
        playerPile.timeUsed = 30 - countdownSeconds;
        actionKeyPressed = false;

        if (fightKind == FIGHT_NPC) {
            turnPhase = 1;
            cardIndex = 0;
            countdownSeconds = 0;
            // The monster picks its skills first: their power counts in its total below.
            dealCards();
            // the slower side acts first
            if (playerPile.getTotal() <= enemyPile.getTotalPower()) {
                // On a tie the player acts first.
                playerSide = playerPile;
                enemySide = enemyPile;
            } else {
                playerSide = enemyPile;
                enemySide = playerPile;
            }
        } else {
            // Wild fight: the card ids (null when none) go to the server with the round number and
            // the time used, and turnPhase -1 waits for packet 1558.
            turnPhase = -1;
            statusText = "等待对手行动!";
            showCenterMessage(statusText);
            waitingOpponent = true;
            int ids[] = null;
            if (playerPile.pending.size() > 0) {
                ids = new int[playerPile.pending.size()];
                for (int i = 0; i < playerPile.pending.size(); i++) {
                    ids[i] = ((Card) playerPile.pending.elementAt(i)).id;
                }
            }
            getNetwork().send(PacketBuilder.
            		buildSetHotbar(turnCount, playerPile.timeUsed, ids));
        }
    }

    /**
     * Chooses the monster's skills for the round into enemyPile.pending; nothing is chosen without
     * a skill list.
     */
    private void dealCards() {
        if (enemyState == null || enemyState.skills == null) {
            return;
        }
        int fightType = 1;
        int level = 0;
        Vector statusSkills = new Vector();
        Vector normalSkills = new Vector();
        Vector atkSkills = new Vector();
        Vector defSkills = new Vector();
        // Non-attacking skills form the normal pool; attacking ones go to statusSkills and also to
        // atkSkills (types 0, 1, 2) or defSkills (type 3).
        for (int i = 0; i < enemyState.skills.length; i++) {
            if (enemyState.skills[i] == null) {
                continue;
            }
            if (!enemyState.skills[i].attacking) {
                normalSkills.addElement(enemyState.skills[i]);
                continue;
            }
            statusSkills.addElement(enemyState.skills[i]);
            if (enemyState.skills[i].type == 1 || enemyState.skills[i].type == 2
                 ||enemyState.skills[i].type == 0) {
                atkSkills.addElement(enemyState.skills[i]);
            } else if (enemyState.skills[i].type == 3) {
                defSkills.addElement(enemyState.skills[i]);
            }
        }
        // aiFlags bits 1, 2 and 4 choose the pattern and bits 8, 16 and 32 the most skills per
        // round (1, 2, 3), with a default of 1 when the array is not empty; aiFlags 18 gives
        // pattern 2 with up to 2 skills.
        int statusTypeFlag = enemyState.aiFlags;
        if ( (statusTypeFlag & 1) == 1) {
            fightType = 1;

        } else if ( (statusTypeFlag & 2) == 2) {
            fightType = 2;
        } else if ( (statusTypeFlag & 4) == 4) {
            fightType = 4;
        }
        int xflag = statusTypeFlag;
        int xlevel = 0;
        if ( (xflag & 8) == 8) {
            xlevel = 1;
        } else if ( (xflag & 16) == 16) {
            xlevel = 2;
        } else if ( (xflag & 32) == 32) {
            xlevel = 3;
        }
        if (enemyState.skills.length > 0 && xlevel == 0) {
            xlevel = 1;
        }
        if (xlevel == 0) {
            return;
        }
        // Between 1 and xlevel skills this round.
        int xcount = randomInt(xlevel) + 1;
        boolean fateContrl = false;
        switch (fightType) {
        // Pattern 1: the first pick comes from defSkills 6 times in 10 (randomInt(10) >= 4) and
        // otherwise from atkSkills, or from whichever list is not empty; later picks draw from the
        // normal pool without repeats.
        case 1:
            for (level = 0; level < xcount; level++) {
                if (!fateContrl) {
                    if (atkSkills.size() == 0) {
                        if (defSkills.size() > 0) {
                            enemyPile.pending.addElement(defSkills.elementAt(randomInt(
                                    defSkills.size())));
                        }

                    } else if (defSkills.size() == 0) {
                        if (atkSkills.size() > 0) {
                            enemyPile.pending.addElement(atkSkills.elementAt(randomInt(
                                    atkSkills.size())));
                        }

                    } else if (randomInt(10) >= 4) {
                        enemyPile.pending.addElement(defSkills.elementAt(randomInt(
                                defSkills.size())));
                    } else {
                        enemyPile.pending.addElement(atkSkills.elementAt(randomInt(
                                atkSkills.size())));
                    }

                    fateContrl = true;
                } else {
                    if (normalSkills.size() > 0) {
                        Object seatcard = normalSkills.elementAt(randomInt(
                                normalSkills.size()));
                        enemyPile.pending.addElement(seatcard);
                        normalSkills.removeElement(seatcard);
                    }
                }
            }
            break;
        // Pattern 2 is the same with the odds turned around: atkSkills 6 times in 10.
        case 2:
            for (level = 0; level < xcount; level++) {
                if (!fateContrl) {
                    if (defSkills.size() == 0) {
                        if (atkSkills.size() > 0) {
                            enemyPile.pending.addElement(atkSkills.elementAt(randomInt(
                                    atkSkills.size())));
                        }
                    } else if (atkSkills.size() == 0) {
                        if (defSkills.size() > 0) {
                            enemyPile.pending.addElement(defSkills.elementAt(randomInt(
                            		defSkills.size())));
                        }
                    } else if (randomInt(10) >= 4) {
                        enemyPile.pending.addElement(atkSkills.elementAt(randomInt(
                                atkSkills.size())));
                    } else {
                        enemyPile.pending.addElement(defSkills.elementAt(randomInt(
                                defSkills.size())));
                    }
                    fateContrl = true;
                } else {
                    if (normalSkills.size() > 0) {
                        Object seatcard = normalSkills.elementAt(randomInt(
                                normalSkills.size()));
                        enemyPile.pending.addElement(seatcard);
                        normalSkills.removeElement(seatcard);
                    }
                }
            }
            break;
        // Pattern 4: a pick takes from statusSkills when the normal pool is empty or on a coin
        // flip, otherwise a normal skill; each pick tries this again until a status skill is
        // taken, and after that only normal skills follow.
        case 4:
            for (level = 0; level < xcount; level++) {
                if (!fateContrl) {
                    if (normalSkills.size() == 0 ||
                        randomInt(2) == 0) {
                        if (statusSkills.size() > 0) {
                            Object seatcard = statusSkills.
                                    elementAt(randomInt(
                                            statusSkills.
                                            size()));
                            enemyPile.pending.addElement(
                                    seatcard);
                            statusSkills.removeElement(
                                    statusSkills);
                            fateContrl = true;
                        }

                    } else if (normalSkills.size() > 0) {
                        Object seatcard = normalSkills.elementAt(randomInt(
                                normalSkills.size()));
                        enemyPile.pending.addElement(seatcard);
                        normalSkills.removeElement(seatcard);
                    }
                } else {
                    if (normalSkills.size() > 0) {
                        Object seatcard = normalSkills.elementAt(randomInt(normalSkills.
                                size()));
                        enemyPile.pending.addElement(seatcard);
                        normalSkills.removeElement(seatcard);
                    }
                }
            }
            break;
        }
    }

    /**
     * Gives 0 to count - 1; a count of 0 throws ArithmeticException, so callers check sizes first.
     */
    public final int randomInt(int count) {
        return Math.abs(random.nextInt()) % count;
    }

    private void markEscapeSuccess() {
        escapeSuccess = true;
        escapeTimer = 10;
    }

    /**
     * The escape action commits the escape card alone, which the NPC branch rolls for and a wild
     * turn sends as id 255.
     */
    private void resetToSelfCard() {
    	area.resetKeyState();
        playerPile.pending.removeAllElements();
        playerPile.pending.addElement(escapeCard);
        finishTurn();
    }

    /**
     * Loads a fight image from /fight/ once and caches it; flip gives a horizontal mirror, made
     * from the image when AppState.active is set and otherwise loaded from a file with "m" before
     * ".png", so "a.png" becomes "am.png".
     */
    public final Image getFightImage(String id, boolean flip) {
        Image img = (Image) imageCache.get(((flip ? "mirror_" : "") +
                                                  id));
        if (img == null) {
            if (flip) {
                if (AppState.active) {
                    Image src = ImageLoader.loadImage("/fight/" + id);
                    // transform 2 mirrors the image horizontally
                    img = Image.createImage(src, 0, 0, src.getWidth(),
                                            src.getHeight(),
                                            2);
                } else {
                    int index = id.indexOf(".png");
                    if (index > 0) {
                        String mirrorId = id.substring(0, index) + "m.png";
                        img = ImageLoader.loadImage("/fight/" + mirrorId);
                    }
                }
            } else {
                img = ImageLoader.loadImage("/fight/" + id);
            }
            imageCache.put( (flip ? "mirror_" : "") + id, img);
        }
        return img;
    }

    /**
     * Server events for this fight: 1001 is the result for battleId, 1003 reward text, 1554 the
     * wild start, 1555/1556 the wild end, and 1558 a resolved wild round.
     */
    public final void onEvent(PropertyTable data) {
        int type = data.getIntOrZero(1);
        switch (type) {
        case 1001:
            int bid = data.getIntOrZero(99);
            if (battleId == bid) {
                moneyReward = data.getIntOrZero(9);
                resultCode = data.getIntOrZero(102);
                return;
            }
            break;
        case 1003:
        	// Screen 4 is closed first; the tip's event 40 then closes the fight.
        	area.removeScreenById(4, true);
            PagedText rewardTip = new PagedText(createCenteredBox(140,
                    90), true, true);
            rewardTip.eventCode = 40;
            rewardTip.setText(data.getString(31));
            addAndActivate(rewardTip);
            break;
        // The wild fight starts: the wait indicator goes, the bubble moves above y 110, and the
        // enemy sprite is built from fields 16, 11, 21 and 6.
        case 1554:
            battleStarted = true;
            if (pendingScene != null) {
                removeChild(pendingScene);
                pendingScene = null;
            }
            statusText = "战斗开始!";
            showCenterMessage(statusText);
            bubbleRect.y = 110 - bubbleRect.height - 2;
            // Eight frames of start bubble before the timer and menu appear.
            introDelay = 8;
            
            int stamina = data.getIntOrZero(16);
            int maxEnergy = data.getIntOrZero(11);
            int level = data.getIntOrZero(21);
            enemySkill = data.getIntOrZero(6);
            enemyPile = new AvatarSprite(this,
                    enemySkill, level,
                    maxEnergy, stamina);
            enemyPile.setPosition(5,
                                 150 -
                                    enemyPile.height);
            addChild(enemyPile);
            beginTurn();
            break;
        case 1555:
        case 1556:
            // Fight ended by the other side: the timer stops, children close, turnPhase becomes
            // -2, and a tip shows field 96 or a default text; its event 70 closes the fight.
            fightEnded = true;
            countdownSeconds = 0;
            battleStarted = true;
            if (pendingScene != null) {
                removeChild(pendingScene);
                pendingScene = null;
            }
            turnPhase = -2;
            children2.clear();
            activeChild = null;
            focusedChild = null;
            cardPanelOpen = false;
            PagedText bb = new PagedText(createCenteredBox(140,
                    90), true, true);
            String bbmsg = null;
            if ( (bbmsg = data.getString(96)) == null) {
                bbmsg = enemyName + "苦苦哀求,看起来很可怜。";
            }
            bb.setText(bbmsg);
            bb.eventCode = 70;
            addAndActivate(bb);
            break;

        // Both pending lists are rebuilt from the packet; the card records in field 95 are cached
        // first so enemy ids can be resolved.
        case 1558:
            playerPile.pending.removeAllElements();
            enemyPile.pending.removeAllElements();
            byte cardsByte[][] = data.getByteArrays(95);
            if (cardsByte != null) {
                for (int i = 0; i < cardsByte.length; i++) {
                    Card card = GraphicsUtil.parseRecord(cardsByte[i]);
                    cardCache.put(new Integer(card.id), card);
                }
            }
            // A decided round also carries the drop id, card and text, the new crime value and the
            // HP floor.
            battleLevel = data.getIntOrZero(121);
            if (battleLevel > 0) {
                dropCardId = data.getIntOrZero(27);
                byte[] dropCardByte = data.getBytes(106);
                if (dropCardByte != null) {
                    dropCard = GraphicsUtil.parseRecord(dropCardByte);
                }
                dropText = data.getString(31);
                playerState.setCrime(data.getIntOrZero(109));
                needRefresh = false;
                playerState.compactItems();
                minEnergy = data.getIntOrZero(11);
            }

            // first byte: who acts first, then per side: count and (id, success, value) entries
            byte[] controllData = data.getBytes(118);
            // Field 118: byte 0 is 1 when the player acts first, then for each side a count byte
            // and four bytes per card (unsigned id, unsigned success flag, two-byte damage); {1,
            // 1, 254, 1, d, d, 0} means the player acts first with one built-in attack and the
            // enemy plays nothing.
            int dataPos = 0;
            if (controllData[dataPos++] == 1) {
                playerSide = playerPile;
                enemySide = enemyPile;
            } else {
                playerSide = enemyPile;
                enemySide = playerPile;
            }
            for (int side = 0; side < 2; side++) {
                byte controllLen = controllData[dataPos++];
                for (int j = 0; j < controllLen; j++) {
                    int cardId = ByteUtil.readUnsignedByte(controllData[dataPos++]);
                    boolean eff = ByteUtil.readUnsignedByte(controllData[dataPos++]) ==
                            1;
                    int damage = ByteUtil.readShort(controllData, dataPos);
                    dataPos += 2;
                    Card card = null;
                    // Ids 254 and 255 match the id of selfCard and escapeCard, which is how
                    // the built-in attack and escape travel in the packet.
                    if (cardId == 254) {
                        card = selfCard;
                    } else if (cardId == 255) {
                        card = escapeCard;
                    } else if (side == 0) {
                        // Player ids are resolved from the inventory; enemy ids from cardCache
                        // first.
                        card = playerState.copyItem(cardId);
                    } else {
                        card = (Card) cardCache.get(new Integer(
                                cardId));
                        if (card == null) {
                            card = playerState.copyItem(cardId);
                        }
                    }
                    if (card != null) {
                        // Each queued entry gets the packet's damage, and its stun, poison, break
                        // and escape chances are overwritten with the success flag as 1 or 0,
                        // which the wild branch of handleInput reads.
                        card = card.copy();
                        card.damage = damage;
                        if (hasFlag(card.flags, 4)) {
                            if (eff) {
                                card.stunChance = 1;
                            } else {
                                card.stunChance = 0;
                            }
                        }
                        if (hasFlag(card.flags, 64)) {
                            if (eff) {
                                card.poisonChance = 1;
                            } else {
                                card.poisonChance = 0;
                            }
                        }
                        if (hasFlag(card.flags, 512)) {
                            if (eff) {
                                card.breakChance = 1;
                            } else {
                                card.breakChance = 0;
                            }
                        }
                        if (hasFlag(card.flags, 128) ||
                            card.id == 255) {
                            if (eff) {
                                card.poisonChance = 1;
                            } else {
                                card.poisonChance = 0;
                            }
                        }
                        if (side == 0) {
                            playerPile.pending.addElement(card);
                        } else {
                            enemyPile.pending.addElement(card);
                        }
                    }
                }
            }
            // Children close and the timers clear; turnPhase 1 starts playing the round on the
            // next frame.
            children2.clear();
            activeChild = null;
            focusedChild = null;
            cardPanelOpen = false;
            actionKeyPressed = false;
            turnCount++;
            countdownSeconds = 0;
            paralyzedTimer = 0;
            cardIndex = 0;
            waitingOpponent = false;
            cardPanelOpen = false;
            turnPhase = 1;
            break;
        default:
        }
    }

    /**
     * Cleans up after the fight: sets the script result and exit, shows the interrupted fight
     * command again, drops the fight's images, sprites and cards, and hands control back to host.
     */
    public final void reset() {
        // For anything but a player win, NPC fights set scriptResult 0, and an escape or a defeat
        // picks the encounter's escapeExit or defeatExit.
        if (activeSide == null || activeSide != playerPile) {
            if (fightKind == FIGHT_NPC) {
                AppState.scriptResult = 0;
            }
            int off = -1;
            if (escapeSuccess) {
                off = getChat().escapeExit;
            } else {
                if (activeSide != null && activeSide == enemyPile) {
                    off = getChat().defeatExit;
                }
            }
            // Exit 1 queues "transfer", 2 a transfer to the profile's x,y, and 3 "transfer 1,101";
            // other values queue nothing.
            if (off >= 0) {
                CommandQueue queue = null;
                switch (off) {
                case 1:
                    queue = new CommandQueue(GameResources.nextId());
                    queue.addText("transfer");
                    area.frameTimer.enqueue(queue);
                    break;
                case 2:
                    queue = new CommandQueue(GameResources.nextId());
                    queue.addText("transfer " +
                                    getProfile().x + "," +
                                    getProfile().y);
                    area.frameTimer.enqueue(queue);
                    break;
                case 3:
                    queue = new CommandQueue(GameResources.nextId());
                    queue.addText("transfer 1,101");
                    area.frameTimer.enqueue(queue);
                    break;
                }
            }
        } else {
            if (fightKind == FIGHT_NPC) {
                AppState.scriptResult = 1;
            }
        }
        Widget w;
        // On screen 3, a pending label whose text starts with "fight" is made visible again.
        w = area.findScreenById(3);
        if (w != null) {
            // re-enable the fight command interrupted by this battle
            Label cmd = ((MapScene) w).pendingCommand;
            if (cmd != null && cmd.text.length() >= "fight".length() &&
                cmd.text.substring(0, "fight".length()).equals("fight")) {
                cmd.visible = true;
            }
        }
        // Consumables used in the last rounds are compacted before the inventory leaves the fight.
        if (needRefresh) {
            needRefresh = false;
            playerState.compactItems();
        }
        imageCache.clear();
        imageCache = null;
        unloadMenuImages();
        effectImage = null;
        extraImage = null;
        auraImage = null;
        orderImage = null;
        shadowImage = null;
        arrowImage = null;
        background2 = null;
        gridCells = null;
        playerState = null;
        enemyState = null;
        playerPile = null;
        enemyPile = null;
        cardMenu = null;
        playerSide = null;
        enemySide = null;
        activeSide = null;
        pendingScene = null;
        dropCard = null;
        selfCard = null;
        escapeCard = null;
        smallFont = null;
        cardCache = null;
        System.gc();
        Thread.yield();
        AppState.counterC = 3;
        if (AppState.blocked) {
            GameResources.reloadOptionImages();
        }
        // Undoes the host disable and the stage change made in update.
        host.enabled = true;
        AppState.stage = 1;
    }

    /**
     * True for the built-in attack, or for a card whose flags are exactly 2 and which has an
     * attack or magic bonus; one such card is allowed per round.
     */
    private boolean isAttackCard(Card card) {
        if (card == selfCard) {
            return true;
        }
        if (card.flags == 2 && (card.magicBonus > 0 || card.attackBonus > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Adds val to the pick budget and clamps it: 8 plus 45 with getMaxMp 50 gives 50, and 3 minus
     * 5 gives 0.
     */
    private void changeEnergy(int val) {
        energy += val;
        energy = Math.max(0, energy);
        energy = Math.min(getPreferences().getMaxMp(), energy);
    }

    /**
     * Handles message codes from the card list, the tips and the drop notice; any exception is
     * printed and the message dropped.
     */
    public final void handle(Message msg) {
        try{
	        switch (msg.code) {
	        // Code 11 toggles the highlighted card; a negative id marks a disabled row, whose
	        // reason goes to the toast, and getSelectedIdRaw gives that row's item index.
	        case 11: {
	            area.resetKeyState();
	            if (cardMenu.getSelectedId() < 0) {
	                Card card = playerState.getItem(cardMenu.
	                        getSelectedIdRaw());
	                if (card.category == 2 ||
	                    card.category == 3) {
	                    if (playerState.getLevel() >= card.level) {
	                        ;
	                    } else {
	                        toastText = "等级不满足";
	                    }
	                } else {
	                    toastText = "非战斗用卡";
	                }
	                return;
	            }
	            PagedText tip = new PagedText(createCenteredBox(140, 120), true, true);
	            tip.eventCode = 30;
	            Card card = null;
	            // Ids under 100 are inventory slots, and selfCard's slot is the built-in attack.
	            if (cardMenu.getSelectedId() < 100) {
	                card = playerState.getItem(cardMenu.getSelectedId());
	            } else if (cardMenu.getSelectedId() == selfCard.slot) {
	                card = selfCard;
	            }
	            boolean isAttack = isAttackCard(card);
	            // Picking a card already queued removes it and refunds it the way it was charged.
	            if (playerPile.pending.contains(card)) {
	                if (hasFlag(card.flags, 1) && card.mpRestore > 0) {
	                    changeEnergy(-card.mpRestore);
	                } else {
	                    changeEnergy(card.cost);
	                }
	                playerPile.pending.removeElement(card);
	                if (isAttack) {
	                    attackUsed = false;
	                }
	                return;
	            }
	            // Rules for a new pick, in order: each card id once, at most three cards, one
	            // attack card, and without an attack at most two others, so a third pick must be
	            // the attack.
	            for (int i = 0; i < playerPile.pending.size(); i++) {
	                Card has = (Card) playerPile.pending.elementAt(i);
	                if (has.id == card.id) {
	                    tip.setText("同种卡片一回合只能使用一次");
	                    addAndActivate(tip);
	                    return;
	                }
	            }
	            if (playerPile.pending.size() >= 3) {
	                tip.setText("一回合最多使用三种不同的动作");
	                addAndActivate(tip);
	                return;
	            }
	            if (attackUsed) {
	                if (isAttack) {
	                    tip.setText("一回合只能使用一种攻击型动作");
	                    addAndActivate(tip);
	                    return;
	                }
	            } else {
	                if (playerPile.pending.size() >= 2 && !isAttack) {
	                    tip.setText("一回合最多使用两种辅助型动作");
	                    addAndActivate(tip);
	                    return;
	                }
	            }
	            // The check is against the remaining budget, not current MP: with a budget of 20,
	            // a first card costing 8 leaves 12, and a second card costing 15 is refused.
	            if (card != null && card.cost > energy) {
	                tip.setText("念力不足,无法使用该卡片!");
	                addAndActivate(tip);
	                return;
	            }
	
	            // An MP-restoring card raises the budget instead of lowering it.
	            if (hasFlag(card.flags, 1) && card.mpRestore > 0) {
	                changeEnergy(card.mpRestore);
	            } else {
	                changeEnergy( -card.cost);
	            }
	            playerPile.pending.addElement(card);
	            if (isAttack) {
	                attackUsed = true;
	            }
	            // A third pick commits the turn.
	            if (playerPile.pending.size() == 3) {
	                handle(new Message(50, 0, null));
	            }
	            return;
	        }
	        // Code 12 shows the highlighted card's cost in the toast.
	        case 12: {
	            if (cardMenu.getSelectedId() < 0) {
	                toastText = "无法使用";
	                return;
	            }
	            Card card = null;
	            if (cardMenu.getSelectedId() < 100) {
	                card = playerState.getItem(cardMenu.getSelectedId());
	            } else {
	                card = selfCard;
	            }
	            toastText = "耗费念力:" + card.cost;
	            break;
	        }
	        // Code 13 cancels: the picks are cleared and the list closes.
	        case 13:
	            playerPile.pending.removeAllElements();
	            children2.clear();
	            activeChild = null;
	            focusedChild = null;
	            cardPanelOpen = false;
	            break;
	        case 20:
	        case 23:
	            area.resetKeyState();
	            // Result tip closed: after an NPC win with a server result, the round is saved and
	            // reported as a win with destination 0, and the drop notice replaces this screen;
	            // otherwise the fight closes.
	            if (fightKind == FIGHT_NPC && activeSide != null && activeSide == playerPile && resultCode != 0xFFFF) {
	                if (needRefresh) {
	                    needRefresh = false;
	                    playerState.compactItems();
	                }
	                removeChild((PagedText) msg.data);
	                saveRoundResult();
	                getNetwork().send(PacketBuilder.
	                		buildGroupUpdate(getPreferences().getHp(), 
	                		getPreferences().getMp(),
	                		getPreferences().getExp(),
	                		getPreferences().getGold(), 
	                		resultCode, 
	                		lastStamina, 1, 
	                		0
	                       ));
	                WaitDialog lastdialog = new WaitDialog("耶,敌人有物品掉落拉...", "不看了", this);
	                lastdialog.cancelable = true;
	                area.replaceScreen(lastdialog);
	                return;
	            }
	            area.removeScreen(this, true);
	            break;
	        // A rule tip over the card list was closed.
	        case 30:
	        case 33:
	            area.resetKeyState();
	            removeChild((PagedText) msg.data);
	            // The card menu is still listed under the tip, so it is only made active again.
	            activateChild(cardMenu);
	            break;
	        case -100:
	            // The drop notice was dismissed ("不看了") before the reward text came. The win is
	            // already paid and reported, so the fight closes as it does after that text.
	            area.removeScreen(this, true);
	            break;
	        // Reward tip from event 1003 closed, which ends the fight.
	        case 40:
	        case 43:
	            area.resetKeyState();
	            removeChild((PagedText) msg.data);
	            area.removeScreen(this, true);
	            break;
	        // End tip from event 1555/1556 closed, which ends the fight.
	        case 70:
	        case 73:
	            area.resetKeyState();
	            removeChild((PagedText) msg.data);
	            area.removeScreen(this, true);
	            break;
	        // Quick attack notice closed; only code 60 reopens the card list with the current MP
	        // as budget.
	        case 60:
	        case 63:
	            area.resetKeyState();
	            removeChild((PagedText) msg.data);
	            if (msg.code == 60) {
	                energy = playerPile.getState();
	                openCardMenu();
	                addAndActivate(cardMenu);
	            }
	            break;
	        // Code 50 commits: with picks it calls finishTurn, and with none it commits the
	        // highlighted card alone if current MP covers its cost, or shows the disabled row's
	        // reason.
	        case 50:
	            if (playerPile.pending.size() == 0 && cardMenu.getSelectedId() < 0) {
	                Card card2 = playerState.getItem(cardMenu.
	                        getSelectedIdRaw());
	                if (card2.category == 2 ||
	                    card2.category == 3) {
	                    if (playerState.getLevel() >= card2.level) {
	                        ;
	                    } else {
	                        toastText = "等级不满足";
	                    }
	                } else {
	                    toastText = "非战斗用卡";
	                }
	                return;
	            }
	            if (playerPile.pending.size() == 0) {
	                Card card2 = null;
	                if (cardMenu.getSelectedId() < 100) {
	                    card2 = playerState.getItem(cardMenu.getSelectedId());
	                } else {
	                    card2 = selfCard;
	                }
	                if (card2.cost > playerPile.getState()) {
	                    PagedText tip = new PagedText(createCenteredBox(140, 120), true, true);
	                    tip.eventCode = 30;
	                    tip.setText("念力不足,无法使用该卡片!");
	                    addAndActivate(tip);
	                    return;
	                }
	                playerPile.pending.addElement(card2);
	                finishTurn();
	            } else {
	                finishTurn();
	            }
	            area.resetKeyState();
	            break;
	        }
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }

    /**
     * Menu images, loaded with setup outside blocked mode and at each turn start in blocked mode.
     */
    private void loadMenuImages() {
        menuFrame = ImageLoader.getCachedImage("/ui/fmenu.png");
        tabFrame = ImageLoader.getCachedImage("/ui/tmenu.png");
        selectorImage = ImageLoader.getCachedImage("/ui/sel.png");
    }

    /**
     * Dropped when a turn is committed in blocked mode and in reset.
     */
    private void unloadMenuImages() {
        menuFrame = null;
        tabFrame = null;
        selectorImage = null;
    }
}

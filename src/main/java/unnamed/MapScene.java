/*
 * Runs the explorable map screen: it loads map data, draws the map and its overlays, turns keys
 * into hero movement, menu use and NPC talk, runs NPC script commands and reacts to server
 * packets. update() caches the shared map objects, then either starts loadMapAsync, whose worker
 * thread calls initScene and decodes the map, or hands off to a MapDownloadScreen. paint() and
 * handleInput() share menuState, the talk flags and the popup, so the menu slides, opens and
 * closes across calls. onPacket() executes one script Label at a time and marks it visible when
 * done, or parks it in pendingCommand until completeCommand(). reset() stores the hero's position
 * and settings, then clears the shared tables.
 */
package unnamed;

import game.program.SanJie;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Screen {
   /**
    * Map and sub-map ids of the map being shown; transfer and the loader thread overwrite them
    * when the hero changes map.
    */
   private int mapId = -1;
   private int mapSubId = -1;
   /**
    * Start tile for the next load; -1 (or any negative value, or 0,0) makes the loader use the
    * map's own start tile instead.
    */
   private int startCol = -1;
   private int startRow = -1;
   private GameMap world = null;
   private HeroSprite player = null;
   private TileData mapInfo = null;
   /**
    * Passed to the map decoder together with mapInfo and world, which fills it while loading.
    */
   private Point eventQueue = null;
   private boolean initialized = false;
   public boolean mapReady = false;
   /**
    * Number of columns in the bottom menu strip; openMenuAction has actions for menus 0 to 4,
    * matching this count.
    */
   private int menuCount = 5;
   /**
    * Top edge of the sliding menu strip in screen pixels; initScene puts it at the area height,
    * fully below the visible area.
    */
   private int scrollY = 0;
   private int menuX = 0;
   /**
    * Horizontal distance in pixels between neighbouring menu entries; the selection highlight for
    * entry n is drawn at menuX + n * menuStep.
    */
   private int menuStep = 0;
   private int selectedMenu = 0;
   private int menuWidth = 0;
   public Image menuImage = null;
   public Image selectedMenuImage = null;
   /**
    * 0 means the menu is hidden; paint documents states 1 to 3, and handleInput only navigates the
    * menu in state 3.
    */
   private int menuState = 0;
   private int scrollSpeed = 8;
   /**
    * Animation frame, cycling 0, 1, 2, that chooses which third of selectImage is visible behind
    * the selected menu entry.
    */
   private int frameTick = 0;
   public Image selectImage = null;
   /**
    * Counts calls while left or right is held in the open menu; the selection only moves when it
    * is a multiple of 6, so the first press acts at once and a held key repeats every sixth call.
    */
   private int tickCounter = 0;
   /**
    * Dropdown padding filled in update(): top inset, bottom inset, left text inset and right
    * margin, in pixels.
    */
   private int[] menuGeometry = null;
   /**
    * Pixel height of each dropdown line; update() centres the default font inside it.
    */
   private int lineHeight = 24;
   private Rect dialogRect = new Rect();
   private boolean dialogOpen = false;
   private int selectedLine = 0;
   private OscillatingSprite bubble = null;
   /**
    * Set while an NPC conversation or its hint box is active; walking away clears it and abandons
    * any script state.
    */
   private boolean talkOpen = false;
   private Rect talkRect = null;
   public PartedImage currentNpc = null;
   /**
    * The script command whose screen or map load is still running; completeCommand() marks it
    * visible when that work ends.
    */
   public Label pendingCommand = null;
   /**
    * True while onPacket is inside at least one if block; it goes false only when the last endif
    * empties ifStack.
    */
   private boolean ifBlockActive = false;
   // one entry per nested "if": 1 = true, 0 = false, -1 = inside a skipped block
   private int[] ifStack = null;
   public Random random = null;
   /**
    * Seven values from packet 1004: new level, max HP, max MP, power, defense, wisdom and max
    * experience. handleInput turns them into a popup and applies them.
    */
   private int[] statChanges = null;
   /**
    * Modal paged popup; while it is non-null, handleInput routes the keys to it before anything
    * else.
    */
   private PagedText popup = null;
   private Rect loadingRect = null;
   public Vector chatMessages = new Vector();
   /**
    * The player entry the hero last faced and opened a screen for.
    */
   public ListEntry pendingEvent = null;
   /**
    * Set while the hint box for a facing player entry is showing; it is cleared when the hero
    * moves.
    */
   private boolean eventActive = false;
   /**
    * Chat room drawn instead of the map while inChat is true; it is either publicChat or a room
    * opened by a chat command.
    */
   public ChatScreen2 chatCurrent = null;
   public ChatScreen2 publicChat = null;
   public boolean inChat = false;
   public String floatingText = null;
   public int floatingColor = -1;
   /**
    * Left x of the floating text line; it shrinks every frame until the text has scrolled past the
    * left edge.
    */
   private int floatingX;
   private String loadingPercent = null;
   /**
    * Pending floating-text entries, each a {text, colour} string pair, capped at 100 by queueText.
    */
   private Vector textQueue = new Vector();

   /**
    * Only records the ids; loading starts in update().
    */
   public MapScene(int mapId, int mapSubId) {
      super(3);
      this.mapId = mapId;
      this.mapSubId = mapSubId;
   }

   /**
    * Chooses a hero sprite sheet from tribe and sex: for tribes 0, 1 and 2, sex 1 takes the
    * odd-numbered sheet and any other sex the even-numbered one. Tribe values outside 0 to 2 match
    * no branch.
    */
   public final void addEntry(String name, int sex, int tribe, int level, int playerId, int status, int facing, int col, int row) {
      ListEntry entry = null;
      if(tribe == 0) {
          if (sex == 1) {
              entry = new ListEntry(name, sex, GameResources.heroSprite1, tribe, level, playerId, facing, status);
          } else {
              entry = new ListEntry(name, sex, GameResources.heroSprite0, tribe, level, playerId, facing, status);
          }
      } else if(tribe == 1) {
          if (sex == 1) {
              entry = new ListEntry(name, sex, GameResources.heroSprite3, tribe, level, playerId, facing, status);
          } else {
              entry = new ListEntry(name, sex, GameResources.heroSprite2, tribe, level, playerId, facing, status);
          }
      } else if(tribe == 2) {
          if (sex == 1) {
              entry = new ListEntry(name, sex, GameResources.heroSprite5, tribe, level, playerId, facing, status);
          } else {
              entry = new ListEntry(name, sex, GameResources.heroSprite4, tribe, level, playerId, facing, status);
          }
      }

      // The new entry goes into the world's cell grid at the given column and row, where
      // getFacingEntry can later find it.
      this.world.cellGrid.placeObject(entry, col, row);
   }

   /**
    * Looks the sprite up by name in the cell grid and removes it; an unknown name changes nothing.
    */
   public final void removeSprite(String name) {
      MovingSprite sprite;
      if((sprite = this.getBoard().cellGrid.findByName(name)) != null) {
         this.getBoard().cellGrid.remove(sprite);
      }

   }

   /**
    * Drawing is done in paint(); this override draws nothing.
    */
   public final void render(Graphics g) {
   }

   /**
    * Draws text with a one-pixel outline: four copies in outlineColor shifted up, down, left and
    * right, then the text itself in color. Anchor 20 is TOP|LEFT.
    */
   public final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
      // Clips to everything left of the info bar and above its bottom edge, so the scrolling line
      // never covers the map name.
      g.setClip(0, 0, AppState.infoBar.x, AppState.infoBar.y + AppState.infoBar.height);
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x, y + 1, 20);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   public final void paint(Graphics g) {
      // Stage 3 is the loading stage that resetState sets, so this draws only the 90-pixel loading
      // box with its progress bar and percentage.
      if(AppState.stage == 3) {
          // The loading box is created on first use and reused on later frames.
          if (this.loadingRect == null) {
              this.loadingRect = this.createBoxAt(this.area.getHeight() - 90, this.area.getWidth(), 90);
          }

          GraphicsUtil.drawFrame(g, this.loadingRect);
          GraphicsUtil.drawProgressBar(g, 10, this.loadingRect.y + 56, 156, AppState.progress);
          this.setClip(g);
          g.setColor(255, 255, 255);
          this.loadingPercent = String.valueOf(AppState.progress);
          // Label, number and percent sign are drawn one after another, each x advanced by the
          // measured width of what came before; anchor 36 is BOTTOM|LEFT, so they sit 2 px above
          // the bar.
          g.drawString("地图档案载入中...", 10, this.loadingRect.y + 56 - 2, 36);
          g.drawString(this.loadingPercent, 10 + Font.getDefaultFont().stringWidth("地图档案载入中..."), this.loadingRect.y + 56 - 2, 36);
          g.drawString("%", 10 + Font.getDefaultFont().stringWidth("地图档案载入中...") + Font.getDefaultFont().stringWidth(this.loadingPercent), this.loadingRect.y + 56 - 2, 36);
          // Drives the blinking of the message icon and of the talk hint.
          ++this.tickCount;
      }

      // The map and its overlays are drawn only after a successful load and outside stages 3 and
      // 4.
      if(AppState.stage != 4 && AppState.stage != 3 && this.mapReady) {
          this.setClip(g);
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, this.area.getWidth(), this.area.getHeight());
          // While chatting, the chat view replaces the map, the floating text and the info bar.
          if (this.inChat) {
              this.chatCurrent.draw(g);
          } else {
              this.world.render(g);
              if (this.floatingText != null) {
                  // Scroll speed grows with the queue length (see getScrollStep), so a backlog
                  // clears faster.
                  this.floatingX -= this.getScrollStep();
                  g.setColor(0, 0, 0);
                  this.drawOutlinedText(g, this.floatingText, this.floatingX, AppState.infoBar.y + AppState.infoBar.height - 5 - Font.getDefaultFont().getHeight(), 0, this.floatingColor);
                  // Once the whole string has moved past x = 0, the next queued line starts from
                  // the info bar's left edge.
                  if (this.floatingX < -Font.getDefaultFont().stringWidth(this.floatingText)) {
                      this.floatingText = null;
                      this.showNextFloatingText();
                  }
              }

              // A zero width hides the info bar; the loader sets it to 0 when loading fails.
              if (AppState.infoBar.width > 0) {
                  this.setClip(g);
                  GraphicsUtil.drawInsetFrame(g, AppState.infoBar);
                  g.setColor(255, 255, 255);
                  // Anchor 33 is BOTTOM|HCENTER, so the map name is centred 5 px above the bar's
                  // bottom edge.
                  g.drawString(this.mapInfo.name, AppState.infoBar.x + AppState.infoBar.width / 2, AppState.infoBar.y + AppState.infoBar.height - 5, 33);
              }
          }

          super.paint(g);
          // Soft-key icons: the map shows the option icon only when no message is pending and the
          // menu is hidden, and a screen opened on top shows ok/return instead. Mode 0 puts the
          // option or ok icon on the right, other modes mirror it.
          if (this.area.currentScreen == this) {
              if (!MessageQueue.getInstance().hasPending() && this.menuState == 0) {
                  if (AppState.currentMode == 0) {
                      g.drawImage(GameResources.optionImage, AppState.screenWidth - 1, AppState.screenHeight - 1, 40);
                  } else {
                      g.drawImage(GameResources.optionImage, 1, AppState.screenHeight - 1, 36);
                  }
              }
          } else if (AppState.currentMode == 0) {
              g.drawImage(GameResources.okImage, AppState.screenWidth - 1, AppState.screenHeight - 1, 40);
              g.drawImage(GameResources.returnImage, 1, AppState.screenHeight - 1, 36);
          } else {
              g.drawImage(GameResources.returnImage, AppState.screenWidth - 1, AppState.screenHeight - 1, 40);
              g.drawImage(GameResources.okImage, 1, AppState.screenHeight - 1, 36);
          }

          // The pending-message icon is visible on 5 of every 7 ticks, which makes it blink; while
          // the menu is out it is raised above the strip.
          if (MessageQueue.getInstance().hasPending() && this.tickCount % 7L < 5L) {
              if (AppState.currentMode == 0) {
                  if (this.menuState == 0) {
                      g.drawImage(GameResources.messageImage, AppState.screenWidth - 1, AppState.screenHeight - 1, 40);
                  } else {
                      g.drawImage(GameResources.messageImage, AppState.screenWidth - 1, AppState.screenHeight - this.menuImage.getHeight() - 4, 40);
                  }
              } else if (this.menuState == 0) {
                  g.drawImage(GameResources.messageImage, 1, AppState.screenHeight - 1, 36);
              } else {
                  g.drawImage(GameResources.messageImage, 1, AppState.screenHeight - this.menuImage.getHeight() - 4, 36);
              }
          }

          int value;
          if (this.menuState != 0) {
              // 1 = menu sliding in, 2 = sliding out, 3 = fully shown
              if (this.menuState == 1) {
                  // Slide-in: the strip climbs 8 px per frame until it passes its resting top,
                  // area height minus image height minus 2. Example: height 320 and image 40 give
                  // a target of 278; scrollY goes 320, 312, ..., 280, 272, then value 6 snaps it
                  // back to 278 and the dropdown opens.
                  this.scrollY -= this.scrollSpeed;
                  if ((value = this.area.getHeight() - this.menuImage.getHeight() - 2 - this.scrollY) > 0) {
                      this.scrollY += value;
                      this.menuState = 3;
                      this.openMenu(false);
                  }
              } else if (this.menuState == 2) {
                  // Slide-out: the strip drops until its top reaches or passes the area height,
                  // then snaps to exactly that height and the menu counts as hidden.
                  this.scrollY += this.scrollSpeed;
                  if ((value = this.area.getHeight() - this.scrollY) <= 0) {
                      this.scrollY -= value;
                      this.menuState = 0;
                  }
              }

              if (this.menuState != 0) {
                  g.setClip(this.menuX, this.scrollY, this.menuWidth, this.menuImage.getHeight());
                  g.drawImage(this.menuImage, this.menuX, this.scrollY, 20);
                  g.setClip(this.menuX + this.menuStep, this.scrollY, this.menuWidth, this.menuImage.getHeight());
                  g.drawImage(this.selectedMenuImage, this.menuX + this.menuStep, this.scrollY, 20);
                  g.setClip(this.menuX + 2 * this.menuStep, this.scrollY, this.menuWidth * 3, this.menuImage.getHeight());
                  g.drawImage(this.menuImage, this.menuX + this.menuStep, this.scrollY, 20);

                  // Only the selected entry gets the highlight. selectImage holds three frames
                  // side by side, and shifting it left by frameTick frame-widths under a one-frame
                  // clip shows frames 0, 1, 2 in turn.
                  for (value = 0; value < this.menuCount; ++value) {
                      if (this.selectedMenu == value) {
                          g.setClip(this.menuX + value * this.menuStep, this.scrollY, this.selectImage.getWidth() / 3, this.selectImage.getHeight());
                          ++this.frameTick;
                          this.frameTick %= 3;
                          g.drawImage(this.selectImage, this.menuX + value * this.menuStep - this.frameTick * this.selectImage.getWidth() / 3, this.scrollY, 20);
                      }
                  }
              } else {
                  // Reached on the frame the slide-out finishes, so the menu images are dropped
                  // while the menu is hidden.
                  this.releaseMenuImages();
              }
          }

          if (this.dialogOpen) {
              GraphicsUtil.drawFrame(g, this.dialogRect);
              // The pointer sprite follows the selected line, one pixel left of the dropdown
              // frame.
              this.bubble.setPosition(this.dialogRect.x - 1, this.dialogRect.y + this.menuGeometry[0] + this.selectedLine * this.lineHeight + 4);
              this.bubble.draw(g);
              this.setClip(g);

              // Lines of the open column: the selected line in yellow, the others white, each
              // lineHeight pixels below the previous.
              for (value = 0; value < GameResources.menuLabels[this.selectedMenu].length; ++value) {
                  if (this.selectedLine == value) {
                      g.setColor(251, 236, 3);
                  } else {
                      g.setColor(255, 255, 255);
                  }

                  g.drawString(GameResources.menuLabels[this.selectedMenu][value], this.dialogRect.x + this.menuGeometry[2], this.dialogRect.y + this.menuGeometry[0] + value * this.lineHeight, 20);
              }
          }

          if (this.popup != null) {
              this.popup.draw(g);
          }

          // The hint box blinks white on 3 of every 8 ticks and yellow otherwise; eventActive
          // picks the label for a facing player, talkOpen the label for an NPC.
          if ((this.eventActive || this.talkOpen) && this.talkRect != null) {
              this.setClip(g);
              GraphicsUtil.drawInsetFrame(g, this.talkRect);
              if (this.tickCount % 8L > 4L) {
                  g.setColor(255, 255, 255);
              } else {
                  g.setColor(251, 236, 3);
              }

              if (this.eventActive) {
                  g.drawString("打量", this.talkRect.x + 8, this.talkRect.y + 5, 20);
              } else {
                  g.drawString("交谈", this.talkRect.x + 8, this.talkRect.y + 5, 20);
              }
          }
      }

   }

   /**
    * Must run before loading: it caches the shared world, map info, event data and hero from the
    * base screen, which the loader thread and every other method use.
    */
   public final void update() {
      // Clearing this makes initScene repeat its one-time setup on the next load.
      this.initialized = false;
      this.world = this.getBoard();
      this.mapInfo = this.getChat();
      this.eventQueue = this.getProfile();
      this.player = this.getPreferences();
      int padding;
      // Vertical padding that centres the default font in a 24-pixel line; a font taller than 24
      // gives a negative result, clamped to 0. Example: font height 16 gives 4, so the top inset
      // is 7.
      if((padding = (24 - Font.getDefaultFont().getHeight()) / 2) < 0) {
         padding = 0;
      }

      this.menuGeometry = new int[]{3 + padding, 3, 15, 8};
      int lastMapId;
      // Resumes the saved position only when the stored last map id is nonzero and equals this
      // sub-map. reset() stores positions plus one, so one is subtracted here; a saved column of 5
      // resumes at 4, and a missing value of -1 becomes -2, which the loader treats as use the map
      // start.
      if((lastMapId = this.getRoster().getInt("RmsLastMapID")) != 0 && lastMapId == this.mapSubId) {
         this.startCol = this.getRoster().getInt("RmsLastCol", -1) - 1;
         this.startRow = this.getRoster().getInt("RmsLastMapRow", -1) - 1;
      } else {
         this.startCol = -1;
         this.startRow = -1;
      }

      // A fresh public chat room object is made on every update; onShow keeps it across screen
      // changes.
      this.publicChat = new ChatScreen2(this, "公共聊天室", "public");
      // Maps numbered below 10, except map 1, load from bundled resources on a worker thread; all
      // others go through MapDownloadScreen with the same ids and start tile.
      if(this.mapId < 10 && this.mapId != 1) {
         this.loadMapAsync();
         return;
      }

      this.area.replaceScreen(new MapDownloadScreen(this.mapId, this.mapSubId, this.startCol, this.startRow));
   }

   public final void loadMapAsync() {
      // The instance initializer runs on the calling thread before start(): it stops the hero's
      // path, clears its moved flag and enters loading stage 3 with mapReady false, so paint shows
      // the progress box and handleInput ignores all but the exit key.
      Thread loader = new Thread() {
         private final MapScene scene;

         {
             this.scene = MapScene.this;
             MapScene.this.getPreferences().path.moved = false;
             MapScene.this.getPreferences().path.halt();
             MapScene.beginLoading(MapScene.this);
         }

         public final void run() {
            try {
                // A 200 ms pause before loading; an interruption is ignored.
                sleep(200L);
            } catch (Exception ignored) {
            }

            try {
                this.scene.initScene();
                // Ids the bundled resources cannot serve, 10 and above or non-positive map or sub
                // ids, fall back to map 1, sub-map 101.
                if (MapScene.getMapId(this.scene) >= 10) {
                    MapScene.setMapId(this.scene, 1);
                    MapScene.setMapSubId(this.scene, 101);
                } else if (MapScene.getMapId(this.scene) <= 0 || MapScene.getMapSubId(this.scene) <= 0) {
                    MapScene.setMapId(this.scene, 1);
                    MapScene.setMapSubId(this.scene, 101);
                }

                AppState.progress = 5;
                // Resource name is built from the map id, for example map 3 reads /scene/sc3.dat.
                // Progress rises through 5, 35, 40, 90, 95 and 100 as loading advances.
                byte[] data = ImageLoader.readResource("/scene/sc" + MapScene.getMapId(this.scene) + ".dat");
                AppState.progress = 35;
                // A missing resource marks the map as not ready, and the readiness check further
                // down then takes the failure branch.
                if (data == null) {
                    MapScene.setMapReady(this.scene, false);
                } else {
                    AppState.progress = 40;
                    this.scene.getPreferences().path.moveTo(-1, -1);
                    MapDecoder decoder = new MapDecoder();
                    if (AppState.dialogShown) {
                        this.scene.getRoster().reload();
                    }

                    boolean loaded;
                    // The decoder fills the map info, event data and world from the bytes for the
                    // requested sub-map; a false result leaves the map not ready.
                    if (loaded = decoder.load(MapScene.getMapSubId(this.scene), data, MapScene.getMapInfo(this.scene), MapScene.getEventQueue(this.scene), MapScene.getWorld(this.scene))) {
                        if (MapScene.getPlayer(this.scene) == null) {
                            MapScene.setMapReady(this.scene, false);
                            return;
                        }

                        AppState.progress = 90;
                        // An explicit start tile is used only when both values are non-negative
                        // and not both zero; otherwise the map's own start tile is used. Example:
                        // a saved position of (1,1) resumes as (0,0) and so also lands on the map
                        // start.
                        if (MapScene.getStartCol(this.scene) >= 0 && MapScene.getStartRow(this.scene) >= 0) {
                            if (MapScene.getStartCol(this.scene) == 0 && MapScene.getStartRow(this.scene) == 0) {
                                decoder.placePlayer(MapScene.getPlayer(this.scene), MapScene.getMapInfo(this.scene).startCol, MapScene.getMapInfo(this.scene).startRow, MapScene.getWorld(this.scene));
                            } else {
                                decoder.placePlayer(MapScene.getPlayer(this.scene), MapScene.getStartCol(this.scene), MapScene.getStartRow(this.scene), MapScene.getWorld(this.scene));
                            }
                        } else {
                            decoder.placePlayer(MapScene.getPlayer(this.scene), MapScene.getMapInfo(this.scene).startCol, MapScene.getMapInfo(this.scene).startRow, MapScene.getWorld(this.scene));
                        }

                        AppState.progress = 95;
                        MapScene.setMapReady(this.scene, true);
                    } else {
                        MapScene.setMapReady(this.scene, false);
                    }
                }

                // A blank or missing map name is replaced by a fixed default, so after this only
                // readiness decides the branch below.
                if (MapScene.getMapInfo(this.scene).name == null || MapScene.getMapInfo(this.scene).name.trim().equals("")) {
                    MapScene.getMapInfo(this.scene).name = "幽明谷";
                }

                if (MapScene.isMapReady(this.scene) && MapScene.getMapInfo(this.scene).name != null && !MapScene.getMapInfo(this.scene).name.trim().equals("")) {
                    // Sizes the info bar to the name plus 10 px and right-aligns it 1 px from the
                    // canvas edge; display types 2 and 3 move it further left by the configured
                    // width. It sits at y = 1 and is font height + 8 tall.
                    AppState.infoBar.width = Font.getDefaultFont().stringWidth(MapScene.getMapInfo(this.scene).name) + 10;
                    AppState.infoBar.x = MapScene.getCanvas(this.scene).getWidth() - AppState.infoBar.width - 1;
                    if (AppState.displayType == 2 || AppState.displayType == 3) {
                        AppState.infoBar.x -= AppState.config.width;
                    }

                    AppState.infoBar.y = 1;
                    AppState.infoBar.height = Font.getDefaultFont().getHeight() + 8;
                    // Reports the loaded sub-map to the server, switches to the running stage 1,
                    // and finishes a transfer command that was waiting on this load.
                    this.scene.getNetwork().send(PacketBuilder.buildSetLevel(MapScene.getMapInfo(this.scene).subId));
                    AppState.progress = 100;
                    AppState.stage = 1;
                    AppState.counter = 0;
                    this.scene.completeCommand();
                } else {
                    // Failed loads end in stage 1 with mapReady false; the next handleInput then
                    // clears the saved position and shows the error scene.
                    MapScene.setMapReady(this.scene, false);
                    AppState.stage = 1;
                    AppState.infoBar.width = 0;
                }
            } catch (Exception e) {
                MapScene.setMapReady(this.scene, false);
                AppState.stage = 1;
                AppState.infoBar.width = 0;
            }

         }
      };
      loader.start();
   }

   /**
    * Puts the scene into the loading stage with zero progress and a map that is not ready.
    */
   private void resetState() {
      AppState.progress = 0;
      AppState.stage = 3;
      this.mapReady = false;
   }

   /**
    * Menu images are preloaded here only while AppState.saving is set; otherwise reloadMenuImages
    * fetches them each time the menu opens and releaseMenuImages drops them when it closes.
    */
   private void loadMenuImages() {
      if(AppState.saving) {
         this.menuImage = ImageLoader.getCachedImage("/ui/menu.png");
         this.selectedMenuImage = ImageLoader.getCachedImage("/ui/tmenu.png");
         this.selectImage = ImageLoader.getCachedImage("/ui/sel.png");
      }

      this.bubble = new OscillatingSprite();
   }

   /**
    * Showing the map always leaves chat mode; a private room is forgotten, while the public room
    * object stays for reuse.
    */
   public final void onShow() {
      this.inChat = false;
      if(this.chatCurrent != this.publicChat) {
         this.chatCurrent = null;
      }

   }

   /**
    * Keeps the unsent chat text when another screen covers the map during a chat.
    */
   public final void onHide() {
      if(this.inChat) {
         this.chatCurrent.saveDraft();
      }

   }

   /**
    * In chat, releasing a key while key 0 or 1 (the scroll keys in handleInput) is still flagged
    * resets the chat scroll.
    */
   public final void onKeyRelease(int keyCode) {
      if(this.inChat && (this.area.keyStates[1] || this.area.keyStates[0])) {
         this.chatCurrent.resetScroll();
      }

   }

   /**
    * Key slots as used here: 0 and 1 move up and down, 2 and 3 move left and right, 4 and 5
    * confirm, 6 goes back, 7 opens the card screen and 9 is the chat shortcut. The order of the
    * checks below sets priority: loading, load failure, alerts, card key, menu, popup, level-up,
    * then movement.
    */
   public final void handleInput(boolean[] keys, Graphics g) {
      // During loading, key 6 is the only key handled; it opens the exit menu.
      if(AppState.stage == 3) {
          if (keys[6]) {
              this.area.resetKeyState();
              this.area.replaceScreen(new ExitMenuScene(206));
          }
          return;
      }
      // Load failed: the saved position is cleared so the next update does not try to resume
      // there, then the error message scene is shown.
      if(AppState.stage == 1 && !this.mapReady) {
          this.getRoster().putInt("RmsLastCol", -1);
          this.getRoster().putInt("RmsLastMapRow", -1);
          this.area.requestSwitch(new MessageScene("ex2"));
          return;
      }

      // While running with the menu hidden, each queued notice flag opens its own alert screen and
      // is cleared, one per call and in this order; after those, a non-blank server notice text is
      // shown once in a dialog.
      if(AppState.stage == 1 && this.menuState == 0) {
         if(MessageQueue.getInstance().dirty) {
            MessageQueue.getInstance().dirty = false;
            this.area.replaceScreen(new AlertScreen(1000));
            return;
         }

         if(MessageQueue.getInstance().busy) {
            MessageQueue.getInstance().busy = false;
            this.area.replaceScreen(new AlertScreen(1001));
            return;
         }

         if(MessageQueue.getInstance().full) {
            MessageQueue.getInstance().full = false;
            this.area.replaceScreen(new AlertScreen(1002));
            return;
         }

         if(AppState.serverHost.trim().length() != 0) {
            this.area.replaceScreen(new Dialog(this.createCenteredBox(140, 180), AppState.serverHost.trim()));
            AppState.serverHost = "";
            return;
         }
      }

      // The card key works in every state; when the menu is open or opening, it also starts the
      // slide-out so the menu is gone when the map returns.
      if(keys[7]) {
         this.area.resetKeyState();
         this.area.replaceScreen(new CardScreen(200));
         if(this.menuState == 3 || this.menuState == 1) {
            this.dialogOpen = false;
            this.menuState = 2;
         }
         return;
      }

      if(this.menuState == 3) {
         if(this.dialogOpen) {
            if(!keys[5] && !keys[4]) {
                if(keys[0]) {
                    int line = this.selectedLine - 1;
                    if(line < 0) {
                        line = GameResources.menuLabels[this.selectedMenu].length - 1;
                    }

                    this.selectedLine = line;
                } else if(keys[1]) {
                    ++this.selectedLine;
                    if(this.selectedLine == GameResources.menuLabels[this.selectedMenu].length) {
                        this.selectedLine = 0;
                    }
                } else if(keys[2]) {
                    // tickCounter is 0 on the first call with the key held, so the first press
                    // acts at once; later moves happen every sixth call until the key is released.
                    if(this.tickCounter % 6 == 0) {
                        --this.selectedMenu;
                        if(this.selectedMenu < 0) {
                            this.selectedMenu = this.menuCount - 1;
                        }

                        this.openMenu(true);
                    }
                } else if(keys[3]) {
                    if(this.tickCounter % 6 == 0) {
                        ++this.selectedMenu;
                        if(this.selectedMenu >= this.menuCount) {
                            this.selectedMenu = 0;
                        }

                        this.openMenu(true);
                    }
                } else if(keys[6]) {
                    this.dialogOpen = false;
                    this.menuState = 2;
                }
            } else {
                this.openMenuAction(this.selectedMenu, this.selectedLine);
                this.dialogOpen = false;
                this.menuState = 2;
            }
         } else {
            // With the dropdown closed, keys 4, 5 and 7 open the current column; left and right
            // move the highlight, and the range check below wraps it at both ends.
            if (!keys[5] && !keys[7] && !keys[4]) {
               if(keys[2]) {
                  if(this.tickCounter % 6 == 0) {
                     --this.selectedMenu;
                  }
               } else if(keys[3]) {
                  if(this.tickCounter % 6 == 0) {
                     ++this.selectedMenu;
                  }
               } else if(keys[6]) {
                  this.menuState = 2;
               }
            } else {
               this.openMenu(false);
            }

            if(this.selectedMenu < 0) {
               this.selectedMenu = this.menuCount - 1;
            } else if(this.selectedMenu >= this.menuCount) {
               this.selectedMenu = 0;
            }
         }

         // While left or right is held, the key state is kept rather than reset, so the repeat
         // counter keeps running across calls.
         if(keys[2] || keys[3]) {
            ++this.tickCounter;
            return;
         }

         this.tickCounter = 0;
         this.area.resetKeyState();
      } else if(this.menuState == 0) {
         // An open popup takes all keys: 4 or 5 turns the page or closes it on the last page, and
         // 6 closes it at once.
         if(this.popup != null) {
             if (!keys[5] && !keys[4]) {
                 if (keys[6]) {
                     this.popup = null;
                     this.area.resetKeyState();
                     return;
                 }
             } else if (this.popup.pageIndex == this.popup.getPageCount() - 1) {
                 this.popup = null;
             } else {
                 this.popup.nextPage();
             }

             this.area.resetKeyState();
             return;
         }

         // A pending level-up becomes a popup, but only while the map is the top screen. The gains
         // are computed from the old stats before the new ones are applied, and only positive
         // gains are listed. Example: level 5 to 7 with max HP 100 to 130 lists a rise of 2 levels
         // and +30 HP.
         if (this.statChanges != null && this.area.currentScreen == this) {
             this.popup = new PagedText(this.createCenteredBox(130, 170), true, true);
             String text = "等级提高" + (this.statChanges[0] - this.player.getLevel()) + "级!\n";
             int dHp = this.statChanges[1] - this.player.getMaxHp();
             int dMp = this.statChanges[2] - this.player.getMaxMp();
             int dPower = this.statChanges[3] - this.player.getPower();
             int dDefense = this.statChanges[4] - this.player.getDefense();
             int dWisdom = this.statChanges[5] - this.player.getWisdom();

             if (dHp > 0) {
                 text = text + "最大气血 +" + dHp + "\n";
             }

             if (dMp > 0) {
                 text = text + "最大念力 +" + dMp + "\n";
             }

             if (dPower > 0) {
                 text = text + "力量 +" + dPower + "\n";
             }

             if (dDefense > 0) {
                 text = text + "防御 +" + dDefense + "\n";
             }

             if (dWisdom > 0) {
                 text = text + "智力 +" + dWisdom;
             }

             this.popup.setText(text);
             // The new stats are applied after the text is built; energy is zeroed, and HP and MP
             // are refilled to the new maximums.
             this.player.setEnergy(0);
             this.player.setLevel(this.statChanges[0]);
             this.player.setMaxHp(this.statChanges[1]);
             this.player.setHp(this.player.getMaxHp());
             this.player.setMaxMp(this.statChanges[2]);
             this.player.setMp(this.player.getMaxMp());
             this.player.setPower(this.statChanges[3]);
             this.player.setDefense(this.statChanges[4]);
             this.player.setWisdom(this.statChanges[5]);
             this.player.setMaxExp(this.statChanges[6]);
             this.statChanges = null;
             this.area.resetKeyState();
             return;
         }

         if (keys[9]) {
            this.area.resetKeyState();
            this.talkRect = null;
            this.openMenuAction(3, 0);
         } else {
             if (keys[5]) {
                 if (this.menuState == 0) {
                     this.talkRect = null;
                     this.menuState = 1;
                     this.reloadMenuImages();
                 }

                 this.area.resetKeyState();
                 return;
             }

             if (keys[6]) {
                 this.area.resetKeyState();
                 this.area.replaceScreen(new ExitMenuScene(206));
                 return;
             }

             // Key 4 is the interact key: in chat it picks the chat menu item; otherwise it looks
             // for an NPC one tile ahead, then two tiles ahead over an in-map tile whose flag is
             // 0.
             if (keys[4]) {
                 this.area.resetKeyState();
                 if (this.inChat) {
                     this.area.resetKeyState();
                     this.chatCurrent.selectMenuItem();
                     return;
                 }

                 this.talkOpen = false;
                 this.talkRect = null;
                 PartedImage near;
                 if (!this.talkOpen && (near = this.getFacingPart(1)) != null) {
                     this.talkOpen = true;
                     this.currentNpc = near;
                 }

                 if (!this.talkOpen) {
                     Point2 facingTile = this.getFacingTile();
                     PartedImage far;
                     if (this.world.isInside(facingTile.x, facingTile.y) && this.world.getFlag(facingTile.x, facingTile.y) == 0 && (far = this.getFacingPart(2)) != null) {
                         this.talkOpen = true;
                         this.currentNpc = far;
                     }
                 }

                 if (this.talkOpen) {
                     this.talkRect = null;
                     // The NPC's parts are queued as the lines of one command queue, but only when
                     // nothing else is queued and the NPC has at least one part.
                     if (this.area.frameTimer.size() == 0 && this.currentNpc != null && this.currentNpc.getPartCount() > 0) {
                         CommandQueue queue = new CommandQueue(GameResources.nextId());

                         for (int i = 0; i < this.currentNpc.getPartCount(); ++i) {
                             queue.addText(this.currentNpc.getPart(i));
                         }

                         this.area.frameTimer.enqueue(queue);
                         return;
                     }
                 } else {
                     // With no NPC found, a player entry directly ahead opens its player screen
                     // and is remembered in pendingEvent.
                     ListEntry facing;
                     if ((facing = this.getFacingEntry()) != null) {
                         this.pendingEvent = facing;
                         this.area.replaceScreen(new PlayerScreen(309, facing.playerName));
                         return;
                     }
                 }

                 // Reached when key 4 found nothing to act on: it opens the menu, provided no
                 // commands are queued.
                 if (this.menuState == 0 && this.area.frameTimer.size() == 0) {
                     this.menuState = 1;
                     this.reloadMenuImages();
                 }
             }
         }
      }

      // In chat, left and right switch chat menus and up and down scroll; returning here keeps the
      // hero from walking while chatting.
      if(this.inChat) {
         if(keys[2]) {
            this.chatCurrent.previousMenu();
            this.area.resetKeyState();
            return;
         }

         if(keys[3]) {
            this.chatCurrent.nextMenu();
            this.area.resetKeyState();
            return;
         }

         if (keys[0]) {
            this.chatCurrent.scroll(-1);
            return;
         }

         if (keys[1]) {
            this.chatCurrent.scroll(1);
         }
         return;
      }

      // The hero moves only while the menu is hidden or sliding out and no script commands are
      // queued.
      if ((this.menuState == 0 || this.menuState == 2) && this.area.frameTimer.size() == 0) {
         this.player.handleKeys(keys);
      }

      this.world.cellGrid.update();
      // Walking away from an NPC ends the conversation and drops the if-stack and the waiting
      // command, so a later script starts clean.
      if(this.talkOpen && this.player.path.moved) {
         this.ifBlockActive = false;
         this.ifStack = null;
         this.talkOpen = false;
         this.talkRect = null;
         this.currentNpc = null;
         this.pendingCommand = null;
      }

      if(this.eventActive && this.player.path.moved) {
         this.pendingEvent = null;
         this.eventActive = false;
         this.talkRect = null;
      }

   }

   /**
    * Sizes the dropdown from the column's first label plus the side insets, and its height from
    * the line count. Example: 3 lines with a top inset of 7 give 7 + 3 + 72 = 82 px, placed so its
    * bottom is 1 px above the strip. The x position comes from paletteData for the column.
    */
   private void openMenu(boolean resetLine) {
      int width = this.menuGeometry[2] + this.menuGeometry[3] + Font.getDefaultFont().stringWidth(GameResources.menuLabels[this.selectedMenu][0]);
      int height = this.menuGeometry[0] + this.menuGeometry[1] + this.lineHeight * GameResources.menuLabels[this.selectedMenu].length;
      this.dialogRect.setBounds(GameResources.paletteData[this.selectedMenu], this.scrollY - height - 1, width, height);
      this.dialogOpen = true;
      if(MessageQueue.getInstance().hasPending() && this.selectedMenu == 3) {
         this.selectedLine = 2;
      } else if (resetLine) {
         this.selectedLine = 0;
      }

      // Keeps a line carried over from a longer column inside the new column's range.
      if (this.selectedLine >= GameResources.menuLabels[this.selectedMenu].length) {
         this.selectedLine = 0;
      }

   }

   /**
    * Maps a (column, line) pair to the screen it opens; pairs not listed here do nothing.
    * selectedLine is updated first so the dropdown reopens on the same line.
    */
   private void openMenuAction(int menu, int line) {
      this.selectedLine = line;
      if(menu == 0) {
         if(line == 0) {
            this.area.replaceScreen(new CardScreen(200));
            return;
         }

         if(line == 1) {
            this.area.replaceScreen(new BagScene(100));
            return;
         }

         if(line == 2) {
            this.area.replaceScreen(new CardScreen(800));
            return;
         }

         if(line == 3) {
            this.area.replaceScreen(new ToggleScreen(600));
            return;
         }
      } else if(menu == 1) {
         if(line == 0) {
            this.area.replaceScreen(new PlayerScreen(201));
            return;
         }
      } else if(menu == 2) {
         if(line == 0) {
            this.area.replaceScreen(new PlayerScreen(300));
            return;
         }

         if (line == 1) {
            this.area.replaceScreen(new NpcShopScreen(this));
            return;
         }

         if (line == 2) {
            this.area.replaceScreen(new PlayerScreen(301));
            return;
         }
      } else if(menu == 3) {
         if(line == 0) {
            if(!this.inChat) {
               CommandQueue queue = new CommandQueue(GameResources.nextId());
               queue.addText("chat " + "公共聊天室" + "," + "public");
               this.area.frameTimer.enqueue(queue);
               return;
            }
         } else {
            if(line == 1) {
               this.area.replaceScreen(new MenuScreen(501));
               return;
            }
            if(line == 2) {
               this.area.replaceScreen(new MenuScreen(303));
               return;
            }
            if(line == 3) {
               this.area.replaceScreen(new MenuScreen(304));
               return;
            }
         }
      } else if(menu == 4) {
         if(line == 0) {
            this.area.replaceScreen(new Dialog(this.createCenteredBox(160, 180), GameResources.helpText));
            return;
         }

         if (line == 1) {
            this.area.replaceScreen(new Dialog(this.createCenteredBox(160, 180), GameResources.aboutText, true));
            return;
         }

         if (line == 2) {
            this.area.replaceScreen(new ExitMenuScene(206));
         }
      }

   }

   /**
    * Starts a fight only when the map info has an entry for the group id; an unknown group opens
    * nothing.
    */
   public final void startFight(int groupId) {
      if(this.mapInfo.getEntry(groupId) != null) {
         this.area.replaceScreen(new FightScreen(this, groupId));
      }
   }

   public final void triggerFight(boolean flag, String data) {
      this.area.replaceScreen(new FightScreen(this, flag, data));
   }

   public final void requestTrade(String name) {
      this.area.replaceScreen(new TradeScreen(name, 700, true));
   }

   /**
    * When a trade, dialog or transport screen is already above the map, no trade screen opens;
    * instead a packet built from code 2 and the hero's current tile is sent.
    */
   public final void showTradeRequest(String name) {
      if(!this.hasOpenDialog()) {
         this.area.replaceScreen(new TradeScreen(name, 703, false));
         return;
      }

      this.getNetwork().send(PacketBuilder.buildUseObject(2, this.getPreferences().getPosition()[0], this.getPreferences().getPosition()[1]));
   }

   public final void requestCardExchange(String name) {
      this.area.replaceScreen(new CardScreen(name, 802, true));
   }

   /**
    * Same pattern as showTradeRequest, using hasOpenTalk's wider check.
    */
   public final void showCardExchangeRequest(String name) {
      if (!this.hasOpenTalk()) {
         this.area.replaceScreen(new CardScreen(name, 802, false));
         return;
      }

      this.getNetwork().send(PacketBuilder.buildSetRank(2));
   }

   /**
    * Scans the screen stack from the top down to just above bgMode for a trade, dialog or
    * transport screen. An exception while scanning counts as none found.
    */
   private boolean hasOpenDialog() {
      try {
         int base = this.bgMode;

         for(int index = this.area.screenCount() - 1; index >= base + 1; --index) {
            if(this.area.screenAt(index) instanceof TradeScreen || this.area.screenAt(index) instanceof Dialog || this.area.screenAt(index) instanceof TransportScreen) {
               return true;
            }
         }

         System.gc();
         Thread.yield();
      } catch (Exception ignored) {
      }

      return false;
   }

   /**
    * Like hasOpenDialog, but screens flagged 800, 801 or 802 also count, alongside dialog and
    * transport screens.
    */
   private boolean hasOpenTalk() {
      try {
         int base = this.bgMode;

         for(int index = this.area.screenCount() - 1; index >= base + 1; --index) {
            if(this.area.screenAt(index).flags == 800 || this.area.screenAt(index).flags == 801 || this.area.screenAt(index).flags == 802 || this.area.screenAt(index) instanceof Dialog || this.area.screenAt(index) instanceof TransportScreen) {
               return true;
            }
         }

         System.gc();
         Thread.yield();
      } catch (Exception ignored) {
      }

      return false;
   }

   public final void handle(Message event) {
      try {
         // Argument 1 counts down counterC, then tries the block at the hero's tile; if that acts,
         // the encounter roll is skipped.
         if(event.arg == 1) {
            if(AppState.counterC > 0) {
               --AppState.counterC;
            }

            if(this.world.activateBlock(this.player.getPosition())) {
               return;
            }

            if(AppState.counterC == 0) {
               int cell = this.world.tileModel.grid.getCell(this.player.getPosition()[0], this.player.getPosition()[1]);
               if(this.getChat().getTileRow(cell) != null) {
                  // pairs of (group id, chance in percent)
                  int roll = Math.abs(this.random.nextInt() % 100);
                  int total = 0;

                  for (int i = 0; i < this.getChat().getTileRow(cell).length; i += 2) {
                     if (roll >= total && roll < total + this.getChat().getTileRow(cell)[i + 1]) {
                         this.startFight(this.getChat().getTileRow(cell)[i]);
                         return;
                     }

                     total += this.getChat().getTileRow(cell)[i + 1];
                  }
               }
            }
         }

         // Argument 2 closes any talk hint, so the search below can show a new one.
         if(event.arg == 2) {
            this.talkRect = null;
            this.talkOpen = false;
         }

         // Nothing more happens during a conversation or for other arguments.
         if(this.talkOpen || event.arg != 1 && event.arg != 2) {
            return;
         }

         // Hint search, in order: an NPC one tile ahead, a player entry one tile ahead, then an
         // NPC two tiles ahead. For argument 1, the tile in between must be inside the map and
         // must not have flag 1.
         PartedImage near;
         if ((near = this.getFacingPart(1)) != null) {
             this.currentNpc = near;
             this.openTalk(1);
             return;
         }

         ListEntry entry;
         if ((entry = this.getFacingEntry()) != null) {
             this.openTalk(2);
             return;
         }

         if (event.arg == 1) {
            Point2 pos = this.getFacingTile();
            if (!this.world.isInside(pos.x, pos.y)) {
                return;
            }

            if (this.world.getFlag(pos.x, pos.y) == 1) {
                return;
            }
         }

         PartedImage far;
         if((far = this.getFacingPart(2)) == null) {
            return;
         }

         this.currentNpc = far;
         this.openTalk(1);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Direction codes: 1 is +1 row, 3 is -1 column, 5 is -1 row, 7 is +1 column; any other value
    * gives the hero's own tile. Example: a hero at (4,6) with direction 7 faces (5,6).
    */
   private Point2 getFacingTile() {
      int dx = 0;
      int dy = 0;
      switch(this.player.path.direction) {
      case 1:
         dx = 0;
         dy = 1;
         break;
      case 3:
         dx = -1;
         dy = 0;
         break;
      case 5:
         dx = 0;
         dy = -1;
         break;
      case 7:
         dx = 1;
         dy = 0;
         break;
      default:
         break;
      }

      int col = dx + this.player.getPosition()[0];
      int row = dy + this.player.getPosition()[1];
      return new Point2(col, row);
   }

   /**
    * Only the first object in the facing cell is checked; it counts only when it is a ListEntry.
    */
   public final ListEntry getFacingEntry() {
      int dx = 0;
      int dy = 0;
      switch(this.player.path.direction) {
      case 1:
         dx = 0;
         dy = 1;
         break;
      case 3:
         dx = -1;
         dy = 0;
         break;
      case 5:
         dx = 0;
         dy = -1;
         break;
      case 7:
         dx = 1;
         dy = 0;
         break;
      default:
         break;
      }

      Vector objects;
      return (objects = this.world.cellGrid.getCellObjects(this.player.getPosition()[0] + dx, this.player.getPosition()[1] + dy)) != null && objects.size() > 0 && objects.elementAt(0) instanceof ListEntry ? (ListEntry)objects.elementAt(0) : null;
   }

   /**
    * Like getFacingEntry, but the step is distance tiles long and only a PartedImage in first
    * place counts.
    */
   public final PartedImage getFacingPart(int distance) {
      int dx = 0;
      int dy = 0;
      switch(this.player.path.direction) {
      case 1:
         dx = 0;
         dy = distance;
         break;
      case 3:
         dx = -distance;
         dy = 0;
         break;
      case 5:
         dx = 0;
         dy = -distance;
         break;
      case 7:
         dx = distance;
         dy = 0;
         break;
      default:
         break;
      }

      Vector objects;
      return (objects = this.world.cellGrid.getCellObjects(this.player.getPosition()[0] + dx, this.player.getPosition()[1] + dy)) != null && objects.size() > 0 && objects.elementAt(0) instanceof PartedImage ? (PartedImage)objects.elementAt(0) : null;
   }

   /**
    * Kind 1 opens the NPC hint, any other kind the player hint. The box is 28 px tall and as wide
    * as the label plus 16 px. Facing direction 5 places it just below the hero, the other
    * directions above; direction 3 left-aligns it, 7 right-aligns it, and 1 and 5 centre it.
    */
   private void openTalk(int kind) {
      if(kind == 1) {
         this.talkOpen = true;
      } else {
         this.eventActive = true;
      }

      int width = Font.getDefaultFont().stringWidth("交谈") + 16;
      int x = 0;
      int y = 0;
      switch(this.player.path.direction) {
      case 1:
         x = this.player.getX() + this.player.getWidth() / 2 - width / 2;
         y = this.player.getY() - 2 - 28;
         break;
      case 3:
         x = this.player.getX();
         y = this.player.getY() - 2 - 28;
         break;
      case 5:
         x = this.player.getX() + this.player.getWidth() / 2 - width / 2;
         y = this.player.getY() + this.player.getHeight() + 2;
         break;
      case 7:
         x = this.player.getX() + this.player.getWidth() - width;
         y = this.player.getY() - 2 - 28;
         break;
      default:
         break;
      }

      this.talkRect = new Rect(x, y, width, 28);
      // Keeps the box fully inside the area vertically: pushed up off the bottom edge, then
      // clamped at the top.
      if(this.talkRect.y + this.talkRect.height > this.area.getHeight()) {
         this.talkRect.y = this.area.getHeight() - this.talkRect.height;
      }

      if(this.talkRect.y < 0) {
         this.talkRect.y = 0;
      }

   }

   public final void completeCommand() {
      if(this.pendingCommand != null) {
         this.pendingCommand.visible = true;
      }

   }

   /**
    * Drops the top entry; an emptied stack becomes null, which isIfTrue reads as outside any if.
    */
   private void popIfStack() {
      if(this.ifStack != null) {
         if(this.ifStack.length > 0) {
            int[] shorter = new int[this.ifStack.length - 1];
            System.arraycopy(this.ifStack, 0, shorter, 0, shorter.length);
            this.ifStack = shorter;
         }

         if(this.ifStack.length == 0) {
            this.ifStack = null;
         }

      }
   }

   /**
    * Only a top value of 1 runs commands; 0 (condition false) and -1 (inside a skipped block) both
    * skip.
    */
   private boolean isIfTrue() {
      if(this.ifStack == null) {
         return true;
      } else if(this.ifStack[this.ifStack.length - 1] == 1) {
         return true;
      }
      return false;
   }

   /**
    * else flips 0 and 1; a -1 entry stays as it is, so a block nested in a skipped branch is
    * skipped on both sides of its else.
    */
   private void toggleIf() {
      if(this.ifStack == null) {
         return;
      } else {
         int top;
         if((top = this.ifStack[this.ifStack.length - 1]) >= 0) {
            this.ifStack[this.ifStack.length - 1] = 1 - top;
         }

      }
   }

   private void setIfResult(boolean result) {
      if(this.ifStack == null) {
         return;
      } else {
         int top;
         if((top = this.ifStack[this.ifStack.length - 1]) >= 0) {
            this.ifStack[this.ifStack.length - 1] = result?1:0;
         }

      }
   }

   /**
    * A new entry starts at 0, the array default, and becomes 1 only when setIfResult(true) runs
    * for it; pushIf(false) marks it -1 instead.
    */
   private void pushIf(boolean evaluated) {
      if(this.ifStack == null) {
         this.ifStack = new int[1];
      } else {
         int[] longer = new int[this.ifStack.length + 1];
         System.arraycopy(this.ifStack, 0, longer, 0, this.ifStack.length);
         this.ifStack = longer;
      }

      if(!evaluated) {
         this.ifStack[this.ifStack.length - 1] = -1;
      }

   }

   private void processEvents() {
      this.area.frameTimer.processQueue();
   }

   /**
    * Runs one script command. Setting command.visible marks it finished; commands that open a
    * screen or load a map keep it in pendingCommand and leave completion to completeCommand. A
    * command without text finishes at once.
    */
   public final void onPacket(Label command) {
      this.area.resetKeyState();
      if(command.text == null) {
          command.visible = true;
          return;
      }

      String name;
      if((name = this.getCommandName(command.text)) == null) {
         command.visible = true;
         return;
      }

      // endif is handled before the skip check, so a skipped block still pops its own entry and
      // the nesting stays balanced.
      if(name.equals("endif")) {
         this.popIfStack();
         if(this.ifStack == null) {
             this.ifBlockActive = false;
         }
         command.visible = true;
         this.processEvents();
         return;
      }

      // Inside an if block, else toggles the branch, and while the branch is false every other
      // command is skipped. A nested if is still pushed as -1, so its endif pops the right entry.
      // Example: "if level > 10" at level 12 runs lines until else, skips lines up to endif, and
      // endif ends the block.
      if (this.ifBlockActive) {
         if (name.equals("else")) {
            this.toggleIf();
            command.visible = true;
            this.processEvents();
            return;
         }

         if (!this.isIfTrue()) {
            if (name.equals("if")) {
               this.pushIf(false);
            }

            command.visible = true;
            this.processEvents();
            return;
         }
      }

      if(name.equals("if")) {
         this.ifBlockActive = true;
         this.pushIf(true);
         // if arguments are split on spaces, not commas: "if gold > 100" gives key gold, operator
         // > and value 100.
         String key = this.splitArg(command.text, 1, ' ');
         String op = this.splitArg(command.text, 2, ' ');
         String value = this.splitArg(command.text, 3, ' ');
         if(key != null && op != null && value != null) {
            // sex supports only = and <>; the other keys also take > and <. Any condition that
            // does not match leaves the entry at 0.
            if(key.equals("sex")) {
               if (op.equals("=")) {
                  if (this.player.role == Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if(op.equals("<>") && this.player.role != Integer.parseInt(value)) {
                  this.setIfResult(true);
               }
            } else if(key.equals("tribe")) {
               if (op.equals("=")) {
                  if (this.player.heroType == Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if(op.equals("<>")) {
                  if (this.player.heroType != Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals(">")) {
                   if (this.player.heroType > Integer.parseInt(value)) {
                       this.setIfResult(true);
                   }
               } else if(op.equals("<") && this.player.heroType < Integer.parseInt(value)) {
                   this.setIfResult(true);
               }
            } else if(key.equals("level")) {
               if (op.equals("=")) {
                  if(this.player.getLevel() == Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<>")) {
                  if (this.player.getLevel() != Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals(">")) {
                  if (this.player.getLevel() > Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<") && this.player.getLevel() < Integer.parseInt(value)) {
                  this.setIfResult(true);
               }
            } else if(key.equals("gold")) {
               if (op.equals("=")) {
                  if(this.player.getGold() == Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<>")) {
                  if (this.player.getGold() != Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals(">")) {
                  if (this.player.getGold() > Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<") && this.player.getGold() < Integer.parseInt(value)) {
                  this.setIfResult(true);
               }
            } else if (key.equals("crime")) {
               if (op.equals("=")) {
                  if(this.player.getCrime() == Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<>")) {
                  if (this.player.getCrime() != Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals(">")) {
                  if (this.player.getCrime() > Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if(op.equals("<") && this.player.getCrime() < Integer.parseInt(value)) {
                  this.setIfResult(true);
               }
            } else if (key.equals("result")) {
                if (op.equals("=")) {
                    if (AppState.scriptResult == Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if (op.equals("<>")) {
                    if (AppState.scriptResult != Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if (op.equals(">")) {
                    if (AppState.scriptResult > Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if (op.equals("<") && AppState.scriptResult < Integer.parseInt(value)) {
                    this.setIfResult(true);
                }
            } else if(this.startsWith(key, "temp")) {
                int index = Integer.parseInt(key.substring(4));
                if (op.equals("=")) {
                    if(AppState.recentIds[index] == Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals("<>")) {
                    if (AppState.recentIds[index] != Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals(">")) {
                    if (AppState.recentIds[index] > Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals("<") && AppState.recentIds[index] < Integer.parseInt(value)) {
                    this.setIfResult(true);
                }
            } else if(this.startsWith(key, "rmstemp")) {
                int index = Integer.parseInt(key.substring(7));
                if(op.equals("=")) {
                    if(AppState.recentValues[index] == Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals("<>")) {
                    if(AppState.recentValues[index] != Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals(">")) {
                    if(AppState.recentValues[index] > Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals("<") && AppState.recentValues[index] < Integer.parseInt(value)) {
                    this.setIfResult(true);
                }
            } else if(key.equals("hp")) {
                if(op.equals("=")) {
                    if(this.player.getHp() == Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals("<>")) {
                    if(this.player.getHp() != Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals(">")) {
                    if(this.player.getHp() > Integer.parseInt(value)) {
                        this.setIfResult(true);
                    }
                } else if(op.equals("<") && this.player.getHp() < Integer.parseInt(value)) {
                    this.setIfResult(true);
                }
            } else if(key.equals("mp")) {
               if (op.equals("=")) {
                  if(this.player.getMp() == Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<>")) {
                  if (this.player.getMp() != Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals(">")) {
                  if (this.player.getMp() > Integer.parseInt(value)) {
                     this.setIfResult(true);
                  }
               } else if (op.equals("<") && this.player.getMp() < Integer.parseInt(value)) {
                  this.setIfResult(true);
               }
            } else if(key.equals("packet") && op.equals("in")) {
               int itemId = Integer.parseInt(value);
               if (this.getPreferences().indexOfItem(itemId) != -1) {
                   this.setIfResult(true);
               }
            }
         } else {
            command.visible = true;
            this.processEvents();
         }

         command.visible = true;
         this.processEvents();
         return;
      }

      // transfer takes comma-separated map, sub-map, column and row, for example "transfer
      // 3,301,10,12". An empty map or sub-map, or the current map, only moves the hero and
      // recentres the view. A different map starts a new load, and this command finishes when that
      // load completes.
      if(name.equals("transfer")) {
          this.currentNpc = null;
          this.eventActive = false;
          this.talkOpen = false;
          String mapArg = this.splitArg(command.text, 1);
          String subArg = this.splitArg(command.text, 2);
          String colArg = this.splitArg(command.text, 3);
          String rowArg = this.splitArg(command.text, 4);
          if(mapArg == null || subArg == null || mapArg.equals("") || subArg.equals("") || Integer.parseInt(mapArg) == this.mapInfo.mapId && Integer.parseInt(subArg) == this.mapInfo.subId) {
              this.world.cellGrid.remove(this.player);
              if (colArg == null || rowArg == null || colArg.equals("") || rowArg.equals("")) {
                  this.world.cellGrid.placeObject(this.player, this.mapInfo.startCol, this.mapInfo.startRow);
              } else {
                  this.world.cellGrid.placeObject(this.player, Integer.parseInt(colArg), Integer.parseInt(rowArg));
              }
              this.world.centerOn(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight() / 2);
              command.visible = true;
          } else {
              this.pendingCommand = command;
              this.mapId = Integer.parseInt(mapArg);
              this.mapSubId = Integer.parseInt(subArg);
              // Only a missing column or row falls back to -1; empty strings here would reach
              // parseInt.
              if(colArg != null && rowArg != null) {
                  this.startCol = Integer.parseInt(colArg);
                  this.startRow = Integer.parseInt(rowArg);
              } else {
                  this.startCol = -1;
                  this.startRow = -1;
              }
              // Uses the same split between bundled and downloaded maps as update().
              if (this.mapId < 10 && this.mapId != 1) {
                  this.loadMapAsync();
              } else {
                  this.getPreferences().path.moved = false;
                  this.getPreferences().path.halt();
                  this.area.replaceScreen(new MapDownloadScreen(this.mapId, this.mapSubId, this.startCol, this.startRow));
              }
          }

          this.area.resetKeyState();
          return;
      }

      // Removes the NPC being talked to from the grid and ends the conversation.
      if(name.equals("dispear")) {
          this.world.cellGrid.remove(this.currentNpc);
          command.visible = true;
          this.currentNpc = null;
          this.eventActive = false;
          this.talkOpen = false;
          return;
      }

      // scriptResult, which "if result" reads, is reset to 0 before the fight starts.
      if(name.equals("fight")) {
          AppState.scriptResult = 0;
          String groupArg;
          if((groupArg = this.splitArg(command.text, 1)) == null) {
             command.visible = true;
             this.processEvents();
             return;
          }

          this.pendingCommand = command;
          this.startFight(Integer.parseInt(groupArg));
          return;
      }

      // npc_move moves the current NPC to the given column and row, or to the map's start tile
      // when either is empty, then ends the conversation.
      if(name.equals("npc_move")) {
          this.world.cellGrid.remove(this.currentNpc);
          String colArg = this.splitArg(command.text, 1);
          String rowArg = this.splitArg(command.text, 2);
          if(colArg != null && rowArg != null && !colArg.equals("") && !rowArg.equals("")) {
              this.world.cellGrid.placeObject(this.currentNpc, Integer.parseInt(colArg), Integer.parseInt(rowArg));
          } else {
              this.world.cellGrid.placeObject(this.currentNpc, this.mapInfo.startCol, this.mapInfo.startRow);
          }
          this.currentNpc = null;
          this.eventActive = false;
          this.talkOpen = false;
          command.visible = true;
          return;
      }

      // Shows the rest of the line after the command word in a dialog titled with the NPC's name;
      // the command waits for that dialog.
      if(name.equals("echo")) {
          this.pendingCommand = command;
          String text = command.text.substring("echo".length()).trim();
          this.area.replaceScreen(new Dialog(this, this.currentNpc.getName(), text));
          return;
      }

      // The first comma-separated argument goes to the transport screen as the expected response,
      // along with the full text after the command word.
      if(name.equals("wait_response")) {
            String responseArg = this.splitArg(command.text, 1);
            this.pendingCommand = command;
            String text = command.text.substring("wait_response".length()).trim();
            this.area.replaceScreen(new TransportScreen(this, text, responseArg));
            return;
      }

      if(name.equals("trans_list")) {
            this.pendingCommand = command;
            this.area.replaceScreen(new TransportScreen(this));
            return;
      }

      // Both arguments must be present integers; a missing one makes splitArg return null and
      // parseInt throw.
      if(name.equals("transport")) {
          this.pendingCommand = command;
          int first = Integer.parseInt(this.splitArg(command.text, 1));
          int second = Integer.parseInt(this.splitArg(command.text, 2));
          this.area.replaceScreen(new TransportScreen(this, first, second));
          return;
      }

      if(name.equals("open_storage")) {
          this.pendingCommand = command;
          this.area.replaceScreen(new WarehouseScreen());
          return;
      }

      if(name.equals("compound")) {
          this.pendingCommand = command;
          this.area.replaceScreen(new CardFusionScreen(307));
          return;
      }

      if(name.equals("trade")) {
          this.pendingCommand = command;
          this.area.replaceScreen(new CardShopScreen(this.currentNpc.index));
          return;
      }

      // set takes target and value separated by a comma, for example "set temp2,5"; a value of ++
      // or -- adjusts the slot by one instead. Changes to an rmstemp slot are also sent to the
      // server with its index and new value.
      if(name.equals("set")) {
          String target = this.splitArg(command.text, 1);
          String value = this.splitArg(command.text, 2);
          if(target == null || value == null) {
              command.visible = true;
              this.processEvents();
              return;
          }

          if (this.startsWith(target, "temp")) {
              int index = Integer.parseInt(target.substring(4));
              if(value.equals("++")) {
                  AppState.recentIds[index]++;
              } else if(value.equals("--")) {
                  AppState.recentIds[index]--;
              } else {
                  AppState.recentIds[index] = Integer.parseInt(value);
              }
          } else if (this.startsWith(target, "rmstemp")) {
              int index = Integer.parseInt(target.substring(7));
              if(value.equals("++")) {
                  AppState.recentValues[index]++;
              } else if(value.equals("--")) {
                  AppState.recentValues[index]--;
              } else {
                  AppState.recentValues[index] = Integer.parseInt(value);
              }

              this.getNetwork().send(PacketBuilder.buildSetGuildRank(index, AppState.recentValues[index]));
          } else if(target.equals("result")) {
              AppState.scriptResult = Integer.parseInt(value);
          }

          command.visible = true;
          this.processEvents();
          return;
      }

      // Refills HP and MP to their maximums and reports both; the -1 fields in the update stand
      // for values left unchanged, as in change.
      if(name.equals("recover")) {
          this.player.setHp(this.player.getMaxHp());
          this.player.setMp(this.player.getMaxMp());
          this.getNetwork().send(PacketBuilder.buildPartialUpdate(this.player.getHp(), this.player.getMp(), -1, -1, -1));
          command.visible = true;
          this.processEvents();
          return;
      }

      // change takes comma-separated deltas for HP, MP, gold, energy and crime; an empty field
      // leaves that stat alone and is sent as -1. HP stays within 1..max, MP and energy within
      // 0..max, gold and crime at 0 or more. Example: "change -50,,100" at HP 30 leaves HP at 1
      // and adds 100 gold.
      if(name.equals("change")) {
          String hpDelta = this.splitArg(command.text, 1);
          String mpDelta = this.splitArg(command.text, 2);
          String goldDelta = this.splitArg(command.text, 3);
          String energyDelta = this.splitArg(command.text, 4);
          String crimeDelta = this.splitArg(command.text, 5);
          int hp = -1;
          if(hpDelta != null && !hpDelta.trim().equals("")) {
             this.player.setHp(this.player.getHp() + Integer.parseInt(hpDelta));
             this.player.setHp(Math.max(1, this.player.getHp()));
             this.player.setHp(Math.min(this.player.getMaxHp(), this.player.getHp()));
             hp = this.player.getHp();
          }

          int mp = -1;
          if(mpDelta != null && !mpDelta.trim().equals("")) {
             this.player.setMp(this.player.getMp() + Integer.parseInt(mpDelta));
             this.player.setMp(Math.max(0, this.player.getMp()));
             this.player.setMp(Math.min(this.player.getMaxMp(), this.player.getMp()));
             mp = this.player.getMp();
          }

          int gold = -1;
          if(goldDelta != null && !goldDelta.trim().equals("")) {
             this.player.setGold(this.player.getGold() + Integer.parseInt(goldDelta));
             this.player.setGold(Math.max(0, this.player.getGold()));
             gold = this.player.getGold();
          }

          int energy = -1;
          if(energyDelta != null && !energyDelta.trim().equals("")) {
               this.player.setEnergy(this.player.getEnergy() + Integer.parseInt(energyDelta));
               this.player.setEnergy(Math.max(0, this.player.getEnergy()));
               this.player.setEnergy(Math.min(this.player.getMaxEnergy(), this.player.getEnergy()));
               energy = this.player.getEnergy();
          }

          int crime = -1;
          if(crimeDelta != null && !crimeDelta.trim().equals("")) {
             this.player.setCrime(this.player.getCrime() + Integer.parseInt(crimeDelta));
             this.player.setCrime(Math.max(0, this.player.getCrime()));
             crime = this.player.getCrime();
          }

          this.getNetwork().send(PacketBuilder.buildPartialUpdate(hp, mp, gold, energy, crime));
          command.visible = true;
          this.processEvents();
          return;
      }

      // choice takes a count, an options string and then the prompt; the prompt is everything
      // after the first occurrence of the options string plus one separator character.
      if(name.equals("choice")) {
          this.pendingCommand = command;
          int count = Integer.parseInt(this.splitArg(command.text, 1));
          String options = this.splitArg(command.text, 2);
          String text = command.text.substring(command.text.indexOf(options) + options.length() + 1).trim();
          this.area.replaceScreen(new Dialog(this, text, options, count));
          return;
      }

      // chat takes a title and a room; the room "public" reuses publicChat, any other room gets a
      // new chat object. The room is joined and its user list requested, and the command stays
      // pending.
      if(name.equals("chat")) {
          this.pendingCommand = command;
          String title = this.splitArg(command.text, 1);
          String room;
          if ((room = this.splitArg(command.text, 2)).equals("public")) {
              this.chatCurrent = this.publicChat;
          } else {
              this.chatCurrent = new ChatScreen2(this, title, room);
          }
          this.chatCurrent.joinRoom();
          this.chatCurrent.requestUserList();
          this.inChat = true;
          return;
      }

      // Unrecognised command names finish immediately.
      command.visible = true;
   }

   /**
    * False when either string is null or the prefix is longer than the text.
    */
   public final boolean startsWith(String text, String prefix) {
      if(text != null && prefix != null) {
         if(prefix.length() > text.length()) {
            return false;
         } else if(text.substring(0, prefix.length()).equals(prefix)) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Collects characters up to the first space; text that starts with a space gives an empty name.
    */
   private String getCommandName(String text) {
      String name = "";

      for(int i = 0; i < text.length() && text.charAt(i) != ' '; ++i) {
          name = name + text.charAt(i);
      }

      return name;
   }

   private String splitArg(String text, int index) {
      return this.splitArg(text, index, ',');
   }

   // returns the index-th (1-based) argument after the command word
   private String splitArg(String text, int index, char separator) {
      // Needs at least one space in the text; the arguments are the text after the first word and
      // its following space, split on the separator. Example: "if gold > 100" with index 3 and a
      // space separator returns "100". An index past the last argument returns null.
      String[] words;
      if((words = ByteUtil.split(text, ' ')) != null && words.length > 1) {
         String[] args;
         if((args = ByteUtil.split(text.substring(words[0].length() + 1), separator)) != null && index <= args.length) {
            return args[index - 1];
         }
         return null;
      }
      return null;
   }

   /**
    * Loads the menu images at open time unless AppState.saving is set, in which case
    * loadMenuImages already did so; a pending message preselects column 3.
    */
   private void reloadMenuImages() {
      if(!AppState.saving) {
         this.menuImage = ImageLoader.getCachedImage("/ui/menu.png");
         this.selectedMenuImage = ImageLoader.getCachedImage("/ui/tmenu.png");
         this.selectImage = ImageLoader.getCachedImage("/ui/sel.png");
      }

      if(MessageQueue.getInstance().hasPending()) {
         this.selectedMenu = 3;
      }

   }

   /**
    * Keeps the images when AppState.saving is set, matching loadMenuImages, which loads them only
    * in that mode.
    */
   private void releaseMenuImages() {
      if(!AppState.saving) {
         this.menuImage = null;
         this.selectedMenuImage = null;
         this.selectImage = null;
      }

   }

   // record layout: total length, level, hp, mp, crime, name, then the settings entries
   public final void saveState() {
      try {
         byte[] nameBytes = null;

         try {
            nameBytes = this.getPreferences().playerName.getBytes("UTF-8");
         } catch (Exception ignored) {
         }

         int nameLength = 0;
         if(nameBytes != null) {
            nameLength = nameBytes.length;
         }

         // Byte offsets: 0-1 total length, 2 level (one byte), 3-4 HP, 5-6 MP, 7-8 crime, 9-10
         // name length, then the name from 11. After the header come 4 bytes of the lowest key's
         // first value, 4 bytes of energy and a 2-byte count, then 10 bytes per entry.
         int headerSize = 11 + nameLength;
         // Locks the settings table, so its size and contents cannot change between the count and
         // the copy.
         synchronized(this.getSettings()) {
            int count;
            if((count = this.getSettings().size()) > 0) {
               // Example: a 6-byte name and 2 entries give a header of 17 and a total of 17 + 10 +
               // 20 = 47 bytes, which is padded to 1000.
               byte[] record = new byte[headerSize + 10 + count * 10];
               Integer lowestKey = null;
               int index = 0;
               Enumeration keys = this.getSettings().keys();

               while(keys.hasMoreElements()) {
                  Integer key = (Integer)keys.nextElement();
                  int[] entry = (int[])this.getSettings().get(key);
                  byte[] keyBytes = ByteUtil.toIntBytes(key.intValue());
                  byte[] amountBytes = ByteUtil.toShortBytes(entry[1]);
                  byte[] valueBytes = ByteUtil.toIntBytes(entry[2]);
                  // Each 10-byte entry holds the key (4 bytes), entry[1] (2 bytes) and entry[2] (4
                  // bytes), in the table's enumeration order.
                  System.arraycopy(keyBytes, 0, record, headerSize + 10 + index * 10, keyBytes.length);
                  System.arraycopy(amountBytes, 0, record, headerSize + 10 + index * 10 + 4, amountBytes.length);
                  System.arraycopy(valueBytes, 0, record, headerSize + 10 + index * 10 + 6, valueBytes.length);
                  ++index;
                  if(lowestKey == null || key.intValue() < lowestKey.intValue()) {
                     lowestKey = key;
                  }
               }

               byte[] bytes = ByteUtil.toShortBytes(headerSize + 10 + count * 10);
               System.arraycopy(bytes, 0, record, 0, bytes.length);
               record[2] = (byte)this.getPreferences().getLevel();
               bytes = ByteUtil.toShortBytes(this.getPreferences().getHp());
               System.arraycopy(bytes, 0, record, 3, bytes.length);
               bytes = ByteUtil.toShortBytes(this.getPreferences().getMp());
               System.arraycopy(bytes, 0, record, 5, bytes.length);
               bytes = ByteUtil.toShortBytes(this.getPreferences().getCrime());
               System.arraycopy(bytes, 0, record, 7, bytes.length);
               bytes = ByteUtil.toShortBytes(nameLength);
               System.arraycopy(bytes, 0, record, 9, bytes.length);
               if(nameLength > 0 && nameBytes != null) {
                  System.arraycopy(nameBytes, 0, record, 11, nameBytes.length);
               }

               int firstValue = ((int[])this.getSettings().get(lowestKey))[0];
               bytes = ByteUtil.toIntBytes(firstValue);
               System.arraycopy(bytes, 0, record, headerSize, bytes.length);
               int energy = this.getPreferences().getEnergy();
               bytes = ByteUtil.toIntBytes(energy);
               System.arraycopy(bytes, 0, record, headerSize + 4, bytes.length);
               bytes = ByteUtil.toShortBytes(count);
               System.arraycopy(bytes, 0, record, headerSize + 8, bytes.length);
               if(record.length < 1000) {
                  byte[] padded = new byte[1000];
                  System.arraycopy(record, 0, padded, 0, record.length);
                  this.getRoster().putBytes("RmsResult", padded);
               } else {
                  this.getRoster().putBytes("RmsResult", record);
               }

            } else {
               // With no settings, 1000 zero bytes are stored.
               byte[] empty = new byte[1000];
               this.getRoster().putBytes("RmsResult", empty);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Tears the scene down: releases images, chats and queues, saves the hero's position and
    * settings, then clears the shared map tables.
    */
   public final void reset() {
      this.menuImage = null;
      this.selectedMenuImage = null;
      this.selectImage = null;
      this.bubble = null;
      this.currentNpc = null;
      this.pendingEvent = null;
      this.chatMessages.removeAllElements();
      this.chatMessages = null;
      this.textQueue.removeAllElements();
      this.chatCurrent = null;
      this.publicChat = null;
      if (this.mapReady) {
         try {
            // The last map id is set to -1 before the position and written last, so a failure
            // part-way leaves an id that update() will not match; positions are stored plus one.
            this.getRoster().putInt("RmsLastMapID", -1);
            this.getRoster().putInt("RmsLastCol", this.getPreferences().getPosition()[0] + 1);
            this.getRoster().putInt("RmsLastMapRow", this.getPreferences().getPosition()[1] + 1);
            this.getRoster().putInt("RmsLastMapID", this.getChat().subId);
         } catch (Exception e) {
            this.getRoster().putInt("RmsLastMapID", -1);
            this.getRoster().putInt("RmsLastCol", -1);
            this.getRoster().putInt("RmsLastMapRow", -1);
         }
      }

      // Runs before the settings table is cleared, because it serialises that table.
      this.saveState();
      this.getSettings().clear();
      SanJie.game.clearStage();
      this.getChat().clear();
      this.getProfile().reset();
      this.world.reset();
   }

   /**
    * Starts the next queued line only when none is showing, entering at the info bar's left edge.
    * floatingColor takes the colour value stored in the entry.
    */
   public final void showNextFloatingText() {
       String[] entry;
       if (this.floatingText == null) {
           if ((entry = this.pollText()) != null) {
               this.floatingText = entry[0];
               this.floatingColor = Integer.parseInt(entry[1]);
               this.floatingX = AppState.infoBar.x;
               return;
           }

           // An empty queue leaves no line showing and resets the colour to -1.
           this.floatingText = null;
           this.floatingColor = -1;
       }
   }

   /**
    * Pixels per frame for the floating text: 1 plus the number of queued lines, capped at 6.
    * Example: 3 queued lines give 4 px per frame, 10 give 6.
    */
   private int getScrollStep() {
       int step = 1 + this.getTextQueueSize();
       if (step < 1) {
           return 1;
       } else {
           return step > 6 ? 6 : step;
       }
   }

   /**
    * Stores the text with the chat colour for its level as a string; at 100 entries the oldest is
    * dropped first. Shares the queue lock with pollText.
    */
   private void queueText(String text, int level) {
       String[] entry = new String[]{text, String.valueOf(ChatScreen2.colorForLevel(level))};
       synchronized (this.textQueue) {
           if (this.textQueue.size() >= 100) {
               this.textQueue.removeElementAt(0);
           }
           this.textQueue.addElement(entry);
       }
   }

   private String[] pollText() {
       synchronized (this.textQueue) {
           if (this.textQueue.size() > 0) {
               String[] entry = (String[])this.textQueue.elementAt(0);
               this.textQueue.removeElementAt(0);
               return entry;
           }
           return null;
       }
   }

   private int getTextQueueSize() {
       return this.textQueue.size();
   }

   public final void onEvent(PropertyTable packet) {
      // The packet type is read from field 1.
      switch(packet.getIntOrZero(1)) {
      // 552 forces a move: every screen above the map is removed, then a transfer command is
      // queued from the packet's map, sub-map, column and row. A 0 map or sub-map becomes an empty
      // field, so "transfer ,,7,9" moves the hero within the current map.
      case 552:
         try {
             SanJie.getDisplay().setCurrent(this.area);
             int base = this.bgMode;

             for (int index = this.area.screenCount() - 1; index >= base + 1; --index) {
                 if (this.area.screenAt(index) != null) {
                     this.area.removeScreenAt(index, false);
                 }
             }
             // Removed this way the top screen leaves none current: the map takes the keys again.
             this.area.selectScreen(this);

             System.gc();
             Thread.yield();
         } catch (Exception ignored) {
         }

         int targetMap = packet.getIntOrZero(79);
         int targetSub = packet.getIntOrZero(30);
         int targetCol = packet.getIntOrZero(86);
         int targetRow = packet.getIntOrZero(87);
         CommandQueue queue;
         (queue = new CommandQueue(GameResources.nextId())).addText("transfer " + (targetMap == 0 ? "" : String.valueOf(targetMap)) + "," + (targetSub == 0 ? "" : String.valueOf(targetSub)) + "," + targetCol + "," + targetRow);
         this.area.frameTimer.enqueue(queue);
         break;
      // 1004 only stores the new stats; handleInput shows and applies them once the map is the top
      // screen.
      case 1004:
         this.statChanges = new int[7];
         this.statChanges[0] = packet.getIntOrZero(7);
         this.statChanges[1] = packet.getIntOrZero(16);
         this.statChanges[2] = packet.getIntOrZero(17);
         this.statChanges[3] = packet.getIntOrZero(13);
         this.statChanges[4] = packet.getIntOrZero(14);
         this.statChanges[5] = packet.getIntOrZero(15);
         this.statChanges[6] = packet.getIntOrZero(22);
         return;
      // 2006 adds a chat line and sets the room's user count, on the active room while chatting
      // and otherwise on the public room.
      case 2006:
         String message = packet.getString(154);
         int level = packet.getIntOrZero(156);
         int messageCount = packet.getIntOrZero(157);
         if (this.inChat) {
            this.chatCurrent.addMessage(message, level);
            this.chatCurrent.userCount = messageCount;
            return;
         }

         this.publicChat.addMessage(message, level);
         this.publicChat.userCount = messageCount;
         return;
      case 2008:
         String[] users = packet.getStringArray(23);
         int userCount = packet.getIntOrZero(157);
         if (this.inChat) {
            this.chatCurrent.setUserList(users);
            this.chatCurrent.userCount = userCount;
            return;
         }

         this.publicChat.setUserList(users);
         this.publicChat.userCount = userCount;
         return;
      // 2011 queues a floating line and starts it if none is scrolling.
      case 2011:
         this.queueText(packet.getString(203), packet.getIntOrZero(204));
         this.showNextFloatingText();
         return;
      default:
         break;
      }

   }

   /**
    * Runs once after each update(), from the loader thread: it parks the menu strip below the
    * screen at x 3 with 34-px entries and seeds the random generator used for encounter rolls from
    * the clock.
    */
   public final void initScene() {
      if(!this.initialized) {
         this.scrollY = this.area.getHeight();
         this.menuX = 3;
         this.menuStep = 34;
         this.menuWidth = 34;
         this.menuState = 0;
         AppState.progress = 2;
         this.loadMenuImages();
         AppState.progress = 3;
         this.random = new Random(System.currentTimeMillis());
         this.initialized = true;
      }

   }

   /**
    * The static helpers below read or write private fields for the loader thread in loadMapAsync,
    * which uses them instead of the fields; each setter returns the value it stored.
    */
   public static final void beginLoading(MapScene scene) {
      scene.resetState();
   }

   public static final int getMapId(MapScene scene) {
      return scene.mapId;
   }

   public static final int setMapId(MapScene scene, int mapId) {
      scene.mapId = mapId;
      return mapId;
   }

   public static final int setMapSubId(MapScene scene, int mapSubId) {
      scene.mapSubId = mapSubId;
      return mapSubId;
   }

   public static final int getMapSubId(MapScene scene) {
      return scene.mapSubId;
   }

   public static final boolean setMapReady(MapScene scene, boolean mapReady) {
      scene.mapReady = mapReady;
      return mapReady;
   }

   public static final TileData getMapInfo(MapScene scene) {
      return scene.mapInfo;
   }

   public static final Point getEventQueue(MapScene scene) {
      return scene.eventQueue;
   }

   public static final GameMap getWorld(MapScene scene) {
      return scene.world;
   }

   public static final HeroSprite getPlayer(MapScene scene) {
      return scene.player;
   }

   public static final int getStartCol(MapScene scene) {
      return scene.startCol;
   }

   public static final int getStartRow(MapScene scene) {
      return scene.startRow;
   }

   public static final boolean isMapReady(MapScene scene) {
      return scene.mapReady;
   }

   public static final GameCanvasBase getCanvas(MapScene scene) {
      return scene.area;
   }
}

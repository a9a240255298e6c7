/*
 * A two-party trade screen whose behaviour follows the mode given at construction. Mode 700 shows
 * the player's own offer on the left, the partner's offer on the right and three buttons along the
 * bottom, and mode 703 shows an accept or decline prompt for an incoming request. In mode 700,
 * update must run before paint or input, because it builds the rectangles, lists and button
 * positions they read. Changing the own offer re-sends it to the server and clears both
 * confirmation flags, and setPartnerOffer rebuilds the right list from server data. onEvent
 * applies server results to preferences and shows a message panel whose eventCode later selects a
 * case in handle. returnOfferedItems adds one copy of each offered card back into preferences on
 * the cancel and close paths.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends ComponentPanel {
   /**
    * 700 runs the trade lists and 703 the incoming request prompt; for any other value update
    * builds nothing and paint draws only the children.
    */
   private int mode;
   /**
    * Wait dialog pushed while a request or a submission is outstanding; onEvent, and
    * setPartnerOffer when it is on top, remove it once a reply arrives.
    */
   private WaitDialog progressDialog = null;
   /**
    * Item picker screen opened by the first button; resetState drops the reference.
    */
   private TradeTask pendingTask = null;
   /**
    * Panel showing the latest server message; onEvent sets its eventCode to 10 or 30, and both
    * values are cases in handle.
    */
   private PagedText ownPanel = null;
   /**
    * Static and shared by every instance. findItemById searches it when a returned card is not
    * already in preferences, and returnOfferedItems empties it.
    */
   public static Vector cachedItems = null;
   private String partnerName = "";
   private final String[] buttonLabels = new String[]{"添加", "交易", "取消"};
   private OscillatingSprite cursor = new OscillatingSprite();
   /**
    * Own offer as ListItem entries; when offeredMoney is non-zero, index 0 holds the money entry
    * with id -100 and the cards follow in the order they were added.
    */
   public Vector offeredItems = null;
   /**
    * Selected row of the left list; scrollUp and scrollDown keep offeredTop <= offeredIndex <
    * offeredTop + visibleRows when the list is longer than the window.
    */
   private int offeredIndex = 0;
   private Vector requestedItems = null;
   private int requestedIndex = 0;
   /**
    * Partner's money amount as received in setPartnerOffer; when non-zero, the right list starts
    * with a money entry.
    */
   private int requestedMoney = 0;
   /**
    * True while the item picker is open; paint hides the cursor then.
    */
   private boolean busy = false;
   private Font font = null;
   /**
    * Number of item rows that fit below the header in one panel, computed in update.
    */
   private int visibleRows;
   /**
    * Index of the first own entry shown; drawList skips this many entries.
    */
   private int offeredTop = 0;
   private int requestedTop = 0;
   private int offeredMoney = 0;
   /**
    * Grey used for list text while the matching side is not flagged as confirmed or ready.
    */
   private int colorR = 150;
   private int colorG = 150;
   private int colorB = 150;
   /**
    * Own side committed: set when the trade is submitted, cleared by every change to either offer;
    * it also highlights the left frame.
    */
   private boolean confirmed = false;
   /**
    * Partner side flag set by markReady and cleared whenever either offer changes; it highlights
    * the right frame.
    */
   private boolean ready = false;
   /**
    * paint draws the trade layout only while this is true, so a result panel from onEvent is shown
    * alone once it is cleared.
    */
   private boolean loaded = false;
   /**
    * Horizontal pixel offset for the selected entry that is too wide for its panel; both lists
    * share it.
    */
   private int textScroll = 0;
   /**
    * Enables the submit button; true when either list has an entry.
    */
   private boolean hasItems = false;
   /**
    * Top-left x and y of each of the three bottom-bar labels.
    */
   private int[][] buttonPositions = new int[3][2];
   private int buttonIndex = 0;
   /**
    * 0 is the button row, 1 the left list, 2 the right list; 3 is set while the picker is open and
    * matches no branch in the navigation methods, so input does nothing until resetState.
    */
   private int focusArea = 0;
   private Rect bottomBar = null;
   private Rect leftPanel = null;
   private Rect rightPanel = null;
   /**
    * Decides whether update sends the trade request and waits; the accepting side is built with
    * false in handle.
    */
   private boolean isInitiator = true;
   private PagedText confirmDialog = null;
   private ItemList choiceDialog = null;

   /**
    * screenType goes both to the parent and into mode.
    */
   public TradeScreen(String playerName, int screenType, boolean isInitiator) {
      super(screenType);
      this.mode = screenType;
      this.partnerName = playerName;
      this.isInitiator = isInitiator;
   }

   public final void update() {
      if (this.mode == 700) {
         this.font = Font.getDefaultFont();
         // The bottom bar is 25 px tall across the full width, and the two list panels split the
         // area above it into halves.
         this.bottomBar = new Rect(0, AppState.screenHeight - 25, AppState.screenWidth, 25);
         this.leftPanel = new Rect(0, 0, AppState.screenWidth / 2, AppState.screenHeight - 25);
         this.rightPanel = new Rect(AppState.screenWidth / 2, 0, AppState.screenWidth / 2, AppState.screenHeight - 25);
         // Leaves a 15 px margin at the top and bottom of the panel and one row for the header;
         // with a panel height of 295 and a font height of 17, (295 - 30) / 20 - 1 gives 12 rows.
         this.visibleRows = (this.leftPanel.height - 30) / (this.font.getHeight() + 3) - 1;
         this.buttonPositions[0][0] = LayoutTable.layoutBb[0];
         this.buttonPositions[0][1] = this.bottomBar.y + 2;
         this.buttonPositions[1][0] = LayoutTable.layoutBb[1];
         this.buttonPositions[1][1] = this.bottomBar.y + 2;
         this.buttonPositions[2][0] = LayoutTable.layoutBb[2];
         this.buttonPositions[2][1] = this.bottomBar.y + 2;
         this.offeredItems = new Vector();
         this.requestedItems = new Vector();
         // Static, so building a new trade screen in mode 700 discards whatever the previous one
         // collected.
         cachedItems = new Vector();
         this.updateCursor();
         if (this.isInitiator) {
            // Sends the request with the player's position, then waits behind a wait dialog until
            // onEvent or setPartnerOffer removes it.
            this.getNetwork().send(PacketBuilder.buildSetNotice(this.getPreferences().playerName, this.partnerName, this.getPreferences().getPosition()[0], this.getPreferences().getPosition()[1]));
            this.progressDialog = new WaitDialog("请求交易中,请稍候", "取消", this);
            this.area.replaceScreen(this.progressDialog);
         }
      } else if (this.mode == 703) {
         try {
            // Screens above the base index read from screen 3 are removed, so the prompt is
            // the only live screen on top. Any exception in this step is swallowed, leaving the
            // stack as it was, and the prompt is still built.
            int baseIndex = this.area.findScreenById(3).bgMode;

            // Walks from the top of the stack down, so removing an entry does not shift indices
            // still to be visited; this screen itself is kept.
            for(int index = this.area.screenCount() - 1; index >= baseIndex + 1; --index) {
               if (this.area.screenAt(index) != null && this.area.screenAt(index) != this) {
                  this.area.removeScreenAt(index, false);
               }
            }

            System.gc();
            Thread.yield();
         } catch (Exception ignored) {
         }

         // The prompt text box is only added, while the two-choice list is added and activated;
         // its ids 0 and 1 are read back in handle case 20.
         this.confirmDialog = new PagedText(this.createBoxFromArray(LayoutTable.layoutBc), true, true);
         this.choiceDialog = new ItemList(this.createBoxFromArray(LayoutTable.layoutBd), LayoutTable.layoutBe, 20);
         this.confirmDialog.setText(this.partnerName + "希望与您交易,是否同意?");
         this.choiceDialog.addItem(0, "同意");
         this.choiceDialog.addItem(1, "拒绝");
         this.addChild(this.confirmDialog);
         this.addAndActivate(this.choiceDialog);
      }

   }

   /**
    * Fills the rectangle, with a second colour when highlighted, then draws three one-pixel
    * borders in three colours, inset 1, 2 and 3 px from each edge.
    */
   private void drawFrame(Graphics g, Rect rect, boolean highlighted) {
      if (!highlighted) {
         g.setColor(0, 0, 0);
      } else {
         g.setColor(0, 113, 101);
      }

      g.fillRect(rect.x, rect.y, rect.width, rect.height);
      g.setColor(255, 190, 49);
      g.drawLine(rect.x + 1, rect.y + 1, rect.x + rect.width - 2, rect.y + 1);
      g.drawLine(rect.x + 1, rect.y + rect.height - 2, rect.x + rect.width - 2, rect.y + rect.height - 2);
      g.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, rect.y + rect.height - 2);
      g.drawLine(rect.x + rect.width - 2, rect.y + 1, rect.x + rect.width - 2, rect.y + rect.height - 2);
      g.setColor(173, 142, 0);
      g.drawLine(rect.x + 1, rect.y + 2, rect.x + rect.width - 2, rect.y + 2);
      g.drawLine(rect.x + 1, rect.y + rect.height - 3, rect.x + rect.width - 2, rect.y + rect.height - 3);
      g.drawLine(rect.x + 2, rect.y + 1, rect.x + 2, rect.y + rect.height - 2);
      g.drawLine(rect.x + rect.width - 3, rect.y + 1, rect.x + rect.width - 3, rect.y + rect.height - 2);
      g.setColor(99, 48, 16);
      g.drawLine(rect.x + 1, rect.y + 3, rect.x + rect.width - 2, rect.y + 3);
      g.drawLine(rect.x + 1, rect.y + rect.height - 4, rect.x + rect.width - 2, rect.y + rect.height - 4);
      g.drawLine(rect.x + 3, rect.y + 1, rect.x + 3, rect.y + rect.height - 2);
      g.drawLine(rect.x + rect.width - 4, rect.y + 1, rect.x + rect.width - 4, rect.y + rect.height - 2);
   }

   /**
    * The parent's paint runs last, so dialogs and panels added as children are drawn over the
    * trade layout.
    */
   public final void paint(Graphics g) {
      if (this.mode == 700 && this.loaded) {
         this.drawFrame(g, this.bottomBar, false);
         this.drawFrame(g, this.leftPanel, this.confirmed);
         this.drawFrame(g, this.rightPanel, this.ready);
         this.setClip(g);
         this.drawActions(g);
         this.drawHeaders(g);
         this.drawList(this.leftPanel, this.offeredItems, this.confirmed, this.tickCount, this.offeredTop, g);
         this.drawList(this.rightPanel, this.requestedItems, this.ready, this.tickCount, this.requestedTop, g);
         if (!this.busy) {
            this.cursor.draw(g);
         }
      }

      super.paint(g);
   }

   private void drawActions(Graphics g) {
      // The highlighted label is drawn in a different colour; the submit label at index 1 turns
      // grey when there are no items, even when highlighted.
      for(int index = 0; index < this.buttonLabels.length; ++index) {
         if (index == this.buttonIndex) {
            g.setColor(251, 236, 3);
         } else {
            g.setColor(255, 255, 255);
         }

         if (index == 1 && !this.hasItems) {
            g.setColor(150, 150, 150);
         }

         g.drawString(this.buttonLabels[index], this.buttonPositions[index][0], this.buttonPositions[index][1], 20);
      }

   }

   /**
    * Places the cursor 16 px left of the target. In a list, the row is offset by one for the
    * header; with a font height of 17, offeredIndex 5 and offeredTop 3, y is top + 15 + 3 * 20 + 3
    * = top + 78. In area 3 the cursor is left where it was.
    */
   private void updateCursor() {
      if (this.focusArea == 0) {
         this.cursor.setPosition(this.buttonPositions[this.buttonIndex][0] - 16, this.buttonPositions[this.buttonIndex][1] + 3);
      } else if (this.focusArea == 1) {
         this.cursor.setPosition(this.leftPanel.x + 15 - 16, this.leftPanel.y + 15 + (this.offeredIndex - this.offeredTop + 1) * (this.font.getHeight() + 3) + 3);
      } else if (this.focusArea == 2) {
         this.cursor.setPosition(this.rightPanel.x + 15 - 16, this.rightPanel.y + 15 + (this.requestedIndex - this.requestedTop + 1) * (this.font.getHeight() + 3) + 3);
      }

   }

   /**
    * Navigation keys 0 to 3 are ignored while a PagedText child is active. Keys 4 and 5 cancel
    * when a wait dialog is on top, by returning offered items and notifying the server; they are
    * ignored when only a PagedText is active, and otherwise call confirm.
    */
   public final void handleInput(boolean[] keys, Graphics g) {
      super.handleInput(keys, g);
      if (this.mode == 700) {
         if (keys[0] && !(this.activeChild instanceof PagedText)) {
            this.scrollUp();
         } else if (keys[1] && !(this.activeChild instanceof PagedText)) {
            this.scrollDown();
         } else if (keys[3] && !(this.activeChild instanceof PagedText)) {
            this.selectNext();
         } else if (keys[2] && !(this.activeChild instanceof PagedText)) {
            this.selectPrevious();
         } else if (keys[4] || keys[5]) {
            if (this.area.currentScreen instanceof WaitDialog || this.activeChild instanceof PagedText) {
               if (this.area.currentScreen instanceof WaitDialog) {
                  this.returnOfferedItems();
                  this.getNetwork().send(PacketBuilder.buildClaimReward());
               }
            } else {
               this.confirm();
            }
         }

         if (keys[6] && this.area.currentScreen instanceof WaitDialog && this.progressDialog != null) {
            return;
         }
      }

   }

   /**
    * On the buttons it moves to the next label and stops at the last one; from the left list it
    * jumps to the right list when that has entries, else back to the buttons; from the right list
    * it returns to the buttons.
    */
   private void selectNext() {
      if (this.focusArea == 0) {
         if (this.buttonIndex == 2) {
            return;
         }

         ++this.buttonIndex;
         this.updateCursor();
      } else if (this.focusArea == 1) {
         if (this.requestedItems != null && !this.requestedItems.isEmpty()) {
            this.focusArea = 2;
            this.updateCursor();
         } else {
            this.focusArea = 0;
            this.updateCursor();
         }
      } else if (this.focusArea == 2) {
         this.focusArea = 0;
         this.updateCursor();
      }

      this.area.resetKeyState();
   }

   /**
    * Mirrors selectNext: it stops at the first label, and from the right list it moves to the left
    * list when that has entries, else to the buttons.
    */
   private void selectPrevious() {
      if (this.focusArea == 0) {
         if (this.buttonIndex == 0) {
            return;
         }

         --this.buttonIndex;
         this.updateCursor();
      } else if (this.focusArea == 1) {
         this.focusArea = 0;
         this.updateCursor();
      } else if (this.focusArea == 2) {
         if (this.offeredItems != null && !this.offeredItems.isEmpty()) {
            this.focusArea = 1;
            this.updateCursor();
         } else {
            this.focusArea = 0;
            this.updateCursor();
         }

         this.updateCursor();
      }

      this.area.resetKeyState();
   }

   /**
    * From the buttons it enters the left list if it has entries, else the right one, keeping the
    * old selection index.
    */
   private void scrollUp() {
      if (this.focusArea == 0) {
         if (this.offeredItems != null && !this.offeredItems.isEmpty()) {
            this.focusArea = 1;
            this.updateCursor();
         } else if (this.requestedItems != null && !this.requestedItems.isEmpty()) {
            this.focusArea = 2;
            this.updateCursor();
         }
      } else if (this.focusArea == 1) {
         // A list that fits in the window just wraps the index. A longer one wraps to the end and
         // shows the last page; with 20 entries and 12 rows, moving up from index 0 gives top 8
         // and index 19.
         if (this.offeredItems.size() <= this.visibleRows) {
            if (this.offeredIndex > 0) {
               --this.offeredIndex;
            } else {
               this.offeredIndex = this.offeredItems.size() - 1;
            }
         } else if (this.offeredIndex == 0) {
            this.offeredTop = this.offeredItems.size() - this.visibleRows;
            this.offeredIndex = this.offeredItems.size() - 1;
         } else if (this.offeredIndex - this.offeredTop == 0) {
            --this.offeredIndex;
            --this.offeredTop;
         } else {
            --this.offeredIndex;
         }

         this.updateCursor();
      } else if (this.focusArea == 2) {
         if (this.requestedItems.size() <= this.visibleRows) {
            if (this.requestedIndex > 0) {
               --this.requestedIndex;
            } else {
               this.requestedIndex = this.requestedItems.size() - 1;
            }
         } else if (this.requestedIndex == 0) {
            this.requestedTop = this.requestedItems.size() - this.visibleRows;
            this.requestedIndex = this.requestedItems.size() - 1;
         } else if (this.requestedIndex - this.requestedTop == 0) {
            --this.requestedIndex;
            --this.requestedTop;
         } else {
            --this.requestedIndex;
         }

         this.updateCursor();
      }

      this.area.resetKeyState();
   }

   /**
    * Does nothing on the button row except reset the keys; inside a list it moves down with
    * wrap-around.
    */
   private void scrollDown() {
      if (this.focusArea != 0) {
         if (this.focusArea == 1) {
            if (this.offeredItems.size() <= this.visibleRows) {
               if (this.offeredIndex < this.offeredItems.size() - 1) {
                  ++this.offeredIndex;
               } else {
                  this.offeredIndex = 0;
               }
            } else if (this.offeredIndex == this.offeredItems.size() - 1) {
               this.offeredIndex = 0;
               this.offeredTop = 0;
            } else if (this.offeredIndex - this.offeredTop == this.visibleRows - 1) {
               ++this.offeredTop;
               ++this.offeredIndex;
            } else {
               ++this.offeredIndex;
            }

            this.updateCursor();
         } else if (this.focusArea == 2) {
            if (this.requestedItems.size() <= this.visibleRows) {
               if (this.requestedIndex < this.requestedItems.size() - 1) {
                  ++this.requestedIndex;
               } else {
                  this.requestedIndex = 0;
               }
            } else if (this.requestedIndex == this.requestedItems.size() - 1) {
               this.requestedIndex = 0;
               this.requestedTop = 0;
            } else if (this.requestedIndex - this.requestedTop == this.visibleRows - 1) {
               ++this.requestedTop;
               ++this.requestedIndex;
            } else {
               ++this.requestedIndex;
            }

            this.updateCursor();
         }
      }

      this.area.resetKeyState();
   }

   /**
    * Each panel's header is drawn at row 0, 15 px in from its corner, which is why list rows start
    * at row 1.
    */
   private void drawHeaders(Graphics g) {
      g.setColor(255, 255, 255);
      g.drawString(this.getPreferences().playerName + ":", this.leftPanel.x + 15, this.leftPanel.y + 15, 20);
      g.drawString(this.partnerName + ":", this.rightPanel.x + 15, this.rightPanel.y + 15, 20);
   }

   /**
    * skip is the index of the first visible entry. Entries before it are passed over, and row
    * counts the visible entries from 1, so only the first visibleRows after skip are drawn.
    */
   private void drawList(Rect area, Vector items, boolean highlighted, long tick, int skip, Graphics g) {
      int row = 0;
      int selected = 0;
      int listArea = 0;
      if (highlighted) {
         g.setColor(255, 255, 255);
      } else {
         g.setColor(this.colorR, this.colorG, this.colorB);
      }

      if (area == this.leftPanel) {
         selected = this.offeredIndex - this.offeredTop;
         listArea = 1;
      } else if (area == this.rightPanel) {
         selected = this.requestedIndex - this.requestedTop;
         listArea = 2;
      }

      if (items != null) {
         Enumeration elements = items.elements();
         // The upper arrow marks hidden entries above the window.
         if (skip != 0) {
            g.drawImage(GameResources.arrowImage, area.x + area.width / 2 - GameResources.arrowImage.getWidth() / 2, area.y + 5, 20);
         }

         // The lower arrow marks entries beyond the window; with skip 8, 12 rows and 20 entries, 8
         // + 12 < 20 is false, so none is drawn.
         if (skip + this.visibleRows < items.size()) {
            g.drawImage(GameResources.arrowFrame, area.x + area.width / 2 - GameResources.arrowFrame.getWidth() / 2, area.y + area.height - GameResources.arrowFrame.getHeight() - 5, 20);
         }

         while(elements.hasMoreElements()) {
            ListItem item = (ListItem)elements.nextElement();
            if (skip != 0) {
               --skip;
            } else {
               ++row;
               this.setClip(g);
               int textWidth = 0;
               if (row - 1 < this.visibleRows) {
                  // A money entry is measured with one extra character appended, so it takes the
                  // clipped path at a slightly shorter text than a plain entry.
                  if (item.id == -100) {
                     textWidth = g.getFont().stringWidth(item.text + "两");
                  } else {
                     textWidth = g.getFont().stringWidth(item.text);
                  }

                  // Text that fits within the panel width minus the two 15 px margins is drawn
                  // without a clip.
                  if (textWidth <= area.width - 30) {
                     g.drawString(item.text, area.x + 15, area.y + 15 + row * (g.getFont().getHeight() + 3), 20);
                  } else if (selected == row - 1) {
                     // selected entry too wide: scroll it horizontally inside a clip
                     g.setClip(area.x + 15, area.y + 15 + row * (g.getFont().getHeight() + 3), area.width - 30, g.getFont().getHeight());
                     g.drawString(item.text, area.x + 15 - this.textScroll, area.y + 15 + row * (g.getFont().getHeight() + 3), 20);
                     // The offset advances one pixel every third tick, and only while focus is in
                     // this list. It wraps once the whole text has passed; with a text width of
                     // 200 and a panel width of 160, the limit is 70.
                     if (tick % 3L == 0L && this.focusArea == listArea) {
                        ++this.textScroll;
                     }

                     if (this.textScroll > textWidth - area.width + 30) {
                        this.textScroll = 0;
                     }
                  } else {
                     // An unselected entry that is too wide is cut at the text column and does not
                     // scroll.
                     g.setClip(area.x + 15, area.y + 15 + row * (g.getFont().getHeight() + 3), area.width - 30, g.getFont().getHeight());
                     g.drawString(item.text, area.x + 15, area.y + 15 + row * (g.getFont().getHeight() + 3), 20);
                  }
               }
            }
         }
      }

   }

   public final void addItem(String itemName, int itemId) {
      ListItem item = new ListItem();
      item.text = itemName;
      item.id = itemId;
      // A money entry, id -100, replaces any existing money entry at index 0 instead of being
      // appended.
      if (itemId == -100) {
         // money entry always sits at index 0
         if (this.offeredMoney != 0) {
            this.offeredItems.removeElementAt(0);
            this.offeredItems.insertElementAt(item, 0);
         } else {
            this.offeredItems.insertElementAt(item, 0);
         }

         // The text must be digits followed by one suffix character; the part before the last
         // character becomes offeredMoney, so 150 followed by the suffix gives 150.
         this.offeredMoney = Integer.parseInt(item.text.substring(0, item.text.length() - 1));
         // A zero amount removes the entry it just inserted, leaving offeredMoney at 0 and cards
         // only.
         if (((ListItem)this.offeredItems.elementAt(0)).text.equals("0两")) {
            this.offeredItems.removeElementAt(0);
         }
      } else {
         this.offeredItems.addElement(item);
      }

      // Focus goes back to the buttons, the new offer is sent, and both flags clear because the
      // terms changed.
      this.resetState();
      this.sendItemsToServer();
      this.confirmed = false;
      this.ready = false;
      if (!this.requestedItems.isEmpty() || !this.offeredItems.isEmpty()) {
         this.hasItems = true;
      } else {
         this.hasItems = false;
      }

   }

   public final void resetState() {
      this.pendingTask = null;
      this.busy = false;
      this.focusArea = 0;
   }

   /**
    * The id array counts cards only; a money entry plus 3 cards gives 3 ids. An empty list sends
    * the current money with a null array.
    */
   private void sendItemsToServer() {
      if (this.offeredItems != null && !this.offeredItems.isEmpty()) {
         int[] ids;
         if (this.offeredMoney == 0) {
            ids = new int[this.offeredItems.size()];
         } else {
            ids = new int[this.offeredItems.size() - 1];
         }

         Enumeration elements = this.offeredItems.elements();
         int count = 0;

         while(elements.hasMoreElements()) {
            ListItem item = (ListItem)elements.nextElement();
            if (item.id != -100) {
               ids[count] = item.id;
               ++count;
            }
         }

         this.getNetwork().send(PacketBuilder.buildSetSlots(this.offeredMoney, ids));
      } else {
         this.getNetwork().send(PacketBuilder.buildSetSlots(this.offeredMoney, null));
      }

   }

   /**
    * Sends both sides' card ids and both money amounts in one packet, skipping money entries the
    * same way sendItemsToServer does.
    */
   private void submitTrade() {
      int[] offeredIds;
      if (this.offeredItems != null && !this.offeredItems.isEmpty()) {
         if (this.offeredMoney == 0) {
            offeredIds = new int[this.offeredItems.size()];
         } else {
            offeredIds = new int[this.offeredItems.size() - 1];
         }

         Enumeration offeredElements = this.offeredItems.elements();
         int offeredCount = 0;

         while(offeredElements.hasMoreElements()) {
            ListItem item = (ListItem)offeredElements.nextElement();
            if (item.id != -100) {
               offeredIds[offeredCount] = item.id;
               ++offeredCount;
            }
         }
      } else {
         offeredIds = null;
      }

      int[] requestedIds;
      if (this.requestedItems != null && !this.requestedItems.isEmpty()) {
         if (this.requestedMoney == 0) {
            requestedIds = new int[this.requestedItems.size()];
         } else {
            requestedIds = new int[this.requestedItems.size() - 1];
         }

         Enumeration requestedElements = this.requestedItems.elements();
         int requestedCount = 0;

         while(requestedElements.hasMoreElements()) {
            ListItem item = (ListItem)requestedElements.nextElement();
            if (item.id != -100) {
               requestedIds[requestedCount] = item.id;
               ++requestedCount;
            }
         }
      } else {
         requestedIds = null;
      }

      this.getNetwork().send(PacketBuilder.buildSetTwoSlots(this.offeredMoney, this.requestedMoney, offeredIds, requestedIds));
   }

   /**
    * Button 0 opens the item picker, button 1 submits only when there are items, and button 2
    * closes the screen, returns offered items and notifies the server. In the left list it removes
    * the selected entry, re-sends the offer and recomputes hasItems; in the right list it only
    * resets the keys.
    */
   private void confirm() {
      if (this.focusArea == 0) {
         if (this.buttonIndex == 0) {
            this.pendingTask = new TradeTask(this);
            this.area.replaceScreen(this.pendingTask);
            this.busy = true;
            this.focusArea = 3;
         } else if (this.buttonIndex == 1) {
            if (this.hasItems) {
               this.progressDialog = new WaitDialog("提交交易中,请稍候", "取消", this);
               this.area.replaceScreen(this.progressDialog);
               // The wait dialog is pushed before sending, so the reply from onEvent finds it and
               // removes it.
               this.submitTrade();
               this.confirmed = true;
            }
         } else if (this.buttonIndex == 2) {
            this.area.removeScreen(this, true);
            this.busy = false;
            this.returnOfferedItems();
            this.getNetwork().send(PacketBuilder.buildClaimReward());
         }
      } else if (this.focusArea == 1) {
         this.removeSelected();
         this.focusArea = 0;
         this.offeredIndex = 0;
         this.updateCursor();
         this.sendItemsToServer();
         if (!this.requestedItems.isEmpty() || !this.offeredItems.isEmpty()) {
            this.hasItems = true;
         } else {
            this.hasItems = false;
         }

         this.ready = false;
         this.confirmed = false;
      }

      this.area.resetKeyState();
   }

   /**
    * Compacts preferences, then for each card entry adds one copy. The copy comes from the
    * preferences record when that card is listed there, otherwise from cachedItems. A money entry
    * at index 0 only zeroes offeredMoney. Both lists are then emptied; cachedItems is static, so
    * this empties it for every instance.
    */
   private void returnOfferedItems() {
      if (this.offeredItems != null) {
         Enumeration elements = this.offeredItems.elements();
         int index = 0;
         this.getPreferences().compactItems();

         while(elements.hasMoreElements()) {
            ListItem item = (ListItem)elements.nextElement();
            if (index == 0 && this.offeredMoney != 0) {
               this.offeredMoney = 0;
            } else {
               Card card;
               if (this.getPreferences().indexOfItem(item.id) != -1) {
                  card = this.getPreferences().copyItem(item.id);
                  card.count = 1;
                  this.getPreferences().addItem(card);
               } else {
                  card = this.findItemById(item.id);
                  card.count = 1;
                  this.getPreferences().addItem(card);
               }

               this.getPreferences().compactItems();
            }

            ++index;
         }

         this.offeredItems.removeAllElements();
         cachedItems.removeAllElements();
      }

   }

   /**
    * Removes only the entry at offeredIndex. A money entry just zeroes offeredMoney, while a card
    * puts one copy back in preferences the same way returnOfferedItems does. The selection and
    * window then return to the top.
    */
   private void removeSelected() {
      if (this.offeredItems != null) {
         int index = 0;
         Enumeration elements = this.offeredItems.elements();
         this.getPreferences().compactItems();

         while(elements.hasMoreElements()) {
            ListItem item = (ListItem)elements.nextElement();
            if (index == this.offeredIndex) {
               if (this.offeredIndex == 0 && this.offeredMoney != 0) {
                  this.offeredMoney = 0;
               } else {
                  Card card;
                  if (this.getPreferences().indexOfItem(item.id) != -1) {
                     card = this.getPreferences().copyItem(item.id);
                     card.count = 1;
                     this.getPreferences().addItem(card);
                  } else {
                     card = this.findItemById(item.id);
                     card.count = 1;
                     this.getPreferences().addItem(card);
                  }

                  this.getPreferences().compactItems();
               }

               this.offeredItems.removeElement(item);
            }

            ++index;
         }
      }

      this.offeredIndex = 0;
      this.offeredTop = 0;
   }

   /**
    * Linear search of cachedItems by card id; it returns the first match, or null when none is
    * found.
    */
   private Card findItemById(int cardId) {
      Enumeration elements = cachedItems.elements();

      Card card;
      do {
         if (!elements.hasMoreElements()) {
            return null;
         }
      } while((card = (Card)elements.nextElement()).id != cardId);

      return card;
   }

   public final void markReady() {
      this.ready = true;
   }

   /**
    * Closes the wait dialog if it is on top, then rebuilds the right list: a money entry first
    * when money is non-zero, then names paired with ids by position, so ids needs at least as many
    * elements as names.
    */
   public final void setPartnerOffer(int money, String[] names, int[] ids) {
      if (this.area.currentScreen instanceof WaitDialog && this.progressDialog != null) {
         this.area.removeScreen(this.progressDialog, true);
      }

      this.requestedMoney = money;
      this.requestedItems.removeAllElements();
      ListItem item;
      if (this.requestedMoney != 0) {
         (item = new ListItem()).text = this.requestedMoney + "两";
         item.id = -100;
         this.requestedItems.addElement(item);
      }

      if (names != null) {
         for(int index = 0; index < names.length; ++index) {
            (item = new ListItem()).text = names[index];
            item.id = ids[index];
            this.requestedItems.addElement(item);
         }
      }

      // The new list is shown from its top, as the own list is after a change.
      this.requestedIndex = 0;
      this.requestedTop = 0;
      this.updateCursor();
      // Any new partner offer voids both sides' confirmations.
      this.ready = false;
      this.confirmed = false;
      if (!this.requestedItems.isEmpty() || !this.offeredItems.isEmpty()) {
         this.hasItems = true;
      } else {
         this.hasItems = false;
      }

   }

   /**
    * Acts only when the parent has flagged a dismissal: it notifies the server, then returns
    * offered items.
    */
   public final void reset() {
      if (this.dismissRequested) {
         this.getNetwork().send(PacketBuilder.buildClaimReward());
         this.returnOfferedItems();
      }

   }

   /**
    * Lets paint show the trade layout without waiting for a 4001 event.
    */
   public final void setLoaded() {
      this.loaded = true;
   }

   public final void handle(Message message) {
      // Code 10, set on result panels, returns items and closes the screen; 30 only closes it;
      // -100 returns items and notifies the server. The default label sits before 20 and 30, but
      // those cases still match by value.
      switch(message.code) {
      case -100:
         this.returnOfferedItems();
         this.getNetwork().send(PacketBuilder.buildClaimReward());
         break;
      case 10:
         this.returnOfferedItems();
         this.area.removeScreen(this, true);
         this.busy = false;
         break;
      default:
         break;
      case 20:
         // On acceptance, a new mode 700 screen is built as the non-initiator and marked loaded,
         // the prompt is removed by id 703, and the server gets 1 with the player's position; on
         // declining, this screen closes and the server gets 0.
         if (this.choiceDialog.getSelectedId() == 0) {
            TradeScreen tradeScreen = new TradeScreen(this.partnerName, 700, false);
            this.area.replaceScreen(tradeScreen);
            this.area.removeScreenById(703, true);
            this.getNetwork().send(PacketBuilder.buildUseObject(1, this.getPreferences().getPosition()[0], this.getPreferences().getPosition()[1]));
            tradeScreen.setLoaded();
         } else if (this.choiceDialog.getSelectedId() == 1) {
            this.area.removeScreen(this, true);
            this.getNetwork().send(PacketBuilder.buildUseObject(0, this.getPreferences().getPosition()[0], this.getPreferences().getPosition()[1]));
            this.area.resetKeyState();
         }
         break;
      case 30:
         this.area.removeScreen(this, true);
      }

   }

   /**
    * The event type is read from field 1, and any wait dialog is removed first, whatever the type.
    * Each handled type shows a message panel and clears loaded, except a 4001 whose field 177 is
    * 1, which sets loaded instead.
    */
   public final void onEvent(PropertyTable tx) {
      int type = tx.getIntOrZero(1);
      if (this.progressDialog != null) {
         this.area.removeScreen(this.progressDialog, true);
      }

      switch(type) {
      case 4001:
         if (tx.getIntOrZero(177) == 1) {
            this.loaded = true;
            return;
         }

         String failMessage = tx.getString(178);
         this.ownPanel = new PagedText(this.createCenteredBox(140, 180), true, true, null);
         this.ownPanel.eventCode = 10;
         this.ownPanel.setText(failMessage);
         this.addAndActivate(this.ownPanel);
         this.loaded = false;
         break;
      case 4005:
         // A zero in field 177 shows the message with eventCode 30, which in handle only closes
         // the screen without returning items.
         if (tx.getIntOrZero(177) == 0) {
            String rejectMessage = tx.getString(178);
            this.ownPanel = new PagedText(this.createCenteredBox(140, 180), true, true, null);
            this.ownPanel.eventCode = 30;
            this.ownPanel.setText(rejectMessage);
            this.addAndActivate(this.ownPanel);
            this.loaded = false;
            return;
         }

         // Otherwise it sets the gold total from field 9, returns offered items, applies per-card
         // count changes, merges full card records and shows the message from field 181.
         int money = tx.getIntOrZero(9);
         this.getPreferences().setGold(money);
         this.returnOfferedItems();
         String resultMessage = tx.getString(181);
         byte[][] records = tx.getByteArrays(95);
         int[] cardIds = tx.getIntArray(183);
         int[] deltas = tx.getIntArray(184);
         if (cardIds != null) {
            for(int i = 0; i < cardIds.length; ++i) {
               // deltas arrive as unsigned bytes
               if (deltas[i] >= 128) {
                  // For example, 253 becomes -3, while 5 stays 5.
                  deltas[i] = deltas[i] - 256;
               }

               // Count changes for cards missing from preferences are skipped; the records loop
               // below can still add those cards.
               if (this.getPreferences().findItem(cardIds[i]) != null) {
                  this.getPreferences().findItem(cardIds[i]).count += deltas[i];
               }
            }
         }

         if (records != null) {
            for(int i = 0; i < records.length; ++i) {
               Card card = GraphicsUtil.parseRecord(records[i]);
               // A parsed record is added when the card is new; otherwise only its count
               // overwrites the stored one.
               if (this.getPreferences().findItem(card.id) == null) {
                  this.getPreferences().addItem(card);
               } else {
                  this.getPreferences().findItem(card.id).count = card.count;
               }
            }
         }

         this.getPreferences().compactItems();
         this.ownPanel = new PagedText(this.createCenteredBox(140, 180), true, true, null);
         this.ownPanel.eventCode = 10;
         this.ownPanel.setText(resultMessage);
         this.addAndActivate(this.ownPanel);
         this.loaded = false;
         break;
      case 4008:
         // The message from field 178 is shown with eventCode 10, so closing it returns items
         // through handle.
         this.ownPanel = new PagedText(this.createCenteredBox(140, 180), true, true, null);
         String cancelMessage = tx.getString(178);
         this.ownPanel.eventCode = 10;
         this.ownPanel.setText(cancelMessage);
         this.addAndActivate(this.ownPanel);
         this.loaded = false;
         break;
      default:
         break;
      }

   }

   /**
    * One list row: display text plus a card id, with -100 marking the money entry.
    */
   private static class ListItem {
      public String text = "";
      public int id = 0;
   }
}

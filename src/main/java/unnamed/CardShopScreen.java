/*
 * Runs a shop screen where the player buys cards from a server-supplied list or sells cards from
 * their own stock, as a state machine driven by widget events and the back key. handle() reacts to
 * the event codes raised by the lists, text boxes and spinners it creates, and each step stores a
 * state value that handleInput() uses to rebuild the previous step when keys[6] is pressed.
 * Purchases and sales go to the network through PacketBuilder, and a flag in pendingActions is set
 * with each request so onEvent() knows which reply it is reading. ownedCards is read from the
 * preferences by update() or resetSelection(), so one of them must run before any step that reads
 * it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CardShopScreen extends ComponentPanel {
   private ItemList menu = null;
   private WaitDialog dialog = null;
   private PagedText messageBox = null;
   private PagedText infoBox = null;
   private Rect frame = null;
   private Rect messageArea = null;
   private Rect popupArea = null;
   private Rect panelArea = null;
   /**
    * Quantity spinner; its value is read as the buy amount in case 30 and as the sell amount in
    * case 50.
    */
   private SpinnerWidget cursor = null;
   /**
    * cardIds, cardPrices, cardNames, cardTexts and cardRanks are parallel arrays filled from the
    * listing reply in onEvent, and index i of each describes the same card.
    */
   private int[] cardIds;
   private int[] cardPrices;
   private String[] cardNames;
   private String[] cardTexts;
   private String[] cardRanks;
   /**
    * Set when the screen shows only a closing message; handleInput then closes the whole shop on
    * keys[4] or keys[6].
    */
   private boolean finished;
   private Vector ownedCards = null;
   /**
    * Index into the parallel card arrays for the card being bought, found from its id by
    * indexOfCard; -1 when nothing is chosen.
    */
   private int selectedIndex;
   private int quantity;
   /**
    * Index into ownedCards of the card being sold; -1 when nothing is chosen.
    */
   private int selectedCardIndex;
   private int sellQuantity;
   /**
    * Flags for the request awaiting a reply: 0 the shop listing, 1 a purchase, 2 a sale. onEvent
    * serves only the first set flag and then clears it.
    */
   private boolean[] pendingActions = new boolean[3];
   /**
    * Current step: 0 main menu, 10 a card list (buy or sell), 20 buy card text, 100 buy quantity,
    * 30 buy confirm, 60 after the buy choice, 40 sell card detail, 110 sell quantity, 50 sell
    * confirm, 80 after the sell choice. States 70 and 90 are set only briefly before
    * resetSelection sets 10.
    */
   private int state;
   /**
    * Passed to buildNpcTalk when the buy listing is requested.
    */
   private int shopLevel;

   public CardShopScreen(int shopLevel) {
      super(207);
      this.shopLevel = shopLevel;
   }

   /**
    * Rebuilds the main menu (buy, sell, return) from scratch and resets all selection state;
    * handleInput also calls it to return from a card list to the top.
    */
   public final void update() {
      this.getPreferences().compactItems();
      // Re-read on each reset so that a list shown after a sale reflects the stored items.
      this.ownedCards = this.getPreferences().items;

      for(int i = 0; i < this.pendingActions.length; ++i) {
         this.pendingActions[i] = false;
      }

      this.state = 0;
      this.selectedIndex = -1;
      this.quantity = -1;
      this.selectedCardIndex = -1;
      this.sellQuantity = -1;
      this.finished = false;
      this.messageArea = this.createBoxFromArray(LayoutTable.layoutAh);
      this.frame = this.createBoxFromArray(LayoutTable.layoutAi);
      this.messageBox = new PagedText(this.messageArea, true, false, LayoutTable.layoutAj);
      // Created with code 10; case 11 in handle reads the choice by its item id 1, 2 or 3.
      this.menu = new ItemList(this.frame, LayoutTable.layoutAk, 1, 10);
      this.messageBox.setMode(1);
      this.messageBox.setText("客官，您有什么吩咐尽管说!");
      this.menu.addItem(1, "购买卡片");
      this.menu.addItem(2, "出售卡片");
      this.menu.addItem(3, "返回");
      this.addChild(this.messageBox);
      this.addAndActivate(this.menu);
   }

   /**
    * Clears the same selection state as update but sets state 10 and builds no widgets, leaving
    * the caller to draw the buy or sell list.
    */
   public final void resetSelection() {
      this.getPreferences().compactItems();
      this.ownedCards = this.getPreferences().items;

      for(int i = 0; i < this.pendingActions.length; ++i) {
         this.pendingActions[i] = false;
      }

      this.state = 10;
      this.selectedIndex = -1;
      this.quantity = -1;
      this.selectedCardIndex = -1;
      this.sellQuantity = -1;
      this.finished = false;
   }

   /**
    * Lists the owned cards, keyed by card.slot. Case 41 uses that key directly as an index into
    * ownedCards, which works because each card's slot equals its position in the vector.
    */
   public final void showOwnedCards() {
      this.frame = createCenteredBox(LayoutTable.layoutAl[0],
                                     LayoutTable.layoutAl[1]);
      // Created with code 40; case 41 reads the chosen slot.
      this.menu = new ItemList(this.frame, null, 40);

      for(int i = 0; i < this.ownedCards.size(); ++i) {
         Card card = (Card)this.ownedCards.elementAt(i);
         this.menu.addItem(card.slot, "  " + card.name + "×" + card.count);
      }

      this.addAndActivate(this.menu);
   }

   /**
    * Dispatches on the event code of the widget just confirmed; codes 20, 40, 60 and 80 and
    * unknown codes do nothing. Any exception is printed and swallowed, which leaves the screen in
    * whatever partial state it had reached.
    */
   public final void handle(Message event) {
      try {
         switch(event.code) {
         case 11:
            this.state = 10;
            if (menu.getSelectedId() == 1) {
               removeChild(menu);
               removeChild(messageBox);
               // The wait dialog covers this screen until onEvent removes it on the listing reply.
               dialog = new WaitDialog("稍等，小人去拿货给你瞧瞧", null, this);
               area.replaceScreen(dialog);
               getNetwork().send(PacketBuilder.buildNpcTalk(shopLevel));
               // Tells onEvent that the next packet is the card listing.
               pendingActions[0] = true;
            } else if (menu.getSelectedId() == 2) {
               removeChild(menu);
               removeChild(messageBox);
               // With nothing to sell, only a closing message is shown, and finished lets the
               // confirm or back key close the shop.
               if (ownedCards.size() == 0) {
                  messageArea = createCenteredBox(LayoutTable.layoutAm[0], LayoutTable.layoutAm[1]);
                  messageBox = new PagedText(messageArea, true, true, LayoutTable.layoutAn);
                  messageBox.setMode(1);
                  messageBox.setText("您身边没有卡片，请下次再来");
                  addChild(messageBox);
                  finished = true;
               } else {
                  showOwnedCards();
               }
            } else if (menu.getSelectedId() == 3) {
               area.removeScreen(this, true);
            }
            break;
         case 20:
         case 40:
         case 60:
         case 80:
         default:
            break;
         case 21:
            state = 20;
            area.resetKeyState();
            // Turns the menu's item key, which is a card id, back into an array index; the text
            // lookup below repeats the same search.
            selectedIndex = this.indexOfCard(menu.getSelectedId());
            messageArea = createCenteredBox(LayoutTable.layoutAo[0], LayoutTable.layoutAo[1]);
            messageBox = new PagedText(messageArea, true, true, LayoutTable.layoutAq);
            messageBox.setMode(1);
            messageBox.setText(cardTexts[indexOfCard(menu.getSelectedId())]);
            // Dismissing the card text raises 100, which opens the quantity spinner.
            messageBox.eventCode = 100;
            this.removeChild(menu);
            addAndActivate(messageBox);
            break;
         case 30:
            state = 30;
            quantity = cursor.value;
            this.removeChild(messageBox);
            this.removeChild(infoBox);
            this.removeChild(cursor);
            this.messageArea = this.createBoxFromArray(LayoutTable.layoutAt);
            this.frame = this.createBoxFromArray(LayoutTable.layoutAu);
            // Created with code 60; case 61 reads the confirm (1) or cancel (2) choice.
            this.menu = new ItemList(this.frame, LayoutTable.layoutAw, 60);
            this.menu.addItem(1, "确定");
            this.menu.addItem(2, "取消");
            this.messageBox = new PagedText(this.messageArea, true, false, LayoutTable.layoutAv);
            this.messageBox.setMode(1);
            // The total is unit price times quantity; for example, price 120 and quantity 5 shows
            // 600.
            this.messageBox.setText("确定要以" + cardPrices[selectedIndex] * quantity + "两银子买" + quantity + "张" + this.cardNames[this.selectedIndex] + "卡片么?");
            this.addChild(this.messageBox);
            this.addAndActivate(this.menu);
            break;
         case 41: {
            this.state = 40;
            // This relies on card.slot matching the card's position in the vector (see
            // showOwnedCards).
            this.selectedCardIndex = this.menu.getSelectedId();
            Card card = (Card)this.ownedCards.elementAt(this.selectedCardIndex);
            area.resetKeyState();
            this.removeChild(this.menu);
            this.messageArea = createCenteredBox(LayoutTable.layoutAo[0], LayoutTable.layoutAo[1]);
            this.messageBox = new PagedText(this.messageArea, true, false, LayoutTable.layoutAq);
            this.messageBox.setMode(1);
            String usage = "";
            // Any other category leaves the usage line empty.
            switch(card.category) {
            case 0:
               usage = "适用:融合";
               break;
            case 1:
               usage = "适用:非战斗";
               break;
            case 2:
               usage = "适用:战斗";
               break;
            case 3:
               usage = "适用:通用";
            }

            // The sale price is a quarter of card.price by integer division; for example, price
            // 250 shows 62.
            this.messageBox.setText(card.name + " 等级" + card.level + "\n价格:" + card.price / 4 + "\n" + GameResources.elementNames[card.element] + "系 " + (card.consumable == 0 ? "无限使用\n" : "使用一次\n") + card.description + "\n" + "消耗念力:" + card.cost + "\n" + usage);
            // Dismissing the detail raises 110, which opens the sell spinner.
            this.messageBox.eventCode = 110;
            this.addAndActivate(this.messageBox);
            break;
         }
         case 50:
            this.state = 50;
            this.sellQuantity = this.cursor.value;
            this.removeChild(this.messageBox);
            this.removeChild(this.infoBox);
            this.removeChild(this.cursor);
            this.messageArea = this.createBoxFromArray(LayoutTable.layoutAx);
            this.frame = this.createBoxFromArray(LayoutTable.layoutAy);
            // Created with code 80; case 81 reads the confirm (1) or cancel (2) choice.
            this.menu = new ItemList(this.frame, LayoutTable.layoutAaCap, 80);
            this.menu.addItem(1, "确定");
            this.menu.addItem(2, "取消");
            this.messageBox = new PagedText(this.messageArea, true, false, LayoutTable.layoutAz);
            this.messageBox.setMode(1);
            // The total uses the rounded-down unit price: price 250 and 3 cards gives 62 * 3 =
            // 186, not 187.
            this.messageBox.setText("确定要以" + ((Card)this.ownedCards.elementAt(this.selectedCardIndex)).price / 4 * this.sellQuantity + "两银子卖" + this.sellQuantity + "张" + ((Card)this.ownedCards.elementAt(this.selectedCardIndex)).name + "卡片么？");
            this.addChild(this.messageBox);
            this.addAndActivate(this.menu);
            break;
         case 61:
            this.state = 60;
            this.removeChild(this.messageBox);
            this.removeChild(this.menu);
            this.removeChild(this.cursor);
            // menu still refers to the confirm list after removeChild, so its selection can be
            // read here.
            if (this.menu.getSelectedId() == 1) {
               this.dialog = new WaitDialog("您稍等，我给您拿卡片去。", "返 回", this);
               area.replaceScreen(this.dialog);
               this.getPreferences().compactItems();
               // Sends the chosen card id and the spinner quantity; onEvent handles the reply
               // under flag 1.
               this.getNetwork().send(PacketBuilder.buildBuyCards(this.cardIds[this.selectedIndex], this.quantity));
               this.pendingActions[1] = true;
            } else if(this.menu.getSelectedId() == 2) {
               // Saved before resetSelection(), which sets selectedIndex back to -1.
               int previousIndex = this.selectedIndex;
               this.removeChild(this.menu);
               this.resetSelection();
               this.frame = createCenteredBox(LayoutTable.layoutABCap[0], LayoutTable.layoutABCap[1]);
               this.menu = new ItemList(this.frame, null, 20);

               for(int i = 0; i < this.cardIds.length; ++i) {
                  String prefix = "";
                  // Zero-pads ids to three digits for display: 7 becomes 007, 42 becomes 042, and
                  // 123 stays 123.
                  if (this.cardIds[i] / 100 == 0) {
                     if (this.cardIds[i] / 10 == 0) {
                        prefix = "00";
                     } else {
                        prefix = "0";
                     }
                  }

                  this.menu.addItem(this.cardIds[i], prefix + this.cardIds[i] + "  " + this.cardRanks[i] + "  " + this.cardNames[i]);
               }

               // Puts the cursor back on the card just cancelled, found by its id.
               this.menu.scrollToKey(this.cardIds[previousIndex]);
               this.addAndActivate(this.menu);
            }
            break;
         // Reached when the purchase result is dismissed (onEvent sets eventCode 70); the shop
         // list is rebuilt from the arrays already held, with no new listing request.
         case 70: {
            this.state = 70;
            this.removeChild(this.messageBox);
            this.removeChild(this.menu);
            // Saved before resetSelection(), which clears selectedIndex.
            int previousIndex = this.selectedIndex;
            this.resetSelection();
            this.frame = createCenteredBox(LayoutTable.layoutABCap[0], LayoutTable.layoutABCap[1]);
            this.menu = new ItemList(this.frame, null, 20);

            for(int i = 0; i < this.cardIds.length; ++i) {
               String prefix = "";
               // Same three-digit padding as in case 61.
               if (this.cardIds[i] / 100 == 0) {
                  if (this.cardIds[i] / 10 == 0) {
                     prefix = "00";
                  } else {
                     prefix = "0";
                  }
               }

               this.menu.addItem(this.cardIds[i], prefix + this.cardIds[i] + "  " + this.cardRanks[i] + "  " + this.cardNames[i]);
            }

            this.menu.scrollToKey(this.cardIds[previousIndex]);
            this.addAndActivate(this.menu);
            break;
         }
         case 81:
            this.state = 80;
            this.removeChild(this.menu);
            this.removeChild(this.messageBox);
            this.removeChild(this.cursor);
            if (this.menu.getSelectedId() == 1) {
               this.dialog = new WaitDialog("正在给您结算，请稍等。", "返 回", this);
               area.replaceScreen(this.dialog);
               // Sends the card id, the quantity and the unit sale price of price / 4.
               this.getNetwork().send(PacketBuilder.buildSellCards(((Card)this.ownedCards.elementAt(this.selectedCardIndex)).id, this.sellQuantity, ((Card)this.ownedCards.elementAt(this.selectedCardIndex)).price / 4));
               this.pendingActions[2] = true;
            } else if (this.menu.getSelectedId() == 2) {
               // Saved before resetSelection(), which sets selectedCardIndex to -1.
               int previousIndex = this.selectedCardIndex;
               this.resetSelection();
               this.showOwnedCards();
               // Skips scrolling when the old index equals the list size, because no item has that
               // slot.
               if (previousIndex != this.ownedCards.size()) {
                  this.menu.scrollToKey(previousIndex);
               }
            }
            break;
         // Reached when the sale result is dismissed; resetSelection re-reads the stored items, so
         // a card that has sold out drops from the list, and an empty stock ends with a closing
         // message.
         case 90: {
            this.state = 90;
            this.removeChild(this.messageBox);
            this.removeChild(this.menu);
            int previousIndex = this.selectedCardIndex;
            this.resetSelection();
            if (this.ownedCards.size() == 0) {
               this.messageArea = createCenteredBox(LayoutTable.layoutACCap[0], LayoutTable.layoutACCap[1]);
               this.messageBox = new PagedText(this.messageArea, true, true, LayoutTable.layoutADCap);
               this.messageBox.setMode(1);
               this.messageBox.setText("您身边没有卡片，请下次再来");
               this.addAndActivate(this.messageBox);
               this.finished = true;
            } else {
               this.resetSelection();
               this.showOwnedCards();
               // For example, selling every copy of the last of 4 cards leaves 3, and index 3 no
               // longer exists, so no scroll is made.
               if (previousIndex != this.ownedCards.size()) {
                  this.menu.scrollToKey(previousIndex);
               }
            }
            break;
         }
         case 100:
            this.state = 100;
            area.resetKeyState();
            this.removeChild(this.messageBox);
            this.panelArea = createCenteredBox(LayoutTable.layoutAp[0], LayoutTable.layoutAp[1]);
            // The spinner is placed back from the panel's bottom-right corner by layoutAs[0]
            // and [1], with a size of layoutAs[2] by [3].
            this.popupArea = new Rect(this.panelArea.x + this.panelArea.width - LayoutTable.layoutAs[0], this.panelArea.y + this.panelArea.height - LayoutTable.layoutAs[1], LayoutTable.layoutAs[2], LayoutTable.layoutAs[3]);
            // Code 30 carries the chosen amount to case 30; the range is fixed at 1 to 90 whatever
            // gold the player has.
            this.cursor = new SpinnerWidget(this.popupArea, 30);
            this.cursor.min = 1;
            this.cursor.max = 90;
            this.infoBox = new PagedText(this.panelArea, true, false, LayoutTable.layoutAr);
            // Shows the unit price and the player's current gold beside the spinner.
            this.infoBox.setText(this.cardNames[this.selectedIndex] + ":\n" + '\u4ef7' + '\u683c' + ":" + this.cardPrices[this.selectedIndex] + "两\n" + "您有" + this.getPreferences().getGold() + "两银子" + '\n' + '\n' + '\u60a8' + '\u4e70' + '\u591a' + '\u5c11' + '\u5f20' + "？");
            this.addChild(this.infoBox);
            this.addAndActivate(this.cursor);
            break;
         case 110: {
            this.state = 110;
            this.removeChild(this.messageBox);
            Card card = (Card)this.ownedCards.elementAt(this.selectedCardIndex);
            this.panelArea = createCenteredBox(LayoutTable.layoutAp[0], LayoutTable.layoutAp[1]);
            this.popupArea = new Rect(this.panelArea.x + this.panelArea.width - LayoutTable.layoutAs[0], this.panelArea.y + this.panelArea.height - LayoutTable.layoutAs[1], LayoutTable.layoutAs[2], LayoutTable.layoutAs[3]);
            // Code 50 carries the amount to case 50; the upper bound is the number of copies
            // owned, so 3 copies allows 1 to 3.
            this.cursor = new SpinnerWidget(this.popupArea, 50);
            this.cursor.min = 1;
            this.cursor.max = card.count;
            this.infoBox = new PagedText(this.panelArea, true, false, LayoutTable.layoutAr);
            this.infoBox.setText(card.name + '\n' + '\u4ef7' + '\u683c' + ":" + card.price / 4 + '\n' + "您有" + this.getPreferences().getGold() + "两银子" + '\n' + '\n' + '\u60a8' + '\u5356' + '\u591a' + '\u5c11' + '\u5f20' + '\uff1f');
            this.addChild(this.infoBox);
            this.addAndActivate(this.cursor);
         }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void handleInput(boolean[] keys, Graphics graphics) {
      super.handleInput(keys, graphics);
   }

   /**
    * Reads a server reply; pendingActions decides how it is read, and the else-if chain serves
    * only one request per packet.
    */
   public final void onEvent(PropertyTable packet) {
      if (this.pendingActions[0]) {
         area.removeScreen(this.dialog, true);
         // The five arrays must share one length and order, because the list and the later steps
         // index them together.
         this.cardIds = packet.getIntArray(25);
         this.cardNames = packet.getStringArray(26);
         this.cardTexts = packet.getStringArray(77);
         this.cardRanks = packet.getStringArray(93);
         this.cardPrices = packet.getIntArray(91);
         // An empty listing ends the visit with a closing message.
         if (this.cardIds.length == 0) {
            this.messageArea = this.createBoxFromArray(LayoutTable.layoutAECap);
            this.messageBox = new PagedText(this.messageArea, true, false, LayoutTable.layoutAFCap);
            this.messageBox.setMode(1);
            this.messageBox.setText("小贩：抱歉，货刚刚都卖完了，您下回再来吧，慢走");
            this.addAndActivate(this.messageBox);
            this.finished = true;
         } else {
            this.frame = createCenteredBox(LayoutTable.layoutAGCap[0], LayoutTable.layoutAGCap[1]);
            // Created with code 20; case 21 reads the chosen card id.
            this.menu = new ItemList(this.frame, null, 20);

            for(int i = 0; i < this.cardIds.length; ++i) {
               String prefix = "";
               // Same three-digit padding as in case 61.
               if (this.cardIds[i] / 100 == 0) {
                  if (this.cardIds[i] / 10 == 0) {
                     prefix = "00";
                  } else {
                     prefix = "0";
                  }
               }

               this.menu.addItem(this.cardIds[i], prefix + this.cardIds[i] + "  " + this.cardRanks[i] + "  " + this.cardNames[i]);
            }

            this.addAndActivate(this.menu);
         }

         this.pendingActions[0] = false;
      } else if(this.pendingActions[1]) {
         area.removeScreen(this.dialog, true);
         this.removeChild(this.messageBox);
         this.removeChild(this.menu);
         String result = packet.getString(104);
         this.messageArea = createCenteredBox(LayoutTable.layoutAHCap[0], LayoutTable.layoutAHCap[1]);
         this.messageBox = new PagedText(this.messageArea, true, true, LayoutTable.layoutAICap);
         this.messageBox.setMode(1);
         // Dismissing the result raises 70, which rebuilds the shop list.
         this.messageBox.eventCode = 70;
         this.messageBox.setText(result);
         this.addAndActivate(this.messageBox);
         this.pendingActions[1] = false;
      } else if(this.pendingActions[2]) {
         area.removeScreen(this.dialog, true);
         this.removeChild(this.messageBox);
         this.removeChild(this.menu);
         int cardCode = packet.getIntOrZero(27);
         int soldCount = packet.getIntOrZero(75);
         this.messageArea = createCenteredBox(LayoutTable.layoutAHCap[0], LayoutTable.layoutAHCap[1]);
         this.messageBox = new PagedText(this.messageArea, true, true, LayoutTable.layoutAICap);
         this.messageBox.setMode(1);
         // Dismissing the result raises 90, which refreshes the owned list.
         this.messageBox.eventCode = 90;
         // The payout is recomputed here from the sold count and the card's price / 4; for
         // example, 3 sold at price 250 shows 186.
         this.messageBox.setText("客官，这是" + soldCount * (this.getPreferences().copyItem(cardCode).price / 4) + "两银子，您收好！");
         this.addAndActivate(this.messageBox);
         this.pendingActions[2] = false;
      }

   }

   /**
    * Linear search for the first position of cardId in cardIds; returns -1 when it is absent.
    */
   private int indexOfCard(int cardId) {
      int found = -1;

      for(int i = 0; i < this.cardIds.length; ++i) {
         if (this.cardIds[i] == cardId) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * On a finished screen, keys[4] or keys[6] closes the shop; otherwise keys[6] steps back one
    * stage according to state and rebuilds the widgets of that stage. Returns true only when a key
    * was consumed.
    */
   public final boolean handleInput(boolean[] keys) {
      int previousIndex;
      Card card;
      if(finished && (keys[4] || keys[6])) {
         area.resetKeyState();
         area.removeScreen(this, true);
         return true;
      }

      if (keys[6]) {
         area.resetKeyState();
         switch (state) {
            // Back from the main menu closes the shop.
            case 0:
               area.removeScreen(this, true);
               return true;

            // Back from the buy spinner shows the card text again, with state 20.
            case 100:
               state = 20;
               removeChild(infoBox);
               removeChild(cursor);
               messageArea = createCenteredBox(LayoutTable.layoutAo[0], LayoutTable.layoutAo[1]);
               messageBox = new PagedText(messageArea, true, true, LayoutTable.layoutAq);
               messageBox.setMode(1);
               messageBox.eventCode = 100;
               messageBox.setText(cardTexts[selectedIndex]);
               addAndActivate(messageBox);
               return true;

            // Back from the buy confirm reopens the buy spinner, with the gold figure read afresh.
            case 30:
               state = 100;
               removeChild(messageBox);
               removeChild(menu);
               messageArea = createCenteredBox(LayoutTable.layoutAo[0], LayoutTable.layoutAo[1]);
               panelArea = createCenteredBox(LayoutTable.layoutAp[0], LayoutTable.layoutAp[1]);
               popupArea = new Rect(panelArea.x + panelArea.width - LayoutTable.layoutAs[0], panelArea.y + panelArea.height - LayoutTable.layoutAs[1], LayoutTable.layoutAs[2], LayoutTable.layoutAs[3]);
               cursor = new SpinnerWidget(popupArea, 30);
               cursor.min = 1;
               cursor.max = 90;
               infoBox = new PagedText(panelArea, true, false, LayoutTable.layoutAr);
               infoBox.setText(cardNames[selectedIndex] + ":\n" + "价格:" + cardPrices[selectedIndex] + "两\n" + "您有" + getPreferences().getGold() + "两银子" + '\n' + '\n' + "您买多少张？");
               addChild(infoBox);
               addAndActivate(cursor);
               return true;

            // Back from the sell spinner rebuilds the card detail, with state 40.
            case 110:
               state = 40;
               removeChild(infoBox);
               removeChild(cursor);
               card = (Card) ownedCards.elementAt(selectedCardIndex);
               messageArea = createCenteredBox(LayoutTable.layoutAo[0], LayoutTable.layoutAo[1]);
               infoBox = new PagedText(panelArea, true, false, LayoutTable.layoutAr);
               infoBox.setText("您卖多少张？");
               messageBox = new PagedText(messageArea, true, false, LayoutTable.layoutAq);
               messageBox.setMode(1);
               String usage = "";
               switch (card.category) {
                  case 0:
                     usage = "适用:融合";
                     break;
                  case 1:
                     usage = "适用:非战斗";
                     break;
                  case 2:
                     usage = "适用:战斗";
                     break;
                  case 3:
                     usage = "适用:通用";
               }

               messageBox.setText(card.name + " 等级" + card.level + "\n" + "价格:" + card.price / 4 + "\n" + GameResources.elementNames[card.element] + "系 " + (card.consumable == 0 ? "无限使用\n" : "使用一次\n") + card.description + "\n" + "消耗念力:" + card.cost + "\n" + usage);
               messageBox.eventCode = 110;
               addAndActivate(messageBox);
               return true;

            // Back from the sell confirm reopens the sell spinner and re-adds the infoBox left
            // from the spinner step.
            case 50:
               state = 110;
               removeChild(menu);
               removeChild(messageBox);
               card = (Card) ownedCards.elementAt(selectedCardIndex);
               panelArea = createCenteredBox(LayoutTable.layoutAp[0], LayoutTable.layoutAp[1]);
               popupArea = new Rect(panelArea.x + panelArea.width - LayoutTable.layoutAs[0], panelArea.y + panelArea.height - LayoutTable.layoutAs[1], LayoutTable.layoutAs[2], LayoutTable.layoutAs[3]);
               cursor = new SpinnerWidget(popupArea, 50);
               cursor.min = 1;
               cursor.max = card.count;
               addChild(infoBox);
               addAndActivate(cursor);
               return true;

            // Back from the card detail or after a sell choice returns to the owned list at the
            // same slot.
            case 80:
            case 40:
               state = 10;
               removeChild(menu);
               removeChild(messageBox);
               removeChild(infoBox);
               removeChild(cursor);
               previousIndex = selectedCardIndex;
               showOwnedCards();
               menu.scrollToKey(previousIndex);
               return true;

            // Back from the card text or after a buy choice returns to the shop list, with the
            // cursor on the same card.
            case 20:
            case 60:
               state = 10;
               removeChild(messageBox);
               removeChild(cursor);
               removeChild(infoBox);
               previousIndex = selectedIndex;
               frame = createCenteredBox(LayoutTable.layoutABCap[0], LayoutTable.layoutABCap[1]);
               menu = new ItemList(frame, null, 20);

               for (int i = 0; i < cardIds.length; ++i) {
                  String prefix = "";
                  // Same three-digit padding as in case 61.
                  if (cardIds[i] / 100 == 0) {
                     if (cardIds[i] / 10 == 0) {
                        prefix = "00";
                     } else {
                        prefix = "0";
                     }
                  }

                  menu.addItem(cardIds[i], prefix + cardIds[i] + "  " + cardRanks[i] + "  " + cardNames[i]);
               }

               menu.scrollToKey(cardIds[previousIndex]);
               addAndActivate(menu);
               return true;

            // Back from any card list returns to the main menu; update rebuilds it and sets state
            // 0.
            case 10:
               this.state = 0;
               this.removeChild(this.menu);
               this.update();
               return true;

         }
      }

      return false;
   }

   /**
    * Runs when the shop is removed: the map scene held in screen slot 3 goes on with the NPC
    * script that opened the shop.
    */
   public final void reset() {
      ((MapScene)area.findScreenById(3)).completeCommand();
   }
}

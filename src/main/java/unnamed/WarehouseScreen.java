/*
 * Runs a card storage dialog in which a greeting menu leads either to depositing cards the player
 * carries or to withdrawing cards held on the server. handle reacts to numbered event codes by
 * swapping widgets; for the three server actions it sends a request, shows a WaitDialog and sets a
 * flag in pending. onEvent takes the server reply, handles the first flag that is set and shows
 * the result. handleInput uses state to take the back key one step back and closes the screen once
 * finished is set. Withdrawal works on parallel arrays from the stored-list reply, and deposit
 * works on the Card objects in the preferences' items vector.
 */
package unnamed;

import java.util.Vector;

public final class WarehouseScreen extends ComponentPanel {
   private ItemList menu = null;
   private WaitDialog dialog = null;
   private PagedText message = null;
   private Rect menuRect = null;
   private Rect frameRect = null;
   private Rect optionRect = null;
   private Rect cursorRect = null;
   private PagedText amountBox = null;
   /**
    * Cards the player carries, re-read from the preferences each time the greeting or the deposit
    * list is rebuilt.
    */
   private Vector cards = null;
   private SpinnerWidget amountSlider = null;
   /**
    * Parallel arrays from the stored-list reply: entry i of each one describes the same stored
    * card.
    */
   private int[] cardIds;
   private String[] cardNames;
   private int[] cardCounts;
   private String[] cardInfos;
   /**
    * Set while a final message is showing, so that key 4 or key 6 closes the screen.
    */
   private boolean finished;
   // requests awaiting a reply: 0 = stored list, 1 = withdraw, 2 = deposit
   private boolean[] pending = new boolean[3];
   /**
    * Index into the parallel arrays of the card chosen for withdrawal.
    */
   private int cardIndex;
   private int amount;
   /**
    * Index into cards of the card chosen for deposit.
    */
   private int selectedIndex;
   // current dialog step, used to decide where the back key leads
   private int state;

   public WarehouseScreen() {
      super(208);
   }

   /**
    * Sets every selection back to its start and builds the greeting with deposit, withdraw and
    * return items; callers remove the previous menu and message first, since this adds new ones.
    */
   public final void update() {
      this.cardIndex = -1;
      this.amount = -1;
      this.selectedIndex = -1;
      this.state = 0;
      this.cards = super.getPreferences().items;

      for(int i = 0; i < this.pending.length; ++i) {
         this.pending[i] = false;
      }

      this.finished = false;
      this.frameRect = this.createBoxFromArray(LayoutTable.layoutAJCap);
      this.menuRect = this.createBoxFromArray(LayoutTable.layoutAKCap);
      this.message = new PagedText(this.frameRect, true, false, LayoutTable.layoutALCap);
      this.menu = new ItemList(this.menuRect, LayoutTable.layoutAMCap, 1, 10);
      this.message.setMode(1);
      this.message.setText("保管员：哟，您来了，我是仓库保管员，您是要存卡片呢还是取卡片?");
      this.menu.addItem(1, "存");
      this.menu.addItem(2, "取");
      this.menu.addItem(3, "返回");
      super.addChild(this.message);
      super.addAndActivate(this.menu);
   }

   public final void resetSelection() {
      // Unlike update, this builds no widgets; it re-reads the carried cards and sets state to 10,
      // the list step.
      this.cards = super.getPreferences().items;

      for(int i = 0; i < this.pending.length; ++i) {
         this.pending[i] = false;
      }

      this.state = 10;
      this.cardIndex = -1;
      this.amount = -1;
      this.selectedIndex = -1;
      this.finished = false;
   }

   public final void handle(Message event) {
      try {
         switch(event.code) {
         // Greeting menu choice: id 1 deposits, 2 withdraws, 3 closes the screen.
         case 11:
            area.resetKeyState();
            this.state = 10;
            if(this.menu.getSelectedId() == 1) {
               super.removeChild(this.menu);
               super.removeChild(this.message);
               // With no carried cards the message is final, so finished lets the next key close
               // the screen.
               if(this.cards.size() == 0) {
                  this.frameRect = this.createCenteredBox(LayoutTable.layoutAOCap[0], LayoutTable.layoutAOCap[1]);
                  this.message = new PagedText(this.frameRect, true, true, LayoutTable.layoutAPCap);
                  this.message.setMode(1);
                  this.message.setText("您身边没有卡片，请下次再来");
                  super.addChild(this.message);
                  this.finished = true;
               } else {
                  this.menuRect = this.createCenteredBox(LayoutTable.layoutANCap[0], LayoutTable.layoutANCap[1]);
                  this.menu = new ItemList(this.menuRect, null, 40);

                  for(int i = 0; i < this.cards.size(); ++i) {
                     // Each line is keyed by the card's slot and reads as two spaces, the name, ×
                     // and the count.
                     this.menu.addItem(((Card)this.cards.elementAt(i)).slot, new StringBuffer().append("  ").append(((Card)this.cards.elementAt(i)).name).append("×").append(((Card)this.cards.elementAt(i)).count).toString());
                  }

                  super.addAndActivate(this.menu);
               }
            } else if(this.menu.getSelectedId() == 2) {
               super.removeChild(this.menu);
               super.removeChild(this.message);
               this.dialog = new WaitDialog("正在清点您的卡片，您稍等。", null, this);
               area.replaceScreen(this.dialog);
               // Asks the server for the stored list; the reply arrives in onEvent under
               // pending[0].
               super.getNetwork().send(PacketBuilder.buildCancelAction());
               this.pending[0] = true;
            } else if(this.menu.getSelectedId() == 3) {
               area.removeScreen(this, true);
            }
            break;
         // A stored card was picked: its menu id is a card id, which indexOfCard maps back to an
         // array index.
         case 21:
            area.resetKeyState();
            this.state = 20;
            this.cardIndex = this.indexOfCard(this.menu.getSelectedId());
            super.removeChild(this.menu);
            super.removeChild(this.message);
            this.frameRect = this.createBoxFromArray(LayoutTable.layoutAQCap);
            this.optionRect = this.createBoxFromArray(LayoutTable.layoutARCap);
            this.cursorRect = new Rect(this.optionRect.x + this.optionRect.width - LayoutTable.layoutAUCap[0], this.optionRect.y + this.optionRect.height - LayoutTable.layoutAUCap[1], LayoutTable.layoutAUCap[2], LayoutTable.layoutAUCap[3]);
            this.amountSlider = new SpinnerWidget(this.cursorRect, 30);
            this.amountSlider.min = 1;
            // The spinner runs from 1 to the stored count, so no more than is held can be asked
            // for.
            this.amountSlider.max = this.cardCounts[this.cardIndex];
            this.amountBox = new PagedText(this.optionRect, true, false, LayoutTable.layoutATCap);
            this.amountBox.setText("您取多少张？");
            this.message = new PagedText(this.frameRect, true, false, LayoutTable.layoutASCap);
            this.message.setMode(1);
            this.message.setText(new StringBuffer().append(this.cardInfos[this.cardIndex]).append("\n\n").toString());
            super.addChild(this.amountBox);
            super.addChild(this.message);
            super.addAndActivate(this.amountSlider);
            break;
         case 30:
            area.resetKeyState();
            this.state = 30;
            super.removeChild(this.menu);
            super.removeChild(this.amountBox);
            super.removeChild(this.amountSlider);
            super.removeChild(this.message);
            this.amount = this.amountSlider.value;
            this.dialog = new WaitDialog("小人去取卡片给您，请稍等。", "返 回", this);
            area.replaceScreen(this.dialog);
            super.getPreferences().compactItems();
            // Sends the stored card id and the chosen amount; pending[1] routes the reply to the
            // withdrawal result.
            super.getNetwork().send(PacketBuilder.buildRepairAt(this.cardIds[this.cardIndex], this.amount));
            this.pending[1] = true;
            break;
         case 41:
            area.resetKeyState();
            this.state = 40;
            super.removeChild(this.menu);
            super.removeChild(this.message);
            // The selected id is used directly as an index into cards.
            this.selectedIndex = this.menu.getSelectedId();
            Card card = (Card)this.cards.elementAt(this.selectedIndex);
            this.frameRect = this.createBoxFromArray(LayoutTable.layoutAQCap);
            this.optionRect = this.createBoxFromArray(LayoutTable.layoutARCap);
            this.cursorRect = new Rect(this.optionRect.x + this.optionRect.width - LayoutTable.layoutAUCap[0], this.optionRect.y + this.optionRect.height - LayoutTable.layoutAUCap[1], LayoutTable.layoutAUCap[2], LayoutTable.layoutAUCap[3]);
            this.amountSlider = new SpinnerWidget(this.cursorRect, 50);
            this.amountSlider.min = 1;
            this.amountSlider.max = card.count;
            String usage = "";
            // card.category picks the usage line; any other value leaves it empty.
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

            this.amountBox = new PagedText(this.optionRect, true, false, LayoutTable.layoutATCap);
            this.amountBox.setText("您存多少张？");
            this.message = new PagedText(this.frameRect, true, false, LayoutTable.layoutASCap);
            this.message.setMode(1);
            // Builds the detail text from the card's fields; consumable 0 shows unlimited use, any
            // other value single use.
            this.message.setText(new StringBuffer().append(card.name).append(" 等级").append(card.level).append("\n").append(GameResources.elementNames[card.element]).append("系 ").append(card.consumable == 0?"无限使用\n":"使用一次\n").append(card.description).append("\n").append("消耗念力:").append(card.cost).append("\n").append(usage).toString());
            super.addChild(this.amountBox);
            super.addChild(this.message);
            super.addAndActivate(this.amountSlider);
            break;
         case 50:
            area.resetKeyState();
            this.state = 50;
            super.removeChild(this.message);
            super.removeChild(this.amountSlider);
            super.removeChild(this.amountBox);
            this.dialog = new WaitDialog("正在登记存放卡片，请稍等。", "返 回", this);
            area.replaceScreen(this.dialog);
            // Sends the card id and the spinner amount; pending[2] routes the reply to the deposit
            // confirmation.
            super.getNetwork().send(PacketBuilder.buildCraftAt(((Card)this.cards.elementAt(this.selectedIndex)).id, this.amountSlider.value));
            this.pending[2] = true;
            break;
         // Closing the withdrawal result returns to the greeting; update then sets state back to
         // 0.
         case 70:
            area.resetKeyState();
            this.state = 70;
            super.removeChild(this.message);
            super.removeChild(this.menu);
            this.update();
            break;
         // After a deposit the carried cards are re-read and the deposit list is rebuilt, or a
         // final message is shown if none are left.
         case 90:
            area.resetKeyState();
            this.state = 90;
            super.removeChild(this.menu);
            super.removeChild(this.message);
            super.removeChild(this.amountSlider);
            // resetSelection moves state from 90 to 10, so the back key from this list returns to
            // the greeting.
            this.resetSelection();
            if(this.cards.size() == 0) {
               this.frameRect = this.createCenteredBox(LayoutTable.layoutAWCap[0], LayoutTable.layoutAWCap[1]);
               this.message = new PagedText(this.frameRect, true, true, LayoutTable.layoutAXCap);
               this.message.setMode(1);
               this.message.setText("您身边没有卡片，请下次再来");
               super.addChild(this.message);
               this.finished = true;
            } else {
               this.menuRect = this.createCenteredBox(LayoutTable.layoutAVCap[0], LayoutTable.layoutAVCap[1]);
               this.menu = new ItemList(this.menuRect, null, 40);

               for(int i = 0; i < this.cards.size(); ++i) {
                  this.menu.addItem(((Card)this.cards.elementAt(i)).slot, new StringBuffer().append("  ").append(((Card)this.cards.elementAt(i)).name).append("×").append(((Card)this.cards.elementAt(i)).count).toString());
               }

               super.addAndActivate(this.menu);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each reply handles only the first pending flag that is set, checked in the order list,
    * withdraw, deposit; each branch closes the wait dialog and clears its own flag.
    */
   public final void onEvent(PropertyTable packet) {
      if(this.pending[0]) {
         if(this.dialog != null) {
            area.removeScreen(this.dialog, true);
         }

         // The old arrays are dropped and a collection requested before the new ones are read, so
         // both sets are not held at once.
         this.cardIds = null;
         this.cardNames = null;
         this.cardCounts = null;
         this.cardInfos = null;
         System.gc();
         Thread.yield();
         // Keys 25, 26, 90 and 77 fill ids, names, counts and info texts; later code indexes all
         // four with the same index.
         this.cardIds = packet.getIntArray(25);
         this.cardNames = packet.getStringArray(26);
         this.cardCounts = packet.getIntArray(90);
         this.cardInfos = packet.getStringArray(77);
         if(this.cardIds.length == 0) {
            this.frameRect = this.createCenteredBox(LayoutTable.layoutAWCap[0], LayoutTable.layoutAWCap[1]);
            this.message = new PagedText(this.frameRect, true, true, LayoutTable.layoutAXCap);
            this.message.setMode(1);
            this.message.setText("您的仓库里没有存货。");
            // Along with eventCode 100, finished is set so that key 4 or 6 closes the screen.
            this.message.eventCode = 100;
            super.addAndActivate(this.message);
            this.finished = true;
         } else {
            this.menuRect = this.createCenteredBox(LayoutTable.layoutAYCap[0], LayoutTable.layoutAYCap[1]);
            this.menu = new ItemList(this.menuRect, null, 20);

            for(int i = 0; i < this.cardIds.length; ++i) {
               // pad card numbers to three digits
               String prefix = "";
               // E.g. 7 becomes 007, 42 becomes 042, and 123 gets no prefix.
               if(this.cardIds[i] / 100 == 0) {
                  if(this.cardIds[i] / 10 == 0) {
                     prefix = "00";
                  } else {
                     prefix = "0";
                  }
               }

               this.menu.addItem(this.cardIds[i], new StringBuffer().append(prefix).append(this.cardIds[i]).append("  ").append(this.cardNames[i]).append("×").append(this.cardCounts[i]).toString());
            }

            super.addAndActivate(this.menu);
         }

         this.pending[0] = false;
      } else if(this.pending[1]) {
         if(this.dialog != null) {
            area.removeScreen(this.dialog, true);
         }

         area.resetKeyState();
         super.removeChild(this.message);
         super.removeChild(this.amountSlider);
         // A value above 0 is the number of cards handed over; 0 or less shows the full-bag
         // message.
         int delivered = packet.getIntOrZero(75);
         this.frameRect = this.createCenteredBox(LayoutTable.layoutAZCap[0], LayoutTable.layoutAZCap[1]);
         this.message = new PagedText(this.frameRect, true, true, LayoutTable.layoutBa);
         this.message.setMode(1);
         // Code 70 makes handle rebuild the greeting once this message is closed.
         this.message.eventCode = 70;
         if(delivered > 0) {
            this.message.setText(new StringBuffer().append("客官，这是您要的").append(delivered).append("张").append(this.cardNames[this.cardIndex]).append("卡片，您收好！").toString());
         } else {
            this.message.setText("客官，您的行囊太满了，恐怕放不下更多的卡片了。");
         }

         super.addAndActivate(this.message);
         this.pending[1] = false;
      } else if(this.pending[2]) {
         if(this.dialog != null) {
            area.removeScreen(this.dialog, true);
         }

         area.resetKeyState();
         this.frameRect = this.createCenteredBox(LayoutTable.layoutAZCap[0], LayoutTable.layoutAZCap[1]);
         this.message = new PagedText(this.frameRect, true, true, LayoutTable.layoutBa);
         this.message.setMode(1);
         // Code 90 makes handle rebuild the deposit list once this message is closed.
         this.message.eventCode = 90;
         this.message.setText("客官，卡片已存放入库，您走好！");
         super.addAndActivate(this.message);
         this.pending[2] = false;
      }

   }

   /**
    * Linear search over cardIds; returns -1 when the id is not among them.
    */
   private int indexOfCard(int id) {
      for(int i = 0; i < this.cardIds.length; ++i) {
         if(this.cardIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Runs when the storage screen is removed: the map scene held in screen slot 3 goes on with the
    * NPC script that opened it.
    */
   public final void reset() {
      // Drops the stored-list arrays before the map scene continues.
      this.cardIds = null;
      this.cardNames = null;
      this.cardCounts = null;
      this.cardInfos = null;
      ((MapScene)area.findScreenById(3)).completeCommand();
   }

   public final boolean handleInput(boolean[] keys) {
      int selected;
      int i;
      int index;
      // While finished, key 4 or key 6 closes the screen whatever the state.
      if(this.finished && (keys[4] || keys[6])) {
         area.resetKeyState();
         area.removeScreen(this, true);
         return true;
      } else if(keys[6]) {
         area.resetKeyState();
         switch(this.state) {
         case 0:
            area.removeScreen(this, true);
            return true;
         // From either list step or the withdrawal wait step, back returns to the greeting.
         case 10:
         case 30:
            this.state = 0;
            super.removeChild(this.menu);
            super.removeChild(this.message);
            this.update();
            return true;
         // From the withdrawal amount step, the stored list is rebuilt from the cached arrays
         // without asking the server again, then scrolled back to the chosen card.
         case 20:
            this.state = 10;
            super.removeChild(this.message);
            super.removeChild(this.amountSlider);
            super.removeChild(this.amountBox);
            index = this.cardIndex;
            this.menuRect = this.createCenteredBox(LayoutTable.layoutANCap[0], LayoutTable.layoutANCap[1]);
            this.menu = new ItemList(this.menuRect, null, 20);

            for(i = 0; i < this.cardIds.length; ++i) {
               String prefix = "";
               if(this.cardIds[i] / 100 == 0) {
                  if(this.cardIds[i] / 10 == 0) {
                     prefix = "00";
                  } else {
                     prefix = "0";
                  }
               }

               this.menu.addItem(this.cardIds[i], new StringBuffer().append(prefix).append(this.cardIds[i]).append("  ").append(this.cardNames[i]).append("×").append(this.cardCounts[i]).toString());
            }

            this.menu.scrollToKey(this.cardIds[index]);
            super.addAndActivate(this.menu);
            return true;
         // From the deposit amount step or its wait step, the carried-card list is rebuilt and
         // scrolled to the chosen entry.
         case 40:
         case 50:
            this.state = 10;
            super.removeChild(this.menu);
            super.removeChild(this.message);
            super.removeChild(this.amountBox);
            super.removeChild(this.amountSlider);
            selected = this.selectedIndex;
            this.menuRect = this.createCenteredBox(LayoutTable.layoutAVCap[0], LayoutTable.layoutAVCap[1]);
            this.menu = new ItemList(this.menuRect, null, 40);

            for(i = 0; i < this.cards.size(); ++i) {
               this.menu.addItem(((Card)this.cards.elementAt(i)).slot, new StringBuffer().append("  ").append(((Card)this.cards.elementAt(i)).name).append("×").append(((Card)this.cards.elementAt(i)).count).toString());
            }

            this.menu.scrollToKey(selected);
            super.addAndActivate(this.menu);
            return true;
         }
      }

      // false tells the caller the keys were not consumed.
      return false;
   }
}

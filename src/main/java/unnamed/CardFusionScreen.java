/*
 * Lets the player pick two different cards from a list, confirm the pair, and send a fuse request
 * to the server, then shows the server's result and asks whether to fuse again. Control moves
 * through message codes: 15 for list picks, 30 for the yes/no confirmation, 57 when the result
 * alert reports back, and 46 for the continue question. A reply packet of type 903 arrives through
 * onEvent. The fields firstCard, secondCard and selectedCount hold the pending pair, and the
 * confirm "否" answer, the continue "是" answer and the back key on the confirmation each clear the
 * pair and rebuild the list from preferences.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CardFusionScreen extends ComponentPanel
{
  public ItemList selectList;
  /**
   * List item id of the first picked card, or -1 while none is picked; secondCard follows the same
   * rule.
   */
  public int firstCard;
  public int secondCard;
  public ItemList confirmDialog;
  public ItemList continueDialog;
  public PagedText hintAlert;
  public PagedText resultAlert;
  /**
   * Number of cards picked so far, from 0 to 2; list picks are ignored once it reaches 2.
   */
  private int selectedCount;
  private WaitDialog waitDialog;

  public CardFusionScreen(int screenId) {
    super(screenId);
    firstCard = -1;
    secondCard = -1;
    selectedCount = 0;
    waitDialog = null;
  }

  public final void update()
  {
    // The widgets are built only when flags is 307; any other value leaves the screen empty.
    switch (flags) {
    case 307:
      hintAlert = new PagedText(createBoxFromArray(LayoutTable.layoutZ), true, false, LayoutTable.layoutCapA);

      hintAlert.setText("选择您要融合的卡片");
      selectList = new ItemList(createBoxFromArray(LayoutTable.layoutCapB), null, 2, 14);

      refreshCardList();
      addChild(hintAlert);
      addAndActivate(selectList);
    }
  }

  /**
   * Each card becomes one list entry, using the card's slot as item id and labelled name×count.
   */
  private void refreshCardList()
  {
    getPreferences().compactItems();
    selectList.reset();
    // Compacting first means the loop sees the current item count, and reset() drops entries from
    // any earlier round.
    for (int i = 0; i < getPreferences().items.size(); i++) {
      Card card = getPreferences().getItem(i);
      selectList.addItem(card.slot, card.name + "×" + card.count);
    }
  }

  public final void handle(Message message) {
    try {
      // Picks are counted only while fewer than two cards are chosen.
      if ((message.code == 15) && (selectedCount < 2))
      {
        String str;
        if (firstCard < 0) {
          firstCard = selectList.getSelectedId();

          selectList.replaceItem(selectList.getSelectedId(), selectList.getSelectedValue() + " (已选)");
          selectedCount += 1;
        }
        else if (secondCard < 0)
        {
          // Picking the already chosen card a second time unselects it instead of pairing it with
          // itself.
          if (selectList.getSelectedId() == firstCard) {
            str = selectList.getSelectedValue();

            // drop the " (已选)" marker again
            str = str.substring(0, str.length() - 5);
            selectList.replaceItem(selectList.getSelectedId(), str);

            firstCard = -1;
            selectedCount -= 1;
          }
          else {
            secondCard = selectList.getSelectedId();
            selectedCount += 1;
          }
        }

        // The confirmation list is built anew for each pair, while continueDialog is built once
        // and reused.
        if (selectedCount == 2) {
          selectList.visible = false;
          hintAlert.setText("确定要融合" + getPreferences().getItem(firstCard).name + "和" + getPreferences().getItem(secondCard).name + "吗？");

          confirmDialog = new ItemList(createBoxFromArray(LayoutTable.layoutCapC), LayoutTable.layoutCapD, 2, 29);

          confirmDialog.addItem(1, "是");
          confirmDialog.addItem(2, "否");
          addAndActivate(confirmDialog);
        }
      } else if ((message.code == 30) && (secondCard != -1)) {
        if (confirmDialog.getSelectedId() == 1) {
          // The request carries each card's id field, not its list item id.
          getNetwork().send(PacketBuilder.buildFuseCards(getPreferences().getItem(firstCard).id, getPreferences().getItem(secondCard).id));

          // The wait dialog is built once and reused. onEvent removes it when the server replies.
          if (waitDialog == null)
            waitDialog = new WaitDialog(null, "返 回", this);
          area.replaceScreen(waitDialog);
        } else if (confirmDialog.getSelectedId() == 2) {
          confirmDialog.visible = false;
          hintAlert.setText("选择您要融合的卡片");

          firstCard = -1;
          secondCard = -1;
          selectedCount = 0;
          selectList.reset();

          refreshCardList();
          selectList.visible = true;
          activateChild(selectList);
        }
      } else if (message.code == 46) {
        if (continueDialog.getSelectedId() == 1) {
          hintAlert.setText("选择您要融合的卡片");

          continueDialog.visible = false;
          firstCard = -1;
          secondCard = -1;
          selectedCount = 0;
          selectList.reset();

          refreshCardList();
          selectList.visible = true;
          activateChild(selectList);
        } else if (continueDialog.getSelectedId() == 2)
          area.removeScreen(this, true);
      }
      else if (message.code == 57) {
        resultAlert.visible = false;
        hintAlert.visible = true;
        hintAlert.setText("融合结束，还要继续吗?");

        if (continueDialog == null) {
          continueDialog = new ItemList(createBoxFromArray(LayoutTable.layoutCapE), LayoutTable.layoutCapF, 2, 45);

          continueDialog.addItem(1, "是");
          continueDialog.addItem(2, "否");
          addAndActivate(continueDialog);
        } else {
          continueDialog.visible = true;
          activateChild(continueDialog);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The wait dialog is removed for every reply, not only for 903.
   */
  public final void onEvent(PropertyTable packet) {
    if (waitDialog != null) area.removeScreen(waitDialog, true);

    int i = packet.getIntOrZero(1);

    // 903: fusion result from the server
    if (i == 903) {
      String str = packet.getString(137);

      confirmDialog.visible = false;
      hintAlert.visible = false;
      if (resultAlert == null) {
        resultAlert = new PagedText(createBoxFromArray(LayoutTable.layoutCapG), true, true, LayoutTable.layoutCapH);

        resultAlert.eventCode = 57;
        resultAlert.setText(str);

        addAndActivate(resultAlert);
      } else {
        resultAlert.visible = true;
        resultAlert.setText(str);

        activateChild(resultAlert);
      }

      // selectedCount stays at 2 here, so list picks stay ignored until the continue dialog or the
      // back key resets it.
      firstCard = -1;
      secondCard = -1;
    }
  }

  public final void handleInput(boolean[] keys, Graphics g)
  {
    super.handleInput(keys, g);
  }

  public final boolean handleInput(boolean[] keys) {
    // keys[6] acts as back. It closes the screen from the list or the continue dialog and returns
    // to a fresh selection from the confirmation. It returns true because the key is used.
    if (keys[6]) {
      area.resetKeyState();
      if (selectList == activeChild)
        area.removeScreen(this, true);
      else if (confirmDialog == activeChild)
      {
        confirmDialog.visible = false;
        hintAlert.setText("选择您要融合的卡片");

        firstCard = -1;
        secondCard = -1;
        selectedCount = 0;
        selectList.reset();

        refreshCardList();
        selectList.visible = true;
        activateChild(selectList);
      }
      else if (continueDialog == activeChild)
        area.removeScreen(this, true);
      return true;
    }
    return false;
  }

  public final void reset() {
    ((MapScene)area.findScreenById(3)).completeCommand();
  }
}

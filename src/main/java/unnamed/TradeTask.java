package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The picker that TradeScreen's "添加" button opens. It adds one entry to this player's offer:
 * either one card from the bag or an amount of silver, and then closes. It talks back to the
 * trade only through TradeScreen.addItem, resetState and cachedItems.
 */
public final class TradeTask extends ComponentPanel implements CommandListener {
    /**
     * List id of the silver entry. Card entries are keyed by slot, and the bag holds at most 10
     * stacks, so this id never clashes with a card.
     */
    private static final int MONEY_ENTRY = 100;
    private TradeScreen owner;
    private ItemList list = null;
    private PagedText notice = null;
    private Form moneyForm = null;
    private TextField moneyField = null;
    private Command okCommand = null;
    private Command cancelCommand = null;

    public TradeTask(TradeScreen owner) {
        // 700 and 703 are TradeScreen's ids.
        super(701);
        this.owner = owner;
    }

    public final void update() {
        list = new ItemList(createBoxFromArray(LayoutTable.layoutBf), LayoutTable.layoutBg, 10);
        list.addItem(MONEY_ENTRY, "银两");
        for (int i = 0; i < getPreferences().items.size(); i++) {
            Card card = getPreferences().getItem(i);
            list.addItem(card.slot, card.name + "×" + card.count);
        }
        addAndActivate(list);
    }

    /**
     * Code 11 is a pick from the list, code 20 closes a notice and goes back to the list.
     */
    public final void handle(Message message) {
        try {
            switch (message.code) {
            case 11:
                if (list.getSelectedId() == MONEY_ENTRY) {
                    showMoneyForm();
                    break;
                }
                Card card = getPreferences().getItem(list.getSelectedId());
                if (card == null) {
                    break;
                }
                // Every offered card comes back with count 1 when the trade is cancelled, so
                // exactly one card leaves the bag. The copy in cachedItems is what TradeScreen
                // gives back if this was the last card of its stack.
                TradeScreen.cachedItems.addElement(card.copy());
                getPreferences().changeItemCount(card.slot, -1);
                // The type id is what the trade sends and looks the card up by.
                owner.addItem(card.name, card.id);
                area.removeScreen(this, true);
                break;
            case 20:
                removeChild(notice);
                notice = null;
                activateChild(list);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMoneyForm() {
        moneyForm = new Form("银两");
        moneyField = new TextField("您有" + getPreferences().getGold() + "两银子,要给多少两?", "", 9, TextField.NUMERIC);
        okCommand = new Command("确定", 1, AppState.previousMode);
        cancelCommand = new Command("返回", 1, AppState.modeCount);
        moneyForm.append(moneyField);
        moneyForm.addCommand(okCommand);
        moneyForm.addCommand(cancelCommand);
        moneyForm.setCommandListener(this);
        SanJie.getDisplay().setCurrent(moneyForm);
    }

    /**
     * The money is not taken from the player here: the trade's result (4005) sets the total.
     * An amount of 0 takes the silver entry out of the offer again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String text = moneyField.getString();
        area.setSkipKey(true);
        SanJie.getDisplay().setCurrent(area);
        moneyForm = null;
        if (command != okCommand) {
            return;
        }
        int amount = 0;
        try {
            if (text.length() > 0) {
                amount = Integer.parseInt(text);
            }
        } catch (NumberFormatException e) {
            amount = -1;
        }
        // The player can offer no more silver than he has.
        if (amount < 0 || amount > getPreferences().getGold()) {
            notice = new PagedText(createCenteredBox(140, 60), true, true);
            notice.eventCode = 20;
            notice.setText("您没有这么多银子。");
            addAndActivate(notice);
            return;
        }
        owner.addItem(amount + "两", -100);
        area.removeScreen(this, true);
    }

    /**
     * Runs when the picker is removed, with or without a choice: the trade's cursor comes back.
     */
    public final void reset() {
        owner.resetState();
    }
}

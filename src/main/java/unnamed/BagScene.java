/*
 * Runs the card bag as a chain of BagScene instances, one for each step: the card list, the action
 * menu for one card, a count picker used only for throwing, and the result of the chosen action.
 * The constructor's state picks the step, and update, reset and handle switch on it through flags.
 * handle answers each step's event code by disabling or removing the current screen and opening
 * the next one. update builds that step's widgets, and reset re-enables the screen to go back to.
 * The steps share the list widget, chosen slot, action and count through static fields, so handle
 * must set them before the next step is built.
 */
package unnamed;

public final class BagScene extends ComponentPanel {

    private static final int OPTION_USE			= 1;
    private static final int OPTION_LOOK		= 2;
    private static final int OPTION_THROW		= 3;
    private static final int OPTION_RETURN		= 4;
    private static final int STATE_LOAD_ITEMS	= 100;
    private static final int STATE_ITEM_ACTION	= 101;
    private static final int STATE_GET_COUNT	= 103;
    private static final int STATE_DO_ACTION	= 104;
    /**
     * List widget of the LOAD_ITEMS screen. It is static so later steps can refresh it after
     * counts change, and that screen's reset sets it back to null.
     */
    private static ItemList itemList			= null;
    /**
     * Slot of the chosen card, read from the list's selected id, which refreshList makes the
     * card's slot.
     */
    private static int slot						= 0;
    /**
     * Cards affected by the action: 1 for use and look, the spinner's value for throw.
     */
    private static int count					= 0;
    private Card selectedItem					= null;
    /**
     * OPTION_ id picked in the action menu. The count step also reads actionLabels at choice - 1.
     */
    private static int choice					= 0;
    /**
     * Indexed by choice - 1, so the order must match the OPTION_ ids 1 to 4.
     */
    private String[] actionLabels				= {
        "使用", "查看", "丢弃", "返回"
    };

    public BagScene(int state) {
        super(state);
    }

    /**
     * True only when every bit of flag is set: value 9 passes for flag 8 and for flag 1, but value
     * 8 fails flag 1.
     */
    private boolean hasFlag(int value, int flag)
    {
        return (value & flag) == flag;
    }

    /**
     * Rebuilds the shared list from the inventory, keyed by slot, so getSelectedId yields a
     * slot. itemList must already exist.
     */
    public final void refreshList()
    {
        itemList.reset();
        for (int index = 0; index < getPreferences().items.size(); index++) {
            Card card = getPreferences().getItem(index);
            // Each label is the name, "×" and the count, so a card with count 3 shows "×3" after
            // its name.
            itemList.addItem(card.slot, (new StringBuffer()).append(card.name).append("×").append(card.count).toString());
        }
    }

    public final void reset() {
        // Picks the earlier screen to re-enable for the step this instance ran.
        switch (flags) {
            case STATE_LOAD_ITEMS:
                itemList = null;
                break;
            case STATE_ITEM_ACTION:
                // handle disabled the list before opening the action menu, so a dismissed menu
                // turns it back on.
                if (dismissRequested) {
                    area.findScreenById(STATE_LOAD_ITEMS).enabled = true;
                }
                break;
            case STATE_GET_COUNT:
                if (dismissRequested) {
                    area.findScreenById(STATE_ITEM_ACTION).enabled = true;
                }
                break;
            case STATE_DO_ACTION:
                // Look leaves the disabled action menu underneath, so the player goes back to it.
                // Use, throw and return have already removed that menu, so they go back to the
                // list.
                if (choice == OPTION_LOOK) {
                    area.findScreenById(STATE_ITEM_ACTION).enabled = true;
                } else {
                    BagScene bagScene = (BagScene)area.findScreenById(STATE_LOAD_ITEMS);
                    if (bagScene != null) {
                        // When the last card is gone, the list is swapped for an empty notice.
                        // handle answers that notice's code 50 by removing the screen.
                        if (getPreferences().items.size() == 0) {
                            bagScene.removeChild(itemList);
                            PagedText emptyText;
                            (emptyText = new PagedText(createCenteredBox(140, 90), true, true)).eventCode = 50;
                            emptyText.setText("口袋里空空如也,没有携带任何卡片。");
                            bagScene.addAndActivate(emptyText);
                        }
                        bagScene.enabled = true;
                    }
                }
                break;
        }
    }

    public final void update() {
        PagedText text = null;
        switch (flags) {
            case STATE_LOAD_ITEMS:
                // With an empty bag no list is built and itemList stays null.
                if (getPreferences().items.size() == 0) {
                    (text = new PagedText(createCenteredBox(140, 90), true, true)).eventCode = 50;
                    text.setText("行囊里空空如也,没有携带任何卡片。");
                    addAndActivate(text);
                    break;
                }
                itemList = new ItemList(createCenteredBox(120, 180), null, 2, 10);
                // Compacting before refreshList makes the slots listed match the inventory's
                // current order.
                getPreferences().compactItems();
                refreshList();
                addAndActivate(itemList);
                break;
            case STATE_ITEM_ACTION:
                text = new PagedText(createBoxFromArray(LayoutTable.layoutH), true, false);
                Card infoCard = getPreferences().getItem(slot);
                // Pads ids shorter than three digits with zeros: id 7 takes two characters of
                // "000" and shows as [007]. element, category and consumable index the
                // GameResources name tables.
                text.setText((new StringBuffer()).append("[").
                        append("000".substring(0, 3 - String.valueOf(infoCard.id).length())).
                        append(infoCard.id).append("]  ").
                        append(infoCard.name).append(" ×").append(infoCard.count).
                        append("\n").
                        append("属性:").append(GameResources.elementNames[infoCard.element]).
                        append("  念力:").
                        append(infoCard.cost).append("\n").
                        append("适用:").append(GameResources.battleTypes[infoCard.category]).
                        append("\n").
                        append("类型:").
                        append(GameResources.consumeTypes[infoCard.consumable]).toString());
                addChild(text);
                ItemList actionMenu = new ItemList(createBoxFromArray(LayoutTable.layoutI), LayoutTable.layoutJ, 2, 20);
                boolean usable = false;
                // Only categories 1 and 3 can be used from the bag.
                if (infoCard.category == 3 || infoCard.category == 1) {
                    usable = true;
                }
                // A card that passes the category test is still disabled when the player's level
                // is below the card's level, for example level 4 against a level-5 card.
                if (usable && getPreferences().getLevel() < infoCard.level) {
                    usable = false;
                }
                actionMenu.addItem(OPTION_USE, "使 用", usable);
                actionMenu.addItem(OPTION_LOOK, "查 看");
                actionMenu.addItem(OPTION_THROW, "丢 弃");
                actionMenu.addItem(OPTION_RETURN, "返 回");
                if (!usable) {
                    // With Use disabled, the menu starts on Look.
                    actionMenu.scrollToKey(OPTION_LOOK);
                }
                addAndActivate(actionMenu);
                break;
            case STATE_GET_COUNT:
                // Only throw reaches this step, so actionLabels[choice - 1] is the throw label.
                Card countCard = getPreferences().getItem(slot);
                (text = new PagedText(createBoxFromArray(LayoutTable.layoutK), true, false)).setText((new StringBuffer()).append("请选择您要").append(actionLabels[choice - 1]).append("的\n[").append("000".substring(0, 3 - String.valueOf(countCard.id).length())).append(countCard.id).append("] ").append(countCard.name).
                        append(" 的数量:").toString());
                addChild(text);
                PagedText range = new PagedText(createBoxFromArray(LayoutTable.layoutL), true, false);
                // A single card shows "1" instead of a range.
                if (countCard.count == 1) {
                    range.setText("1");
                } else {
                    range.setText((new StringBuffer()).append("1 至 ").append(countCard.count).toString());
                }

                addChild(range);
                SpinnerWidget spinner;
                (spinner = new SpinnerWidget(createBoxFromArray(LayoutTable.layoutM), 40)).min = 1;
                spinner.max = countCard.count;
                addAndActivate(spinner);
                break;
            case STATE_DO_ACTION:
                text = null;
                // Read again from the shared slot, because the inventory may have been compacted
                // since the menu step.
                selectedItem = getPreferences().getItem(slot);
                switch (choice) {
                    case OPTION_USE:
                        text = new PagedText(createCenteredBox(150, 80), true, true);
                        // flag 8: teleport card
                        if (hasFlag(selectedItem.flags, 8) && getChat().travelFlag == 0) {
                            text.setText("此处无法使用传送类的卡片!");
                            text.eventCode = 30;
                            addAndActivate(text);
                            return;
                        }
                        // Cost is checked against current MP first. On success it is deducted
                        // before the effects, including for teleport cards.
                        if (selectedItem.cost > 0) {
                            if (selectedItem.cost > getPreferences().getMp()) {
                                (text = new PagedText(createCenteredBox(150, 60), true, true)).setText("念力不足,卡片使用失败!");
                                text.eventCode = 30;
                                addAndActivate(text);
                                return;
                            }
                            getPreferences().setMp(getPreferences().getMp() - selectedItem.cost);
                        }
                        // A consumable card sends a cast packet at the player's position, then
                        // loses one copy. The shared list is rebuilt so the list screen shows the
                        // new count.
                        if (selectedItem.consumable == 1) {
                            getNetwork().send(PacketBuilder.buildCastSpellAt(selectedItem.id, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                            getPreferences().changeItemCount(slot, -1);
                            getPreferences().compactItems();
                            refreshList();
                        }
                        String result = "";
                        // flag 1: restores health and mana
                        if (hasFlag(selectedItem.flags, 1)) {
                            text = new PagedText(createCenteredBox(150, 90), true, true);
                            // HP is raised, then capped at max: HP 90 with a 30 restore and max
                            // 100 becomes 120, then 100, and the text reports a restore of 30 and
                            // a current HP of 100.
                            if (selectedItem.hpRestore > 0) {
                                getPreferences().setHp(getPreferences().getHp() + selectedItem.hpRestore);
                                getPreferences().setHp(Math.min(getPreferences().getMaxHp(), getPreferences().getHp()));
                                result = (new StringBuffer()).append(result).append("回复气血 ").append(selectedItem.hpRestore).append("\n").toString();
                                result = (new StringBuffer()).append(result).append("当前气血 ").append(getPreferences().getHp()).append("\n").toString();
                            }
                            if (selectedItem.mpRestore > 0) {
                                // MP is capped at its max in the same way as HP.
                                getPreferences().setMp(getPreferences().getMp() + selectedItem.mpRestore);
                                getPreferences().setMp(Math.min(getPreferences().getMaxMp(), getPreferences().getMp()));
                                result = (new StringBuffer()).append(result).append("回复念力 ").append(selectedItem.mpRestore).append("\n").toString();
                                result = (new StringBuffer()).append(result).append("当前念力 ").append(getPreferences().getMp()).toString();
                            }
                        }
                        // flag 4: raises attributes
                        if (hasFlag(selectedItem.flags, 4)) {
                            // Attribute and max bonuses are added with no cap. Each positive one
                            // adds a line to the result text.
                            if (selectedItem.attackBonus > 0) {
                                getPreferences().setPower(getPreferences().getPower() + selectedItem.attackBonus);
                                result = (new StringBuffer()).append(result).append("提高力量 ").append(selectedItem.attackBonus).append("\n").toString();
                            }
                            if (selectedItem.defenseBonus > 0) {
                                getPreferences().setDefense(getPreferences().getDefense() + selectedItem.defenseBonus);
                                result = (new StringBuffer()).append(result).append("提高防御 ").append(selectedItem.defenseBonus).append("\n").toString();
                            }
                            if (selectedItem.magicBonus > 0) {
                                getPreferences().setWisdom(getPreferences().getWisdom() + selectedItem.magicBonus);
                                result = (new StringBuffer()).append(result).append("提高智力 ").append(selectedItem.magicBonus).append("\n").toString();
                            }
                            if (selectedItem.maxHpBonus > 0) {
                                getPreferences().setMaxHp(getPreferences().getMaxHp() + selectedItem.maxHpBonus);
                                result = (new StringBuffer()).append(result).append("提高气血上限 ").append(selectedItem.maxHpBonus).append("\n").toString();
                            }
                            if (selectedItem.maxMpBonus > 0) {
                                getPreferences().setMaxMp(getPreferences().getMaxMp() + selectedItem.maxMpBonus);
                                result = (new StringBuffer()).append(result).append("提高念力上限 ").append(selectedItem.maxMpBonus).append("\n").toString();
                            }
                        }
                        // Teleport cards queue a transfer, close the item list and return early,
                        // so no result text is shown.
                        if (hasFlag(selectedItem.flags, 8)) {
                            CommandQueue command;
                            (command = new CommandQueue(GameResources.nextId())).addText("transfer 1,101");
                            area.frameTimer.enqueue(command);
                            area.removeScreenById(STATE_LOAD_ITEMS, false);
                            area.removeScreen(this, true);
                            return;
                        }
                        // A card with neither flag 1 nor flag 4 shows only the completion line, in
                        // the box made at the start of this case.
                        text.setText((new StringBuffer()).append(selectedItem.name).append("使用完毕。\n").append(result).toString());
                        break;
                    case OPTION_LOOK:
                        (text = new PagedText(createCenteredBox(150, 180), true, true)).setText((new StringBuffer()).append(selectedItem.name).append("\n").append("使用等级限制: ").append(selectedItem.level).append("\n").append(selectedItem.description).toString());
                        break;
                    case OPTION_THROW:
                        // The packet carries the chosen count, and the inventory drops by the same
                        // count before compacting and refreshing the list.
                        getNetwork().send(PacketBuilder.buildCastSpell(selectedItem.id, count, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                        getPreferences().changeItemCount(slot, -count);
                        getPreferences().compactItems();
                        refreshList();
                        (text = new PagedText(createCenteredBox(150, 80), true, true)).setText((new StringBuffer()).append("丢弃").append(selectedItem.name).append("×").append(count).append(" 完成。").toString());
                        break;
                    case OPTION_RETURN:
                        // Return shows nothing and just closes this step.
                        area.removeScreen(this, true);
                        return;
                }
                // Each result box uses code 30, which handle answers by removing this screen.
                text.eventCode = 30;
                addAndActivate(text);
                break;
        }
    }

    public final void handle(Message message)
    {
        // Any exception raised while handling is printed and the message is dropped.
        try {
            switch (message.code) {
                default:
                    break;
                // Code 11 comes from the card list and opens the action menu for the selected
                // card, with the list disabled behind it.
                case 11:
                    // The selected id is the card's slot, because refreshList keys entries
                    // that way.
                    slot = itemList.getSelectedId();
                    enabled = false;
                    area.replaceScreen(new BagScene(STATE_ITEM_ACTION));
                    break;
                case 21:
                    // Here the message carries the action menu, and its selected id is an OPTION_
                    // value. Ids of 0 or below are ignored.
                    choice = ((ItemList)message.data).getSelectedId();
                    if (choice > 0) {
                        slot = itemList.getSelectedId();
                        // Throw with cards left goes to the count step, and the disabled menu
                        // stays so the count step's reset can bring it back.
                        if (getPreferences().getItem(slot).count > 0 && choice == OPTION_THROW) {
                            enabled = false;
                            area.replaceScreen(new BagScene(STATE_GET_COUNT));
                        }
                        else if (choice == OPTION_LOOK) {
                            count = 1;
                            enabled = false;
                            area.replaceScreen(new BagScene(STATE_DO_ACTION));
                        }
                        else {
                            count = 1;
                            area.removeScreen(this, false);
                            area.replaceScreen(new BagScene(STATE_DO_ACTION));
                        }
                    }
                    break;
                // Result boxes use code 30 and the empty notice uses code 50. Both close this
                // screen.
                case 30:
                    area.removeScreen(this, true);
                    break;
                case 40:
                    // Only the count screen handles spinner input. It takes the action menu off the
                    // stack and then replaces itself with the result screen.
                    if (flags == STATE_GET_COUNT) {
                        count = ((SpinnerWidget)message.data).value;
                        area.removeScreenById(STATE_ITEM_ACTION, false);
                        area.removeScreen(this, false);
                        area.replaceScreen(new BagScene(STATE_DO_ACTION));
                    }
                    break;
                case 50:
                    area.removeScreen(this, true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

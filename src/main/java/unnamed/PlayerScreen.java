/*
 * Handles the other-player screens; the mode is chosen by the inherited flags value (300, 301, 309
 * or 310). update starts each mode in one of two ways. For 300 and 309 it sends a request behind a
 * WaitDialog. For 301 and 310 it opens an LCDUI Form. onEvent turns reply packets 451, 551, 453
 * and 454 into lists and notices. handle reacts to the event codes raised by those children,
 * commandAction handles the Form buttons, and handleInput handles key 6. Opening a Form sets
 * AppState.retries so that SanJie.startApp can call saveInputs on resume. The saved text lives in
 * static fields, so every instance shares it.
 */
package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PlayerScreen extends ComponentPanel implements CommandListener{

    public ItemList playerList;
    public ItemList actionMenu;
    public ItemList messageList;
    public ItemList targetMenu;
    public PagedText resultNotice;
    /**
     * The four arrays are parallel, one row per player. They start empty and are replaced by each
     * 451 or 551 packet.
     */
    public String playerNames[] = new String[0];
    public int jobIndices[] = new int[0];
    public int pkIndices[] = new int[0];
    public int stateFlags[] = new int[0];
    private Command backCommand;
    private Command okCommand;
    private StringItem recipientItem;
    private Form form;
    private TextField nameField;
    private TextField contentField;
    public SanJie midlet;
    private WaitDialog loadingScreen;
    private PagedText infoNotice;
    public PagedText notice;
    /**
     * Player that update and the action menu work on. For the menu opened from messageList, the
     * name is cut from the row text instead.
     */
    public String targetName;
    public String pkSetting;
    /**
     * Set to 1 when the search form opens and to 2 while a letter is written from targetMenu. It
     * is reset to 0 after that letter is sent.
     */
    public int mode;
    /**
     * True only for screen id 310. It makes handleInput ignore keys and makes the code-80 notice
     * close the whole screen.
     */
    public boolean sendOnly;
    /**
     * Static, so the last search name and unsent message text survive this screen and prefill the
     * next form.
     */
    private static String lastSearchName = "";
    private static String lastMessage = "";
    /**
     * Indexed by roleIndex * 2 + roleVariant from packet 453. For example, role 1 with variant 1
     * reads entry 3, and the six entries allow roles 0 to 2 with variants 0 and 1.
     */
    private final String roleTitles[] = {
        "\u7D2B\u971E", "\u81F3\u5C0A\u5B9D", "\u5C0F\u9F99\u5973", "\u4E8C\u90CE\u795E", "\u94C1\u6247\u516C\u4E3B", "\u725B\u9B54\u738B"
    };

    /**
     * This constructor leaves targetName null and sendOnly false.
     */
    public PlayerScreen(int screenId){
        super(screenId);
    }

    /**
     * Only screen id 310 turns on sendOnly.
     */
    public PlayerScreen(int screenId, String targetName){
        super(screenId);
        loadingScreen = null;
        mode = 0;
        sendOnly = false;
        this.targetName = targetName;
        if (310 == screenId) sendOnly = true;
    }

    public final void update(){
        midlet = (SanJie)area.midlet;
        switch (flags){
            case 300:
                // The WaitDialog is created on first need and reused by every later request from
                // this screen.
                if (loadingScreen == null) loadingScreen = new WaitDialog(null, null, this);
                area.replaceScreen(loadingScreen);
                // Each request carries a fresh AppState.counter value, because the counter is
                // post-incremented here, plus the position from getPreferences().
                getNetwork().send(PacketBuilder.buildUseItemAt(getChat().subId, AppState.counter++, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                break;
                
            case 301:
                // openSearchForm is built first and then replaces the canvas on the Display. Key
                // input then goes to the Form's commands until commandAction switches back.
                mode = 1;
                openSearchForm();
                SanJie.getDisplay().setCurrent(form);
                break;

            case 309:
                if (loadingScreen == null) loadingScreen = new WaitDialog(null, null, this);
                area.replaceScreen(loadingScreen);
                // Requests details for targetName. The reply arrives in onEvent as type 453, or
                // 454 if the player is offline.
                getNetwork().send(PacketBuilder.buildWhisperTo(targetName, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                break;

            case 310:
                // In mode 310, the screen goes straight to the letter form for the player given to
                // the constructor.
                openMessageForm(targetName);
                SanJie.getDisplay().setCurrent(form);
                break;
        }
    }

    public final void handle(Message message){
        try {
            // Code 100 is raised when infoNotice, built in onEvent for packets 453 and 454, is
            // dismissed. The screen then returns to the menu that opened it, or closes entirely in
            // mode 309.
            if (message.code == 100){
                removeChild(infoNotice);
                if (flags == 300) activateChild(actionMenu);
                else if (flags == 301) activateChild(targetMenu);
                else if (flags == 309) area.removeScreen(this, true);
            } else{
                // Code 60 is set on the notice shown after a letter is sent in mode 300. The
                // player list and action menu are shown again, and the notice is hidden.
                if (message.code == 60 || message.code == 63){
                    playerList.visible = true;
                    actionMenu.visible = true;
                    resultNotice.visible = false;
                    activateChild(actionMenu);
                } else if (message.code == 80 || message.code == 83) {
                    // After a letter sent from a screen opened only for sending, dismissing the
                    // notice closes the screen. Otherwise the search results come back.
                    if (sendOnly){
                        area.resetKeyState();
                        area.removeScreen(this, true);
                        return;
                    }
                    messageList.visible = true;
                    targetMenu.visible = true;
                    resultNotice.visible = false;
                    activateChild(targetMenu);
                } else if (message.code == 35){
                    // Code 35 comes from the notice shown for an empty 451 or 551 reply.
                    area.removeScreen(this, true);
                }
            }
            if (message.code == 11){
                // Items were added with the row index as their id, so the selected id indexes the
                // parallel arrays directly.
                targetName = playerNames[playerList.getSelectedId()];
                pkSetting = GameResources.switchStates[pkIndices[playerList.getSelectedId()]];
                // A new menu is built each time a row is chosen. The previous actionMenu is only
                // dropped from view when addAndActivate puts the new one in front.
                actionMenu = new ItemList(createBoxFromArray(LayoutTable.layoutCapJ), LayoutTable.layoutCapI, 2, 20);
                actionMenu.addItem(1, "\u67E5\u770B");
                actionMenu.addItem(2, "\u5199\u4FE1");
                // On maps whose getChat().mapType is 2 or less, item 3 is added with false.
                if (getChat().mapType <= 2){
                    actionMenu.addItem(3, "\u653B\u51FB", false);
                } else{
                    actionMenu.addItem(3, "\u653B\u51FB");
                }
                actionMenu.addItem(4, "\u4EA4\u6613");
                actionMenu.addItem(5, "\u540D\u7247");
                addAndActivate(actionMenu);
            } else if (message.code == 21){
                // Id 1 asks the server for the player's details. Id 2 opens a letter form. Ids 3
                // to 5 leave this screen for a fight, trade or card screen.
                if (actionMenu.getSelectedId() == 1){
                    if (loadingScreen == null) loadingScreen = new WaitDialog(null, null, this);
                    area.replaceScreen(loadingScreen);
                    getNetwork().send(PacketBuilder.buildWhisperTo(targetName, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                } else if (actionMenu.getSelectedId() == 2){
                    openMessageForm(targetName);
                    SanJie.getDisplay().setCurrent(form);
                } else if (actionMenu.getSelectedId() == 3){
                    removeChild(actionMenu);
                    removeChild(playerList);
                    // Lists are detached and the screen is removed with false before the
                    // replacement screen is pushed.
                    area.removeScreen(this, false);
                    startFight(true, targetName);
                } else if (actionMenu.getSelectedId() == 4){
                    removeChild(actionMenu);
                    removeChild(playerList);
                    area.removeScreen(this, false);
                    sendTrade(targetName);
                } else if (actionMenu.getSelectedId() == 5){
                    removeChild(actionMenu);
                    removeChild(playerList);
                    area.removeScreen(this, false);
                    sendCard(targetName);
                }
            } else if (message.code == 51){
                // The same five actions as actionMenu, for a row picked in messageList, the search
                // result.
                targetMenu = new ItemList(createBoxFromArray(LayoutTable.layoutCapJ), LayoutTable.layoutCapI, 2, 67);
                targetMenu.addItem(1, "\u67E5\u770B");
                targetMenu.addItem(2, "\u5199\u4FE1");
                if (getChat().mapType <= 2){
                    targetMenu.addItem(3, "\u653B\u51FB", false);
                } else{
                    targetMenu.addItem(3, "\u653B\u51FB");
                }
                targetMenu.addItem(4, "\u4EA4\u6613");
                targetMenu.addItem(5, "\u540D\u7247");
                addAndActivate(targetMenu);
            } else if (message.code == 68){
                // the list entry starts with the player name, padded with spaces
                String selectedName = messageList.getSelectedValue().substring(0, messageList.getSelectedValue().indexOf(" "));
                // The name is cut at the first space. Because at least three spaces always follow
                // the name in each row, a space is always found, but a name that itself contains a
                // space is cut short.
                if (targetMenu.getSelectedId() == 1) {
                    if (loadingScreen == null) loadingScreen = new WaitDialog(null, null, this);
                    area.replaceScreen(loadingScreen);
                    getNetwork().send(PacketBuilder.buildWhisperTo(selectedName, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                } else if (targetMenu.getSelectedId() == 2){
                    // Mode 2 makes commandAction treat OK as sending a letter and then hide
                    // messageList and targetMenu.
                    mode = 2;
                    openMessageForm(selectedName);
                    SanJie.getDisplay().setCurrent(form);
                } else if (targetMenu.getSelectedId() == 3) {
                    // Unlike the actionMenu branch, the lists are left attached and the screen is
                    // not removed first.
                    startFight(true, selectedName);
                } else if (targetMenu.getSelectedId() == 4){
                    sendTrade(selectedName);
                } else if (targetMenu.getSelectedId() == 5){
                    sendCard(selectedName);
                }
            }
        } catch(Exception exception){
            exception.printStackTrace();
        }
    }

    public final void onEvent(PropertyTable packet){
        // Any reply ends the wait, so the WaitDialog is removed before the packet type at key 1 is
        // read.
        if (loadingScreen != null) area.removeScreen(loadingScreen, true);
        int type = packet.getIntOrZero(1);
        if (type == 451){
            // The four arrays are read as parallel and indexed by the same row, so they must match
            // playerNames in length. Their values index GameResources tables without a range check.
            playerNames = packet.getStringArray(23);
            jobIndices = packet.getIntArray(122);
            pkIndices = packet.getIntArray(125);
            stateFlags = packet.getIntArray(134);
            // Rows go into messageList here, which is the search flow. Packet 551 fills playerList
            // instead.
            messageList = new ItemList(createCenteredBox(152, 190), LayoutTable.layoutCapI, 2, 50);
            messageList.enableHighlight = false;
            if (playerNames != null && playerNames.length > 0){
                for (int idx = 0; idx < playerNames.length; idx++){
                    String padding = "";
                    // Pads names shorter than four characters with spaces to four. For example, a
                    // two-character name gets two spaces, and names of four or more get none.
                    for (int pad = 0; pad < 4 - playerNames[idx].length(); pad++){
                        padding = new StringBuffer().append(padding).append(" ").toString();
                    }
                    messageList.addItem(idx, new StringBuffer().append(playerNames[idx]).append(padding).append("   ").append(GameResources.roleTypes[jobIndices[idx]]).append("  ").append(GameResources.switchStates[pkIndices[idx]]).toString());
                    // The row colour follows stateFlags: values 0 to 3 each have their own colour,
                    // and every other value shares one colour.
                    switch (stateFlags[idx]){
                        case 0:
                            messageList.setItemColor(idx, GraphicsUtil.packColor(255, 255, 255));
                            break;
                        case 1:
                            messageList.setItemColor(idx, GraphicsUtil.packColor(245, 238, 48));
                            break;
                        case 2:
                            messageList.setItemColor(idx, GraphicsUtil.packColor(255, 80, 80));
                            break;
                        case 3:
                            messageList.setItemColor(idx, GraphicsUtil.packColor(44, 178, 255));
                            break;
                        default:
                            messageList.setItemColor(idx, GraphicsUtil.packColor(67, 242, 125));
                            break;
                    }
                }
                addAndActivate(messageList);
            } else{
                // With no players found, a notice with event code 35 is shown, and handle closes
                // the screen when it is dismissed.
                notice = new PagedText(createCenteredBox(140, 90), true, true, null);
                notice.setText("\u5BF9\u65B9\u4E0D\u5728\u6E38\u620F\u4E2D\u3002");
                notice.eventCode = 35;
                addAndActivate(notice);
            }
        } else if (type == 551){
            // playerList is created before the data is checked, so it exists for the visibility
            // changes in handle and commandAction even when the reply is empty.
            playerList = new ItemList(createCenteredBox(152, 190), LayoutTable.layoutCapI, 2, 10);
            playerList.enableHighlight = false;
            playerNames = packet.getStringArray(23);
            jobIndices = packet.getIntArray(122);
            pkIndices = packet.getIntArray(125);
            stateFlags = packet.getIntArray(134);
            if (playerNames != null && playerNames.length > 0){
                for (int idx = 0; idx < playerNames.length; idx++){
                    String padding = "";
                    for (int pad = 0; pad < 4 - playerNames[idx].length(); pad++){
                        padding = new StringBuffer().append(padding).append(" ").toString();
                    }
                    playerList.addItem(idx, new StringBuffer().append(playerNames[idx]).append(padding).append("   ").append(GameResources.roleTypes[jobIndices[idx]]).append("  ").append(GameResources.switchStates[pkIndices[idx]]).toString());
                    switch (stateFlags[idx]){
                        case 0:
                            playerList.setItemColor(idx, GraphicsUtil.packColor(255, 255, 255));
                            break;
                        case 1:
                            playerList.setItemColor(idx, GraphicsUtil.packColor(245, 238, 48));
                            break;
                        case 2:
                            playerList.setItemColor(idx, GraphicsUtil.packColor(255, 80, 80));
                            break;
                        case 3:
                            playerList.setItemColor(idx, GraphicsUtil.packColor(44, 178, 255));
                            break;
                        default:
                            playerList.setItemColor(idx, GraphicsUtil.packColor(67, 242, 125));
                            break;
                    }
                }
                addAndActivate(playerList);
            } else{
                // Hidden so that only the notice is drawn. The notice text starts with
                // getChat().name.
                playerList.visible = false;
                notice = new PagedText(createCenteredBox(140, 120), true, true, null);
                notice.setText(new StringBuffer().append(getChat().name).append("\u7A7A\u8361\u8361\u7684,\u53EA\u6709\u4F60\u4E00\u4E2A\u4EBA\u3002").toString());
                notice.eventCode = 35;
                addAndActivate(notice);
            }
        } else if (type == 453){
            String name = packet.getString(4);
            int roleIndex = packet.getIntOrZero(6);
            int roleVariant = packet.getIntOrZero(21);
            int level = packet.getIntOrZero(7);
            int crime = packet.getIntOrZero(109);
            int hpPercent = packet.getIntOrZero(127);
            String location = packet.getString(126);
            // Overwrites the pkSetting chosen from the list, using the value in this packet.
            pkSetting = GameResources.switchStates[packet.getIntOrZero(110)];
            String guild = packet.getString(140);
            String title = packet.getString(141);
            int cardsCollected = packet.getIntOrZero(143);
            int cardsTotal = packet.getIntOrZero(146);
            int wins = packet.getIntOrZero(144);
            int losses = packet.getIntOrZero(145);
            infoNotice = new PagedText(createCenteredBox(160, 190), true, true, LayoutTable.layoutCapK);
            infoNotice.setMode(1);
            // A missing title or guild string is replaced by a fixed placeholder. The role line
            // uses roleTitles[roleIndex * 2 + roleVariant].
            infoNotice.setText(new StringBuffer().append("\u59D3\u540D: ").append(name).append("\n").append("\u89D2\u8272: ").append(roleTitles[roleIndex * 2 + roleVariant]).append("\n").append("\u7B49\u7EA7: ").append(level).append("\n").append("\u79F0\u53F7: ").append(title != null ? title : "\u65E0").append("\n").append("\u5E2E\u6D3E: ").append(guild != null ? guild : "\u65E0").append("\n").append("\u6C14\u8840: ").append(hpPercent).append("%\n").append("\u6218\u7EE9: ").append(wins).append("\u80DC").append(losses).append("\u8D25\n").append("PK\u8BBE\u7F6E: ").append(pkSetting).append("\n").append("\u5361\u7247\u6536\u96C6: ").append(cardsCollected).append("/").append(cardsTotal).append("\u79CD\n").append("\u7F6A\u6076: ").append(crime).append("\n").append("\u4F4D\u7F6E: ").append(location).append("\n").toString());
            infoNotice.eventCode = 100;
            // Added and activated separately. The list or menu behind it stays attached, and
            // handle removes the notice on code 100.
            addChild(infoNotice);
            activateChild(infoNotice);
        } else if (type == 454){
            String name = packet.getString(4);
            infoNotice = new PagedText(createCenteredBox(140, 90), true, true, null);
            infoNotice.setMode(1);
            // Packet 454 reports that the named player is no longer online. The same code 100
            // brings the screen back to its menu.
            infoNotice.setText(new StringBuffer().append(name).append("\u5DF2\u4E0B\u7EBF").toString());
            infoNotice.eventCode = 100;
            addChild(infoNotice);
            activateChild(infoNotice);
            MapScene mapScene;
            // The player's passer sprite, named "thepasser" + name, is also taken off the map when
            // screen 3 is open.
            if ((mapScene = (MapScene)area.findScreenById(3)) != null) mapScene.removeSprite(new StringBuffer().append("thepasser").append(name).toString());
        }
    }

    private void openSearchForm(){
        // Code 3 tells SanJie.startApp to call saveInputs on screen 301 if the app is paused while
        // this form is shown.
        AppState.retries = 3;
        form = new Form("\u641C\u7D22\u73A9\u5BB6");
        // The name field holds at most 8 characters and starts with the last name searched.
        nameField = new TextField("\u73A9\u5BB6\u540D", lastSearchName, 8, 0);
        okCommand = new Command("\u786E\u5B9A", 1, AppState.previousMode);
        backCommand = new Command("\u8FD4\u56DE", 1, AppState.modeCount);
        form.append(nameField);
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
    }

    private void openMessageForm(String recipient){
        // Each flag stores its own resume code: 300 gives 5, 301 gives 4 and 310 gives 6. Any
        // other flag leaves AppState.retries unchanged.
        switch(flags){
            case 300:
                AppState.retries = 5;
                break;

            case 301:
                AppState.retries = 4;
                break;

            case 310:
                AppState.retries = 6;
                break;
        }
        form = new Form("\u6D88\u606F\u8BF7\u52FF\u8D85\u8FC760\u5B57\u7B26");
        recipientItem = new StringItem("\u6536\u4EF6\u4EBA", recipient);
        // The content field holds up to 60 characters and is prefilled with the last unsent
        // message.
        contentField = new TextField("\u5185\u5BB9", lastMessage, 60, 0);
        okCommand = new Command("\u786E\u5B9A", 1, AppState.previousMode);
        backCommand = new Command("\u8FD4\u56DE", 1, AppState.modeCount);
        form.append(recipientItem);
        form.append(contentField);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    /**
     * Called from SanJie.startApp on resume. It copies the current field text into the static
     * fields so the next form opened gets it back.
     */
    public final void saveInputs(){
        switch(flags){
            case 300:
                if (contentField != null) lastMessage = contentField.getString();
                break;


            case 301:
                // Screen 301 can show either the search form or a letter form, so both fields are
                // saved when they exist. The search name is saved trimmed.
                if (nameField != null) lastSearchName = nameField.getString().trim();
                if (contentField != null){
                    lastMessage = contentField.getString();
                    break;
                }
                break;

            case 310:
                if (contentField != null) lastMessage = contentField.getString();
                break;


        }
    }

    public final void commandAction(Command command, Displayable displayable){
        try {
            // The form is closing, so the resume code is cleared whichever button was pressed.
            AppState.retries = 0;
            // The branch is chosen by comparing the button label text with the labels given to the
            // two Commands.
            if (command.getLabel().equals("\u8FD4\u56DE")){
                // In mode 310 the screen is removed here, and execution still falls through to the
                // activeChild checks below.
                if (flags == 310){
                    area.removeScreen(this, true);
                    area.setSkipKey(true);
                    SanJie.getDisplay().setCurrent(area);
                }
                // Back from the player list closes the screen. Back from a menu only returns the
                // Display to the canvas and keeps the menu active.
                if (playerList == activeChild){
                    area.removeScreen(this, true);
                    area.setSkipKey(true);
                    SanJie.getDisplay().setCurrent(area);
                } else if (actionMenu == activeChild || targetMenu == activeChild){
                    area.setSkipKey(true);
                    SanJie.getDisplay().setCurrent(area);
                }
            } else if (command.getLabel().equals("\u786E\u5B9A")){
                if (flags == 310 || mode == 2) {
                    // Content that is empty or only whitespace is ignored, so the form stays open.
                    // The untrimmed text is what gets sent.
                    if (contentField.getString().trim().length() != 0) {
                        getNetwork().send(PacketBuilder.buildLetter(recipientItem.getText(), contentField.getString(), getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                        resultNotice = new PagedText(createCenteredBox(140, 32), true, true, LayoutTable.layoutV);
                        resultNotice.setText("\u4FE1\u606F\u5DF2\u53D1\u51FA\u3002");
                        lastMessage = "";
                        // Event code 80 makes handle either close a send-only screen or show
                        // messageList and targetMenu again.
                        resultNotice.eventCode = 80;
                        addAndActivate(resultNotice);
                        area.setSkipKey(true);
                        SanJie.getDisplay().setCurrent(area);
                        // In mode 2 the lists are hidden behind the notice until code 80 restores
                        // them. The mode is then cleared.
                        if (mode == 2){
                            messageList.visible = false;
                            targetMenu.visible = false;
                            mode = 0;
                        }
                    }
                } else if (flags == 301){
                    // The raw text is sent, but it is remembered trimmed. An all-space name is
                    // still sent, because only the exact empty string is rejected.
                    if (!nameField.getString().equals("")){
                        getNetwork().send(PacketBuilder.buildTargetAt(nameField.getString(), getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                        lastSearchName = nameField.getString().trim();
                        SanJie.getDisplay().setCurrent(area);
                        loadingScreen = new WaitDialog("\u641C\u5BFB\u73A9\u5BB6\u4E2D,\u8BF7\u7A0D\u7B49...", null, this);
                        area.replaceScreen(loadingScreen);
                    }
                } else if (flags == 300 && contentField.getString().trim().length() != 0){
                    getNetwork().send(PacketBuilder.buildLetter(recipientItem.getText(), contentField.getString(), getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
                    resultNotice = new PagedText(createCenteredBox(140, 32), true, true, LayoutTable.layoutV);
                    resultNotice.setText("\u4FE1\u606F\u5DF2\u53D1\u51FA\u3002");
                    lastMessage = "";
                    resultNotice.eventCode = 60;
                    playerList.visible = false;
                    actionMenu.visible = false;
                    area.setSkipKey(true);
                    SanJie.getDisplay().setCurrent(area);
                    addAndActivate(resultNotice);
                }
            }
        } catch(Exception exception){
            exception.printStackTrace();
        }
    }

    public final boolean handleInput(boolean[] keys){
        // A send-only screen never consumes keys.
        if (sendOnly) return false;
        // In mode 309, key 6 closes the screen at once, even while the info request is still
        // pending.
        if (flags == 309 && keys[6]){
            area.resetKeyState();
            area.removeScreen(this, true);
            return true;
        }
        // key 6 steps back one level
        if (keys[6]){
            if (playerList == activeChild || messageList == activeChild){
                // The top level of either list closes the screen.
                area.removeScreen(this, true);
            } else if (actionMenu == activeChild){
                actionMenu.visible = false;
                playerList.visible = true;
                activateChild(playerList);
            } else if (infoNotice == activeChild){
                infoNotice.visible = false;
                // Goes back to actionMenu when one was ever built, otherwise to targetMenu.
                if (actionMenu != null){
                    actionMenu.visible = true;
                    activateChild(actionMenu);
                } else{
                    targetMenu.visible = true;
                    activateChild(targetMenu);
                }
            } else if (targetMenu == activeChild){
                targetMenu.visible = false;
                activateChild(messageList);
            } else if (notice == activeChild){
                area.removeScreen(this, true);
            } else if (resultNotice == activeChild){
                // Key 6 is left unconsumed and the key state is not reset, so the notice itself
                // can react to the key.
                return false;
            }
            // The key state is cleared only after key 6 was handled here, so the same press does
            // not act twice.
            area.resetKeyState();
            return true;
        }
        return false;
    }

    public final void startFight(boolean isAmbush, String enemyName){
        // The fight screen is bound to map screen 3 and replaces this screen.
        area.replaceScreen(new FightScreen((MapScene)area.findScreenById(3), isAmbush, enemyName));
    }

    public final void sendTrade(String s){
        area.replaceScreen(new TradeScreen(s, 700, true));
    }

    public final void sendCard(String s){
        area.replaceScreen(new CardScreen(s, 802, true));
    }
}

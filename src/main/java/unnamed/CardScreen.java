/*
 * A single panel screen that works in one of three modes, chosen by the screen id given to either
 * constructor. Mode 200 shows the player's own card as three pages of text. Mode 800 opens a
 * friend menu that sends profile, settings and friend-list requests. Mode 802 either sends a
 * card-exchange request or answers one. update builds the child widgets for the mode, the two
 * handleInput methods paint and process keys, and handle reacts to the event codes the children
 * raise. Server replies arrive in onEvent, keyed by field 1; each one first dismisses waitDialog.
 * The note settings use a separate Form that hands control back to area in commandAction.
 */
package unnamed;

import game.program.SanJie;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class CardScreen extends ComponentPanel implements
        CommandListener {

    private PagedText infoBox;
    private PagedText noticeBox;
    private PagedText replyBox;
    private PagedText exchangeBox;
    private Rect mainArea;
    private Rect cardArea;
    private Rect menuArea;
    private ItemList friendMenu;
    private ItemList friendList;
    private ItemList actionMenu;
    private ItemList exchangeMenu;
    private Rect friendArea;
    /**
     * Index 0 to 2 into columnTitles, columnOffsets and cardTexts at the same time. The key
     * handling wraps it at both ends.
     */
    private int selectedColumn;
    private String[] columnTitles;
    private OscillatingSprite cursor;
    private int[] columnOffsets;
    /**
     * Set when selectedColumn changes, so that the next paint swaps infoBox's text once and then
     * clears the flag.
     */
    private boolean dirty;
    private Vector cards;
    private int totalCards;
    /**
     * The mode this instance runs in (200, 800 or 802). Every switch in the class branches on it.
     */
    private int screenType;
    /**
     * The name last picked in friendList. The action menu's view, letter, trade and delete choices
     * all act on it.
     */
    private String selectedFriend;
    private String requesterName;
    /**
     * True on the side that sends an exchange request. It stays true until the 4515 reply arrives,
     * and reset checks it.
     */
    private boolean pendingExchange;
    /**
     * Created once per mode and shown through area.replaceScreen after each request. onEvent
     * removes it when any reply arrives.
     */
    private WaitDialog waitDialog;
    private String[] cardTexts;
    private final String[] roleNames = {"紫霞", "至尊宝", "小龙女", "二郎神",
            "铁扇公主", "牛魔王"};
    /**
     * Mirrors the entries of friendList in order, so the list can be rebuilt after a friend is
     * deleted.
     */
    private Vector friendNames;
    private String noteText;
    /**
     * 1 when the first choice ("是") is picked, otherwise 0. The value is sent with the note and
     * also stored in preferences.secret.
     */
    private int secretFlag;
    /**
     * Built lazily by showEditForm. commandAction sets it to null after either command, so the
     * next opening reads the current preferences again.
     */
    private Form editForm;
    private TextField noteField;
    private ChoiceGroup phoneChoice;
    private String[] choiceItems;
    private Command cancelCommand;
    private Command okCommand;

    /**
     * Used for modes 200 and 800. In mode 802, pendingExchange stays false here, so update shows
     * an incoming request instead of sending one.
     */
    public CardScreen(int screenId) {
        super(screenId);
        this.infoBox = null;
        this.noticeBox = null;
        this.replyBox = null;
        this.exchangeBox = null;
        this.mainArea = null;
        this.cardArea = null;
        this.menuArea = null;
        this.friendMenu = null;
        this.friendList = null;
        this.actionMenu = null;
        this.exchangeMenu = null;
        this.friendArea = null;
        this.cursor = null;
        this.cards = null;
        this.selectedFriend = "";
        this.requesterName = "";
        this.pendingExchange = false;
        this.waitDialog = null;
        this.friendNames = null;
        this.choiceItems = null;
        this.noteText = "";
        this.secretFlag = 0;
        this.editForm = null;
        this.noteField = null;
        this.phoneChoice = null;
        this.screenType = screenId;
    }

    /**
     * For mode 802, requesting set to true makes update send an exchange request to name. When it
     * is false, update shows name's request with the choices to accept or reject.
     */
    public CardScreen(String name, int screenId,
            boolean requesting) {
        super(screenId);
        this.infoBox = null;
        this.noticeBox = null;
        this.replyBox = null;
        this.exchangeBox = null;
        this.mainArea = null;
        this.cardArea = null;
        this.menuArea = null;
        this.friendMenu = null;
        this.friendList = null;
        this.actionMenu = null;
        this.exchangeMenu = null;
        this.friendArea = null;
        this.cursor = null;
        this.cards = null;
        this.selectedFriend = "";
        this.requesterName = "";
        this.pendingExchange = false;
        this.waitDialog = null;
        this.friendNames = null;
        this.choiceItems = null;
        this.noteText = "";
        this.secretFlag = 0;
        this.editForm = null;
        this.noteField = null;
        this.phoneChoice = null;
        this.screenType = screenId;
        this.pendingExchange = requesting;
        this.requesterName = name;
    }

    @Override
	public final void update() {
		switch (screenType) {
		case 200: {
			int i, k;
			totalCards = 0;
			selectedColumn = 0;
			dirty = false;
			cards = getPreferences().items;
			// Each entry is a Card, and totalCards adds up their counts. Two kinds of card with
			// counts 3 and 2 give 2 kinds and 5 cards in total on the bag page.
			for (i = 0; i < cards.size(); i++) {
				Card card = (Card) cards.elementAt(i);
				totalCards += card.count;
			}
			columnTitles = new String[3];
			columnOffsets = new int[3];
			columnTitles[0] = "属性";
			columnTitles[1] = "位置";
			columnTitles[2] = "行囊";
			columnOffsets[0] = LayoutTable.layoutAb[0];
			columnOffsets[1] = LayoutTable.layoutAb[1];
			columnOffsets[2] = LayoutTable.layoutAb[2];
			cursor = new OscillatingSprite();
			cardTexts = new String[3];
			String powerPad = "";
			String defensePad = "";
			int powerSpace = 8 - (new StringBuffer()).append("力量: ").append(getPreferences().getPower()).toString().length();
			int defenseSpace = 8 - (new StringBuffer()).append("防御: ").append(getPreferences().getDefense()).toString().length();
			for (k = 0; k < powerSpace; k++)
				powerPad = (new StringBuffer()).append(powerPad).append(" ").toString();
			for (k = 0; k < defenseSpace; k++)
				defensePad = (new StringBuffer()).append(defensePad).append(" ").toString();
			if (powerSpace > defenseSpace) {
				for (k = 0; k < powerSpace - defenseSpace; k++)
					powerPad = (new StringBuffer()).append(powerPad).append(" ").toString();

			} else if (powerSpace < defenseSpace) {
				for (k = 0; k < defenseSpace - powerSpace; k++)
					defensePad = (new StringBuffer()).append(defensePad).append(" ").toString();
			}
			// The role name is indexed as heroType * 2 + role over six entries, so heroType must be 0
			// to 2 and role 0 or 1. For example, heroType 1 with role 1 gives index 3.
			cardTexts[0] = (new StringBuffer()).append(getPreferences().playerName).append("   ")
					.append(getPreferences().getLevel()).append("级\n")
					.append("角色: ").append(roleNames[getPreferences().heroType * 2 + getPreferences().role]).append("\n")
					.append("称号: ").append(getPreferences().title != null ? getPreferences().title : "无").append("\n")
					.append("帮派: ").append(getPreferences().guild != null ? getPreferences().guild : "无").append("\n")
					.append("经验: ").append(getPreferences().getExp()).append("/").append(getPreferences().getMaxExp()).append("\n")
					.append("气血: ").append(getPreferences().getHp()).append("/").append(getPreferences().getMaxHp()).append("\n")
					.append("念力: ").append(getPreferences().getMp()).append("/").append(getPreferences().getMaxMp()).append("\n")
					.append("力量: ").append(getPreferences().getPower()).append("\n")
					.append("智力: ").append(getPreferences().getWisdom()).append("\n")
					.append("防御: ").append(getPreferences().getDefense()).append("\n")
					.append("罪恶: ").append(getPreferences().getCrime()).append("\n")
					.append("战绩: ").append(getPreferences().wins).append("胜").append(getPreferences().losses).append("败\n")
					.append("PK设置: ").append(getPreferences().flag ? "开" : "关").toString();
			// The location page shows the map name from getChat and the player's two position
			// values as a pair.
			cardTexts[1] = (new StringBuffer()).append(getPreferences().playerName).append("   ")
					.append(GameResources.roleTypes[getPreferences().heroType]).append("   ")
					.append(getPreferences().getLevel()).append("级\n")
					.append("所在:").append(getChat().name).append("\n")
					.append("位置: (").append(getPreferences().getPosition()[0])
					.append(",").append(getPreferences().getPosition()[1]).append(")").toString();
			cardTexts[2] = (new StringBuffer()).append(getPreferences().playerName).append("   ")
					.append(GameResources.roleTypes[getPreferences().heroType]).append("   ")
					.append(getPreferences().getLevel()).append("级\n")
					.append("银子").append(getPreferences().getGold()).append("两\n")
					.append("携带卡片").append(cards.size()).append("种,共").append(totalCards).append("张").toString();
			// cardArea frames the header row of the three column titles. infoBox below it holds
			// the text of the selected page.
			cardArea = createBoxFromArray(LayoutTable.layoutAc);
			infoBox = new PagedText(createBoxFromArray(LayoutTable.layoutAd), true, true, null);
			infoBox.setText(cardTexts[0]);
			// Code 10 is the event that handle answers by removing this whole screen.
			infoBox.eventCode = 10;
			addAndActivate(infoBox);
			break;
			
		}
        case 800: {
        	// The friend menu's profile and chat-record requests reuse this dialog. mainArea is
        	// shared by every notice and reply box that onEvent builds.
        	this.waitDialog = new WaitDialog("提交中,请等待", "取消", this);
            this.friendArea = this.createBoxFromArray(LayoutTable.layoutAg);
            this.mainArea = this.createBoxFromArray(LayoutTable.layoutAe);
            this.friendNames = new Vector();
            // Ids 1 to 3 are the values handle switches on when the event code is 21.
            this.friendMenu = new ItemList(this.friendArea, null, 20);
            this.friendMenu.addItem(1, "好友名片");
            this.friendMenu.addItem(2, "名片设置");
            this.friendMenu.addItem(3, "聊天记录");
            this.addAndActivate(this.friendMenu);
            break;
        }
        
        case 802: {
        	this.mainArea = createBoxFromArray(LayoutTable.layoutAe);
			if (pendingExchange) {
				// Sends the player's own name, the requester's name and the player's own position,
				// then waits for the 4515 reply.
				getNetwork().send(PacketBuilder.buildSendChat(getPreferences().playerName, requesterName, getPreferences().getPosition()[0], getPreferences().getPosition()[1]));
				waitDialog = new WaitDialog("请求交换中,请稍候", "取消", this);
				area.replaceScreen(waitDialog);
			} else {
				// close every screen stacked above screen 3 except this one
				try {
					// bgMode of screen 3 is used as a stack index. With bgMode 2 and five screens,
					// indexes 4 and 3 are removed unless one of them is this screen. Any exception
					// during this cleanup is swallowed, so the request is still shown.
					int i = area.findScreenById(3).bgMode;
					for (int k = area.screenCount() - 1; k >= i + 1; k--) {
						if (area.screenAt(k) != null)
							if (area.screenAt(k) != this)
								area.removeScreenAt(k, false);
					}
					// Gives the VM a chance to reclaim the removed screens before the new widgets
					// are allocated.
					System.gc();
		            Thread.yield();
				} catch (Exception e) {
				}
				
				waitDialog = new WaitDialog("提交中,请等待", "取消", this);
				exchangeBox = new PagedText(createBoxFromArray(LayoutTable.layoutO), true, true);
				// Id 0 accepts and id 1 refuses. handle reads them when the event code is 71.
				exchangeMenu = new ItemList(createBoxFromArray(LayoutTable.layoutP), LayoutTable.layoutQ, 70);
				exchangeBox.setText((new StringBuffer()).append(requesterName).append("请求与你交换名片").toString());
				exchangeMenu.addItem(0, "同意");
				exchangeMenu.addItem(1, "拒绝");
				// exchangeBox is added but not activated, so only exchangeMenu becomes the active
				// child.
				addChild(exchangeBox);
				addAndActivate(exchangeMenu);
			}
            break;
        }
		}
	}
    public final void handleInput(boolean[] flag, Graphics g) {
        switch (screenType) {
        case 200: {
        	// The children are painted first, so the header, the highlight and the cursor are
        	// drawn over them, clipped to cardArea.
        	super.handleInput(flag, g);
        	GraphicsUtil.drawFrame(g, cardArea);
        	g.setClip(cardArea.x, cardArea.y, cardArea.width, cardArea.height);
            g.setColor(255, 255, 255);
            g.drawString("   ", cardArea.x + 3, cardArea.y + 2, 20);
            g.drawString(columnTitles[0], cardArea.x + 3 + columnOffsets[0], cardArea.y + 2, 20);
            g.drawString(columnTitles[1], cardArea.x + 3 + columnOffsets[1], cardArea.y + 2, 20);
            g.drawString(columnTitles[2], cardArea.x + 3 + columnOffsets[2], cardArea.y + 2, 20);
            g.setColor(251, 236, 3);
            // Redraws the selected title in yellow over its white copy. The cursor sits 14 pixels
            // to the left of that title.
            g.drawString(columnTitles[selectedColumn], cardArea.x + 3 + columnOffsets[selectedColumn], cardArea.y + 2, 20);
            cursor.setPosition(cardArea.x + 3 + columnOffsets[selectedColumn] - 14, cardArea.y + 6);
            cursor.draw(g);
            // flag[2] steps the column back and flag[3] steps it forward, wrapping around. For
            // example, stepping back from 0 lands on 2. The key state is cleared once it has been
            // used.
            if (flag[2]) {
                area.resetKeyState();
                if (selectedColumn == 0)
                    selectedColumn = 2;
                else
                    selectedColumn--;
                dirty = true;
            } else if (flag[3]) {
                area.resetKeyState();
                if (selectedColumn == 2)
                    selectedColumn = 0;
                else
                    selectedColumn++;
                dirty = true;
            }
            // The text changes during this same paint, and only when the column moved.
            if (dirty) {
                infoBox.setText(cardTexts[selectedColumn]);
                dirty = false;
            }
            break;
        }
        case 800: 
        	super.handleInput(flag, g);
        	break;
        	
		case 802:
			super.handleInput(flag, g);
			break;	
		}
	}

    private void showEditForm() {
        if (editForm == null) {
            editForm = new Form("名片设置");
            choiceItems = new String[2];
            choiceItems[0] = "是";
            choiceItems[1] = "否";
            // Constraint 0 is TextField.ANY, and the field holds at most 16 characters, starting
            // from the stored note.
            noteField = new TextField(
                    "请设置您名片中的留言(16个汉字以内):", getPreferences().note, 16, 0);
            phoneChoice = new ChoiceGroup(
                    "电话保密", 1, choiceItems, null);
            // Index 0 means the phone is kept secret, so a stored secret of 1 preselects index 0
            // and any other value preselects index 1.
            int i = 0;
            if (getPreferences().secret == 1)
                i = 0;
            else
                i = 1;
            phoneChoice.setSelectedIndex(i, true);
            okCommand = new Command("确定", 1, AppState.previousMode);
            cancelCommand = new Command("返回", 1, AppState.modeCount);
            editForm.append(noteField);
            editForm.append(phoneChoice);
            editForm.addCommand(okCommand);
            editForm.addCommand(cancelCommand);
            editForm.setCommandListener(this);
        }
        // The form replaces the game canvas on the display until commandAction gives the display
        // back to area.
        SanJie.getDisplay().setCurrent(editForm);
    }

    public final boolean handleInput(boolean[] keyStates) {
        switch (screenType) {
        case 200:
			return super.handleInput(keyStates);

        case 800: {
            // Key 6 steps back through the widget stack of mode 800. From friendMenu it closes the
            // screen. friendList and noticeBox go back to friendMenu, replyBox goes back to
            // actionMenu, and actionMenu goes back to friendList.
            if (keyStates[6]) {
                area.resetKeyState();
                if (activeChild == friendMenu) {
                    area.removeScreen(this, true);
                    return super.handleInput(keyStates);
                } else if (activeChild == friendList) {
                    removeChild(friendList);
                    activateChild(friendMenu);
                    return true;
                } else if (activeChild == noticeBox) {
                    removeChild(noticeBox);
                    activateChild(friendMenu);
                    return true;
                } else if (activeChild == replyBox) {
                    removeChild(replyBox);
                    activateChild(actionMenu);
                    return true;
                } else if (activeChild == actionMenu) {
                    removeChild(actionMenu);
                    activateChild(friendList);
                    return true;
                }
            }
        }
        // falls through to the 802 handling
		
		case 802:
            // In mode 802, the back key on the result notice closes the screen.
            if (keyStates[6]) {
                area.resetKeyState();
                if (activeChild == noticeBox) {
                    area.removeScreen(this, true);
                    return super.handleInput(keyStates);
                }
            }
            break;
		}
		return super.handleInput(keyStates);
	}
    @Override
	public final void onEvent(PropertyTable inPacket) {
		
		// Any reply closes the wait dialog before its content is shown.
		if (waitDialog != null)
            area.removeScreen(waitDialog, true);
        int i = inPacket.getIntOrZero(1);
        switch (i) {
        case 4501: {
        	// names (field 192) and flags (field 214) are read in parallel by index, so flags must
        	// have at least as many entries as names.
        	String[] names = inPacket.getStringArray(192);
            int[] flags = inPacket.getIntArray(214);
            if (friendNames != null)
                friendNames.removeAllElements();
            else
                friendNames = new Vector();
            // A missing or empty list shows a notice with code 40, and dismissing that notice
            // returns to friendMenu.
            if (names == null || names.length == 0) {
                noticeBox = new PagedText(mainArea, true, true);
                noticeBox.eventCode = 40;
                noticeBox.setText("您的好友列表为空");
                addAndActivate(noticeBox);
            } else {
                friendList = new ItemList(createBoxFromArray(LayoutTable.layoutBk), LayoutTable.layoutBl,
                        30);
                for (int k = 0; k < names.length; k++) {
                    friendNames.insertElementAt(names[k], k);
                    friendList.addItem(k, names[k]);
                    // Entries whose flag is 1 are drawn in the packed color (198, 255, 148). Other
                    // entries keep the default color.
                    if (flags[k] == 1)
                        friendList.setItemColor(k, GraphicsUtil.packColor(
                                198, 255, 148));
                }
                addAndActivate(friendList);
            }
            break;
        }
        // The text in field 193 is shown with code 90, which handle turns into the letter screen
        // for selectedFriend.
        case 4503: {
        	String reply = inPacket.getString(193);
            replyBox = new PagedText(mainArea, true, true);
            replyBox.eventCode = 90;
            replyBox.setText(reply);
            addAndActivate(replyBox);
            break;
        }
        case 4511: {
        	String results = inPacket.getString(197);
            noticeBox = new PagedText(mainArea, true, true);
            noticeBox.eventCode = 40;
            noticeBox.setText(results);
            addAndActivate(noticeBox);
            break;
        }
        
        case 4515: {
        	// Clearing pendingExchange stops reset from sending a refusal once the result is
        	// known. Code 100 closes the screen when the notice is dismissed.
        	pendingExchange = false;
            String result = inPacket.getString(200);
            noticeBox = new PagedText(mainArea, true, true);
            noticeBox.eventCode = 100;
            noticeBox.setText(result);
            addAndActivate(noticeBox);
            break;
        }
		}
	}
    @Override
	public final void handle(Message event) {
		if (event.code == 10) {
            area.removeScreen(this, true);
            return;
        }
        if (event.code == 21) {
        	// Options 1 and 3 send a request that carries the player's own name and then wait for
        	// a reply. Option 2 opens the local settings form instead.
        	switch (friendMenu.getSelectedId()) {
			case 1:
				getNetwork().send(PacketBuilder.buildFetchProfile(getPreferences().playerName));
                area.replaceScreen(waitDialog);
				break;
			case 2:
				showEditForm();
				break;
			case 3:
				getNetwork().send(PacketBuilder.buildSearchName(getPreferences().playerName));
                area.replaceScreen(waitDialog);
				break;
			}
            return;
        }
        if (event.code == 31) {
            // The chosen name is copied here because the action menu built next takes the focus
            // away from friendList.
            selectedFriend = friendList.getSelectedValue();
            menuArea = createBoxFromArray(LayoutTable.layoutBm);
            actionMenu = new ItemList(menuArea, LayoutTable.layoutBn, 50);
            actionMenu.addItem(1, "查看");
            actionMenu.addItem(2, "写信");
            actionMenu.addItem(3, "交易");
            actionMenu.addItem(4, "删除");
            addAndActivate(actionMenu);
            return;
        }
        if (event.code == 40) {
            removeChild(noticeBox);
            activateChild(friendMenu);
            // Setting the field to null also makes the reset check for mode 802 treat the notice
            // as gone.
            noticeBox = null;
            return;
        }
        if (event.code == 51) {
            switch (actionMenu.getSelectedId()) {
			case 1:
				if (friendList != null) {
                    getNetwork().send(
                    		PacketBuilder.buildOpenWindow(selectedFriend));
                    area.replaceScreen(waitDialog);
                }
				break;
			case 2:
				area.replaceScreen(new PlayerScreen(310, selectedFriend));
				break;
			case 3:
				area.removeScreen(this, true);
                area.replaceScreen(new TradeScreen(selectedFriend, 700,true));
				break;
			// Deleting sends the request, then rebuilds friendList from friendNames with ids
			// starting at 0. If friends A, B and C are listed and B is deleted, A gets id 0 and C
			// gets id 1. An empty result shows the notice for an empty list.
			case 4:
				getNetwork().send(PacketBuilder.buildCloseWindow(selectedFriend));
                removeChild(actionMenu);
                removeChild(friendList);
                friendNames.removeElement(selectedFriend);
                friendList.reset();
                if (friendNames == null || friendNames.size() == 0) {
                    noticeBox = new PagedText(mainArea, true, true);
                    noticeBox.eventCode = 40;
                    noticeBox.setText("您的好友列表为空");
                    addAndActivate(noticeBox);
                } else {
                    int i = 0;
                    for (Enumeration enumeration = friendNames.elements(); enumeration
                            .hasMoreElements();) {
                        String s1 = (String) enumeration.nextElement();
                        friendList.addItem(i, s1);
                        i++;
                    }
                    addAndActivate(friendList);
                }
				break;
			}
            return;
        }
        if (event.code == 60) {
        	return;
        }
        if (event.code == 71) {
        	// Accepting removes both widgets, sends 1 and waits for the 4515 result. Refusing
        	// sends 0 and closes at once. Any other id does nothing.
        	if (exchangeMenu.getSelectedId() == 0) {
                removeChild(exchangeMenu);
                removeChild(exchangeBox);
                getNetwork().send(PacketBuilder.buildSetRank(1));
                area.replaceScreen(waitDialog);
            } else if (exchangeMenu.getSelectedId() == 1) {
                getNetwork().send(PacketBuilder.buildSetRank(0));
                area.removeScreen(this, true);
                return;
            } else {
                return;
            }
        } else {
        	if (event.code == 80) {
                area.removeScreen(this, true);
                return;
            }
            if (event.code == 90) {
                // This screen is hidden before the letter screen 801 replaces it.
                enabled = false;
                area.replaceScreen(new MenuScreen(801, selectedFriend));
                return;
            }
            if (event.code == 100) {
                area.removeScreen(this, true);
                return;
            }
        }
	}
    @Override
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
            noteText = noteField.getString();
            // Index 0 ("是") stores 1, and index 1 stores 0.
            if (phoneChoice.getSelectedIndex() == 0)
                secretFlag = 1;
            else
                secretFlag = 0;
            // The values are stored in preferences right after sending, so the rebuilt form shows
            // them next time.
            getNetwork().send(PacketBuilder.buildSetStringInt(noteText, secretFlag));
            getPreferences().note = noteText;
            getPreferences().secret = secretFlag;
            noteField.setString("");
            // Asks area to skip a key, presumably the one that closed the form, before area takes
            // the display back.
            area.setSkipKey(true);
            SanJie.getDisplay().setCurrent(area);
            noticeBox = new PagedText(createBoxFromArray(LayoutTable.layoutAf),
                    true, true);
            noticeBox.eventCode = 40;
            noticeBox.setText("提交成功");
            addAndActivate(noticeBox);
        } else if (command == cancelCommand) {
            noteField.setString("");
            area.setSkipKey(true);
            SanJie.getDisplay().setCurrent(area);
        }
        // Runs after either command, so the form and its fields are built again on the next
        // opening.
        editForm = null;
		
	}
    @Override
	public final void reset() {
		// Only mode 802 acts here. It sends the same 0 as a refusal when the screen is left while
		// a notice exists but is not the active child, or while an outgoing request still waits
		// for its reply.
		if (screenType == 802)
            if (noticeBox != null && activeChild != noticeBox) {
                getNetwork().send(PacketBuilder.buildSetRank(0));
                return;
            } else if (pendingExchange) {
                getNetwork().send(PacketBuilder.buildSetRank(0));
                return;
            }
        
	}
    

}

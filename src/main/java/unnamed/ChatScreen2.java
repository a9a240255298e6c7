/*
 * Runs a full-screen chat room with a scrolling, word-wrapped message log and a second mode that
 * adds a side panel listing the room's users. addMessage wraps text to the chat area's width and
 * appends each line and its color index to two parallel vectors under a lock. It keeps at most 200
 * lines, then moves scrollY and recomputes the line range that draw paints. Key handlers
 * (nextMenu, previousMenu, scroll, selectMenuItem) move menuIndex or userIndex and reposition the
 * cursor sprite. Selecting an entry opens a text form, sends a packet through the owner's network
 * or opens a player screen; requestUserList starts a refresh that setUserList ends.
 */
package unnamed;

import game.program.SanJie;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ChatScreen2 extends Sprite3 implements CommandListener
{
	private String title = null;
	private String userName = null;
	
	private MapScene owner;
	
	private Font font;
	private int startY;
	private int lineHeight;
	private final int headerWidth;
	private Rect chatArea;
	private Rect mainArea;
	private Rect bottomBar;
	private Rect sideArea;
	private Rect titleArea;
	private Rect backArea;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	/**
	 * Parallel to messageColors: index i in both vectors describes the same wrapped line, and
	 * addMessage adds and removes them in pairs.
	 */
	private Vector messages;
	private Vector messageColors;
	private Vector userList;
	private int scrollY;
	private int userScrollY;
	private int scrollSpeed;
	private int tick;
	/**
	 * firstVisible..lastVisible is the inclusive range of message lines draw paints;
	 * updateVisibleRange recomputes it, and it is -1..-1 style empty while there are no lines.
	 */
	private int firstVisible;
	private int lastVisible;
	private String currentText;
	private int lineY;
	private int visibleLines;
	private int menuIndex;
	/**
	 * True shows only the first three menu entries; false also draws the user panel and entries 3
	 * and 4.
	 */
	private boolean chatMode;
	private OscillatingSprite cursor;
	/**
	 * Five x,y pairs for the labels 发言, 房间, 退出 (0-2) and 刷新, 返回 (3-4); the cursor is placed
	 * relative to them.
	 */
	private int[][] menuPositions;
	public int userCount;
	private boolean refreshing;
	/**
	 * Static, so every chat screen shares one sequence; each constructor resets it to 0 and
	 * requestUserList sends it and then increments it.
	 */
	private static int refreshCount;
	private int animOffset;
	private Form form;
	private TextField inputField;
	private Command backCommand;
	private Command okCommand;
	private int[] colors;
	private int userColor;
	private int userIndex;
	/**
	 * True when the cursor is on the user list instead of the menu row; scroll and selectMenuItem
	 * then act on userIndex.
	 */
	private boolean userMode;
	/**
	 * Static, so text kept by saveDraft outlives this screen and pre-fills the input field when
	 * its form is built.
	 */
	private static String draftText = "";
	private int pendingCount;
	/**
	 * Monitor guarding messages, messageColors and pendingCount, which addMessage and
	 * selectMenuItem update.
	 */
	private Integer lock;
	
	public ChatScreen2(MapScene listener, String name, String title)
	{
		super(AppState.screenWidth, AppState.screenHeight);
		this.font = Font.getDefaultFont();
		this.startY = 0;
		this.lineHeight = 0;
		this.headerWidth = AppState.screenWidth - 80;
		this.chatArea = null;
		this.mainArea = null;
		this.bottomBar = null;
		this.sideArea = null;
		this.titleArea = null;
		this.backArea = null;
		this.marginLeft = 5;
		this.marginTop = 5;
		this.marginRight = 5;
		this.marginBottom = 5;
		this.messages = new Vector();
		this.messageColors = new Vector();
		this.userList = new Vector();
		this.scrollY = 0;
		this.userScrollY = 0;
		this.scrollSpeed = 0;
		this.tick = 0;
		this.firstVisible = 0;
		this.lastVisible = 0;
		this.currentText = null;
		this.menuIndex = 0;
		this.chatMode = true;
		this.cursor = new OscillatingSprite();
		this.menuPositions = new int[5][2];
		this.userCount = -1;
		this.refreshing = false;
		this.animOffset = 0;
		this.colors = new int[5];
		this.userColor = GraphicsUtil.packColor(230, 252, 255);
		this.userIndex = 0;
		this.userMode = false;
		this.pendingCount = 0;
		this.lock = new Integer(0);
		this.title = title;
		this.owner = listener;
		this.userName = name;
		this.pendingCount = 0;
		// startY is 0, so a line is exactly one font height.
		this.lineHeight = this.startY + this.font.getHeight();
		this.mainArea = new Rect(0, 0, AppState.screenWidth, AppState.screenHeight - 25);
		// chatArea is mainArea inset by 5 px on each side; on a 240x320 screen mainArea is 240x295
		// and chatArea is 230x285 at (5,5).
		this.chatArea = new Rect(this.mainArea.x + this.marginLeft, this.mainArea.y + this.marginTop, this.mainArea.width - this.marginLeft - this.marginRight, this.mainArea.height - this.marginTop - this.marginBottom);
		this.bottomBar = new Rect(0, AppState.screenHeight - 25, AppState.screenWidth, 25);
		this.sideArea = new Rect(AppState.screenWidth - 80, 0, 80, AppState.screenHeight - 25);
		this.titleArea = new Rect(0, 0, this.headerWidth, 50);
		this.backArea = new Rect(AppState.screenWidth - 80, AppState.screenHeight - 25, 80, 25);
		// Whole lines that fit; with a 16 px font and a 285 px area this is 17.
		this.visibleLines = this.chatArea.height / this.lineHeight;
		// All five labels share one y just inside the bottom bar; only x comes from the layout
		// table.
		this.menuPositions[0][0] = LayoutTable.layoutC[0];
		this.menuPositions[0][1] = this.bottomBar.y + 2;
		this.menuPositions[1][0] = LayoutTable.layoutC[1];
		this.menuPositions[1][1] = this.bottomBar.y + 2;
		this.menuPositions[2][0] = LayoutTable.layoutC[2];
		this.menuPositions[2][1] = this.bottomBar.y + 2;
		this.menuPositions[3][0] = LayoutTable.layoutC[3];
		this.menuPositions[3][1] = this.bottomBar.y + 2;
		this.menuPositions[4][0] = LayoutTable.layoutC[4];
		this.menuPositions[4][1] = this.bottomBar.y + 2;
		// Must follow the menuPositions setup, since updateCursor reads the entry at menuIndex.
		this.updateCursor();
		refreshCount = 0;
		this.colors[0] = colorForLevel(0);
		this.colors[1] = colorForLevel(1);
		this.colors[2] = colorForLevel(2);
		this.colors[3] = colorForLevel(3);
		this.colors[4] = colorForLevel(4);
		String welcome = "欢迎进入" + name;
		// Each pass prepends one space and doubles width, so with a 4 px space and config.width
		// 100 the loop runs five times (4, 8, 16, 32, 64).
		if (AppState.displayType == 1 || AppState.displayType == 3) {
			int width = Font.getDefaultFont().stringWidth(" ");
			while (width < AppState.config.width) {
				welcome = " " + welcome;
				width += width;
			}
		}
		// The welcome text uses color index 4, and pendingCount starts equal to the number of
		// lines it wrapped into.
		this.addMessage(welcome, 4);
		this.pendingCount = this.messages.size();
	}
	
	/**
	 * Maps a color index to a packed RGB value, with white for unknown indices; colors[] caches
	 * indices 0-4, so a color passed to addMessage must be 0-4 or draw's array lookup throws.
	 */
	public static final int colorForLevel(int level)
	{
		switch(level)
		{
			case 0:
				return GraphicsUtil.packColor(255, 255, 255);
			case 1:
				return GraphicsUtil.packColor(164, 230, 255);
			case 2:
				return GraphicsUtil.packColor(255, 226, 164);
			case 3:
				return GraphicsUtil.packColor(255, 164, 164);
			case 4:
				return GraphicsUtil.packColor(164, 255, 198);
			default:
				return GraphicsUtil.packColor(255, 255, 255);
		}
	}

	public final void joinRoom()
	{
		// Sends a channel-join packet built from this screen's title.
		owner.getNetwork().send(PacketBuilder.buildChannelJoin(this.title));

	}
	
	public final void saveDraft()
	{
		// Does nothing until showInput has built the form.
		if(this.inputField != null)
			draftText = this.inputField.getString();

	}
	
	private void showInput()
	{
		// The form is built once and reused; the field holds at most 70 characters and starts with
		// draftText.
		if (this.form == null) {
			this.form = new Form(this.userName);
			this.inputField = new TextField("聊天内容(最多70个汉字)", draftText, 70, TextField.ANY);
			this.okCommand = new Command("确定", 1, AppState.previousMode);
			this.backCommand = new Command("返回", 1, AppState.modeCount);
			this.form.append(this.inputField);
			this.form.addCommand(this.okCommand);
			this.form.addCommand(this.backCommand);
			this.form.setCommandListener(this);
		}
		// Set to 7 while the form is shown; commandAction sets it back to 0.
		AppState.retries = 7;
		SanJie.getDisplay().setCurrent(this.form);
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		try
		{
			AppState.retries = 0;
			String text;
			// Only OK with non-blank text sends; the message is echoed locally as
			// "playerName:text" in color 0 and the draft is cleared.
			if (command == this.okCommand && (text = this.inputField.getString()) != null && !text.trim().equals("")) {
				this.owner.getNetwork().send(PacketBuilder.buildChatMessage(text));
				this.addMessage(this.owner.getPreferences().playerName + ":" + text, 0);
				draftText = "";
			}
			// Runs for OK and back alike: the field is emptied and the display returns to the
			// owner's area with setSkipKey(true).
			this.inputField.setString("");
			this.owner.area.setSkipKey(true);
			SanJie.getDisplay().setCurrent(this.owner.area);
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setRowColor(Graphics graphics, int row)
	{
		// Selected row is yellow; rows 0-2 are grey while the user panel shows; all others are
		// white.
		if(row == this.menuIndex)
			graphics.setColor(251, 236, 3);
		else if(!this.chatMode && row <= 2)
			graphics.setColor(150, 150, 150);
		else
			graphics.setColor(255, 255, 255);

		// Applied last so the refresh entry stays grey during a refresh even when selected.
		if(this.refreshing && row == 3)
			graphics.setColor(150, 150, 150);

	}

	private void drawLoadingBar(Graphics graphics)
	{
		int i;
		if(this.refreshing) {
			// The clip width grows 2 px per frame and wraps at five image widths, so with a 10 px
			// image the strip reveals 0..48 px and restarts at animOffset 50.
			graphics.setClip(110, 90, this.animOffset % (GameResources.soundOnImage.getWidth() * 5), 14);
			for(i = 0; i < 5; i++) {
				graphics.drawImage(GameResources.soundOnImage, 110 + i * GameResources.soundOnImage.getWidth(), 90, 20);
			}

			this.animOffset += 2;
		}

	}
	
	public final void draw(Graphics graphics)
	{
		GraphicsUtil.drawFrame(graphics, this.bottomBar);
		GraphicsUtil.drawFrame(graphics, this.mainArea);
		this.owner.setClip(graphics);
		this.setRowColor(graphics, 0);
		graphics.drawString("发言", this.menuPositions[0][0], this.menuPositions[0][1], 20);
		this.setRowColor(graphics, 1);
		graphics.drawString("房间", this.menuPositions[1][0], this.menuPositions[1][1], 20);
		this.setRowColor(graphics, 2);
		graphics.drawString("退出", this.menuPositions[2][0], this.menuPositions[2][1], 20);
		// Message lines are clipped to chatArea so partly scrolled lines are cut at its edges.
		graphics.setClip(this.chatArea.x, this.chatArea.y, this.chatArea.width, this.chatArea.height);

		int i;
		// Line i is drawn at chatArea.y + i*lineHeight - scrollY; an empty log gives lastVisible
		// -1, so nothing is drawn.
		for(i = this.firstVisible; i <= this.lastVisible; i++) {
			this.lineY = this.chatArea.y + i * this.lineHeight - this.scrollY;
			graphics.setColor(this.colors[((Integer) this.messageColors.elementAt(i)).intValue()]);
			this.currentText = (String) this.messages.elementAt(i);
			graphics.drawString(this.currentText, this.chatArea.x, this.lineY, 20);
		}

		if(!this.chatMode) {
			GraphicsUtil.drawFrame(graphics, this.sideArea);
			GraphicsUtil.drawFrame(graphics, this.backArea);
			this.setRowColor(graphics, 3);
			graphics.drawString("刷新", this.menuPositions[3][0], this.menuPositions[3][1], 20);
			this.setRowColor(graphics, 4);
			graphics.drawString("返回", this.menuPositions[4][0], this.menuPositions[4][1], 20);
			GraphicsUtil.drawFrame(graphics, this.titleArea);
			graphics.setColor(this.colors[4]);
			graphics.drawString(this.userName, this.titleArea.x + 5, this.titleArea.y + 5, 20);
			// The count stays blank until setUserList sets a positive value; it starts at -1.
			graphics.drawString("人数:" + (this.userCount > 0 ? String.valueOf(this.userCount) : ""), this.titleArea.x + 5, this.titleArea.y + 25, 20);
			graphics.setClip(this.sideArea.x, this.chatArea.y, this.sideArea.width, this.chatArea.height);

			// Rows above the panel are skipped, and the loop stops at the first row below it.
			for(i = 0; i < this.userList.size(); i++) {
				this.lineY = this.chatArea.y + i * this.lineHeight - this.userScrollY;
				if(this.lineY > this.chatArea.y - this.lineHeight && this.lineY < this.chatArea.y + this.chatArea.height) {
					if(this.userIndex == i && this.userMode) {
						if(this.userMode)
							graphics.setColor(251, 236, 3);
					} else
						graphics.setColor(this.userColor);

					this.currentText = (String) this.userList.elementAt(i);
					graphics.drawString(this.currentText, this.sideArea.x + 5, this.lineY, 20);
				} else if(this.lineY >= this.chatArea.y + this.chatArea.height)
					break;
			}

			this.drawLoadingBar(graphics);
		}

		// The cursor is shown only while the owner is the area's current screen.
		if(this.owner == this.owner.area.currentScreen)
			this.cursor.draw(graphics);

	}
	
	public final void showUserList()
	{
		this.chatMode = false;
		// Puts the cursor on 返回 so the next select returns to the chat view.
		this.menuIndex = 4;
		this.updateCursor();
	}
	
	public final void showChatList()
	{
		this.chatMode = true;
		this.menuIndex = 1;
		this.updateCursor();
	}

	public final void requestUserList()
	{
		// Repeat requests are ignored until setUserList clears refreshing.
		if(!this.refreshing) {
			this.refreshing = true;
			this.animOffset = 0;
			this.owner.getNetwork().send(PacketBuilder.buildRequestAck(refreshCount++));
		}

	}
	
	public final void selectMenuItem()
	{
		// In user mode the selected name opens a PlayerScreen, given a valid index; otherwise the
		// menu entry decides.
		if(this.userMode)
			if(this.userList.size() > 0 && this.userIndex < this.userList.size())
				this.owner.area.replaceScreen(new PlayerScreen(310, (String) this.userList.elementAt(this.userIndex)));
			else;
		else
			switch(this.menuIndex) {
				case 0:
					this.showInput();
					break;
				case 1:
					this.showUserList();
					break;
				case 2:
					this.owner.getNetwork().send(PacketBuilder.buildLeaveRoom());
					this.owner.onShow();
					this.owner.completeCommand();
					// For the public chat, pendingCount is reset to the current line count when
					// leaving.
					if(this == this.owner.publicChat)
						synchronized (this.lock) {
							this.pendingCount = this.messages.size();
						}

					return;
				case 3:
					this.requestUserList();
					break;
				case 4:
					this.showChatList();
			}
	}
	
	public final void scroll(int direction)
	{
		if(this.chatMode) {
			// 连续滚动时逐渐加速
			this.scrollSpeed += 3;
			this.scrollSpeed = Math.min(this.scrollSpeed, this.lineHeight * 2);
			this.scrollY += direction + this.scrollSpeed * (direction < 0 ? -1 : 1);
		} else if(this.userMode) {
			// The user list moves one row per call, clamped to the list bounds.
			this.userIndex += direction < 0 ? -1 : 1;
			if(this.userIndex < 0)
				this.userIndex = 0;
			else if(this.userIndex >= this.userList.size())
				this.userIndex = this.userList.size() - 1;
		}

		// Runs in every mode, so it can also shift userScrollY to keep the selection visible.
		this.clampScroll();
		if(this.chatMode)
			this.updateVisibleRange();

		if(this.userMode)
			this.updateCursor();

		++this.tick;
	}
	
	private void clampScroll()
	{
		if(this.chatMode) {
			// With 30 lines of 16 px and a 285 px area, scrollY is pinned to at most 480 - 285 =
			// 195 so the last line sits at the bottom.
			this.scrollY = Math.max(0, this.scrollY);
			if(this.messages.size() < this.visibleLines) {
				this.scrollY = 0;
			} else if(this.messages.size() * this.lineHeight - this.scrollY < this.chatArea.height)
				this.scrollY = this.messages.size() * this.lineHeight - this.chatArea.height;
		} else {
			this.userScrollY = Math.max(0, this.userScrollY);
			// The user panel scrolls by one line at a time, matching the one-row moves of
			// userIndex.
			if(this.userIndex * this.lineHeight - this.userScrollY < 0)
				this.userScrollY -= this.lineHeight;
			else if(this.userIndex * this.lineHeight - this.userScrollY > this.chatArea.height - this.lineHeight)
				this.userScrollY += this.lineHeight;
		}

	}
	
	private void updateVisibleRange()
	{
		// One line earlier so a partly visible top line is drawn; at scrollY 195 and lineHeight 16
		// this gives 11, and lastVisible (195+285)/16 = 30 is capped to size-1.
		this.firstVisible = this.scrollY / this.lineHeight - 1;
		this.firstVisible = Math.max(0, this.firstVisible);
		this.lastVisible = (this.scrollY + this.chatArea.height) / this.lineHeight;
		this.lastVisible = Math.min(this.messages.size() - 1, this.lastVisible);
	}
	
	public final void resetScroll()
	{
		this.scrollSpeed = 0;
		this.tick = 0;
	}
	
	private void updateCursor()
	{
		// The menu cursor sits 16 px left of its label; in user mode it sits at x 85 beside the
		// selected row.
		if(!this.userMode)
			this.cursor.setPosition(this.menuPositions[this.menuIndex][0] - 16,this.menuPositions[this.menuIndex][1] + 3);
		else
			this.cursor.setPosition(85, this.userIndex * this.lineHeight - this.userScrollY + this.chatArea.y + 3);
	}
	
	public final void nextMenu()
	{
		++this.menuIndex;
		// Chat mode wraps over entries 0-2; in list mode stepping past 4 enters user mode, and
		// leaving user mode lands on 4.
		if(this.chatMode) {
			if(this.menuIndex > 2)
				this.menuIndex = 0;
		} else if(this.userMode) {
			this.menuIndex = 4;
			this.userMode = false;
		} else if(this.menuIndex > 4)
			this.userMode = true;

		this.updateCursor();
	}
	
	public final void previousMenu()
	{
		--this.menuIndex;
		// Mirror of nextMenu: below entry 3 enters user mode, and leaving user mode lands on 3.
		if(this.chatMode) {
			if(this.menuIndex < 0)
				this.menuIndex = 2;
		} else if(this.userMode) {
			this.menuIndex = 3;
			this.userMode = false;
		} else if(this.menuIndex < 3)
			this.userMode = true;

		this.updateCursor();
	}
	

	public final void setUserList(String[] users)
	{
		// Always ends the refresh; a null array keeps the old list, count and selection.
		this.refreshing = false;
		if(users != null) {
			this.userList.removeAllElements();

			for(int i = 0; i < users.length; i++) {
				this.userList.addElement(users[i]);
			}

			this.userScrollY = 0;
			this.userIndex = 0;
			this.userCount = users.length;
		}

	}
	
	// 按聊天区宽度把文字折成多行，续行以全角空格开头，最多保留200行
	public final void addMessage(String text, int color)
	{
		// Null text adds nothing and leaves scrolling unchanged.
		if (text == null)
			return;

		// Measured before adding, to choose how scrollY moves afterwards.
		boolean wasFull = this.messages.size() >= this.visibleLines;
		Vector lines = new Vector();
		int start = 0;
		String line = null;
		boolean lineDone = false;

		// Grows the current line one character at a time; a newline ends it without the newline
		// character.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lineDone = true;
				line = text.substring(start, i);
				start = i + 1;
			} else {
				if (lines.size() == 0) {
					line = text.substring(start, i + 1);
				} else {
					// Continuation lines carry a full-width space, counted in the width check.
					line = "　" + text.substring(start, i + 1);
				}

				// On overflow the line ends before this character, and i is decremented so the
				// same character starts the next line.
				if (font.stringWidth(line) > this.chatArea.width) {
					lineDone = true;
					if (lines.size() == 0) {
						line = text.substring(start, i);
					} else {
						line = "　" + text.substring(start, i);
					}

					start = i;
					--i;
				} else if (i == text.length() - 1) {
					lineDone = true;
					if (lines.size() == 0) {
						line = text.substring(start);
					} else {
						line = "　" + text.substring(start);
					}
				}
			}

			if (lineDone && line != null) {
				lineDone = false;
				lines.addElement(line);
			}
		}
		synchronized (this.lock) {
			if (lines.size() > 0) {
				for (int i = 0; i < lines.size(); i++) {
					this.messages.addElement(lines.elementAt(i));
					this.messageColors.addElement(new Integer(color));
				}

				// Drops the oldest lines beyond 200; for the public chat pendingCount shrinks by
				// one per dropped line.
				while (this.messages.size() > 200) {
					this.messages.removeElementAt(0);
					this.messageColors.removeElementAt(0);
					if (this == this.owner.publicChat && this.pendingCount > 0) {
						--this.pendingCount;
					}
				}
			}
		}
		// A full log scrolls by the lines added, keeping the view's distance from the bottom;
		// otherwise scrollY moves by (size - visibleLines) lines, which is negative until the log
		// fills, and clampScroll then raises it to 0.
		if (wasFull) {
			this.scrollY += lines.size() * this.lineHeight;
		} else {
			this.scrollY += (this.messages.size() - this.visibleLines) * this.lineHeight;
		}
		this.clampScroll();
		this.updateVisibleRange();
	}
}

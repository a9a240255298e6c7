package unnamed;

import game.program.SanJie;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The chat menu's mail and shout screens. 501 shouts one line to every player (2010; the server
 * answers everyone with the 2011 banner). 303 lists the letters MessageQueue holds and answers
 * one. 304 writes a letter (600, as PlayerScreen's message form does) and 801 writes one to the
 * friend whose card was just read. While a text form shows, AppState.retries tells
 * SanJie.startApp which screen's saveInputs keeps the text over a pause.
 */
public final class MenuScreen extends ComponentPanel implements CommandListener {
    // Unsent text per screen id, so a form reopened after a pause starts with it.
    private static Hashtable drafts = new Hashtable();
    private static String lastRecipient = "";
    private int id;
    private String target;
    private Form form = null;
    private TextField recipientField = null;
    private TextField textField = null;
    private ItemList letterList = null;
    private DataItem letter = null;
    private PagedText notice = null;

    public MenuScreen(int id) {
        this(id, null);
    }

    public MenuScreen(int id, String target) {
        super(id);
        this.id = id;
        this.target = target;
    }

    public final void update() {
        if (id == 303) {
            MessageQueue inbox = MessageQueue.getInstance();
            if (inbox.size() == 0) {
                showNotice("\u4FE1\u7BB1\u91CC\u6CA1\u6709\u4FE1\u4EF6\u3002");
                return;
            }
            letterList = new ItemList(createCenteredBox(156, 184), new int[]{8, 8, 8, 16}, 10);
            for (int i = 0; i < inbox.size(); i++) {
                DataItem item = inbox.get(i);
                letterList.addItem(item.id, item.title);
                // Letters not yet read stand out in yellow.
                if (!item.visible) letterList.setItemColor(item.id, 0xFFFF00);
            }
            addAndActivate(letterList);
        } else {
            openForm();
        }
    }

    private static String draft(int id) {
        String text = (String) drafts.get(new Integer(id));
        return text == null ? "" : text;
    }

    private void openForm() {
        Command okCommand = new Command("\u786E\u5B9A", 1, AppState.previousMode);
        Command backCommand = new Command("\u8FD4\u56DE", 1, AppState.modeCount);
        if (id == 501) {
            AppState.retries = 8;
            form = new Form("\u558A\u8BDD");
            textField = new TextField("\u5185\u5BB9", draft(id), 60, 0);
        } else if (id == 303) {
            AppState.retries = 2;
            form = new Form(letter.title);
            form.append(new StringItem(null, letter.note));
            textField = new TextField("\u56DE\u590D", draft(id), 60, 0);
        } else {
            // Only 304 is found by startApp; 801's recipient comes from the card it follows.
            if (id == 304) AppState.retries = 1;
            form = new Form("\u5199\u4FE1");
            recipientField = new TextField("\u6536\u4EF6\u4EBA", target != null ? target : lastRecipient, 8, 0);
            form.append(recipientField);
            textField = new TextField("\u5185\u5BB9", draft(id), 60, 0);
        }
        form.append(textField);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        SanJie.getDisplay().setCurrent(form);
    }

    public final void saveInputs() {
        if (recipientField != null) lastRecipient = recipientField.getString().trim();
        if (textField != null) drafts.put(new Integer(id), textField.getString());
    }

    private void showNotice(String text) {
        notice = new PagedText(createCenteredBox(140, 32), true, true, LayoutTable.layoutV);
        notice.setText(text);
        // Code 20 lets handle close the screen, or go back to the letter list.
        notice.eventCode = 20;
        addAndActivate(notice);
    }

    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (command.getLabel().equals("\u786E\u5B9A")) {
                String text = textField.getString();
                String recipient = id == 303 ? letter.title : recipientField == null ? null : recipientField.getString().trim();
                // A blank text, or a letter with no recipient, sends nothing and keeps the form.
                if (text.trim().length() == 0 || (recipient != null && recipient.length() == 0)) {
                    return;
                }
                // The form is being left, so a later pause must not save it again.
                AppState.retries = 0;
                int[] cell = getPreferences().getPosition();
                if (id == 501) {
                    getNetwork().send(PacketBuilder.buildGuildInvite(text, cell[0], cell[1]));
                } else {
                    getNetwork().send(PacketBuilder.buildLetter(recipient, text, cell[0], cell[1]));
                    lastRecipient = "";
                }
                drafts.remove(new Integer(id));
                showNotice(id == 501 ? "\u558A\u8BDD\u5DF2\u53D1\u51FA\u3002" : "\u4FE1\u606F\u5DF2\u53D1\u51FA\u3002");
            } else {
                AppState.retries = 0;
                saveInputs();
                // Back from a letter returns to the list; from any other form it closes the screen.
                if (id != 303) area.removeScreen(this, true);
            }
            textField = null;
            recipientField = null;
            area.setSkipKey(true);
            SanJie.getDisplay().setCurrent(area);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The friend screen that opened 801 stopped drawing while it was covered.
    public final void reset() {
        if (id == 801 && area.findScreenById(800) != null) area.findScreenById(800).enabled = true;
    }

    public final void handle(Message message) {
        try {
            switch (message.code) {
                case 11:
                    // Opening a letter marks it read.
                    letter = MessageQueue.getInstance().take(letterList.getSelectedId());
                    if (letter != null) {
                        letterList.setItemColor(letter.id, 0xFFFFFF);
                        openForm();
                    }
                    break;
                case 20:
                    removeChild(notice);
                    if (letterList != null) {
                        activateChild(letterList);
                    } else {
                        area.removeScreen(this, true);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

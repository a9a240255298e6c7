/*
 * Shows a full-screen message and then goes back to login, opening an optional link on the way.
 * update maps a few known error codes to readable text and picks a dialog layout by length. The
 * dialog's event code 10, or key 6, switches to LoginScreen2 and calls openUrl. An open network
 * connection is closed on the next input pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScene extends ComponentPanel {

    private String text							= null;
    private PagedText dialog            		= null;
    private String url                   		= null;

    public MessageScene(String text) {
        super(1);
        this.text = text;
    }

    public MessageScene(String text, String url) {
        super(1);
        this.text = text;
        this.url  = url;
    }

    public final void onPacket(Label label)
    {
    }

    public final void update() {
        // Text that is not one of these codes is shown unchanged.
        if (text.equals("ex2")) {
            text = "找不到指定地图。";
        } else if (text.equals("ex1")) {
            text = "场景数据装载失败。";
        } else if (text.equals("SOCKET_TIMEOUT")) {
            text = "网络连接超时,请重新登录。";
        } else if (text.equals("SOCKET_ABNORMITY")) {
            text = "网络连接中断,请重新登录。";
        } else if (text.equals("PACKAGE_ILLEGIMATE")) {
            text = "网络传输错误,请重新登录。";
        }
        // Texts under 24 characters use layoutA and longer ones use layoutB, both filling the
        // whole area.
        if (text.length() < 24) {
            dialog = new PagedText(new Rect(0, 0, area.getWidth(), area.getHeight()), true, true, LayoutTable.layoutA);
        } else {
            dialog = new PagedText(new Rect(0, 0, area.getWidth(), area.getHeight()), true, true, LayoutTable.layoutB);
        }
        dialog.setText(text);
        // Code 10 matches the case in handle that returns to login.
        dialog.eventCode = 10;
        addAndActivate(dialog);
    }

    public final void handleInput(boolean[] keys, Graphics g)
    {
        // A connection still open while this message is shown (a 3003/3006 reply) is closed.
        if (getNetwork().isConnected()) {
            getNetwork().close();
        }
        super.handleInput(keys, g);
    }

    public final boolean handleInput(boolean[] keys)
    {
        // Key 6 returns to the login screen (the switch empties the screen list), and only then
        // opens the link.
        if (keys[6]) {
            dismissRequested = true;
            area.requestSwitch(new LoginScreen2());
            openUrl();
            return true;
        }
        return false;
    }

    public final void reset()
    {
    }

    public final void handle(Message message) {
        if (message.code == 10) {
            area.requestSwitch(new LoginScreen2());
            openUrl();
        }
    }

    public final void openUrl() {
        // A null or blank link is skipped. platformRequest is the MIDlet call that hands the link
        // to the device, and any exception it throws is ignored.
        if(url!=null && !url.trim().equals("")) {
            try {
                area.midlet.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }
}

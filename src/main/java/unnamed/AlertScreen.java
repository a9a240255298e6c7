package unnamed;

/**
 * The one-shot mailbox notices MapScene opens from the MessageQueue flags: 1000 for dirty (new
 * mail), 1001 for busy, 1002 for full. Confirm or back closes it.
 */
public final class AlertScreen extends ComponentPanel {
    private PagedText notice = null;

    public AlertScreen(int id) {
        super(id);
    }

    public final void update() {
        String text = null;
        switch(this.flags) {
        case 1000:
            text = "你收到了新的信件,请到收信中查看。";
            break;
        case 1001:
            text = "信件服务繁忙,请稍后再试。";
            break;
        case 1002:
            // MessageQueue keeps at most 30 letters and drops the oldest first.
            text = "信箱已满,最早的信件将被删除。";
            break;
        default:
            break;
        }

        this.notice = new PagedText(this.createCenteredBox(140, 80), true, true);
        this.notice.setText(text);
        this.notice.eventCode = 10;
        this.addAndActivate(this.notice);
    }

    public final void handle(Message message) {
        // 10 is the last page confirmed, 13 is cancel.
        if(message.code == 10 || message.code == 13) {
            this.area.removeScreen(this, true);
        }
    }
}

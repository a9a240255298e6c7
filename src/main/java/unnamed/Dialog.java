package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A text box shown over the map. The Rect forms are plain notices (help, about, a server notice,
 * a failed map download). The MapScene forms are opened by the script commands "echo" and
 * "choice", which left themselves in owner.pendingCommand; closing the dialog, by any path, runs
 * reset, and reset completes that command so the rest of the NPC's script runs.
 */
public final class Dialog extends ComponentPanel {
    private MapScene owner = null;
    private Rect box = null;
    private String speaker = null;
    private String text = null;
    private String options = null;
    private int count = 0;
    private boolean reveal = false;
    private PagedText page = null;
    private ItemList choices = null;

    public Dialog(Rect box, String text) {
        this(box, text, false);
    }

    /**
     * reveal set shows each page character by character (PagedText mode 0) instead of at once.
     */
    public Dialog(Rect box, String text, boolean reveal) {
        super(2);
        this.box = box;
        this.text = text;
        this.reveal = reveal;
    }

    /**
     * "echo": the speaker's name heads the text.
     */
    public Dialog(MapScene owner, String speaker, String text) {
        super(2);
        this.owner = owner;
        this.speaker = speaker;
        this.text = text;
    }

    /**
     * "choice": the question, then a list of count options. The options are separated by '|',
     * because ',' separates the command's arguments and ';' the parts of an NPC's script.
     */
    public Dialog(MapScene owner, String text, String options, int count) {
        super(2);
        this.owner = owner;
        this.text = text;
        this.options = options;
        this.count = count;
    }

    public final void update() {
        if(this.owner == null) {
            this.page = new PagedText(this.box, true, true);
            if(this.reveal) {
                this.page.setMode(0);
            }
            this.page.setText(this.text);
        } else if(this.options == null) {
            // The speech box sits above the soft-key icons at the bottom of the screen.
            this.page = new PagedText(this.createBoxAt(this.area.getHeight() - 100, this.area.getWidth() - 8, 80), true, true);
            this.page.setText(this.speaker + ":\n" + this.text);
        } else {
            String[] items = ByteUtil.split(this.options, '|');
            int width = 0;
            int shown = 0;
            for(int i = 0; i < this.count && i < items.length; i++) {
                width = Math.max(width, Font.getDefaultFont().stringWidth(items[i].trim()));
                ++shown;
            }

            // As for "fight", result starts at 0, so closing without an option leaves 0.
            AppState.scriptResult = 0;
            int listHeight = 16 + shown * (Font.getDefaultFont().getHeight() + 1);
            this.page = new PagedText(this.createBoxAt(4, this.area.getWidth() - 8, 80), true, true);
            this.page.setText(this.text);
            this.choices = new ItemList(this.createBoxAt(88, Math.max(80, width + 32), listHeight), new int[]{8, 8, 8, 16}, 1, 20);
            // Option n has id n, so "if result = 1" tests the first option.
            for(int i = 0; i < shown; i++) {
                this.choices.addItem(i + 1, items[i].trim());
            }

            this.addChild(this.choices);
        }

        this.page.eventCode = 10;
        this.addAndActivate(this.page);
    }

    public final void handle(Message message) {
        try {
            switch(message.code) {
            // The last page was confirmed: a choice goes on to its list, anything else closes.
            case 10:
                if(this.choices != null) {
                    this.deactivateChild(true);
                    this.activateChild(this.choices);
                    break;
                }

                this.area.removeScreen(this, true);
                break;
            case 13:
                this.area.removeScreen(this, true);
                break;
            // An option was confirmed (released).
            case 21:
                AppState.scriptResult = this.choices.getSelectedId();
                this.area.removeScreen(this, true);
                break;
            case 23:
                this.area.removeScreen(this, true);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs whenever the canvas drops this screen.
     */
    public final void reset() {
        if(this.owner != null) {
            this.owner.completeCommand();
        }
    }
}

/*
 * Splits text into pages of lines that fit the inner text window, then draws the current page
 * either at once or revealed frame by frame. setText (or paginate) fills pages from text using the
 * font and tWindow set up in the constructor, so the constructor must run first. draw reads
 * pageIndex, mode and idx to decide what to show, while onKeyRelease ends a reveal, turns pages
 * and sends events to content. render and draw share arrowTick to decide when the arrow sprite is
 * drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A framed text box that wraps text into pages and can reveal each page gradually. Mode 0 reveals
 * characters, mode 2 reveals whole lines, and mode 1 or any other value shows the page at once.
 * idx is the reveal progress, with -1 meaning done. Events go to content at eventCode + 0
 * (finished), + 1 (page turned) and + 3 (cancel).
 */
public final class PagedText extends Panel {

    private String text = null;
    private Font f = null;
    public int pageIndex = 0;
    
    /**
     * Each element is one page as a String[] of already wrapped lines, built only by paginate.
     */
    private ObjectList pages = new ObjectList();
    private String[] curLines = null;
    /**
     * Extra pixels between lines, added to the font height; no code in this class assigns it, so
     * it stays 0.
     */
    private int offsetY = 0;
    /**
     * scroll is how many characters mode 0 adds per step, and speed is the number of draw calls
     * per step; speed must not be 0, because draw takes passed % speed.
     */
    public int scroll = 1;
    public int speed = 1;
    
    private int mode = 1;
    private int idx = -1;
    public int eventCode = -10;
    
    private boolean focus = true;
    /**
     * Counts draw calls and drives both reveal timing and nothing else here.
     */
    private long passed;
    
    private int rt = 255, gt = 255, bt = 255;

    private boolean useDialogFont = true;
    private boolean showArrow = false;
    private Rect tWindow = null;
    /**
     * render sets this, and draw clears it after drawing the arrow once while the panel is active,
     * so the arrow shows only on frames that follow a render.
     */
    private boolean arrowTick = false;
    private OscillatingSprite arrow = null;

    public PagedText(final Rect bounds, final boolean systemDialogFont, final boolean showArrow) {
        this(bounds, systemDialogFont, showArrow, null);
    }

    public PagedText(final Rect bounds, final boolean systemDialogFont, final boolean showArrow, final int[] padding) {
        super(bounds);

        // initialize
        this.f = Font.getDefaultFont();
        this.useDialogFont = systemDialogFont;
        this.showArrow = showArrow;
        if(showArrow) {
            this.arrow = new OscillatingSprite(3);
            this.arrow.setPosition(bounds.x + bounds.width - 20, bounds.y + bounds.height - 21);
        }
        this.arrowTick = showArrow;

        // set text window padding
        int[] pad = padding;
        // Caller padding is used as given, in the order top, right, bottom, left. The default adds
        // 14 pixels at the bottom when the arrow is shown, so text rows stop above it.
        if(pad == null) {
            if(this.useDialogFont) {
                pad = new int[] {6, 6, 6, 6};
            } else {
                pad = new int[] {0, 0, 0, 0};
            }
            if(showArrow) {
                pad[2] += 14;
            }
        }

        // compute text window
        this.tWindow = new Rect(bounds.x + pad[3], bounds.y + pad[0], bounds.width - pad[3] - pad[1], bounds.height - pad[0] - pad[2]);

        // default scrolling settings
        this.reset();
    }

    /**
     * Switching to a different mode restarts the reveal at 0, and mode 1 always ends it at -1;
     * setting the same non-1 mode again keeps the current progress.
     */
    public final void setMode(final int mode) {
        if(mode != this.mode) {
            this.idx = 0;
        }
        if(mode == 1) {
            this.idx = -1;
        }

        // set mode
        this.mode = mode;
    }

    public final int getPageCount() {
        return this.pages.size;
    }

    public final void nextPage() {
        // Does nothing on the last page, and otherwise restarts the reveal for the new page.
        if(this.pageIndex < (this.pages.size - 1)) {
            this.pageIndex++;
            
            this.idx = this.mode == 1 ? -1 : 0;
        }
    }

    public final void setTextColor(final int r, final int g, final int b) {
        this.rt = r;
        this.gt = g;
        this.bt = b;
    }

    public final void reset() {
        this.speed = 1;
        this.scroll = 1;
        this.setMode(1);
    }

    public final void setText(final String text) {
        // A null argument keeps the previous text and pages unchanged.
        if(text == null) {
            return;
        }
        this.pages.clear();
        this.text = text;
        this.paginate();
    }

    /**
     * Grows a line from pos one character at a time. A newline ends the line without the newline
     * itself. A character that pushes the width past tWindow.width ends the line before it.
     * Example: font height 15, offsetY 0 and window height 40 give (0 + 15) * 3 > 40 on the third
     * line, so each page holds 2 lines.
     */
    public final void paginate() {
        this.pageIndex = 0;
        
        // perform pagination
        final Vector pLines = new Vector();
        String string = null;
        int pos = 0, numLines = 0;
        boolean go = false;
        char c;
        String line;
        String[] lines;
        
        for(int i = 0; i < this.text.length(); i++) {
            c = this.text.charAt(i);
            
            if(c == '\n') {
                go = true;
                string = this.text.substring(pos, i);
                pos = i + 1;
            } else {
                line = this.text.substring(pos, i + 1);
                
                if(this.f.stringWidth(line) > this.tWindow.width) {
                    go = true;
                    string = this.text.substring(pos, i);
                    pos = i;
                    // Steps back so the loop's i++ revisits the overflowing character as the first
                    // one of the next line.
                    i--;
                } else {
                    // The final character flushes whatever is left from pos as the last line.
                    if(i == this.text.length() - 1) {
                        // last line
                        go = true;
                        string = this.text.substring(pos);
                    }
                }
            }
            
            if(go && string != null) {
                go = false;
                numLines++;
                
                // The line that overflows the page starts the next page rather than being dropped.
                if((this.offsetY + this.f.getHeight()) * numLines > this.tWindow.height) {
                    // page full
                    lines = new String[pLines.size()];
                    
                    for(int j = 0; j < lines.length; j++) {
                        lines[j] = (String) pLines.elementAt(j);
                    }
                    
                    // add page
                    this.pages.add(lines);
                    
                    // replenish vector
                    numLines = 0;
                    pLines.removeAllElements();
                    
                    // insert string into new vector
                    pLines.addElement(string);
                    numLines++;
                } else {
                    pLines.addElement(string);
                }
            }
        }
        
        // Leftover lines form the last page; empty text yields no pages, which draw then skips.
        if(pLines.size() > 0) {
            lines = new String[pLines.size()];
            for(int i = 0; i < lines.length; i++) {
                lines[i] = (String) pLines.elementAt(i);
            }
            
            // add page
            this.pages.add(lines);
        }
    }

    public final void draw(final Graphics g) {
        this.passed++;
        
        if(this.useDialogFont) {
            GraphicsUtil.drawFrame(g, this.config);
        }
        if(this.showArrow && this.arrowTick) {
            this.arrow.draw(g);
            if(this.active) {
                this.arrowTick = false;
            }
        }
        // Covers the case where no text has been set yet or the text produced no pages.
        if(this.config == null || this.tWindow == null || this.text == null || this.pages.size == 0) {
            return;
        }
        g.setColor(this.rt, this.gt, this.bt);
        
        this.curLines = (String[]) this.pages.get(this.pageIndex);
        // idx counts revealed characters across the page, and lPos is the running total of line
        // lengths. Example: lines "abc" and "de" with idx 4 draw "abc" in full, then
        // "de".substring(0, 2 - (5 - 4)), which is "d".
        if(this.mode == 0 && this.idx >= 0) {
            if((this.passed % this.speed) == 0L) {
                this.idx += this.scroll;
            }
            // With idx still 0, nothing is drawn this frame.
            if(this.idx > 0) {
                int lPos = 0;
                
                for(int i = 0; i < this.curLines.length; i++) {
                    lPos += this.curLines[i].length();
                    
                    if(this.idx >= lPos) {
                        // draw entire line
                        if(this.useDialogFont) {
                            g.drawString(this.curLines[i], this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()), Graphics.TOP | Graphics.LEFT);
                        } else {
                            GraphicsUtil.drawText(g, this.curLines[i], this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()));
                        }
                        // After the last line is fully shown, idx becomes -1, so later frames draw
                        // the whole page in the plain branch.
                        if(i == this.curLines.length - 1) {
                            // no further scrolling
                            this.idx = -1;
                        }
                    } else {
                        // draw partially
                        if(this.useDialogFont) {
                            g.drawString(this.curLines[i].substring(0, this.curLines[i].length() - (lPos - this.idx)), this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()), Graphics.TOP | Graphics.LEFT);
                        } else {
                            GraphicsUtil.drawText(g, this.curLines[i].substring(0, this.curLines[i].length() - (lPos - this.idx)), this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()));
                        }
                        break;
                    }
                }
                return;
            }
        } else if(this.mode == 2 && this.idx >= 0) {
            // Here idx counts whole lines shown, growing by one per step until it reaches the line
            // count.
            if((this.passed % this.speed) == 0L) {
                this.idx++;
            }
            for(int i = 0; i < this.idx; i++) {
                if(this.useDialogFont) {
                    g.drawString(this.curLines[i], this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()), Graphics.TOP | Graphics.LEFT);
                } else {
                    GraphicsUtil.drawText(g, this.curLines[i], this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()));
                }
            }
            if(this.idx >= this.curLines.length) {
                // no further scrolling
                this.idx = -1;
                return;
            }
        } else {
            /*
             * Scrolling is disabled; the paginated text simply 
             * gets drawn.
             */
            this.idx = -1;
            for(int i = 0; i < this.curLines.length; i++) {
                if(this.useDialogFont) {
                    g.drawString(this.curLines[i], this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()), Graphics.TOP | Graphics.LEFT);
                } else {
                    GraphicsUtil.drawText(g, this.curLines[i], this.tWindow.x, this.tWindow.y + i * (this.offsetY + this.f.getHeight()));
                }
            }
        }
    }

    public final boolean isFinished() {
        return false;
    }

    public final boolean isDone() {
        return false;
    }

    /**
     * Key presses are ignored; this panel acts only on release.
     */
    public final void onKey(final int key) {
    }

    public final void onKeyRelease(final int key) {
        if(!this.focus) {
            return;
        }
        boolean[] mKeys = content.area.keyStates;
        // Keys 5 and 4 confirm. With the arrow shown, a confirm during a reveal only completes it,
        // and a later confirm turns the page or, on the last page, reports finished. Without the
        // arrow, every confirm reports finished at once.
        if(mKeys[5] || mKeys[4]) {
            if(this.showArrow) {
                if(this.idx == -1) {
                    if(this.pageIndex < (this.pages.size - 1)) {
                        // The page-turned event is sent before nextPage, so the handler still sees
                        // the old pageIndex.
                        content.handle(new Message(this.eventCode + 1, 0, this));
                        this.nextPage();
                    } else {
                        content.handle(new Message(this.eventCode + 0, 0, this));
                    }
                } else {
                    // stop scrolling
                    this.idx = -1;
                }
            } else {
                content.handle(new Message(this.eventCode + 0, 0, this));
            }
        }
        // Cancel is checked separately, so one release can send both a confirm event and a cancel
        // event.
        if(mKeys[6]) {
            content.handle(new Message(this.eventCode + 3, 0, this));
        }
    }

    /**
     * Requests the arrow for the next draw.
     */
    public final void render(final boolean[] mKeys, final Graphics g) {
        this.arrowTick = true;
    }

}

/*
 * Static drawing helpers for MIDP Graphics, plus a decoder for tagged records. The text, frame and
 * bar routines set their own clip before drawing. The exception is drawInsetFrame, which paints
 * under whatever clip the caller left, so callers should not expect their clip to survive a call.
 * drawFrame and drawInsetFrame share the same black fill and three inset color bands, and
 * drawFrame adds corner images from GameResources and an outer black line. parseRecord builds a
 * Card from a byte array one tagged field at a time, and the two unmask methods apply a
 * complement-and-XOR with AppState.timeout that undoes itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {

    /**
     * Resets the clip to the whole screen, then stamps the text one pixel left, right, up and down
     * in outlineColor before drawing it once at (x, y) in textColor. The last draw sits on top, so
     * the four offsets form a one-pixel outline; diagonal neighbours are not covered.
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Passes outline color 0 and text color -1. setColor(int) uses only the low 24 bits, so this
     * gives white text with a black outline.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y) {
        drawOutlinedText(graphics, text, x, y, 0, -1);
    }

    /**
     * Forces alpha to 0xFF and masks each component to its low 8 bits, so out-of-range input wraps
     * instead of spilling into a neighbouring byte: r=300 becomes 300 & 0xFF = 44 in the red byte.
     */
    public static final int packColor(int r, int g, int b) {
        return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Draws a layered bordered panel where each later layer overwrites pixels of the earlier ones,
     * so the order of the steps decides the final look.
     */
    public static final void drawFrame(Graphics graphics, Rect rect) {

        // The clip sits one pixel inside the rect, so the black fill covers only the interior and
        // the outermost pixel ring stays free for the final outline.
        graphics.setClip(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);

        // Three one-pixel bands follow, each one step further in (offset 1, then 2, then 3 from
        // every edge) and each in its own color. For a rect 20 wide, the first horizontal band
        // runs from x+1 to x+18.
        graphics.setColor(0xFF, 0xBE, 0x31);
        graphics.drawLine(rect.x + 1, rect.y + 1, rect.x + rect.width - 2, rect.y + 1);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 2, rect.x + rect.width - 2, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + rect.width - 2, rect.y + 1, rect.x + rect.width - 2, rect.y + rect.height - 2);

        graphics.setColor(0xAD, 0x8E, 0x00);
        graphics.drawLine(rect.x + 1, rect.y + 2, rect.x + rect.width - 2, rect.y + 2);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 3, rect.x + rect.width - 2, rect.y + rect.height - 3);
        graphics.drawLine(rect.x + 2, rect.y + 1, rect.x + 2, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + rect.width - 3, rect.y + 1, rect.x + rect.width - 3, rect.y + rect.height - 2);

        graphics.setColor(0x63, 0x30, 0x10);
        graphics.drawLine(rect.x + 1, rect.y + 3, rect.x + rect.width - 2, rect.y + 3);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 4, rect.x + rect.width - 2, rect.y + rect.height - 4);
        graphics.drawLine(rect.x + 3, rect.y + 1, rect.x + 3, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + rect.width - 4, rect.y + 1, rect.x + rect.width - 4, rect.y + rect.height - 2);

        // The clip widens to the full rect so the corner images, anchored to each corner, can
        // reach the edge pixels.
        graphics.setClip(rect.x, rect.y, rect.width, rect.height);

        // The four images are anchored top-left, top-right, bottom-left and bottom-right, so each
        // hugs its own corner whatever the rect size.
        graphics.drawImage(GameResources.barSheet, rect.x, rect.y, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(GameResources.barPartA, rect.x + rect.width, rect.y, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(GameResources.barPartB, rect.x, rect.y + rect.height, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(GameResources.barPartC, rect.x + rect.width, rect.y + rect.height, Graphics.RIGHT | Graphics.BOTTOM);

        // The outline is drawn last so it lies over the corner images; each edge line starts one
        // pixel in from its starting corner.
        graphics.setColor(0, 0, 0);
        graphics.drawLine(rect.x + 1, rect.y, rect.x + rect.width - 1, rect.y);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
        graphics.drawLine(rect.x, rect.y + 1, rect.x, rect.y + rect.height - 1);
        graphics.drawLine(rect.x + rect.width - 1, rect.y + 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
    }

    /**
     * Uses the same black fill and three bands as drawFrame, but with no clip change, no corner
     * images and no outer line, so what shows depends on the clip already in effect.
     */
    public static final void drawInsetFrame(Graphics graphics, Rect rect) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);

        graphics.setColor(0xFF, 0xBE, 0x31);
        graphics.drawLine(rect.x + 1, rect.y + 1, rect.x + rect.width - 2, rect.y + 1);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 2, rect.x + rect.width - 2, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + rect.width - 2, rect.y + 1, rect.x + rect.width - 2, rect.y + rect.height - 2);

        graphics.setColor(0xAD, 0x8E, 0x00);
        graphics.drawLine(rect.x + 1, rect.y + 2, rect.x + rect.width - 2, rect.y + 2);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 3, rect.x + rect.width - 2, rect.y + rect.height - 3);
        graphics.drawLine(rect.x + 2, rect.y + 1, rect.x + 2, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + rect.width - 3, rect.y + 1, rect.x + rect.width - 3, rect.y + rect.height - 2);

        graphics.setColor(0x63, 0x30, 0x10);
        graphics.drawLine(rect.x + 1, rect.y + 3, rect.x + rect.width - 2, rect.y + 3);
        graphics.drawLine(rect.x + 1, rect.y + rect.height - 4, rect.x + rect.width - 2, rect.y + rect.height - 4);
        graphics.drawLine(rect.x + 3, rect.y + 1, rect.x + 3, rect.y + rect.height - 2);
        graphics.drawLine(rect.x + rect.width - 4, rect.y + 1, rect.x + rect.width - 4, rect.y + rect.height - 2);
    }

    /**
     * The fill length is percent * width / 100 in integer math. Width 80 and percent 25 give 20
     * filled pixels, so the filled part spans x to x+20 and the empty part x+20 to x+80.
     */
    public static final void drawProgressBar(Graphics graphics, int x, int y, int width, int percent) {
        int progressWidth = percent * width / 100;
        int progressEnd = progressWidth + x;

        // Each half is tiled with its own image and clipped to its own span, so the last tile is
        // cut at the boundary instead of overlapping the other half. Both clips use soundOnImage's
        // height.
        graphics.setClip(x, y, progressWidth, GameResources.soundOnImage.getHeight());
        for(int dx = x; dx < progressEnd; dx += GameResources.soundOnImage.getWidth()) {
            graphics.drawImage(GameResources.soundOnImage, dx, y, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setClip(progressEnd, y, width + x - progressEnd, GameResources.soundOnImage.getHeight());
        for(int dx = progressEnd; dx < width + x; dx += GameResources.soundOffImage.getWidth()) {
            graphics.drawImage(GameResources.soundOffImage, dx, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Each field is a one-byte tag followed by a byte, a two-byte value or a length-prefixed string
    public static final Card parseRecord(byte[] data) {
        // Fields with no tag in the data keep the Card's initial values. A tag with no case
        // consumes only its own byte, so the next byte is read as a tag.
        Card card = new Card();
        int offset = 0;
        // The loop stops when at most one byte remains, so a lone trailing byte is never taken as
        // a tag. Example: {3, 5, 255, 7} sets cost to 5, then id to 7, and ends at offset 4.
        while(offset < data.length - 1) {
            int tag = ByteUtil.readUnsignedByte(data[offset++]);
            switch(tag) {
                case 0:
                    card.category = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 1:
                    // The length is read with readShort, then that many bytes are read as the
                    // string; offset moves past both.
                    int nameLen = ByteUtil.readShort(data, offset);
                    offset += 2;
                    card.name = ByteUtil.readString(data, offset, nameLen);
                    offset += nameLen;
                    break;
                case 2:
                    int textLen = ByteUtil.readShort(data, offset);
                    offset += 2;
                    card.description = ByteUtil.readString(data, offset, textLen);
                    offset += textLen;
                    break;
                case 3:
                    card.cost = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 4:
                    card.power = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 5:
                    card.defenseBonus = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 6:
                    card.price = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 7:
                    card.element = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 8:
                    card.count = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 9:
                    card.hpRestore = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 10:
                    card.mpRestore = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 11:
                    card.consumable = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 12:
                    card.level = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 13:
                    card.attackBonus = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 14:
                    card.magicBonus = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 15:
                    card.maxHpBonus = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 16:
                    card.maxMpBonus = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 17:
                    card.boostValue = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 18:
                    card.poisonDamage = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 19:
                    card.animId = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 20:
                    card.flags = ByteUtil.readShort(data, offset);
                    offset += 2;
                    break;
                case 21:
                    card.stunChance = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 22:
                    card.stunTurns = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 23:
                    card.poisonChance = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 24:
                    card.breakChance = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                case 25:
                    card.shieldValue = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
                // Tags 26 to 28 carry values that are skipped: two bytes for 26 and one byte each
                // for 27 and 28.
                case 26:
                    offset += 2;
                    break;
                case 27:
                    offset++;
                    break;
                case 28:
                    offset++;
                    break;
                case 255:
                    card.id = ByteUtil.readUnsignedByte(data[offset++]);
                    break;
            }
        }
        return card;
    }

    /**
     * Complements the value, then XORs it with AppState.timeout. Applying it twice returns the
     * input, since ~(~v ^ t) ^ t = v ^ t ^ t = v.
     */
    public static final int unmaskValue(int value) {
        return ~value ^ AppState.timeout;
    }

    /**
     * Computes the same expression as unmaskValue, so both give equal results for the same input
     * and the same AppState.timeout.
     */
    public static final int unmaskValueAlt(int value) {
        return ~value ^ AppState.timeout;
    }
}

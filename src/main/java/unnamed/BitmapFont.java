package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// hold a bitmap of characters for a bitmap font
public final class BitmapFont
{
    // spacing between drawn characters
    public int spacing = 1;
    public int charWidth = 6;
    
    // the image to extract glyphs from
    private Image glyphImage;
    
    // the characters in the image and their x offsets
    private char[] glyphChars;
    /**
     * parallel to glyphChars and ascending; a glyph spans up to the next offset, the last up to
     * the image's right edge. Offsets {0,5,11} on a 16 pixel image give widths 5, 6, 5.
     */
    private int[] glyphOffsets;
    
    //---------------------------------------------------------------------------
    public BitmapFont(Image glyphsImage, char[] chars, int[] offsets)
    {
        glyphImage = glyphsImage;
        glyphChars = chars;
        glyphOffsets = offsets;
    }
    
    //---------------------------------------------------------------------------
    public final int drawText(String text, Graphics g, int xpos, int ypos)
    {
        if(text == null) return 0;
        
        // draw, return width
        int width = 0;
        
        // special case: all space
        if(text.trim().equals(""))
        {
            // blank text is not drawn; with defaults three spaces measure 3 * 7 = 21.
            width = text.length() * (charWidth + spacing);
        }
        else
        {
            for(int i = 0; i < text.length(); i++)
            {
                // unknown characters return 0 and take up no space.
                width += drawChar(text.charAt(i), g, xpos+width, ypos);
            }
        }
        return width;
    }
    
    //---------------------------------------------------------------------------
    public final int drawChar(char a, Graphics g, int x, int y)
    {
        // width of drawn glyph
        int width = 0;
        
        // special case: is blank ?
        if(a == ' ')
        {
            return charWidth + spacing;
        }
        
        // save clip
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        
        // find glyph, draw, return front loc.
        int index = -1;
        // returning here is fine since the clip has not been changed yet.
        if((index = indexOfChar(a)) == -1) return 0;
        
        width = 0;
        
        // if a is last char, width is full image width minus position
        if(index == glyphOffsets.length-1)
        {
            width = glyphImage.getWidth()-glyphOffsets[index];
        }
        else
        {
            width = glyphOffsets[index+1]-glyphOffsets[index];
        }
        
        // clip to width of current glyph only. draw at x, y.
        g.setClip(x, y, width, glyphImage.getHeight());
        
        // the strip is shifted left by the glyph's offset so that glyph lands at x.
        g.drawImage(glyphImage, x-glyphOffsets[index], y, Graphics.LEFT|Graphics.TOP);
        
        // restore clip
        g.setClip(clipx, clipy, clipw, cliph);
        
        // spacing is added after every glyph, the last one included.
        return width + spacing;
    }
    
    //---------------------------------------------------------------------------
    private int indexOfChar(char a)
    {
        for(int i = 0; i < glyphChars.length; i++)
        {
            if(glyphChars[i] == a) return i;
        }
        return -1;
    }
}

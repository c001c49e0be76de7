package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  A font drawn from an image that holds the glyphs of the characters from '!'
  onwards side by side, in character code order. A glyph is drawn by clipping
  to its cell and drawing the whole image shifted under the clip.
*/
public final class BitmapFont
{
   // the image holding all the glyphs
   private final Image fontImage;
                       
   // the height of the font image
   private int glyphHeight;
   
   /**
    * Package-visible; GameCanvas reads it directly to space lines.
    */
   final int lineHeight;    
   final int spaceWidth;
   
   // x offset of each glyph in the image
   private int[] charOffsets;
   
   // width of each glyph, indexed by character code - 33
   private int[] charWidths;
                            
   /**
     @param fontImage the image holding the glyphs
     @param charWidths the width of each glyph, starting with '!'; stored, not copied
     @param spaceWidth the width of a space when rendering text
     @param lineHeight the distance between two lines of text
  */
  public BitmapFont(Image fontImage, int[] charWidths, int spaceWidth, int lineHeight)
  {
    this.fontImage = fontImage;
    this.charWidths = charWidths;
    this.spaceWidth = spaceWidth;
    this.lineHeight = lineHeight;
    glyphHeight     = fontImage.getHeight();

    // fill up the table with the offsets for each character in the image
    charOffsets = new int[charWidths.length];
    // charWidths must hold at least one width. Each cell starts at the sum of the widths before
    // it; widths {3, 5, 4} give offsets {0, 3, 8}.
    charOffsets[0] = 0;
    for(int index = 1; index < charOffsets.length; index++)
      charOffsets[index] = charOffsets[index - 1] + charWidths[index - 1];
  }
      
  /**
    Draws a line of text. Characters that have no glyph are skipped.
   
    @param align 0 centers the text on x, 1 ends it at x, any other value starts it at x
    @return the x-coordinate after the last character drawn
  */          
  public final int drawAligned(Graphics g, String text, int x, int y, int align, boolean isTop)
  {
    int[] clip = {0, 0, 0, 0};
    // Glyphs are centered vertically on the line. An image 12 pixels high with lineHeight 8 draws
    // each glyph 2 pixels above y.
    int heightDiff = (glyphHeight - lineHeight) / 2;
    int width;

    int numChars = text.length();

    // store original clipping
    clip[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();

    // move the start according to the alignment
    if (align == 0)
      x -= measureWidth(text) / 2;
    else if (align == 1)
      x -= measureWidth(text);

    for (int count = 0; count < numChars; ++count)
    {
      char currentChar = text.charAt(count);

      // Space has no glyph and only advances x. Any other character outside '!' to '!' + length -
      // 1 is skipped without advancing.
      if (currentChar == ' ')
        x += spaceWidth;
      // if this is a character with a glyph in the image
      else if (currentChar > 32 && currentChar < charWidths.length + 33)
      {
        width = charWidths[currentChar - 33];
        // reduce the clip area to the character's cell
        g.setClip(x, y - heightDiff, width, glyphHeight); 
        // then draw the whole image, of which only the clipped cell shows
        g.drawImage(fontImage, x - charOffsets[currentChar - 33], y - heightDiff, 
                    Graphics.LEFT | Graphics.TOP);
        
        // advance the drawing coordinate for the next character of this text
        x += width;
      }
    }
    
    // Each glyph narrowed the clip, so the caller's clip is put back.
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
    
    return x;
  }
  
  /**
    Draws a line of text starting at x if alignLeft is true, else centered on x.
  */  
  public final int drawText(Graphics g, String text, int x, int y, boolean alignLeft)
  {
    // Any value but 0 and 1 starts the text at x; -1 is used for left alignment.
    return drawAligned(g, text, x, y, alignLeft ? -1 : 0, false);
  }
  
  public final int getLineHeight()
  {
    return lineHeight;
  }
  
  /**
    Returns the width in pixels that the given text takes when drawn.
  */
  public final int measureWidth(String text)
  {
    int xOffs = 0;
    char currentChar;
    int length = text.length();
    
    // Uses the same skipping rules as drawAligned; if they differed, centered and right-aligned
    // text would be placed wrongly.
    for (int i = 0; i < length; ++i)
    {
      currentChar = text.charAt(i);
      
      if (currentChar == ' ')
        xOffs += spaceWidth;
      else if (currentChar > 32 && currentChar < charWidths.length + 33)
        xOffs += charWidths[currentChar - 33];
    }
    
    return xOffs;
  }
}

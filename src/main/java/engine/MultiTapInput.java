package engine;

import javax.microedition.lcdui.Canvas;

/**
  Single-line text entry with phone-style multi-tap input on the keypad. The
  text is limited to 8 characters and 180 pixels in the given font.
*/
public final class MultiTapInput 
{
  // the entered text, the character being cycled and the characters of each key
  private String text, pending, keyTable[][];

  // time in milliseconds of the last key press
  private long lastKeyTime;

  /**
   * lastKey is a key index from 0 to 11, or -1 after any other key. cycleIndex is the position in
   * that key's characters.
   */
  private int lastKey, cycleIndex, maxLength, charCount, maxWidth;

  // if false, a letter typed after a letter is lowercased
  private boolean capsLocked;

  // font to use when checking if a new typed character fits in the input
  private BitmapFont font;

  /**
    Initializes the input without any text. Only the font is used; the other
    parameters are ignored.
    @param font
           the font used to measure whether a new character fits
  */
  public MultiTapInput(BitmapFont font, int maxWidth, int maxLength, boolean capsLocked)
  {
    // the characters of the keys 0-9, * and #, one after another
    String altChars = " 0.,?!1'@-_():;&/%*#+<=>\"$ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9*#";
    int charIndex = 0, i;
    this.capsLocked = false;
    this.font       = font;
    this.maxWidth   = 180;
    this.maxLength  = 8;
    setText("");

    keyTable = new String[12][];
    
    // The key sizes add up to 62, the length of altChars (2 + 24 + 6 × 4 + 2 × 5 + 2 × 1). The
    // sizes and the string must stay in step.
    for (int key = 0; key < keyTable.length; ++key)
    {
      // the number of characters on this key
      keyTable[key] = new String[key == 0 ? 2 : key == 1 ? 24 : key > 9 ? 1 : key == 7 || key == 9 ? 5 : 4];

      for (i = 0; i < keyTable[key].length; ++i)
      {
        // Takes one character and advances charIndex.
        keyTable[key][i] = altChars.substring(charIndex, charIndex++ + 1);
      }
    }
  }

  /**
    Replaces the entered text.
  */
  public final void setText(String text)
  {
    this.text    = text;
    this.pending = "";

    // charCount must equal the length of the committed text. The pending character isn't counted.
    charCount = text.length();
  }
  
  private void commitPending()
  {
    if (pending.length() > 0)
    {
      text += pending;
      pending = "";
      ++charCount;
      
      cycleIndex = 0;
    }
  }
  
  private void applyCase()
  {
    byte lastChar;
    // Only a letter right after a letter is lowercased. The first letter, and a letter after a
    // space or a digit, stays uppercase.
    if (capsLocked == false && text.length() > 0 && ((lastChar = (byte) text.charAt(text.length() - 1)) >= 'A' && lastChar <= 'Z' || lastChar >= 'a' && lastChar <= 'z'))
    {
      pending = pending.toLowerCase();
    }
  }
  
  public final boolean pressKey(int physKey)
  {
    int keypadKeys[] = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};
    int keyIndex = -1;
    long now = System.currentTimeMillis();

    switch (physKey)
    {
      // right: add a space, or commit the pending character
      case -83:
      {
        // The space is committed at once. If a character is pending, right commits it instead of
        // adding a space.
        if (pending.length() == 0 && font.measureWidth(text + " ") < maxWidth)
        {
          text += " ";
          ++charCount;
        }
        else
        {
          commitPending();
        }

        break;
      }

      // left: delete the last character, or drop the pending one
      case -80:
      {
        if (charCount > 0 && pending.length() == 0)
        {
          --charCount;

          // With a character pending, left drops only that character.
          text = text.substring(0, charCount);
        }

        pending = "";

        break;
      }

      // find which keypad key was pressed, if any
      default:
      {
        // keyIndex stops at the matching index from 0 to 11, or at 12 if no keypad key matched.
        while (++keyIndex != 12)
        {
          if (keypadKeys[keyIndex] == physKey)
          {
            break;
          }
        }

        if (keyIndex == 12)
        {
          keyIndex = -1;
        }

        break;
      }
    }

    if (keyIndex != -1)
    {
      // the same key pressed again within 800 milliseconds cycles through its characters
      if (lastKey == keyIndex && now - lastKeyTime <= 800)
      {
        // On key 2, presses within 800 milliseconds go A, B, C, then 2, then back to A.
        cycleIndex = ++cycleIndex % keyTable[keyIndex].length;
        pending = keyTable[keyIndex][cycleIndex];

        applyCase();

        // don't let the input line overflow
        if (font.measureWidth(text + pending) > maxWidth)
        {
          // A character that doesn't fit is dropped; the next press cycles on from cycleIndex.
          pending = "";
        }
      }
      else
      {
        commitPending();

        // -1 means no limit. The check allows up to maxLength committed characters.
        if ((charCount < maxLength || maxLength == -1))
        {
          cycleIndex = 0;
          pending = keyTable[keyIndex][cycleIndex];

          if (font.measureWidth(text + pending) > maxWidth)
          {
            pending = "";
          }
          else
          {
            applyCase();
          }
        }
      }
    }
    
    // Any other key, including left and right, makes the next keypad press start a new character.
    lastKey      = keyIndex;
    lastKeyTime  = now;

    return true;
  }
  
  /**
    Returns the entered text including the pending character.
  */
  public final String getText()
  {
    return text + pending;
  }
}

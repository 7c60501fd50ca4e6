/*
 * Edits two lines of text, such as a key and a value, in fixed 256-character buffers, using
 * phone-keypad multi-tap input. It draws both lines with a caret, grey hints, an optional wrapped
 * label and a popup of the tapped key's characters. press copies the selected line's buffer,
 * caret, scroll shift, key map and case into the active fields, and key handling and deleteChar
 * edit those. release, switchBuffer and the UP/DOWN game actions copy the active fields back
 * before changing lines. Repeated taps of one key cycle through its map row and replace the last
 * character; another key, a cursor move, or notifyChanged more than 1000 ms after the last key
 * commits the tap. openTextBox hands editing to a TextBox, whose OK or Cancel commandAction
 * records under a lock and notifyChanged applies later.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class EditItem extends Widget implements Refreshable, CommandListener {

  // index of the key map row being tapped, or -1 when no key is pending
  private int pendingKey = -1, lastKey = -1;

  /**
   * Rows 0 to 9 belong to keys 0 to 9, row 10 to * and row 11 to #. Each tap of a key moves one
   * entry along its row and wraps to the start. Entry 3 of rows 10 and 11 is never typed: reaching
   * it deletes the character typed before it, and committing there toggles the case.
   */
  private char lowerKeyMap[][] = { { ' ', '+', '0', '/' },
                                     { '.', ',', '-', '1', '?', '!', '@', ':', ';', '/', '(', ')' },
                                     { 'a', 'b', 'c', '2', 'å', 'æ',
                                       'ä', 'à', 'á', 'â', 'ã', 'ç' },
                                     { 'd', 'e', 'f', '3', 'é', 'è',
                                       'ë', 'ê' },
                                     { 'g', 'h', 'i', '4', 'î', 'ï',
                                       'ì', 'í' },
                                     { 'j', 'k', 'l', '5' },
                                     { 'm', 'n', 'o', '6', 'ø', 'ö',
                                       'ô', 'ò', 'ó', 'õ', 'ñ' },
                                     { 'p', 'q', 'r', 's', '7', 'ß' },
                                     { 't', 'u', 'v', '8', 'ü', 'ù',
                                       'û', 'ú' },
                                     { 'w', 'x', 'y', 'z', '9', 'ý' },
                                     { ' ', '+', '*', 'a' },
                                     { ' ', '+', '#', 'a' } };
  /**
   * Same row layout as lowerKeyMap, used while upperCase is set; row lengths may differ, e.g. row
   * 7 has five entries here against six in the lower map.
   */
  private char upperKeyMap[][] = {   { ' ', '+', '0', '/' },
                                     { '.', ',', '-', '1', '?', '!', '@', ':', ';', '/', '(', ')' },
                                     { 'A', 'B', 'C', '2', 'Å', 'Æ',
                                       'Ä', 'À', 'Á', 'Â', 'Ã', 'Ç' },
                                     { 'D', 'E', 'F', '3', 'É', 'È',
                                       'Ë', 'Ê' },
                                     { 'G', 'H', 'I', '4', 'Î', 'Ï',
                                       'Í', 'Ì' },
                                     { 'J', 'K', 'L', '5' },
                                     { 'M', 'N', 'O', '6', 'Ø', 'Ö',
                                       'Ô', 'Ò', 'Ó', 'Õ', 'Ñ' },
                                     { 'P', 'Q', 'R', 'S', '7' },
                                     { 'T', 'U', 'V', '8', 'Ü', 'Ù',
                                       'Û', 'Ú' },
                                     { 'W', 'X', 'Y', 'Z', '9', 'Ý' },
                                     { ' ', '+', '*', 'a' },
                                     { ' ', '+', '#', 'a' } };
  /**
   * currentKeyMap belongs to the active line, while firstMap and secondMap keep each line's map
   * while that line is inactive.
   */
  private char currentKeyMap[][] = lowerKeyMap;
  private char firstMap[][] = lowerKeyMap;
  private char secondMap[][] = lowerKeyMap;
  /**
   * tapIndex is the entry of the pending row shown last, -1 when no tap is running; tapChar is the
   * character written by the latest tap.
   */
  private int tapIndex = -1;
  private char tapChar;
  /**
   * Both dialog commands are created fresh in openTextBox, and notifyChanged tells them apart by
   * identity against lastCommand.
   */
  private Command cancelCommand, okCommand, lastCommand;
  private TextBox dialog;
  /**
   * Guards commandPending and lastCommand, which commandAction writes and notifyChanged reads and
   * clears.
   */
  private final Object lock = new Object();
  private boolean commandPending;
  private boolean active;
  private boolean cursorVisible;
  /**
   * When activeAllowsUpper is set, committing a tap that leaves exactly one character drops the
   * line back to lowercase; only useUpperCase sets secondAllowsUpper here.
   */
  private boolean activeAllowsUpper, firstAllowsUpper, secondAllowsUpper;
  private boolean firstActive = true;
  /**
   * Caret index in the active line, from 0 up to activeCount.
   */
  private int cursor;
  /**
   * Index of the first character drawn for each line; it scrolls the text horizontally so the
   * caret stays visible.
   */
  private int activeShift, firstShift, secondShift;
  /**
   * firstLength and secondLength hold each line's caret position; every caret move updates them
   * together with cursor.
   */
  private int firstLength, secondLength;
  private int firstCount, secondCount, activeCount;
  /**
   * The active arrays are the selected line's own arrays, shared by reference, so typing writes
   * straight into firstText or secondText. Counts, caret and shift are copies and are kept in step
   * by hand, because paint draws from the first* and second* fields rather than the active ones.
   */
  private char activeText[], firstText[], secondText[];
  private char activeHint[],firstHint[], secondHint[];
  /**
   * Label text drawn above the box; setIcon grows the height when the label wraps.
   */
  private char icon[];
  /**
   * Set when the selection moves between lines during handleKey or switchBuffer, and cleared at
   * the start of every handleKey call.
   */
  public boolean changed;
  /** Set on rows that may not be edited (fixed tags); the owner's navigation skips them. */
  public boolean fixed;
  /**
   * Time of the latest handleKey call; notifyChanged commits a pending tap once more than 1000 ms
   * have passed.
   */
  private long lastKeyTime;
  private boolean upperCase, firstUpperCase, secondUpperCase;
  private MainController ddm;

  /**
   * Each line gets its own 256-character buffer. activeText is later replaced by one of the other
   * two when press runs.
   */
  public EditItem(GameScreen ms, MainController d) {
      super(ms);
      ddm = d;
      activeText = new char[256];
      firstText = new char[256];
      secondText = new char[256];
  }

  public final void setBounds(int i, int j, int k, int l) {
      x = i;
      y = j;
      width = k;
      height = l;
  }

  /**
   * The second line starts in uppercase; after its first character is committed, commitPendingKey
   * switches it back to lowercase.
   */
  public final void useUpperCase() {
      secondAllowsUpper = true;
      secondMap = upperKeyMap;
      secondUpperCase = true;
  }

  /**
   * Only the first firstCount characters count as text; the rest of the buffer may hold stale
   * characters.
   */
  public final String getFirstText() {
      return String.valueOf(firstText, 0, firstCount);
  }

  public final String getSecondText() {
      return String.valueOf(secondText, 0, secondCount);
  }

  /**
   * Copies into the existing buffer, so input longer than 256 characters throws
   * ArrayIndexOutOfBoundsException. It places the caret at the end and scrolls so that end is
   * visible. Non-empty text on a line that allows uppercase goes back to lowercase, as the capital
   * start is already in place.
   */
  public final void setFirstText(char text[]) {
      System.arraycopy(text, 0, firstText, 0, text.length);
      firstCount = text.length;
      firstLength = firstCount;
      firstShift = fitShift(firstText, firstLength);
      if (firstCount > 0 && firstAllowsUpper) {
          firstUpperCase = false;
          firstMap = lowerKeyMap;
      }
  }

  /**
   * Same as setFirstText, applied to the second line's buffer, caret, shift and case.
   */
  public final void setSecondText(char text[]) {
      System.arraycopy(text, 0, secondText, 0, text.length);
      secondCount = text.length;
      secondLength = secondCount;
      secondShift = fitShift(secondText, secondLength);
      if (secondCount > 0 && secondAllowsUpper) {
          secondUpperCase = false;
          secondMap = lowerKeyMap;
      }
  }

  // first visible index that keeps the caret inside the field, as fitText does for the active line
  private int fitShift(char text[], int caret) {
      // Starts at shift 0 and steps right while the text up to caret-1 reaches the right margin.
      // For example, with x 0, width 100 and content x 2, the loop runs until the measured width
      // is below 89.
      Graphics2 g = context.getRenderer();
      int shift = 0;
      while (x + 4 + context.getContentX() + g.measureText(text, shift, caret - 1) >= x + width - 5)
          shift++;
      return shift;
  }

  public final void setFirstHint(char hint[]) {
      firstHint = hint;
  }

  public final void setSecondHint(char hint[]) {
      secondHint = hint;
  }

  /**
   * Wraps with the same width paint uses for the label, which is the width minus 6 for the frame
   * minus content x on both sides. A label that wraps to more than one line needs an extra line of
   * height, since paint draws two label lines in that case.
   */
  public final void setIcon(char icon[]) {
      this.icon = icon;
      Graphics2 g = context.getRenderer();
      int l = context.getContentX();
      g.wrapTextWithBreak(icon, width - 6 - l - l, 0x00000002, 0);
      if(g.lineCount > 1)
          height += context.getLineSpacing();
  }

  /**
   * Does nothing when editing is already active, so a second press cannot overwrite the active
   * state with stale saved values.
   */
  public final void press() {
      if (active) return;
      if (firstActive) {
          cursor = firstLength;
          activeHint = firstHint;
          activeText = firstText;
          activeCount = firstCount;
          currentKeyMap = firstMap;
          upperCase = firstUpperCase;
          activeAllowsUpper = firstAllowsUpper;
          activeShift = firstShift;
      }
      else {
          cursor = secondLength;
          activeHint = secondHint;
          activeText = secondText;
          activeCount = secondCount;
          currentKeyMap = secondMap;
          upperCase = secondUpperCase;
          activeAllowsUpper = secondAllowsUpper;
          activeShift = secondShift;
      }
      active = true;
      paint();
      // When the item's top lies above spacing or its bottom below padding, the whole area bounded
      // by gap, spacing, borderWidth and padding is redrawn; otherwise only the item's rectangle
      // is. Every repaint below uses the same choice.
      if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
          context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
      else
          context.drawBuffer(x + offsetX, y + offsetY, width, height);
      // Asks ddm to poll this item with 500, which drives notifyChanged for the caret blink and
      // the tap timeout.
      ddm.schedulePoll(this, 500);
  }

  public final void release() {
      if (!active)
          return;
      // The poll is cancelled first so notifyChanged does not blink or commit while the state is
      // being saved.
      ddm.cancelPoll();
      active = false;
      cursorVisible = false;
      // commitPendingKey repaints by itself, so the explicit repaint is needed only when no tap is
      // pending.
      if (pendingKey >= 0) {
          commitPendingKey();
      }
      else {
          paint();
          if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
              context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
          else
              context.drawBuffer(x + offsetX, y + offsetY, width, height);
      }
      // Saves the active state back into the selected line so the next press or line switch
      // resumes from the same caret, scroll and case.
      if (firstActive) {
          firstLength = cursor;
          firstHint = activeHint;
          firstText = activeText;
          firstCount = activeCount;
          firstMap = currentKeyMap;
          firstUpperCase = upperCase;
          firstAllowsUpper = activeAllowsUpper;
          firstShift = activeShift;
      }
      else {
          secondLength = cursor;
          secondHint = activeHint;
          secondText = activeText;
          secondCount = activeCount;
          secondMap = currentKeyMap;
          secondUpperCase = upperCase;
          secondAllowsUpper = activeAllowsUpper;
          secondShift = activeShift;
      }
  }

  /**
   * Runs the deferred dialog result first, then the caret blink or the tap timeout. The pending
   * flag and the command are each read under lock because commandAction may set them at any time.
   */
  public final void notifyChanged() {
      char c;
      boolean flag;
      synchronized (lock) {
          flag = commandPending;
      }
      if (flag) {
          Command cmd;
          synchronized (lock) {
              cmd = lastCommand;
              commandPending = false;
          }
          // Ends the size-changing state that openTextBox set under the same render lock before
          // showing the dialog.
          synchronized (ddm.renderLock) {
              context.setSizeChanging(false);
          }
          if(cmd == cancelCommand) {
              ddm.getTopScreen().invalidate(true);
              context.showDisplayable(context);
              dialog = null;
          } else if(cmd == okCommand) {
              // Character codes above 255 in the dialog text are replaced with code 63 before the
              // text is stored.
              char text[] = dialog.getString().toCharArray();
              for(int j = 0; j < text.length; j++)
                  if((c = text[j]) > 255)
                      text[j] = (char)63;
              // The text goes to the line that was selected when the dialog opened; release in
              // openTextBox already saved that line's state.
              if(firstActive) {
                  setFirstText(text);
              } else {
                  setSecondText(text);
              }
              ddm.getTopScreen().invalidate(true);
              context.showDisplayable(context);
              dialog = null;
          }
          context.flushRegion(1);
      }
      // With no tap pending, each call flips the caret; with a tap pending, the caret stays
      // visible and the tap commits after 1000 ms. For example, a key 1200 ms before the call
      // commits, while one 800 ms before stays pending.
      if (active) {
          if (pendingKey == -1) {
              cursorVisible = !cursorVisible;
              paint();
              if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
                  context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
              else
                  context.drawBuffer(x + offsetX, y + offsetY, width, height);
              context.flushRegion(1);
              return;
          }
          if (System.currentTimeMillis() - lastKeyTime > 1000) {
              commitPendingKey();
              return;
          }
      }
  }

  /**
   * Maps the key to a key map row, applies any game action, then types when a digit, * or # key is
   * pending.
   */
  public final void handleKey(int keyCode) {
      lastKeyTime = System.currentTimeMillis();
      changed = false;
      // Tapping a different key finishes the previous tap, so its character stays and the new key
      // starts a fresh row.
      if (tapIndex >= 0 && keyCode != lastKey)
          commitPendingKey();
      switch (keyCode) {
      case Canvas.KEY_POUND:
	  pendingKey = 11;
      break;
      case Canvas.KEY_STAR:
	  pendingKey = 10;
      break;
      case Canvas.KEY_NUM0:
	  pendingKey = 0;
      break;
      case Canvas.KEY_NUM1:
	  pendingKey = 1;
      break;
      case Canvas.KEY_NUM2:
	  pendingKey = 2;
      break;
      case Canvas.KEY_NUM3:
	  pendingKey = 3;
      break;
      case Canvas.KEY_NUM4:
	  pendingKey = 4;
      break;
      case Canvas.KEY_NUM5:
	  pendingKey = 5;
      break;
      case Canvas.KEY_NUM6:
	  pendingKey = 6;
      break;
      case Canvas.KEY_NUM7:
	  pendingKey = 7;
      break;
      case Canvas.KEY_NUM8:
	  pendingKey = 8;
      break;
      case Canvas.KEY_NUM9:
	  pendingKey = 9;
      break;
      default:
          // The back key deletes the character before the caret and starts no tap.
          if (keyCode == MainController.backKey) {
              deleteChar();
              break;
          }
          // Any other key clears pendingKey, so nothing is typed for it.
          pendingKey = -1;
          break;
      }
      // Phones can map 2/4/6/8 to game actions. The checks against KEY_NUM2, 4, 6 and 8 let those
      // digits type instead of moving.
      int i = context.getGameAction(keyCode);
      switch (i) {
      case GameScreen.UP:
	  // UP switches to the first line only when the second line is active and the key is not the
	  // digit 2.
	  if(!(keyCode == Canvas.KEY_NUM2 || firstActive)) {
              if (pendingKey >= 0)
                  commitPendingKey();
              // Saves the second line's state and loads the first line's state into the active
              // fields.
              secondLength = cursor;
              secondHint = activeHint;
              secondText = activeText;
              secondCount = activeCount;
              secondMap = currentKeyMap;
              secondUpperCase = upperCase;
              secondAllowsUpper = activeAllowsUpper;
              secondShift = activeShift;
              firstActive = true;
              cursor = firstLength;
              activeHint = firstHint;
              activeText = firstText;
              activeCount = firstCount;
              currentKeyMap = firstMap;
              upperCase = firstUpperCase;
              activeAllowsUpper = firstAllowsUpper;
              activeShift = firstShift;
              changed = true;
              paint();
              if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
                  context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
              else
                  context.drawBuffer(x + offsetX, y + offsetY, width, height);
              context.flushRegion(1);
          }
      break;
      case GameScreen.DOWN:
	  // DOWN switches to the second line only when the first is active and the key is not the
	  // digit 8.
	  if(keyCode != Canvas.KEY_NUM8 && firstActive) {
              if (pendingKey >= 0)
                  commitPendingKey();
              firstLength = cursor;
              firstHint = activeHint;
              firstText = activeText;
              firstCount = activeCount;
              firstMap = currentKeyMap;
              firstUpperCase = upperCase;
              firstAllowsUpper = activeAllowsUpper;
              firstShift = activeShift;
              cursor = secondLength;
              activeHint = secondHint;
              activeText = secondText;
              activeCount = secondCount;
              currentKeyMap = secondMap;
              upperCase = secondUpperCase;
              activeAllowsUpper = secondAllowsUpper;
              activeShift = secondShift;
              firstActive = false;
              changed = true;
              paint();
              if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
                  context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
              else
                  context.drawBuffer(x + offsetX, y + offsetY, width, height);
              context.flushRegion(1);
          }
      break;
      case GameScreen.LEFT:
	  // Key 4 does nothing here because it types instead of moving.
	  if(keyCode == Canvas.KEY_NUM4);
          else {
              // Clearing pendingKey keeps the current character and hides the popup; the caret
              // moves left, and the scroll follows it back so the caret never lies before the
              // first visible index.
              pendingKey = -1;
              if (cursor > 0) {
                  cursor--;
                  if (firstActive)
                      firstLength--;
                  else
                      secondLength--;
              }
              while (cursor < activeShift) {
                  activeShift--;
                  if (firstActive)
                      firstShift--;
                  else
                      secondShift--;
              }
              paint();
              if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
                  context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
              else
                  context.drawBuffer(x + offsetX, y + offsetY, width, height);
              context.flushRegion(1);
          }
      break;
      case GameScreen.RIGHT:
	  // Moves the caret right up to the text end, then fitText scrolls so the caret stays inside
	  // the field.
	  if (keyCode != Canvas.KEY_NUM6) {
              pendingKey = -1;
              if (cursor < activeCount) {
                  cursor++;
                  if (firstActive)
                      firstLength++;
                  else 
                      secondLength++;
              }
              fitText();
              paint();
              if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
                  context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
              else
                  context.drawBuffer(x + offsetX, y + offsetY, width, height);
              context.flushRegion(1);
          }
      break;
      default: break;
      }
      if (pendingKey >= 0) {
          cursorVisible = true;
          // a repeated tap of the same key replaces the last character instead of inserting
          boolean flag = true;
          // After the toggle entry the typed character is already gone, so the next tap inserts.
          if(tapIndex >= 0 && !((pendingKey == 10 || pendingKey == 11) && tapIndex == 3)) flag = false;
          // Wraps the entry index, e.g. the four-entry * row goes 0, 1, 2, 3, then back to 0.
          if(++tapIndex == currentKeyMap[pendingKey].length) tapIndex = 0;
          // the fourth entry of * and # toggles the case instead of typing a character
          if (!((pendingKey == 10 || pendingKey == 11) && tapIndex == 3)) {
              tapChar = currentKeyMap[pendingKey][tapIndex];
              // Writes only while activeCount is at most 254 before the tap, so a full buffer
              // ignores both inserts and replacements.
              if(activeCount + 1 < activeText.length) {
                  if(flag) {
                      // Mid-text insert shifts the tail right by one, then places the character at
                      // the caret.
                      if(cursor < activeCount) {
                          System.arraycopy(activeText, cursor, activeText, cursor + 1, activeCount - cursor);
                          activeText[cursor] = tapChar;
                          activeCount++;
                          cursor++;
                          if (firstActive) {
                              firstCount++;
                              firstLength++;
                          }
                          else {
                              secondCount++;
                              secondLength++;
                          }
                          fitText();
                      } else {
                          // At the text end, the character is written at the caret with no
                          // shifting.
                          activeText[cursor] = tapChar;
                          activeCount++;
                          cursor++;
                          if (firstActive) {
                              firstCount++;
                              firstLength++;
                          }
                          else {
                              secondCount++;
                              secondLength++;
                          }
                          fitText();
                      }
                  } else
                  if(cursor - 1 >= 0)
                      activeText[cursor - 1] = tapChar; // replace
              }
          }
          // Reaching the toggle entry removes the character from entry 2. For example, taps on *
          // give ' ', then '+', then '*', then delete it, and a fifth tap inserts ' ' again.
          if ((pendingKey == 10 || pendingKey == 11) && tapIndex == 3)
              deleteChar();
          paint();
          if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
              context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
          else
              context.drawBuffer(x + offsetX, y + offsetY, width, height);
          context.flushRegion(1);
          // Only typing keys update lastKey, so moving keys do not count as a repeat of the same
          // key.
          lastKey = keyCode;
      }
  }

  /**
   * Ends the running tap: at the toggle entry it flips the case, otherwise it may apply the
   * one-character lowercase rule. It then resets tapIndex and pendingKey and repaints without the
   * popup.
   */
  private void commitPendingKey() {
        if ((pendingKey == 10 || pendingKey == 11) && tapIndex == 3) {
                upperCase = !upperCase;
                if (upperCase)
                        currentKeyMap = upperKeyMap;
                else
                        currentKeyMap = lowerKeyMap;
        } else if (activeAllowsUpper && activeCount == 1) {
              upperCase = false;
              currentKeyMap = lowerKeyMap;
        }
        tapIndex = -1;
        pendingKey = -1;
        paint();
        if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
              context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
        else
              context.drawBuffer(x + offsetX, y + offsetY, width, height);
        context.flushRegion(1);
  }

  /**
   * Removes the character before the caret. It copies activeCount - cursor + 1 characters, so the
   * slot just past the text moves too; for example, "abc" with the caret at 2 becomes "ac" with
   * the caret at 1.
   */
  public final void deleteChar() {
      if(activeCount > 0 && cursor > 0) {
          System.arraycopy(activeText, cursor, activeText, cursor - 1, activeCount - cursor + 1);
          cursor--;
          activeCount--;
          if (firstActive) {
              firstCount--;
              firstLength--;
          } else {
              secondCount--;
              secondLength--;
          }
          paint();
          if (y + offsetY < spacing || y + offsetY + height - 1 > padding)
              context.drawBuffer(gap, spacing, borderWidth - gap + 1, padding - spacing + 1);
          else
              context.drawBuffer(x + offsetX, y + offsetY, width, height);
          context.flushRegion(1);
      }
  }

  // scrolls the text until the cursor fits inside the field
  private void fitText() {
      Graphics2 g = context.getRenderer();
      int w = 0;
      // Steps the first visible index right until the caret's x position is left of the right
      // margin. The line's own shift field is also updated because paint reads firstShift or
      // secondShift.
      do {
          w = g.measureText(activeText, activeShift, cursor - 1);
          w += x + 4 + context.getContentX();
          if(w < x + width - 5) return;
          activeShift++;
          if (firstActive)
              firstShift++;
          else
              secondShift++;
      } while(true);
  }

  /**
   * Selects the second line when j is greater than i minus lineSpacing minus 2, otherwise the
   * first line. For example, with i 100 and lineSpacing 16, any j above 82 picks the second line.
   * It returns true only when the selection actually changed.
   */
  public final boolean switchBuffer(int i, int j) {
      boolean goSecond = false;
      if(j > i - context.getLineSpacing() - 2) {
          if (this.firstActive) {
              goSecond = true;
          }
          // A pending tap is committed before its line's state is saved, so the half-finished
          // character is kept with the correct case.
          if(this.firstActive) {
              if (this.pendingKey >= 0)
                  commitPendingKey();
              this.firstLength = this.cursor;
              this.firstHint = this.activeHint;
              this.firstText = this.activeText;
              this.firstCount = this.activeCount;
              this.firstMap = this.currentKeyMap;
              this.firstUpperCase = this.upperCase;
              this.firstAllowsUpper = this.activeAllowsUpper;
              this.firstShift = this.activeShift;
              this.firstActive = false;
              this.cursor = this.secondLength;
              this.activeHint = this.secondHint;
              this.activeText = this.secondText;
              this.activeCount = this.secondCount;
              this.currentKeyMap = this.secondMap;
              this.upperCase = this.secondUpperCase;
              this.activeAllowsUpper = this.secondAllowsUpper;
              this.activeShift = this.secondShift;
              this.changed = true;
              this.paint();
              if(this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding)
                  this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
              else
                  this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
          }
      } else {
          // Mirror of the branch above: it switches back to the first line only when the second
          // line is active.
          if (!this.firstActive) {
              goSecond = true;
          }
          if(!this.firstActive) {
              if (this.pendingKey >= 0)
                  commitPendingKey();
              this.secondLength = this.cursor;
              this.secondHint = this.activeHint;
              this.secondText = this.activeText;
              this.secondCount = this.activeCount;
              this.secondMap = this.currentKeyMap;
              this.secondUpperCase = this.upperCase;
              this.secondAllowsUpper = this.activeAllowsUpper;
              this.secondShift = this.activeShift;
              this.firstActive = true;
              this.cursor = this.firstLength;
              this.activeHint = this.firstHint;
              this.activeText = this.firstText;
              this.activeCount = this.firstCount;
              this.currentKeyMap = this.firstMap;
              this.upperCase = this.firstUpperCase;
              this.activeAllowsUpper = this.firstAllowsUpper;
              this.activeShift = this.firstShift;
              this.changed = true;
              this.paint();
              if(this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding)
                  this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
              else
                  this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
          }
      }
      return goSecond;
  }

  /**
   * Draws, from the outside in, the optional active frame, the label, a grey and a black frame,
   * both text lines with the caret, the divider, the hints, and finally the key popup on top.
   */
  public final void paint() {
      Graphics2 g = context.getRenderer();
      int xInc = context.getContentX();
      int rowHeight = context.getRowHeight();
      int lineSpacing = context.getLineSpacing();
      int xb = x + offsetX;
      int yb = y + offsetY;
      int wb = width;
      int hb = height;
      // Clears the item's rectangle first, since every state change repaints the whole item.
      g.fillClippedRegionFromBorder(xb, yb, xb + wb - 1, yb + hb - 1);
      // Two nested orange rectangles mark the item being edited.
      if (active) {
          g.fillColor = 0xffa24a;
          g.drawClippedRect(xb, yb, wb, hb);
          g.drawClippedRect(xb + 1, yb + 1, wb - 2, hb - 2);
      }
      // Moves 3 pixels inside the item, past the active frame.
      xb += 3;
      yb += 3;
      wb -= 6;
      hb -= 6;
      int x1 = xb + xInc;
      int y1 = yb + rowHeight + g.alphaLimit;
      int w1 = wb - xInc - xInc;
      if(icon != null) {
          g.wrapTextWithBreak(icon, w1, 0x00000002, 0);
              if(!disabled) g.textColor = 0xffffff;
              else g.textColor = 0x666666;
          // A one-line label uses one line of height, and a wrapped label uses two, matching the
          // extra height setIcon reserved.
          if(g.lineCount == 1) {
              g.drawText(icon, g.wordBuffer[0], g.yBuffer[0], x1, y1);
              yb += lineSpacing;
              hb -= lineSpacing;
          }
          else {
              g.drawText(icon, g.wordBuffer[0], g.yBuffer[0], x1, y1);
              g.drawText(icon, g.wordBuffer[1], g.yBuffer[1], x1, y1 + lineSpacing);
              yb += lineSpacing * 2;
              hb -= lineSpacing * 2;
          }
      }
      g.fillColor = 0x888888;
      g.drawClippedRect(xb, yb, wb, hb); // outer highlight
      xb++;
      yb++;
      wb -= 2;
      hb -= 2;
      g.fillColor = 0x000000;
      g.drawClippedRect(xb, yb, wb, hb); // outer lining
      xb++;
      yb++;
      wb -= 2;
      hb -= 2;
      // A disabled item is filled with grey, drawn by fillRect after textColor is set.
      if(!disabled) g.fillClippedRegion(xb, yb, xb + wb - 1, yb + hb - 1);
      else {
          g.textColor = 0x666666;
          g.fillRect(xb, yb, wb, hb);
      }
      // The clip is saved so text can be limited to the inner box and the full clip restored
      // afterwards.
      int clipLeft = g.clipLeft;
      int clipTop = g.clipTop;
      int clipRight = g.clipRight;
      int clipBottom = g.clipBottom;
      // Clamps the top and bottom to the current clip so the inner clip never widens it.
      int boundsTop = (yb < clipTop) ? clipTop : yb;
      int boundsBottom = (yb + hb - 1 > clipBottom) ? clipBottom : yb + hb - 1;
      g.setBounds(xb + 1, boundsTop, xb + wb - 1 - 1, boundsBottom);
      if (!disabled) g.textColor = 0x000000; // text color
      else g.textColor = 0x333333;
      // Both lines start half a content x step right of the box edge; the caret uses the same
      // offset so it lines up with the text.
      g.drawText(firstText, firstShift, firstCount - 1, xb + xInc - (xInc >> 1), yb + rowHeight + g.alphaLimit);
      int caretY = (firstActive) ? yb : yb + lineSpacing;
      // The caret position is measured from the line's first visible index up to its caret, so it
      // matches the scrolled text.
      int cursorX = (firstActive) ? g.measureText(firstText, firstShift, firstLength - 1)
                                  : g.measureText(secondText, secondShift, secondLength - 1);
      g.fillColor = 0x000000;
      if(cursorVisible) g.drawVLineClipped(xb + xInc + cursorX - (xInc >> 1), caretY + 2, caretY + lineSpacing - 4);
      if(!disabled) g.fillColor = 0x999999;
      else g.fillColor = 0x333333;
      // The divider is one lineSpacing below the top, between the first and second lines.
      g.drawHLineClipped(xb, xb + wb, yb + lineSpacing);
      if(!disabled) g.textColor = 0x000000;
      else g.textColor = 0x333333;
      g.drawText(secondText, secondShift, secondCount - 1, xb + xInc - (xInc >> 1), yb + rowHeight + g.alphaLimit + lineSpacing);
      // Hints show only on empty lines and are centred. For example, a box 100 wide and a hint 40
      // wide start 30 pixels in.
      if (firstCount == 0 && firstHint != null) {
          if(!disabled) g.textColor = 0xaaaaaa;
          else g.textColor = 0x333333;
          int textWidth = g.measureText(firstHint, 0, firstHint.length - 1);
          int width0 = (wb >> 1) - (textWidth >> 1);
          g.drawText(firstHint, 0, firstHint.length - 1, xb + width0, yb + rowHeight + g.alphaLimit);
      }
      if (secondCount == 0 && secondHint != null) {
          if(!disabled) g.textColor = 0xaaaaaa;
          else g.textColor = 0x333333;
          int textWidth = g.measureText(secondHint, 0, secondHint.length - 1);
          int width0 = (wb >> 1) - (textWidth >> 1);
          g.drawText(secondHint, 0, secondHint.length - 1, xb + width0, yb + rowHeight + g.alphaLimit + lineSpacing);
      }
      // Restores the saved clip so the popup can draw outside the item's inner box.
      g.setBounds(clipLeft, clipTop, clipRight, clipBottom);
      // popup listing the characters of the pending key
      if (pendingKey >= 0) {
          // Every popup cell is as wide as 'W', so all entries line up.
          int width0 = g.measureText(new char[] { 'W' }, 0, 0);
          int keyCount = currentKeyMap[pendingKey].length;
          boolean wasShortened = false;
          int keySize = width0 * keyCount + 2;
          // For * and #, the toggle entry is replaced by the wider "abc/ABC" label, so its cell
          // width is the label width plus 2.
          if (pendingKey == 10 || pendingKey == 11) {
              keySize = width0 * (keyCount - 1) + 2;
              char label[] = "abc/ABC".toCharArray();
              keySize += g.measureText(label, 0, label.length - 1) + 2;
          }
          // A popup wider than the view is clamped to the view width and marked shortened.
          if(keySize > context.getViewWidth()) {
              wasShortened = true;
              keySize = context.getViewWidth();
          }
          int boxHeight = lineSpacing + 2;
          // Centres the popup horizontally in the view and puts it 2 pixels below the item's top.
          int boxX = (context.getViewWidth() >> 1) - (keySize >> 1);
          int boxY = y + offsetY + 2;
              g.fillColor = 0x000000;
          g.drawClippedRect(boxX, boxY, keySize, boxHeight);
          g.fillClippedRegion(boxX + 1, boxY + 1, boxX + keySize - 2, boxY + boxHeight - 2);
          g.textColor = 0x000000;
          int caretX = boxX + 1;
          int keyValue = 0;
          int tmpWidth = width0 >> 1;

          char tmpWChar[] = new char[1];
          // In a shortened popup, a selection in the second half is drawn from the right edge. For
          // example, 12 entries with tapIndex 6 start from entry 11 at the right.
          if(wasShortened && tapIndex >= (keyCount >> 1)) {
                  // the popup is too narrow: draw from the right edge so the selected character stays visible
                  caretX = (boxX + 1 + keySize - 1) - width0;
                  for(int i = keyCount - 1; i >= 0; i--) {
                          if(i == tapIndex) {
                                  g.textColor = 0xcccccc;
                                  g.fillRect(caretX, boxY + 1, width0, boxHeight - 2);
                                  g.textColor = 0x000000;
                          }
                          tmpWChar[keyValue] = currentKeyMap[pendingKey][i];
                          // Each character is centred in its cell by taking half its width away
                          // from the cell's centre.
                          g.drawText(tmpWChar, caretX + tmpWidth - (g.measureText(tmpWChar, 0, 0) >> 1), boxY + 1 + rowHeight + g.alphaLimit);
                          caretX -= width0;
                  }
          } else {
                  // For * and #, the last entry is drawn as the label below instead of as a
                  // character.
                  if(pendingKey == 10 || pendingKey == 11) --keyCount;
                  for(int i = 0; i < keyCount; i++) {
                          if(i == tapIndex) {
                                  g.textColor = 0xcccccc;
                                  g.fillRect(caretX, boxY + 1, width0, boxHeight - 2);
                                  g.textColor = 0x000000;
                          }
                          tmpWChar[keyValue] = currentKeyMap[pendingKey][i];
                          g.drawText(tmpWChar, caretX + tmpWidth - (g.measureText(tmpWChar, 0, 0) >> 1), boxY + 1 + rowHeight + g.alphaLimit);
                          caretX += width0;
                  }
                  if(pendingKey == 10 || pendingKey == 11) {
                      char label[] = "abc/ABC".toCharArray();
                      // The label is highlighted when the toggle entry is selected.
                      if(tapIndex == 3) {
                          int labelWidth = g.measureText(label, 0, label.length - 1);
                          g.textColor = 0xcccccc;
                          g.fillRect(caretX, boxY + 1, labelWidth + 2, boxHeight - 2);
                      }
                      g.textColor = 0x000000;
                      g.drawText(label, caretX + 1, boxY + 1 + rowHeight + g.alphaLimit);
                  }
              }
      }
  }

  /**
   * release runs first so any pending tap is committed and the line state is saved before the
   * dialog takes its text. The dialog is titled "Key" or "Value" only when a label is set, and it
   * accepts up to 255 characters with the given constraints.
   */
  public final void openTextBox(int type, boolean upperCased) {
      release();
      if(firstActive) {
          if (icon != null)
              dialog = new TextBox("Key", getFirstText(), 255, type);
          else
              dialog = new TextBox("", getFirstText(), 255, type);
      } else {
          if (icon != null)
              dialog = new TextBox("Value", getSecondText(), 255, type);
          else
              dialog = new TextBox("", getSecondText(), 255, type);
      }
      okCommand     = new Command("OK", Command.OK, 0);
      cancelCommand = new Command("Cancel", Command.CANCEL, 0);
      dialog.addCommand(cancelCommand);
      dialog.addCommand(okCommand);
      dialog.setCommandListener(this);
      // The size-changing state is set under the render lock before the dialog is shown;
      // notifyChanged clears it when a command arrives.
      synchronized (ddm.renderLock) {
            context.setSizeChanging(true);
      }
      context.showDisplayable(dialog);
  }

  /**
   * The command is only recorded here under lock; notifyChanged later applies it and closes the
   * dialog.
   */
  public final void commandAction(Command cmd, Displayable disp) {
         synchronized(lock) {
            lastCommand = cmd;
            commandPending = true;
         }
         ddm.queueRefresh(this);
  }

}

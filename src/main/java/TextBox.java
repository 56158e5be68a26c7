/*
 * Lays out a message in a proportional font of the given size and draws it, optionally centred
 * around point (88, 102), framed and scrollable. The constructor joins the message parts, and
 * wrapText splits the result into at most MAX_LINES lines, recording the widest line in textWidth
 * for centring and framing. paint draws from topLine down, while update moves topLine on UP and
 * DOWN and records confirmState as the chosen next state on LEFT, RIGHT or FIRE. hide drops the
 * line array, after which paint draws nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox extends Component {
    /**
     * Passing this as posX or posY makes paint centre the box on that axis, around x 88 or y 102.
     */
    public static final int AUTO_POSITION = -100;
    public static final int MAX_LINES = 30;
    public static final int STATE_VISIBLE = 1;
    public static final int STATE_HIDDEN = 0;
    /**
     * Not final, so these layout values can be changed at runtime for every box at once.
     * VISIBLE_LINES limits scrolling and the arrows only, since paint draws every line from
     * topLine to the end.
     */
    public static int VISIBLE_LINES = 8;
    public static int SHADOW_OFFSET = 6;
    public static int RIGHT_COLUMN_OFFSET = 50;

    private int posX;
    private int posY;
    private boolean visible = false;
    private int unusedCounter = 0;
    private int maxWidth;
    /**
     * Stays 0 until update sees a confirm key while confirmState is non-zero.
     */
    private int chosenState = 0;
    private boolean framed = false;
    private String[] lines = new String[MAX_LINES];
    private int lineTotal;
    private int topLine;
    private int textWidth = 0;
    private Font font;

    /**
     * A value of 0 means the box never records a choice.
     */
    private int confirmState;
    /**
     * Set to 1 by the constructor. paint draws text only in mode 1, but the scroll strip in any
     * mode.
     */
    private int mode;
    private boolean ready = true;
    private int maxHeight;
    private boolean scrollable;
    private String fullText;
    private boolean unusedB;
    private boolean unusedA;
    private String textBuffer;
    private char[] charBuffer;
    private int reservedB;
    private int reservedD;

    public TextBox(String[] message, int posX, int posY, int maxWidth, int maxHeight, int confirmState, boolean framed,
                   boolean scrollable, boolean unusedB, boolean unusedA, int fontSize) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        this.mode = 1;
        this.framed = framed;
        this.textBuffer = "";

        // Each non-null part is appended, and when the array has more than one entry, a space and
        // a newline follow each part, so wrapText breaks between parts. For example, {"A", null,
        // "B"} becomes "A \nB \n", while a single-part message gets no newline.
        for(int i = 0; i < message.length; ++i) {
            if (message[i] != null) {
                this.textBuffer = this.textBuffer + message[i];
                if (message.length > 1) {
                    this.textBuffer = this.textBuffer + " \n";
                }
            }
        }

        this.topLine = 0;
        this.posX = posX;
        this.posY = posY;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.confirmState = confirmState;
        this.scrollable = scrollable;
        this.fullText = this.textBuffer;
        this.wrapText(this.textBuffer);
    }

    /**
     * Greedy wrap that sums char widths until the line reaches the end of the text, hits a
     * newline, or passes maxWidth - 10 on a non-space char. An overflowing line breaks after its
     * last space, or, with no space, just before the char that overflowed. Text beyond MAX_LINES
     * lines is discarded, and lineTotal becomes the number of lines filled, which is 0 for empty
     * text with lines[0] left as "". textWidth comes from the running sum at each break, so it can
     * include the overflowing char.
     */
    private void wrapText(String text) {
        int nextLineIdx = 0;
        int lastSpace = -1;
        int idx = 0;
        int textIdx = 0;
        this.lineTotal = 0;
        this.lines[0] = "";
        this.textWidth = 0;

        int elementIdx;
        for(elementIdx = 0; nextLineIdx < text.length() && elementIdx < MAX_LINES; ++elementIdx) {
            char current = ' ';
            lastSpace = -1;

            while(true) {
                current = text.charAt(nextLineIdx);
                if (current == ' ') {
                    lastSpace = nextLineIdx;
                }

                idx += this.font.charWidth(current);
                // A space never forces a break, so trailing spaces can run past the limit, and the
                // 10 pixels below maxWidth leave slack for them.
                if (++nextLineIdx >= text.length() || current == '\n' || idx > this.maxWidth - 10 && current != ' ') {
                    this.textWidth = idx > this.textWidth ? idx : this.textWidth;
                    int lineEnd;
                    if (idx <= this.maxWidth - 10 || current == ' ' || current == '\n') {
                        lineEnd = nextLineIdx - 1;
                    } else if (lastSpace != -1) {
                        lineEnd = lastSpace;
                    } else {
                        lineEnd = nextLineIdx - 2;
                    }

                    // Drops one leading space, such as the space of a " \n" pair or one left after
                    // a break at a space.
                    if (text.charAt(textIdx) == ' ') {
                        this.lines[elementIdx] = text.substring(textIdx + 1, current == '\n' ? lineEnd : lineEnd + 1);
                    } else {
                        this.lines[elementIdx] = text.substring(textIdx, current == '\n' ? lineEnd : lineEnd + 1);
                    }

                    idx = 0;
                    textIdx = lineEnd + 1;
                    nextLineIdx = lineEnd + 1;
                    break;
                }
            }
        }

        this.lineTotal = elementIdx;
    }

    public void hide() {
        this.lines = null;
    }

    public int getNextState() {
        return this.chosenState;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getFullText() {
        return this.fullText;
    }

    public void paint(Graphics g) {
        // Content is drawn only while the visible flag is false, and never after hide().
        if (!this.visible && this.lines != null) {
            int lineOffset = 0;
            int drawX = this.posX;
            int drawY = this.posY;
            int line;
            if (this.mode == 1) {
                g.setFont(this.font);
                g.setColor(16711680);
                if (drawX == AUTO_POSITION) {
                    // Example: a textWidth of 100 gives drawX 88 - 50 = 38, moved SHADOW_OFFSET
                    // left when framed, so the padded frame stays centred.
                    drawX = 88 - this.textWidth / 2;
                    if (this.framed) {
                        drawX -= SHADOW_OFFSET;
                    }
                }

                if (drawY == AUTO_POSITION) {
                    // Example: 3 lines of a 15-pixel font give 102 - 45 / 2 = 102 - 22 = 80, since
                    // integer division drops the half.
                    drawY = 102 - this.lineTotal * this.font.getHeight() / 2;
                    if (this.framed) {
                        drawY -= SHADOW_OFFSET;
                    }
                }

                // The frame is drawn only when the first line has text. It pads the text by
                // SHADOW_OFFSET on every side and then moves the text start inside it.
                if (this.framed && this.lines[0].length() > 0) {
                    g.setColor(0);
                    g.fillRect(drawX, drawY, this.textWidth + SHADOW_OFFSET * 2, this.lineTotal * this.font.getHeight() + SHADOW_OFFSET * 2);
                    g.setColor(16711680);
                    g.drawRect(drawX, drawY, this.textWidth + SHADOW_OFFSET * 2, this.lineTotal * this.font.getHeight() + SHADOW_OFFSET * 2);
                    drawX += SHADOW_OFFSET;
                    drawY += SHADOW_OFFSET;
                }

                for(line = this.topLine; line < this.lineTotal; ++line) {
                    // A '~' splits a line into two columns: the part before it goes at drawX and
                    // the rest at x 176 - RIGHT_COLUMN_OFFSET, which is 126 by default. Only the
                    // first '~' splits.
                    if (this.lines[line].indexOf('~') != -1) {
                        g.drawString(this.lines[line].substring(0, this.lines[line].indexOf('~')), drawX, drawY + lineOffset, Graphics.TOP | Graphics.LEFT);
                        g.drawString(this.lines[line].substring(this.lines[line].indexOf('~') + 1), 176 - RIGHT_COLUMN_OFFSET, drawY + lineOffset, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.lines[line], drawX, drawY + lineOffset, Graphics.TOP | Graphics.LEFT);
                    }

                    lineOffset += this.font.getHeight();
                }
            }

            // Blanks the strip from y 184 to 204, then draws an up triangle when lines lie above
            // topLine and a down triangle when more than VISIBLE_LINES lines remain from topLine.
            if (this.scrollable) {
                g.setColor(0);
                g.fillRect(0, 184, 176, 20);
                g.setColor(16711680);
                if (this.topLine > 0) {
                    g.drawLine(85, 191, 91, 191);
                    g.drawLine(91, 191, 88, 185);
                    g.drawLine(88, 185, 85, 191);
                }

                if (this.lineTotal - this.topLine > VISIBLE_LINES) {
                    g.drawLine(91, 194, 85, 194);
                    g.drawLine(85, 194, 88, 200);
                    g.drawLine(88, 200, 91, 194);
                }
            }

        }
    }

    public void setVisible(boolean value) {
        this.visible = value;
    }

    public void setText(String text) {
        this.topLine = 0;
        this.fullText = text;
        this.wrapText(text);
    }

    public void setX(int x) {
        this.posX = x;
    }

    public void setY(int y) {
        this.posY = y;
    }

    /**
     * In GameCanvas's 1 << gameAction layout, 2 and 64 are UP and DOWN, and 4, 32 and 256 are
     * LEFT, RIGHT and FIRE. Any of the last three stores confirmState for getNextState.
     */
    public void update(int keys, int held) {
        // Boxes with confirmState 0 and no scrolling ignore keys. Only keys is tested, and held is
        // not read here.
        if (this.confirmState != 0 || this.scrollable) {
            if (this.scrollable) {
                if ((keys & 2) != 0 && this.topLine > 0) {
                    --this.topLine;
                }

                // Scrolling stops once exactly VISIBLE_LINES lines remain, so with 12 lines
                // topLine reaches at most 4.
                if ((keys & 64) != 0 && this.lineTotal - this.topLine > VISIBLE_LINES) {
                    ++this.topLine;
                }
            }

            if (this.confirmState != 0 && ((keys & 256) != 0 || (keys & 4) != 0 || (keys & 32) != 0)) {
                this.chosenState = this.confirmState;
            }

        }
    }
}

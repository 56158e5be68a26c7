/*
 * Draws a marker image over a list of entries and turns key bits into a chosen value. The marker's
 * row follows index, with doubled entries taking two rows. update either moves index, picks origin
 * plus or minus index for entries below limit, or jumps to a fixed direction target. The result
 * stays in current and is read through getNextState, while optional children are updated and drawn
 * as well.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CompositeSprite extends Component {
   public static final int NONE = -1;
   private int row;
   private int current;
   private int left;
   private int top;
   private int rowHeight;
   private int length;
   private int index;
   private int origin;
   private int leftTarget;
   private int topTarget;
   private int rightTarget;
   private int bottomTarget;
   private int limit;
   private boolean[] doubled;
   private Image image;
   private Component[] children = null;

   /**
    * Left and top share leftTopTarget, and right and bottom share rightBottomTarget. doubled needs
    * length entries; for example, index 3 with entry 1 doubled starts on row 4.
    */
   public CompositeSprite(String imageName, int left, int top, int rowHeight, int length, int limit, int origin, int leftTopTarget, int rightBottomTarget, int index, boolean[] doubled, Component[] children) {
      this.current = 0;
      this.image = Operation.loadImage(imageName);
      this.left = left;
      this.top = top;
      this.rowHeight = rowHeight;
      this.length = length;
      this.origin = origin;
      this.index = index;
      this.children = children;
      this.limit = limit;
      this.leftTarget = leftTopTarget;
      this.topTarget = leftTopTarget;
      this.rightTarget = rightBottomTarget;
      this.bottomTarget = rightBottomTarget;
      this.doubled = doubled;
      this.row = index;

      // Entries marked as doubled take up two rows
      for(int i = 0; i < index; ++i) {
         if (doubled[i]) {
            ++this.row;
         }
      }

   }

   /**
    * Hidden children are dropped, so later paint and update calls skip them.
    */
   public void hide() {
      if (this.children != null) {
         for(int i = 0; i < this.children.length; ++i) {
            if (this.children[i] != null) {
               this.children[i].hide();
               this.children[i] = null;
            }
         }

      }
   }

   public int getNextState() {
      return this.current != 0 ? this.current : 0;
   }

   public void paint(Graphics graphics) {
      if (this.children != null) {
         for(int i = 0; i < this.children.length; ++i) {
            if (this.children[i] != null) {
               this.children[i].paint(graphics);
            }
         }

      }

      graphics.drawImage(this.image, this.left, this.top + this.row * this.rowHeight, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Only the first matching branch acts. Going back uses the doubled flag of the entry entered
    * and going forward that of the entry left, so row stays equal to index plus the doubled
    * entries before it.
    */
   public void update(int keys, int held) {
      if ((keys & 2) != 0 && this.index > 0) {
         --this.index;
         if (this.doubled[this.index]) {
            this.row -= 2;
         } else {
            --this.row;
         }
      } else if ((keys & 64) != 0 && this.index < this.length - 1) {
         ++this.index;
         if (this.doubled[this.index - 1]) {
            this.row += 2;
         } else {
            ++this.row;
         }
      } else if (this.index < this.limit && ((keys & 256) != 0 || (keys & 536870912) != 0 && this.topTarget == -1 || (keys & 4) != 0 && this.leftTarget == -1 || (keys & 1073741824) != 0 && this.bottomTarget == -1 || (keys & 32) != 0 && this.rightTarget == -1)) {
         if ((keys & 536870912) != 0 && this.topTarget == -1 || (keys & 4) != 0) {
            if (this.leftTarget == -1) {
               this.current = this.origin - this.index;
            } else {
               this.current = this.origin + this.index;
            }
         } else {
            this.current = this.origin + this.index;
         }
      } else if ((keys & 536870912) != 0 && this.topTarget != -1) {
         this.current = this.topTarget;
      } else if ((keys & 4) != 0 && this.leftTarget != -1) {
         this.current = this.leftTarget;
      } else if ((keys & 1073741824) != 0 && this.bottomTarget != -1) {
         this.current = this.bottomTarget;
      } else if ((keys & 32) != 0 && this.rightTarget != -1) {
         this.current = this.rightTarget;
      }

      if (this.children != null) {
         for(int i = 0; i < this.children.length; ++i) {
            if (this.children[i] != null) {
               this.children[i].update(keys, held);
            }
         }

      }
   }
}

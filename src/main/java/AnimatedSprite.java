/*
 * Plays frame animations from one horizontal sprite sheet in which each state owns a block of
 * stride consecutive frames with per-frame bounding edges. Both constructors end in reset, which
 * derives the cell size and selects state 0. The resource constructor either runs readData or
 * shares the arrays and sheet of a sprite that Operation cached under the same name. The sequence
 * holds frames relative to the current state's block and is stepped by nextFrame and
 * previousFrame. setAnchor puts the base point on the anchor, paint shows one cell, and the
 * overlap tests use the current frame's edges.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
   private int posX;
   private int posY;
   private int baseX;
   private int baseY;
   private int anchorX;
   private int anchorY;
   private Image sheet;
   /**
    * Current state id; reset sets it to -1 so that the following setState(0) is not skipped as
    * unchanged. Bit 0 decides whether getExtent, getSpan and distanceToEdge swap width and height.
    */
   private int state;
   private int[] stateIds;
   private int cellWidth;
   private int cellHeight;
   private boolean hidden;
   /**
    * Index of the current state's first frame, added to each sequence entry to reach the sheet and
    * edge arrays.
    */
   private int sequenceOffset;
   private int stride;
   private int totalFrames;
   /**
    * The edge arrays are indexed by absolute frame number and hold unsigned bytes, 0..255, in cell
    * pixels.
    */
   private int[] leftEdges;
   private int[] topEdges;
   private int[] rightEdges;
   private int[] bottomEdges;
   private int[] widths;
   private int frameIndex;
   /**
    * Frame numbers relative to the state block; paint draws nothing while the current entry is
    * negative.
    */
   private int[] sequence;

   /**
    * A hit in Operation's cache shares the cached arrays and sheet by reference rather than
    * rereading them, so a change to one of them reaches every sprite built from that resource.
    * reset needs stateIds and sheet to have been set by one of the two paths.
    */
   public AnimatedSprite(String resource) {
      AnimatedSprite cached;
      if ((cached = Operation.getAnimation(resource)) == null) {
         DataInputStream stream = null;

         try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
            this.readData(stream);
            stream.close();
            stream = null;
            System.gc();
            // The first sprite read whole from a resource becomes the source that later ones share.
            Operation.cacheAnimation(resource, this);
         } catch (Exception e) {
            e.printStackTrace();

            try {
               stream.close();
               stream = null;
               System.gc();
               Operation.sleep(100);
            } catch (Exception closeError) {
               closeError.printStackTrace();
            }

            try {
               stream.close();
               stream = null;
               System.gc();
               Operation.sleep(100);
            } catch (Exception closeError) {
               closeError.printStackTrace();
            }
         }
      } else {
         this.stride = cached.stride;
         this.stateIds = cached.stateIds;
         this.leftEdges = cached.leftEdges;
         this.topEdges = cached.topEdges;
         this.rightEdges = cached.rightEdges;
         this.bottomEdges = cached.bottomEdges;
         this.widths = cached.widths;
         this.sheet = cached.sheet;
      }

      this.reset();
   }

   /**
    * Always reads the image too, because sheet starts null; the caller keeps ownership of the
    * stream.
    */
   public AnimatedSprite(DataInputStream stream) throws IOException {
      this.readData(stream);
      this.reset();
   }

   /**
    * Point test: true only when (x, y) lies strictly inside other's current frame box, and this
    * sprite adds nothing but its hidden flag. Example: edges 10..20 at posX 0 accept x from 11 to
    * 19.
    */
   public boolean overlaps(AnimatedSprite other, int x, int y) {
      if (this.hidden) {
         return false;
      } else if (other.hidden) {
         return false;
      } else {
         int frame = other.sequence[other.frameIndex] + other.sequenceOffset;
         int otherLeft = other.posX + other.leftEdges[frame];
         int otherRight = other.posX + other.rightEdges[frame];
         int otherTop = other.posY + other.topEdges[frame];
         int otherBottom = other.posY + other.bottomEdges[frame];
         if (!this.overlapsRange(x, x, otherLeft, otherRight)) {
            return false;
         } else {
            return this.overlapsRange(y, y, otherTop, otherBottom);
         }
      }
   }

   /**
    * Each box is the position plus the current frame's raw edges; boxes that only touch do not
    * overlap.
    */
   public boolean overlapsSprite(AnimatedSprite other) {
      if (this.hidden) {
         return false;
      } else if (other.hidden) {
         return false;
      } else {
         int frame = this.sequence[this.frameIndex] + this.sequenceOffset;
         int otherFrame = other.sequence[other.frameIndex] + other.sequenceOffset;
         int left = this.posX + this.leftEdges[frame];
         int right = this.posX + this.rightEdges[frame];
         int top = this.posY + this.topEdges[frame];
         int bottom = this.posY + this.bottomEdges[frame];
         int otherLeft = other.posX + other.leftEdges[otherFrame];
         int otherRight = other.posX + other.rightEdges[otherFrame];
         int otherTop = other.posY + other.topEdges[otherFrame];
         int otherBottom = other.posY + other.bottomEdges[otherFrame];
         if (!this.overlapsRange(left, right, otherLeft, otherRight)) {
            return false;
         } else {
            return this.overlapsRange(top, bottom, otherTop, otherBottom);
         }
      }
   }

   public void setBase(int x, int y) {
      this.baseX = x;
      this.baseY = y;
   }

   /**
    * frame here is an absolute index into the edge arrays, not a sequence position; the four
    * offsets measure from the base point to each edge.
    */
   public int leftOffset(int frame) {
      return this.baseX - this.leftEdges[frame];
   }

   public int bottomOffset(int frame) {
      return this.bottomEdges[frame] - this.baseY;
   }

   public int rightOffset(int frame) {
      return this.rightEdges[frame] - this.baseX;
   }

   public int topOffset(int frame) {
      return this.baseY - this.topEdges[frame];
   }

   public int getFrameIndex() {
      return this.frameIndex;
   }

   public int[] getSequence() {
      return this.sequence;
   }

   public int getSequenceLength() {
      return this.sequence.length;
   }

   public int getCurrentFrame() {
      return this.sequence[this.frameIndex];
   }

   /**
    * Even states measure from the top edge to cellHeight, odd states from the left edge to
    * cellWidth.
    */
   public int distanceToEdge(int frame) {
      return (this.state & 1) == 0 ? this.cellHeight - this.topEdges[frame] : this.cellWidth - this.leftEdges[frame];
   }

   public int getSpan() {
      return (this.state & 1) == 0 ? this.cellHeight : this.cellWidth;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public int getPreviousFrame() {
      return this.sequence[this.frameIndex - 1 < 0 ? this.sequence.length - 1 : this.frameIndex - 1];
   }

   public int getAnchorX() {
      return this.anchorX;
   }

   public int getAnchorY() {
      return this.anchorY;
   }

   public int getExtent() {
      return (this.state & 1) == 0 ? this.cellWidth : this.cellHeight;
   }

   public int getDelta(int frame) {
      return this.widths[frame];
   }

   public int getPosX() {
      return this.posX;
   }

   public int getPosY() {
      return this.posY;
   }

   /**
    * Returns true only when the step wrapped back to index 0, marking the end of a loop.
    */
   public boolean nextFrame() {
      ++this.frameIndex;
      if (this.frameIndex >= this.sequence.length) {
         this.frameIndex = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Overlap of [start, end) with [otherStart, otherEnd): start must be below otherEnd and end
    * above otherStart. Example: 0..10 against 10..20 gives false, 0..11 against 10..20 gives true.
    */
   public boolean overlapsRange(int start, int end, int otherStart, int otherEnd) {
      if (start < otherEnd) {
         if (end <= otherStart) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public void paintAt(Graphics graphics, int x, int y) {
      if (!this.hidden) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int frame = this.sequence[this.frameIndex] + this.sequenceOffset;
         if (this.sequence[this.frameIndex] < 0) {
            return;
         }

         if (this.overlapsRange(x, x + this.getExtent(), clipX, clipX + clipWidth)) {
            if (!this.overlapsRange(y, y + this.getSpan(), clipY, clipY + clipHeight)) {
               return;
            }

            graphics.clipRect(x, y, this.getExtent(), this.getSpan());
            graphics.drawImage(this.sheet, x - frame * this.cellWidth, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

      }
   }

   /**
    * Skips hidden sprites, negative frame entries and cells that miss the current clip entirely;
    * paintAt does the same at a given point.
    */
   public void paint(Graphics graphics) {
      if (!this.hidden) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int frame = this.sequence[this.frameIndex] + this.sequenceOffset;
         if (this.sequence[this.frameIndex] < 0) {
            return;
         }

         if (this.overlapsRange(this.posX, this.posX + this.getExtent(), clipX, clipX + clipWidth)) {
            if (!this.overlapsRange(this.posY, this.posY + this.getSpan(), clipY, clipY + clipHeight)) {
               return;
            }

            // Clipping to the cell and shifting the sheet left by whole cells exposes one frame:
            // frame 5, cellWidth 20 and posX 100 put the sheet at x 0 and show its columns
            // 100..119. The saved clip is restored so later drawing is not cut.
            graphics.clipRect(this.posX, this.posY, this.getExtent(), this.getSpan());
            graphics.drawImage(this.sheet, this.posX - frame * this.cellWidth, this.posY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

      }
   }

   /**
    * The sheet width is split evenly over all frames: 4 states of stride 3 on a 240-pixel sheet
    * give 12 cells of 20 pixels, and zero frames would divide by zero.
    */
   public void reset() {
      this.setSequence((int[])null);
      this.posX = this.posY = 0;
      this.baseX = this.baseY = 0;
      this.anchorX = this.anchorY = 0;
      this.state = -1;
      this.hidden = false;
      this.totalFrames = this.stateIds.length * this.stride;
      this.cellWidth = this.sheet.getWidth() / this.totalFrames;
      this.cellHeight = this.sheet.getHeight();
      this.setState(0);
   }

   /**
    * Layout: stride byte, state count byte, one id byte per state, four unsigned edge bytes per
    * frame (left, top, right, bottom), then an int length and the image bytes. Both counts are
    * signed bytes, so a value over 127 turns negative and the array allocation throws.
    */
   public void readData(DataInputStream stream) throws IOException {
      this.stride = stream.readByte();
      byte stateCount = stream.readByte();
      this.stateIds = new int[stateCount];

      for(int i = 0; i < stateCount; ++i) {
         this.stateIds[i] = stream.readByte();
      }

      int frameCount = stateCount * this.stride;
      this.leftEdges = new int[frameCount];
      this.topEdges = new int[frameCount];
      this.rightEdges = new int[frameCount];
      this.bottomEdges = new int[frameCount];
      this.widths = new int[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         this.leftEdges[i] = this.readUnsigned(stream);
         this.topEdges[i] = this.readUnsigned(stream);
         this.rightEdges[i] = this.readUnsigned(stream);
         this.bottomEdges[i] = this.readUnsigned(stream);
         this.widths[i] = this.rightEdges[i] - this.leftEdges[i];
      }

      // The sprite sheet follows as a length-prefixed image
      if (this.sheet == null) {
         int length = stream.readInt();
         byte[] data = new byte[length];
         stream.readFully(data, 0, length);
         this.sheet = Image.createImage(data, 0, data.length);
         data = null;
      }
   }

   public boolean previousFrame() {
      --this.frameIndex;
      if (this.frameIndex < 0) {
         this.frameIndex = this.sequence.length - 1;
         return true;
      } else {
         return false;
      }
   }

   private int readUnsigned(DataInputStream stream) throws IOException {
      return stream.readByte() & 255;
   }

   public void setFrame(int index) {
      if (index >= 0) {
         if (index < this.sequence.length) {
            this.frameIndex = index;
         }
      }
   }

   /**
    * Copies the given entries, so later changes to the caller's array have no effect; null means
    * the whole state block in order, 0..stride-1. Restarts at index 0; an empty array makes
    * getCurrentFrame and paint throw.
    */
   public void setSequence(int[] frames) {
      if (frames == null) {
         this.sequence = new int[this.stride];

         for(int i = 0; i < this.stride; ++i) {
            this.sequence[i] = i;
         }
      } else {
         this.sequence = new int[frames.length];

         for(int i = 0; i < this.sequence.length; ++i) {
            this.sequence[i] = frames[i];
         }
      }

      this.frameIndex = 0;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public void setPos(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   /**
    * States outside 0..7, such as -1 when 0 is not a listed id, leave the position as it was.
    * Example, state 2 with anchor (100, 50), cell 20x30 and base (5, 25): pos becomes (85, 45).
    */
   public void setAnchor(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
      // Position the cell so that the base point lands on the anchor for each orientation
      switch(this.state) {
      case 0:
         this.posX = this.anchorX - this.baseX;
         this.posY = this.anchorY - this.baseY;
         break;
      case 1:
         this.posX = this.anchorX - this.baseY;
         this.posY = this.anchorY - this.cellWidth + this.baseX;
         break;
      case 2:
         this.posX = this.anchorX - this.cellWidth + this.baseX;
         this.posY = this.anchorY - this.cellHeight + this.baseY;
         break;
      case 3:
         this.posX = this.anchorX - this.cellHeight + this.baseY;
         this.posY = this.anchorY - this.baseX;
         break;
      case 4:
         this.posX = this.anchorX - this.cellWidth + this.baseX;
         this.posY = this.anchorY - this.baseY;
         break;
      case 5:
         this.posX = this.anchorX - this.baseY;
         this.posY = this.anchorY - this.baseX;
         break;
      case 6:
         this.posX = this.anchorX - this.baseX;
         this.posY = this.anchorY - this.cellHeight + this.baseY;
         break;
      case 7:
         this.posX = this.anchorX - this.cellHeight + this.baseY;
         this.posY = this.anchorY - this.cellWidth + this.baseX;
      }

   }

   /**
    * Ids {0, 2, 4, 6} with stride 3 make state 4 start at frame 6. An unknown id changes nothing
    * but still re-applies the anchor, duplicate ids resolve to the last match, and the sequence
    * and frame index are kept.
    */
   public void setState(int newState) {
      if (newState != this.state) {
         for(int i = 0; i < this.stateIds.length; ++i) {
            if (newState == this.stateIds[i]) {
               this.state = newState;
               this.sequenceOffset = i * this.stride;
            }
         }

         this.setAnchor(this.anchorX, this.anchorY);
      }
   }
}

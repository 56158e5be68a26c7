/*
 * Cuts strip images into equal-width frames cached in a Hashtable under integer keys, numbering
 * frames consecutively across loadFrames calls. A key is the frame number ORed with transform
 * bits, with 256 marking a mirrored copy. getFrame builds other transforms on demand from the
 * plain or mirrored frame and caches them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class FrameStrip {
   private Hashtable cache;
   private int count;
   private String prefix;
   private boolean mirrored;

   public FrameStrip() {
      cache = null;
      count = 0;
   }

   public void clear() {
      cache.clear();
      cache = null;
   }

   /**
    * Since & binds before |, the fallback key is frame | (transform & 256) for mirrored strips and
    * the plain frame otherwise; for example, frame 3 asked with 256 set on a mirrored strip starts
    * from key 259. Returns null if that frame was never loaded.
    */
   public Image getFrame(int frame, int transform) {
      Image image;
      Image source;
      if ((image = (Image)this.cache.get(new Integer(frame | transform))) == null) {
         // Fall back to the plain (or mirrored) frame and build the transformed one from it
         if ((source = (Image)this.cache.get(new Integer(frame | transform & (this.mirrored ? 256 : 0)))) == null) {
            return null;
         }
         image = ImageUtil.cropRotated(source, 0, 0, source.getWidth(), source.getHeight(), transform, this.prefix + (frame | transform));
         this.cache.put(new Integer(frame | transform), image);
      }

      return image;
   }

   public int getCount() {
      return this.count;
   }

   /**
    * Loads only the image named name + ".1" and returns the number given to its first frame; a
    * missing image returns count unchanged.
    */
   public int loadFrames(String name, int frameWidth, boolean mirrored) {
      Image image = null;
      int firstFrame = this.count;
      if (this.cache == null) {
         this.cache = new Hashtable();
      }
      int suffix = 1;
      image = Operation.loadImage(name + "." + suffix);
      this.prefix = name;
      if (image == null) {
         return firstFrame;
      } else {
         int height = image.getHeight();
         int frames = image.getWidth() / frameWidth;
         this.mirrored = mirrored;
         // A mirrored strip holds the mirrored frames in its right half
         if (this.mirrored) {
            frames = frames / 2;
         }

         for(int i = 0; i < frames; ++i) {
            String key = this.prefix + this.count;
            this.cache.put(new Integer(this.count), ImageUtil.cropRotated(image, i * frameWidth, 0, frameWidth, height, 0, key));
            if (this.mirrored) {
               key = this.prefix + (this.count | 256);
               this.cache.put(new Integer(this.count | 256), ImageUtil.cropRotated(image, (i + frames) * frameWidth, 0, frameWidth, height, 0, key));
            }

            ++this.count;
         }

         return firstFrame;
      }
   }
}

/*
 * Wraps an Image as a whole picture, a rectangular region of it or a transformed view, all sharing
 * the same Image without copying pixels. split cuts a sprite into equal-width pieces. Both draw
 * methods use drawImage when there is no region and no transform, and drawRegion otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  private Image image;
  private short transform;
  private short regionX;
  private short regionY;
  public short width;
  public short height;
  private boolean clipped;

  /**
   * Any failure is swallowed, leaving image null and the size 0.
   */
  private void loadImage(byte[] data) {
      try {
          this.image = Image.createImage(data, 0, data.length);
          this.width = (short)this.image.getWidth();
          this.height = (short)this.image.getHeight();
          System.gc();
      }
      catch (Exception ex) {}
  }
  
  public Sprite() {
  }
  
  public Sprite(final int imageId) {
      this.loadImage(Pending.loadResource(imageId));
  }
  
  public Sprite(final String name) {
      this.loadImage(Pending.loadResource(name));
  }
  
  public Sprite(final byte[] imageData) {
      this.loadImage(imageData);
  }
  
  public Sprite(final Sprite source, final int x, final int y, final int width, final int height) {
      this.width = (short)width;
      this.height = (short)height;
      this.image = source.image;
      this.regionX = (short)x;
      this.regionY = (short)y;
      // A region covering the whole source stays unclipped and keeps the plain drawImage path.
      if (this.regionX != 0 || this.regionY != 0 || this.width != source.width || this.height != source.height) {
          this.clipped = true;
      }
  }
  
  public Sprite(final Sprite source, final int transform) {
      this.image = source.image;
      this.transform = (short)transform;
      this.regionX = source.regionX;
      this.regionY = source.regionY;
      this.clipped = source.clipped;
      // rotating transforms swap width and height
      if (transform >= 4) {
          this.width = source.height;
          this.height = source.width;
      }
      else {
          this.width = source.width;
          this.height = source.height;
      }
  }
  
  public final Sprite[] split(final int columns) {
      // Only one row results, and numCols is recomputed: width 10 with 4 columns gives 5 pieces 2
      // wide, while columns above the width throws ArithmeticException.
      final int pieceWidth = this.width / columns;
      final int pieceHeight = this.height;
      final int numCols = this.width / pieceWidth;
      final int numRows = this.height / pieceHeight;
      final Sprite[] result = new Sprite[numCols * numRows];
      int idx = 0;
      for (int ry = 0; ry < numRows; ++ry) {
          for (int rx = 0; rx < numCols; ++rx) {
              result[idx++] = new Sprite(this, rx * pieceWidth, ry * pieceHeight, pieceWidth, pieceHeight);
          }
      }
      System.gc();
      return result;
  }
  
  public final void draw(final Graphics g, int x, int y, final int anchor) {
      if (!this.clipped && this.transform == 0) {
          g.drawImage(this.image, x, y, anchor);
          return;
      }
      // Rotated sprites pass the unrotated source size and the caller's anchor straight to
      // drawRegion.
      if (this.transform >= 4) {
          g.drawRegion(this.image, this.regionX, this.regionY, this.height, this.width, this.transform, x, y, anchor);
          return;
      }
      // Otherwise the anchor is applied by hand; for height 20 with VCENTER, a y of 50 becomes 40.
      if ((anchor & Graphics.VCENTER) != 0) {
          y -= this.height >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
          y -= this.height;
      }
      if ((anchor & Graphics.HCENTER) != 0) {
          x -= this.width >> 1;
      }
      if ((anchor & Graphics.RIGHT) != 0) {
          x -= this.width;
      }
      g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, Graphics.LEFT | Graphics.TOP);
  }
  
  public final void draw(final Graphics g, final int x, final int y) {
      if (!this.clipped && this.transform == 0) {
          g.drawImage(this.image, x, y, 0);
          return;
      }
      if (this.transform >= 4) {
          g.drawRegion(this.image, this.regionX, this.regionY, this.height, this.width, this.transform, x, y, Graphics.LEFT | Graphics.TOP);
          return;
      }
      g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, Graphics.LEFT | Graphics.TOP);
  }
}

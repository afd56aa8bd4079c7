/*
 * Holds one encoded image as raw bytes read from a length-prefixed stream, and decodes it only
 * when asked. load decodes into a cached Image and sets loaded, and unload drops the cache. draw,
 * drawCentred and the size getters use that cache, so they need load first. getImage decodes a new
 * Image on every call without touching the cache. getTintedImage reuses the cache when present, or
 * else decodes a temporary one.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PictureAsset
{

   private Image image;
   private byte[] data;

   public boolean loaded = false;

   /**
    * Instances come only from read.
    */
   private PictureAsset()
   {
   }

   public final static PictureAsset read(DataInputStream in)
   throws IOException
   {
      PictureAsset pic = new PictureAsset();
      // Unsigned 16-bit length prefix, so at most 65535 bytes. readFully throws if the stream ends
      // early.
      pic.data = new byte[in.readUnsignedShort()];
      in.readFully(pic.data);
      return pic;
   }

   public final Image getImage()
   {
      if (data == null)
         return null;
      else
         return Image.createImage(data, 0, data.length);
   }

   /**
    * Draws the picture over a solid fill into buffer, or into a new image of the same size
    * when that is null. The cached image is left as it was, so a temporary decode is dropped
    * afterwards. Errors return the buffer unfinished.
    */
   public final Image getTintedImage(Image buffer)
   {
      if (data == null)
         return null;
      else
      {
         try
         {
            // Records whether the cache existed, so that a copy decoded here is dropped
            // afterwards.
            boolean inMemory = true;
            if (image == null)
            {
               image = Image.createImage(data, 0, data.length);
               inMemory = false;
            }

            if (buffer == null)
            {
               buffer = Image.createImage(image.getWidth(), image.getHeight());
            }

            Graphics pixels = buffer.getGraphics();
            pixels.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            pixels.clipRect(0, 0, buffer.getWidth(), buffer.getHeight());

            // setColor uses only the RGB bits. This fill shows wherever the picture leaves pixels
            // transparent.
            pixels.setColor(0xFFFF00FF);
            pixels.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

            pixels.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (!inMemory)
            {
                image = null;
            }

            // direct drawing
            DirectUtils.getDirectGraphics(pixels);
         }
         catch (Exception any)
         {
         }
         return buffer;
      }
   }

   public final void load()
   throws Exception
   {
      if (image == null)
      {
         image = Image.createImage(data, 0, data.length);
      }
      // Set even when the image was already cached.
      loaded = true;
   }

   public final void unload()
   {
      image = null;
      loaded = false;
   }

   public final void draw(Graphics g, int x, int y)
   throws Exception
   {
      // In MIDP an anchor of 0 is treated as top-left.
      g.drawImage(image, x, y, 0);
   }

   public final void drawCentred(Graphics g, int x, int y)
   throws Exception
   {
      g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
   }

   public final int getHeight()
   throws Exception
   {
      return image.getHeight();
   }

   public final int getWidth()
   throws Exception
   {
      return image.getWidth();
   }

}

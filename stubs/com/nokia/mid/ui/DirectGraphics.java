package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API type, which no registry serves: fills a polygon in an ARGB
 * colour, alpha honoured, one scan line at a time through Graphics.drawRGB.
 */
public class DirectGraphics
{

   private Graphics graphics;

   DirectGraphics(Graphics g)
   {
      graphics = g;
   }

   public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
   {
      int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE, i, j, k, n, y;
      int[] cross = new int[nPoints];

      for (i = -1; ++i < nPoints; )
      {
         top = Math.min(top, yPoints[yOffset + i]);
         bottom = Math.max(bottom, yPoints[yOffset + i]);
      }

      for (y = top; y < bottom; y++)
      {
         // the x where each edge crosses this scan line, sorted
         n = 0;
         for (i = -1; ++i < nPoints; )
         {
            j = (i + 1) % nPoints;
            int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
            int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
            if ((y1 <= y) != (y2 <= y))
            {
               int x = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
               for (k = n++; (k > 0) && (cross[k - 1] > x); k--)
               {
                  cross[k] = cross[k - 1];
               }
               cross[k] = x;
            }
         }

         for (k = 0; k + 1 < n; k += 2)
         {
            int width = cross[k + 1] - cross[k];
            if (width > 0)
            {
               int[] line = new int[width];
               for (i = -1; ++i < width; )
               {
                  line[i] = argbColor;
               }
               graphics.drawRGB(line, 0, width, cross[k], y, width, 1, true);
            }
         }
      }
   }

}

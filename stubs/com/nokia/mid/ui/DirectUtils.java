package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API class, which no registry serves: hands out the DirectGraphics
 * of a Graphics.
 */
public final class DirectUtils
{

   public static DirectGraphics getDirectGraphics(Graphics g)
   {
      return new DirectGraphics(g);
   }

}

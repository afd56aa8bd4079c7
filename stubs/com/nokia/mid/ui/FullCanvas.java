package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class, which no registry serves: a Canvas in full-screen mode,
 * with the key codes of the Nokia keys that the game reads.
 */
public abstract class FullCanvas
extends Canvas
{

   public static final int KEY_UP_ARROW = -1;
   public static final int KEY_DOWN_ARROW = -2;
   public static final int KEY_LEFT_ARROW = -3;
   public static final int KEY_RIGHT_ARROW = -4;
   public static final int KEY_SOFTKEY3 = -5;
   public static final int KEY_SOFTKEY1 = -6;
   public static final int KEY_SOFTKEY2 = -7;

   /**
    * Commands can still be added, unlike Nokia's FullCanvas, which throws IllegalStateException
    * from addCommand.
    */
   protected FullCanvas()
   {
      setFullScreenMode(true);
   }

}

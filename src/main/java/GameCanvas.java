/*
 * Full-screen Nokia canvas that hands painting, key presses, key releases and hide events to the
 * Engine. Presses are tagged 1 << 16 and releases 1 << 18, so a single keyEvent method tells them
 * apart.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends FullCanvas
{

   /**
   * The game core
   */
   private Engine engine;

   public GameCanvas(Engine engineCore)
   {
      engine = engineCore;
   }

   protected final void paint(Graphics g)
   {
      engine.paint(g);
   }

   protected final void keyPressed(int keyCode)
   {
      engine.keyEvent(keyCode, 1 << 16);
   }

   protected final void keyReleased(int keyCode)
   {
      engine.keyEvent(keyCode, 1 << 18);
   }

   protected final void hideNotify()
   {
      engine.onHide();
   }

}

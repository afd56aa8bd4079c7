/*
 * Plays a single embedded clip through the Mobile Media API, with all state held in static fields.
 * loadSounds must run first: it reads one length-prefixed clip and builds a realized MIDI player
 * and its volume control. play stops any clip that is sounding, then sets the volume and looping
 * and starts the requested one. stop and rewind both halt the current player, move it back to the
 * start and clear currentIndex. closeAll releases the players at shutdown.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

   private static byte[][] clips;
   private static ByteArrayInputStream[] streams;
   private static Player[] players;
   private static VolumeControl[] volumeControls;
   /**
    * -1 means no clip is sounding.
    */
   private static int currentIndex = -1;

   public final static void loadSounds(DataInputStream in)
   throws IOException
   {
      clips = new byte[1][];
      streams = new ByteArrayInputStream[1];
      players = new Player[1];
      volumeControls = new VolumeControl[1];

      // Runs once, since the arrays are sized for one clip.
      for (int i = -1; ++i < 1; )
      {
         clips[i] = new byte[in.readUnsignedShort()];
         in.readFully(clips[i]);
         try
         {
            streams[i] = new ByteArrayInputStream(clips[i]);
            // clip 0 is MIDI, any further clips are WAV
            players[i] = Manager.createPlayer(streams[i], "audio/" + ((i == 0) ? "midi" : "x-wav"));
            players[i].realize();
            // If player creation fails the slot stays null, and play leaves that clip silent. A
            // device may offer no volume control, so that slot may stay null too.
            volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
         }
         catch (MediaException any)
         {
         }
      }
   }

   public final static void play(int sound, boolean loop, int volume)
   {
      try
      {
         // Halts whatever is playing first, so two clips never overlap.
         rewind();
         if (players[sound] == null)
            return;
         // currentIndex is assigned inside the index, before the volume check.
         if (volumeControls[currentIndex = sound] != null)
            volumeControls[currentIndex].setLevel(volume);
         // A loop count of -1 repeats until stopped.
         players[currentIndex].setLoopCount(loop ? -1 : 1);
         players[currentIndex].prefetch();
         players[currentIndex].start();
      }
      catch (MediaException any)
      {
      }
   }

   public final static void stop()
   {
      if (currentIndex != -1)
      {
         try
         {
            players[currentIndex].stop();
            players[currentIndex].setMediaTime(0);
         }
         catch (MediaException any)
         {
         }
         currentIndex = -1;
      }
   }

   public final static void rewind()
   {
      if (currentIndex != -1)
      {
         try
         {
            players[currentIndex].stop();
            players[currentIndex].setMediaTime(0);
         }
         catch (MediaException any)
         {
         }
         currentIndex = -1;
      }
   }

   public final static void closeAll()
   {
      int i;
      if (players != null)
      {
         for (i = -1; ++i < 1; )
         {
            if (players[i] != null)
               players[i].close();
         }
      }
   }

}

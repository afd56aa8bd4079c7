/*
 * Drives the game through the Handset harness to check sound: the Options form, looping music,
 * tones on hits and misses, and handsets whose audio fails or is absent. Static mocks of Manager
 * or SoundPlayer record or replace media calls, each scoped to a try block so it is released when
 * the block ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Test;
import org.mockito.MockedStatic;

public class SoundTest
extends Handset
{
    static boolean musicPlays() throws Exception
    {
        // Reads SoundPlayer's private players array by reflection; music counts as playing only
        // while its first player is STARTED.
        return ((Player[]) get(SoundPlayer.class, "players"))[0].getState() == Player.STARTED;
    }

    /** Sets the Options form to these values; they apply once Back leaves it. */
    void options(boolean music, boolean sfx, int volume) throws Exception
    {
        choose("Options");
        // Item 0 is music, item 1 sound effects and item 2 the volume gauge; index 0 selects on
        // and 1 off.
        Form options = (Form) current();
        ((ChoiceGroup) options.get(0)).setSelectedIndex(music ? 0 : 1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(sfx ? 0 : 1, true);
        ((Gauge) options.get(2)).setValue(volume);
    }

    @Test
    public void optionsShowTheValuesAndApplyThemOnBack() throws Exception
    {
        start(NOKIA);
        options(false, false, 7);
        // Before Back the app keeps its defaults, both sounds on and volume 5, whatever the form
        // shows.
        assertTrue(app.musicOn && app.sfxOn);
        assertEquals(5, app.soundVolume);
        command("Back");
        assertFalse(app.musicOn || app.sfxOn);
        assertEquals(7, app.soundVolume);
        // Reopening the form shows the stored values: index 1, off, for both, and 7 on the gauge.
        choose("Options");
        Form options = (Form) current();
        assertEquals(1, ((ChoiceGroup) options.get(0)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) options.get(1)).getSelectedIndex());
        assertEquals(7, ((Gauge) options.get(2)).getValue());
    }

    @Test
    public void musicLoopsOnTheOpeningScreenAndInPlayAndZeroMutesIt() throws Exception
    {
        // CALLS_REAL_METHODS keeps music working while SoundPlayer calls are recorded and counted.
        try (MockedStatic<SoundPlayer> sound = mockStatic(SoundPlayer.class, CALLS_REAL_METHODS))
        {
            launch(NOKIA);
            assertTrue(musicPlays());
            key('1');
            assertFalse(musicPlays());
            choose("New game");
            assertTrue(musicPlays());
            // The same looping call is expected twice, once on the opening screen and once when
            // play begins.
            sound.verify(() -> SoundPlayer.play(0, true, 50), times(2));
            // Each press of 0 toggles the music: off, on, then off again.
            key('0');
            assertFalse(musicPlays());
            key('0');
            assertTrue(musicPlays());
            key('0');
            key(-7);
            key(-2);
            key('5');
            choose("Options");
            // The toggle is stored as the music setting, so Options shows index 1.
            assertEquals(1, ((ChoiceGroup) ((Form) current()).get(0)).getSelectedIndex());
            command("Back");
            choose("Continue...");
            choose("Level 1");
            key('5');
            assertFalse(musicPlays());
            key('0');
            assertTrue(musicPlays());
            key(-7);
            assertFalse(musicPlays());
        }
    }

    @Test
    public void aHandsetWithoutAMidiPlayerOrItsVolumeControlStillPlays() throws Exception
    {
        // An unstubbed Mockito mock returns null from getControl, so this player offers no volume
        // control.
        Player noVolume = mock(Player.class);
        try (MockedStatic<Manager> manager = mockStatic(Manager.class))
        {
            // While every createPlayer call fails, New game must still reach screen 6.
            manager.when(() -> Manager.createPlayer(any(InputStream.class), anyString())).thenThrow(new MediaException());
            start(NOKIA);
            choose("New game");
            assertEquals(6, game.screen);
            stop();
            manager.when(() -> Manager.createPlayer(any(InputStream.class), anyString())).thenReturn(noVolume);
            launch(NOKIA);
            verify(noVolume).start();
        }
    }

    @Test
    public void soundEffectsSoundOnAHitAndAMissOnlyWhenOn() throws Exception
    {
        start(NOKIA);
        options(true, false, 5);
        command("Back");
        choose("New game");
        // Opened after New game, so only the shots are counted; the mocked playTone makes no
        // sound.
        try (MockedStatic<Manager> manager = mockStatic(Manager.class))
        {
            aim(0, 0, 0);
            key('5');
            aim(0, 20, 0);
            key('5');
            // With effects off neither shot plays a tone.
            manager.verify(() -> Manager.playTone(anyInt(), anyInt(), anyInt()), never());
            app.sfxOn = true;
            aim(1, 0, 0);
            key('5');
            // A hit plays note 84 and a miss note 48, each for 150 ms at volume 50.
            manager.verify(() -> Manager.playTone(84, 150, 50));
            aim(1, 20, 0);
            key('5');
            manager.verify(() -> Manager.playTone(48, 150, 50));
        }
    }

    @Test
    public void aGenericHandsetPlaysWithoutSound() throws Exception
    {
        // Opened before start, so a Manager call made during startup would also fail the final
        // check.
        try (MockedStatic<Manager> manager = mockStatic(Manager.class))
        {
            start(GENERIC);
            assertFalse(game.hasAudio);
            choose("New game");
            aim(0, 0, 0);
            key('5');
            assertEquals(1, get(game, "found"));
            manager.verifyNoInteractions();
        }
    }
}

/*
 * Checks what lasts beyond one level: continuing a level from the level list, stepping through
 * opened pictures in the gallery, and keeping options and progress in a file record store across a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class ProgressTest
extends Handset
{
    /** From a new game: wins level 1 and leaves level 2 paused with one difference found. */
    void playIntoLevelTwo() throws Exception
    {
        choose("New game");
        win();
        // Leaves the result, the opened picture and the second level's screen, then finds
        // difference 0 and pauses.
        key('5');
        key('5');
        key('5');
        aim(0, 0, 0);
        key('5');
        key(-7);
    }

    @Test
    public void continueResumesTheLevelInPlayOrPreparesAnother() throws Exception
    {
        start(NOKIA);
        playIntoLevelTwo();
        int time = game.timeLeft;
        key(-2);
        key('5');
        choose("Continue...");
        // Only levels up to one past the highest won are listed.
        assertEquals("Level 1, Level 2", items());
        choose("Level 2");
        assertEquals(5, game.screen);
        assertEquals(1, get(game, "found"));
        // The second level is the live one, so its find and clock come back unchanged.
        assertEquals(time, game.timeLeft);

        key(-7);
        choose("Continue...");
        choose("Level 1");
        // The first level was won, so it starts over with its full 90 s.
        assertEquals(0, get(game, "found"));
        assertEquals(90000, game.timeLeft);
        key(-7);
        choose("Continue...");
        command("Back");
        assertEquals("Main menu", current().getTitle());
    }

    @Test
    public void galleryStepsThroughTheOpenedPictures() throws Exception
    {
        start(NOKIA);
        choose("Gallery: Mila");
        // Before any win the gallery has nothing to show.
        assertEquals("No pictures yet", get(game, "overlayText"));
        key(-7);
        playIntoLevelTwo();
        key('5');
        win();
        key('5');
        key('5');
        key(-7);

        choose("Gallery: Mila");
        assertEquals(5, game.screen);
        // The gallery opens on the first opened picture, index 0.
        assertEquals(0, get(game, "galleryIndex"));
        key('3');
        assertEquals(1, get(game, "galleryIndex"));
        // With only two pictures opened, stepping on from index 1 skips the three locked ones and
        // wraps to 0.
        key('3');
        assertEquals(0, get(game, "galleryIndex"));
        key('1');
        assertEquals(1, get(game, "galleryIndex"));
        int[] centre = (int[]) get(game, "galleryCentre");
        int y = centre[1];
        ((GameCanvas) current()).keyPressed(-2);
        Thread.sleep(200);
        ((GameCanvas) current()).keyReleased(-2);
        assertTrue(centre[1] > y);
        key(-7);
        assertEquals("Main menu", current().getTitle());
    }

    @Test
    public void progressAndOptionsAreKeptAfterARestart() throws Exception
    {
        // A fresh home folder gives the file record store no saved data.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        start(NOKIA, "--rms", "file");
        assertTrue(items().startsWith("New game"));
        assertEquals(0, game.unlockedCount);
        choose("Options");
        Form options = (Form) current();
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((Gauge) options.get(2)).setValue(3);
        command("Back");
        playIntoLevelTwo();
        int time = game.timeLeft, score = game.score;
        // # leaves the app from any screen.
        key('#');

        start(NOKIA, "--rms", "file");
        assertFalse(app.musicOn);
        assertEquals(3, app.soundVolume);
        // levelProgress 0: only the first level counts as won.
        assertEquals(0, game.levelProgress);
        assertEquals(1, game.unlockedCount);
        assertEquals(score, game.score);
        choose("Continue...");
        choose("Level 2");
        assertEquals(1, get(game, "found"));
        assertEquals(time, game.timeLeft);
    }
}

/*
 * Plays levels from a new game on the Nokia device profile, sending keys to the canvas and reading
 * Engine's private fields by reflection. The tests check the cursor, hits and misses, the point
 * breakdown, the move to the next level, pausing and the picture view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest
extends Handset
{
    @Test
    public void newGameStartsLevelOneAndAsksFirstOverAGame() throws Exception
    {
        start(NOKIA);
        choose("New game");
        assertEquals(6, game.screen);
        assertEquals(0, game.currentLevel);
        win();
        key('5');
        key('5');
        // After the win, 5 leaves the result, 5 leaves the opened picture, and this soft key
        // leaves the second level's screen for the main menu.
        key(-7);
        choose("New game");
        // With a game under way, New game first asks in a Form; Back keeps the game and Yes resets
        // it.
        assertTrue(current() instanceof Form);
        command("Back");
        assertEquals(1, game.unlockedCount);
        assertTrue(game.score > 0);
        choose("New game");
        command("Yes");
        assertEquals(6, game.screen);
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.unlockedCount);
        assertEquals(0, game.score);
    }

    @Test
    public void playMovesTheCursorMarksHitsAndCountsMisses() throws Exception
    {
        start(NOKIA);
        choose("New game");
        // The test holds Engine's own array, so it sees each move run makes.
        int[] cursor = (int[]) get(game, "cursor");
        int x = cursor[0], time = game.timeLeft;
        ((GameCanvas) current()).keyPressed(-4);
        Thread.sleep(200);
        ((GameCanvas) current()).keyReleased(-4);
        assertTrue(cursor[0] > x);
        x = cursor[0];
        Thread.sleep(100);
        assertEquals(x, cursor[0]);
        assertTrue(game.timeLeft < time);

        aim(3, 0, 0);
        key('5');
        // Difference 3 found gives mask 8.
        assertEquals(8, get(game, "found"));
        time = game.timeLeft;
        cursor[0] = cursor[1] = 0;
        key('5');
        assertEquals(8, get(game, "found"));
        assertEquals(1, get(game, "misses"));
        assertTrue((Integer) get(game, "missFlash") > 0);
        // At most, since the clock also runs between the presses.
        assertTrue(game.timeLeft <= time - 5000);
    }

    @Test
    public void aHitIsInsideThePatchBoxAndAMissJustOutside() throws Exception
    {
        start(NOKIA);
        choose("New game");
        // Offsets -6 and +5 hit, while -7, +6 and +6 below miss, the edges of the half-open box.
        aim(1, -6, -6);
        key(-6);
        aim(2, 5, 5);
        key(-5);
        // Mask 6 is differences 1 and 2, each hit with a different select key.
        assertEquals(6, get(game, "found"));
        aim(0, -7, 0);
        key('5');
        aim(0, 6, 0);
        key('5');
        aim(0, 0, 6);
        key('5');
        assertEquals(6, get(game, "found"));
        assertEquals(3, get(game, "misses"));
    }

    @Test
    public void resultGivesThePointsOrSaysTimeIsUp() throws Exception
    {
        start(NOKIA);
        choose("New game");
        ((int[]) get(game, "cursor"))[0] = 0;
        // One miss taken before winning, so missPoints is 50.
        key('5');
        win();
        assertEquals(8, game.screen);
        assertEquals(600, game.foundPoints);
        // More than 70 points means more than 70 seconds were left.
        assertTrue(game.timePoints > 700 && game.timePoints % 10 == 0);
        assertEquals(50, game.missPoints);
        assertEquals(600 + game.timePoints - 50, game.levelPoints);
        assertEquals(game.levelPoints, game.score);

        // on level 2 (80 s), 15 misses cost more than the rest is worth: nothing is added
        key('5');
        key('5');
        key('5');
        ((int[]) get(game, "cursor"))[0] = 0;
        for (int i = 0; i < 15; i++)
        {
            key('5');
        }
        int score = game.score;
        win();
        assertEquals(0, game.levelPoints);
        assertEquals(score, game.score);

        key('5');
        key('5');
        key('5');
        key(-7);
        // 50 ms runs out within a few ticks of play.
        game.timeLeft = 50;
        key('5');
        Thread.sleep(200);
        assertEquals(8, game.screen);
        assertEquals("Time is up", get(game, "overlayTitle"));
        key('5');
        assertEquals(5, game.screen);
        assertEquals(2, game.currentLevel);
        // Losing the third level prepares it again with its full 70 s.
        assertEquals(70000, game.timeLeft);
    }

    @Test
    public void eachWinOpensThePictureAndLeadsToTheNextLevel() throws Exception
    {
        start(NOKIA);
        choose("New game");
        for (int level = 0; level < 5; level++)
        {
            win();
            key('5');
            assertEquals(12, game.screen);
            key('5');
            if (level < 4)
            {
                assertEquals(5, game.screen);
                assertEquals(level + 1, game.currentLevel);
                // Levels 2 to 5 get 80, 70, 60 and 50 seconds.
                assertEquals(80000 - 10000 * level, game.timeLeft);
                key('5');
                assertEquals(6, game.screen);
            }
        }
        assertEquals("Main menu", current().getTitle());
        assertEquals(5, game.unlockedCount);
        assertEquals(5, game.levelProgress);

        // the level won has nothing to resume: it is prepared anew
        choose("Continue...");
        choose("Level 5");
        assertEquals(0, get(game, "found"));
    }

    @Test
    public void pauseStopsTheClockAndOffersContinueOrTheMainMenu() throws Exception
    {
        start(NOKIA);
        choose("New game");
        key(-7);
        assertEquals(11, game.screen);
        int time = game.timeLeft;
        Thread.sleep(150);
        // While paused the clock does not move.
        assertEquals(time, game.timeLeft);
        key('5');
        assertEquals(6, game.screen);
        Thread.sleep(150);
        assertTrue(game.timeLeft < time);

        GameCanvas canvas = (GameCanvas) current();
        // Showing another screen in mid play pauses the game through onHide.
        Display.getDisplay(app).setCurrent(new Form("Call"));
        current();
        assertEquals(11, game.screen);
        Display.getDisplay(app).setCurrent(canvas);
        // Down moves to Main menu in the pause choice, and 5 picks it.
        key(-2);
        key('5');
        assertTrue(items().startsWith("Continue..., New game"));
    }

    @Test
    public void starShowsThePictureAndFiveReturnsWithTheClockWhereItWas() throws Exception
    {
        start(NOKIA);
        choose("New game");
        key('*');
        assertEquals(5, game.screen);
        int time = game.timeLeft;
        Thread.sleep(150);
        assertEquals(time, game.timeLeft);
        key('5');
        assertEquals(6, game.screen);
    }
}

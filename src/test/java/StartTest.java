/*
 * Checks the main menu through the Handset harness: the entries each handset lists, the Help
 * pages, the Info screen, and the ways out of the game. Leaving is detected by MIDletBridge no
 * longer reporting app as the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class StartTest
extends Handset
{
    @Test
    public void startShowsTheMainMenuOfTheHandset() throws Exception
    {
        start(NOKIA);
        assertEquals("New game, Gallery: Mila, Options, Help, Online, Info", items());
        // The first run must end before the second start; the GENERIC menu then lacks Options.
        app.exitApp();
        start(GENERIC);
        assertEquals("New game, Gallery: Mila, Help, Online, Info", items());
    }

    @Test
    public void helpOpensEachPageAndBackReturns() throws Exception
    {
        start(NOKIA);
        choose("Help");
        // Each Help page takes its title and text from GameData at the same index, and Back
        // returns to Help.
        for (int i = 0; i < 4; i++)
        {
            choose(GameData.screenTitles[i]);
            Form page = (Form) current();
            assertEquals(GameData.screenTitles[i], page.getTitle());
            assertEquals(GameData.helpTexts[i], ((StringItem) page.get(0)).getText());
            command("Back");
            assertEquals("Help", current().getTitle());
        }
        command("Back");
        assertEquals("Main menu", current().getTitle());
    }

    @Test
    public void infoShowsTheVendorSite() throws Exception
    {
        start(NOKIA);
        choose("Info");
        assertEquals(9, game.screen);
        assertEquals("mobile-games.example", get(game, "overlayText"));
        key('1');
        assertEquals("Main menu", current().getTitle());
    }

    @Test
    public void onlineEndsTheGameAndOpensTheSite() throws Exception
    {
        // A one-element array lets the anonymous listener append each message text where the test
        // can read it.
        final String[] shown = {""};
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                shown[0] += text;
            }
        });
        start(NOKIA);
        choose("Online");
        // The pause lets the app end and the opened URL be reported before the checks.
        Thread.sleep(300);
        assertTrue(MIDletBridge.getCurrentMIDlet() != app);
        // The collected text is the failure message, so a mismatch shows what was reported.
        assertTrue(shown[0], shown[0].endsWith("URL: http://mobile-games.example"));
    }

    @Test
    public void quitAndPoundEndTheGame() throws Exception
    {
        start(NOKIA);
        command("Quit");
        assertTrue(MIDletBridge.getCurrentMIDlet() != app);
        start(NOKIA);
        choose("Info");
        key('#');
        assertTrue(MIDletBridge.getCurrentMIDlet() != app);
    }
}

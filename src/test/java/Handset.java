import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs App under MicroEmulator's headless launcher and drives it through App's commands and the
 * GameCanvas keys.
 */
public abstract class Handset
{
    static final String NOKIA = "org/microemu/device/default/nokia6630.xml", GENERIC = "org/microemu/device/default/device.xml";

    App app;
    Engine game;

    /** Starts the game and passes the opening screen. */
    void start(String device, String... more) throws Exception
    {
        launch(device, more);
        // Any key leaves the opening screen for the main menu.
        key('1');
    }

    /** Starts the game: its opening screen. */
    void launch(String device, String... more) throws Exception
    {
        String[] args = {"--device", device, "--appclassloader", "system", "App"};
        if (more.length > 0)
        {
            // more is read as one option and its value, placed before the MIDlet class name.
            args = new String[] {"--device", device, "--appclassloader", "system", more[0], more[1], "App"};
        }
        Headless.main(args);
        app = (App) MIDletBridge.getCurrentMIDlet();
        game = (Engine) get(app, "game");
        settle();
        assertTrue((current() instanceof GameCanvas) && (game.screen == 0));
    }

    @After
    public void stop()
    {
        // Exits only the game that this test started.
        if (MIDletBridge.getCurrentMIDlet() == app)
        {
            app.exitApp();
        }
    }

    /** Waits until the events queued so far, screen changes among them, have run. */
    void settle() throws Exception
    {
        // Runs two rounds, so that events queued while the first batch ran have also run.
        for (int i = 0; i < 2; i++)
        {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(app).callSerially(new Runnable() { public void run() { done.countDown(); } });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    Displayable current() throws Exception
    {
        settle();
        return Display.getDisplay(app).getCurrent();
    }

    void key(int keyCode) throws Exception
    {
        GameCanvas canvas = (GameCanvas) current();
        // Press and release, so that no direction stays held in keys.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    void command(String label) throws Exception
    {
        app.commandAction(new Command(label, Command.OK, 1), current());
    }

    /** Picks the item of the current list with this text. */
    void choose(String item) throws Exception
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(item))
            {
                list.setSelectedIndex(i, true);
                command("Select");
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    String items() throws Exception
    {
        List list = (List) current();
        String items = "";
        for (int i = 0; i < list.size(); i++)
        {
            items += (i > 0 ? ", " : "") + list.getString(i);
        }
        return items;
    }

    static Object get(Object o, String name) throws Exception
    {
        // When given a Class, this reads a static field of that class.
        Field field = ((o instanceof Class) ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** Puts the cursor on a difference of the current level, or on its point moved by dx, dy. */
    void aim(int difference, int dx, int dy) throws Exception
    {
        int[] spots = ((int[][]) get(game, "spots"))[game.currentLevel];
        int[] cursor = (int[]) get(game, "cursor");
        // Sets the cursor in picture coordinates. The next play tick clamps it to the picture.
        cursor[0] = spots[2 * difference] + dx;
        cursor[1] = spots[2 * difference + 1] + dy;
    }

    /** Finds all six differences of the level in play. */
    void win() throws Exception
    {
        for (int i = 0; i < 6; i++)
        {
            aim(i, 0, 0);
            // The sixth hit wins the level and leads to the result screen.
            key('5');
        }
    }
}

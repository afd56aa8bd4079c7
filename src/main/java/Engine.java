/*
 * Runs the play loop and draws every game screen. showLoading reads the five levels (time limit,
 * picture, then six difference points each with its patch) from one resource stream in a fixed
 * order. The timer calls run, which measures the real time since its last call; while stage is 0
 * it takes that time off timeLeft and moves the cursor by the held keys. keyEvent acts on the key
 * according to the current screen code, mostly by asking App to change screen, and paint draws
 * according to the same code. found, misses and timeLeft belong to liveLevel alone: saveProgress
 * copies them into levelData and enterLevel copies them back, and a level is won when found
 * reaches 63, its six low bits set.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game core. App hands it every full-screen state, keyed by the same screen codes as
 * App.showScreen, and the Timer runs it every 45 ms to count the play clock down, move the cursor
 * and repaint the GameCanvas.
 */
public class Engine
extends TimerTask
implements GameData
{

    /**
     * The screen code that keyEvent and paint switch on; show also makes the canvas current, while
     * showModeChoice and resume set it directly because the canvas is already on display.
     */
    public int screen;
    /**
     * Gates every sound call; sounds are read at loading only when it is set.
     */
    public boolean hasAudio;

    public int timeLeft; // ms of play left
    public int currentLevel = -1; // -1: none, and the gallery entered from the main menu
    public int levelProgress = -1; // index of the highest level won, 5 once all are won
    /**
     * True while a started level is neither won nor out of time; enterLevel prepares the level
     * afresh when it is false.
     */
    public boolean hasContinue;
    /**
     * score adds up the levelPoints of every win; the other four hold the breakdown of the last
     * win and are drawn on the result screen.
     */
    public int score, foundPoints, timePoints, missPoints, levelPoints;

    /**
     * Per level: 0 time left, 1 bit mask of the differences found, 2 -1 locked / 4 picture opened,
     * 3 misses.
     */
    public int[][] levelData;
    /**
     * How many level pictures have been opened; the gallery and stepGallery need it above zero.
     */
    public int unlockedCount;

    private Display display;
    private App app;
    private GameCanvas canvas;

    private int[] timeLimits = new int[5]; // seconds
    private PictureAsset[] pictures = new PictureAsset[5];
    private PictureAsset[][] patches = new PictureAsset[5][6];
    /**
     * Difference j of a level has its x at index 2j and its y at 2j + 1, the point its patch is
     * centred on.
     */
    private int[][] spots = new int[5][12]; // x, y of each difference in picture coordinates

    private int liveLevel = -1; // the level that timeLeft, found and misses belong to
    private int found, misses;
    /**
     * cursor is in picture coordinates, with the lower copy's offset added only when drawing;
     * galleryCentre is in canvas coordinates.
     */
    private int[] cursor = new int[2], galleryCentre = new int[2];
    /**
     * choice is 0 or 1, an index into pauseItems that any direction key flips.
     */
    private int galleryIndex, choice;
    private int keys; // held directions: 1 up, 2 down, 4 left, 8 right
    private int stage = 5; // 0 runs the play clock, 5 stops it
    private int missFlash; // ms the cursor stays red after a miss
    /**
     * run moves lastTick on every call, stopped or not, so resuming subtracts one tick and not the
     * whole pause.
     */
    private long lastTick = System.currentTimeMillis();
    /**
     * Handed back to getTintedImage on each play paint and replaced by what it returns; the
     * patches are then drawn into it.
     */
    private Image buffer;
    private String overlayTitle, overlayText;

    private static final String[] pauseItems = {"Continue", "Main menu"};
    private static final String[] resultLabels = {"Differences: ", "Time: ", "Misses: -", "Total: "};

    public Engine(Display display, App midlet)
    {
        this.display = display;
        app = midlet;
        canvas = new GameCanvas(this);
    }

    public final static Image loadImage(DataInputStream in)
    throws IOException
    {
        return PictureAsset.read(in).getImage();
    }

    public final void showLoading()
    throws Exception
    {
        int i, j;

        // The overlay is set before the screen is shown, so the first paint already says Loading.
        showOverlay("Loading", "");
        show(16);

        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels"));
        // The reads must keep this order: an unsigned short of seconds, the picture, then for each
        // of the six differences a short x, a short y and its patch.
        for (i = -1; ++i < 5; )
        {
            timeLimits[i] = in.readUnsignedShort();
            pictures[i] = PictureAsset.read(in);
            for (j = -1; ++j < 6; )
            {
                spots[i][2 * j] = in.readShort();
                spots[i][2 * j + 1] = in.readShort();
                patches[i][j] = PictureAsset.read(in);
            }
        }
        in.close();

        // Without audio the sound stream is never opened.
        if (hasAudio)
        {
            in = new DataInputStream(getClass().getResourceAsStream("/sounds"));
            SoundPlayer.loadSounds(in);
            in.close();
        }
    }

    public final void showIntro()
    {
        showOverlay("Welcome", "Press any key");
        startMusic();
        show(0);
    }

    public final void showCredits()
    {
        // the vendor's site is the last line of the description text
        showOverlay(menuItems[6], helpTexts[0].substring(helpTexts[0].lastIndexOf('\n') + 1));
        show(9);
    }

    public final void initLevels()
    {
        // Each level starts with no time saved, nothing found, locked (-1) and no misses.
        levelData = new int[5][];
        for (int i = -1; ++i < 5; )
        {
            levelData[i] = new int[] {0, 0, -1, 0};
        }
    }

    public final void resetLevels()
    {
        initLevels();
        levelProgress = -1;
        currentLevel = 0;
        score = foundPoints = timePoints = missPoints = levelPoints = 0;
        unlockedCount = 0;
        hasContinue = false;
    }

    public final void prepareLevel()
    throws Exception
    {
        // picture loads the asset if needed, since its size sets the cursor's start.
        PictureAsset pic = picture(pictures[currentLevel]);
        // The time limit is in seconds; a limit of 90 gives 90000 ms.
        timeLeft = timeLimits[currentLevel] * 1000;
        found = misses = missFlash = 0;
        cursor[0] = pic.getWidth() / 2;
        cursor[1] = pic.getHeight() / 2;
        hasContinue = true;
        // From now the level's state is the live one; whatever the previous live level had and
        // saveProgress did not store is lost.
        liveLevel = currentLevel;
    }

    public final void reset()
    {
        for (int i = -1; ++i < 5; )
        {
            // Every asset is unloaded; picture loads each one again on its next use.
            pictures[i].unload();
            for (int j = -1; ++j < 6; )
            {
                patches[i][j].unload();
            }
        }
        // Held directions are cleared so no key stays down across the break.
        keys = 0;
    }

    public final void saveProgress()
    {
        if (liveLevel >= 0)
        {
            levelData[liveLevel][0] = timeLeft;
            levelData[liveLevel][1] = found;
            levelData[liveLevel][3] = misses;
            // 63 is all six bits set, so a won level or one out of time has nothing to continue.
            hasContinue = (timeLeft > 0) && (found != 63);
        }
    }

    public final void startTimer()
    {
        setStage(0);
        startMusic();
        show(6);
    }

    public final void enterLevel(int oldScreen)
    throws Exception
    {
        // Stage 5 stops the clock while the level or gallery screen is up.
        setStage(5);
        if (currentLevel >= 0)
        {
            if (oldScreen == 14)
            {
                // from the level list: the saved state comes back unless it is the live one
                if (liveLevel != currentLevel)
                {
                    liveLevel = currentLevel;
                    timeLeft = levelData[currentLevel][0];
                    found = levelData[currentLevel][1];
                    misses = levelData[currentLevel][3];
                }
                if (!hasContinue)
                {
                    // A level with nothing to continue is given full time, no finds and a centred
                    // cursor.
                    prepareLevel();
                }
            }
            showOverlay("Level " + (currentLevel + 1), "Press 5 to play");
        }
        else if (unlockedCount > 0)
        {
            // Starting from the last index, one step wraps to 0 and moves on to the first opened
            // picture; if only level 2 is opened it lands on index 1.
            galleryIndex = 4;
            stepGallery(1);
        }
        else
        {
            showOverlay(menuItems[2], "No pictures yet");
        }
        show(5);
    }

    public final void showModeChoice()
    {
        // The clock stops and music ends while the pause choice is up; paint still draws the play
        // field under it.
        setStage(5);
        stopMusic();
        choice = 0;
        showOverlay("Paused", pauseItems[0]);
        screen = 11;
    }

    public final void resume()
    {
        // Clearing the overlay and restarting the clock returns straight to play without going
        // through show.
        hideOverlay();
        setStage(0);
        startMusic();
        screen = 6;
    }

    public final void showResult()
    {
        setStage(5);
        // The score shown already holds this level's points, as testCursor adds them before asking
        // for this screen.
        if (found == 63)
            showOverlay("Level won", "Score: " + score);
        else
            showOverlay("Time is up", "Press any key");
        show(8);
    }

    public final void showNext()
    {
        showOverlay("Picture opened", "Press any key");
        show(12);
    }

    public final void hideOverlay()
    {
        // paint tests only the title, so clearing it hides the whole overlay.
        overlayTitle = null;
    }

    public final void setStage(int newStage)
    {
        stage = newStage;
    }

    public final void stopMusic()
    {
        if (hasAudio)
        {
            SoundPlayer.stop();
        }
    }

    public final void flush()
    {
        canvas.repaint();
        // serviceRepaints waits until the pending paint has run.
        canvas.serviceRepaints();
    }

    public final void onHide()
    {
        try
        {
            // Losing the canvas in mid play goes to the pause screen, which stops the clock; any
            // failure is ignored.
            if (screen == 6)
            {
                app.showScreen(11);
            }
        }
        catch (Exception any)
        {
        }
    }

    public final void run()
    {
        try
        {
            long now = System.currentTimeMillis();
            // Wall-clock time is used, so a late tick still subtracts the real time that passed.
            int elapsed = (int) (now - lastTick);
            lastTick = now;

            if (stage == 0)
            {
                timeLeft -= elapsed;
                // missFlash may go below zero; it is only ever compared with zero.
                missFlash -= elapsed;
                PictureAsset pic = picture(pictures[currentLevel]);
                // The cursor stays within the picture, from 0 to width - 1 and height - 1.
                move(cursor, pic.getWidth() - 1, pic.getHeight() - 1);
                if (timeLeft <= 0)
                {
                    // Clamped so the bar shows 0 seconds and saveProgress stores 0, even after a
                    // miss took the clock below zero.
                    timeLeft = 0;
                    app.showScreen(8);
                }
            }
            else if ((screen == 5) && (currentLevel < 0))
            {
                // In the gallery the held keys pan the picture's centre within the canvas.
                move(galleryCentre, canvas.getWidth(), canvas.getHeight());
            }
            canvas.repaint();
        }
        catch (Exception any)
        {
        }
    }

    public final void keyEvent(int keyCode, int flags)
    {
        try
        {
            int direction = direction(keyCode);
            // With this flag value only the key's direction bit is cleared and nothing else
            // happens.
            if (flags == 1 << 18)
            {
                keys &= ~direction;
                return;
            }
            keys |= direction;
            // Three keys count as select: 5 and two of the soft keys.
            boolean select = (keyCode == Canvas.KEY_NUM5) || (keyCode == FullCanvas.KEY_SOFTKEY3) || (keyCode == FullCanvas.KEY_SOFTKEY1);

            // 0 toggles music on any screen; it plays again only on the intro and play screens.
            if (keyCode == Canvas.KEY_NUM0)
            {
                // mute
                app.musicOn = !app.musicOn;
                stopMusic();
                if ((screen == 0) || (screen == 6))
                {
                    startMusic();
                }
            }
            else if (keyCode == Canvas.KEY_POUND)
            {
                app.exitApp();
            }
            else switch (screen)
            {
                case 0:
                case 9:
                {
                    app.showScreen(2);
                    break;
                }

                case 5:
                {
                    if (keyCode == FullCanvas.KEY_SOFTKEY2)
                    {
                        app.showScreen(2);
                    }
                    else if (currentLevel >= 0)
                    {
                        // On a level's opening screen only select starts play.
                        if (select)
                            app.showScreen(6);
                    }
                    else if ((unlockedCount > 0) && ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM3)))
                    {
                        // 1 steps back: four steps forward around the five levels
                        stepGallery((keyCode == Canvas.KEY_NUM1) ? 4 : 1);
                    }
                    break;
                }

                case 6:
                {
                    // On the play screen select tests the cursor, one soft key pauses and star
                    // shows the whole picture.
                    if (select)
                        testCursor();
                    else if (keyCode == FullCanvas.KEY_SOFTKEY2)
                        app.showScreen(11);
                    else if (keyCode == Canvas.KEY_STAR)
                        app.showScreen(5);
                    break;
                }

                case 8:
                {
                    if (found == 63)
                    {
                        app.showScreen(12);
                    }
                    else
                    {
                        // A lost level is played again from the start with full time; the third
                        // level comes back with 70000 ms.
                        prepareLevel();
                        app.showScreen(5);
                    }
                    break;
                }

                case 11:
                {
                    if (direction != 0)
                    {
                        // With two items, any direction flips between them.
                        choice ^= 1;
                        overlayText = pauseItems[choice];
                    }
                    else if (select)
                    {
                        // Item 0 asks App for screen 1 (play resumes), item 1 for the main menu.
                        app.showScreen((choice == 0) ? 1 : 2);
                    }
                    break;
                }

                case 12:
                {
                    // After the fifth level there is no next one, so the main menu follows.
                    if (currentLevel < 4)
                    {
                        currentLevel++;
                        prepareLevel();
                        app.showScreen(5);
                    }
                    else
                    {
                        app.showScreen(2);
                    }
                    break;
                }
            }
        }
        catch (Exception any)
        {
        }
    }

    public final void paint(Graphics g)
    {
        int i, w = canvas.getWidth(), h = canvas.getHeight();

        try
        {
            g.setColor(0);
            // Each frame starts from a black canvas.
            g.fillRect(0, 0, w, h);

            switch (screen)
            {
                case 5:
                case 12:
                {
                    // A level's picture is centred on the canvas; in the gallery the chosen
                    // picture is drawn around the panned centre.
                    if (currentLevel >= 0)
                        picture(pictures[currentLevel]).drawCentred(g, w / 2, h / 2);
                    else if (unlockedCount > 0)
                        picture(pictures[galleryIndex]).drawCentred(g, galleryCentre[0], galleryCentre[1]);
                    break;
                }

                case 6:
                case 11:
                {
                    drawPlay(g, w, h);
                    break;
                }

                case 8:
                {
                    if (found == 63)
                    {
                        int[] points = {foundPoints, timePoints, missPoints, levelPoints};
                        g.setColor(0xFFFFFF);
                        for (i = -1; ++i < 4; )
                        {
                            g.drawString(resultLabels[i] + points[i], w / 2, 80 + 18 * i, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    break;
                }
            }

            if (overlayTitle != null)
            {
                // eight x coordinates, then eight y: a tab for the heading over a wide lower part
                DirectUtils.getDirectGraphics(g).fillPolygon(outline, 0, outline, 8, 8, 0xC0203060);
                g.setColor(0xFFFFFF);
                // The title is centred between the first two x points, 5 pixels below the first y
                // point.
                g.drawString(overlayTitle, (outline[0] + outline[1]) / 2, outline[8] + 5, Graphics.HCENTER | Graphics.TOP);
                g.drawString(overlayText, (outline[5] + outline[4]) / 2, outline[10], Graphics.HCENTER | Graphics.TOP);
            }
        }
        catch (Exception any)
        {
        }
    }

    /**
     * The picture on top, the same picture with the six patches below, and between them the bar
     * with a mark for each difference and the seconds left.
     */
    private void drawPlay(Graphics g, int w, int h)
    throws Exception
    {
        int i, x, y;
        PictureAsset pic = picture(pictures[currentLevel]);
        // The lower copy sits at the canvas bottom and the bar runs midway between the two copies;
        // with h 208 and a picture 96 high, bottom is 112 and bar 104.
        int bottom = h - pic.getHeight(), bar = (pic.getHeight() + bottom) / 2;

        pic.draw(g, 0, 0);
        // The patches go into the lower copy only, which makes the differences between the two
        // pictures.
        buffer = pic.getTintedImage(buffer);
        for (i = -1; ++i < 6; )
        {
            picture(patches[currentLevel][i]).drawCentred(buffer.getGraphics(), spots[currentLevel][2 * i], spots[currentLevel][2 * i + 1]);
        }
        g.drawImage(buffer, 0, bottom, Graphics.TOP | Graphics.LEFT);

        for (i = -1; ++i < 6; )
        {
            // Bit i of found marks difference i; its mark on the bar turns green and a red circle
            // of radius 10 rings it on the lower copy.
            boolean isFound = ((found >> i) & 1) != 0;
            g.setColor(isFound ? 0x00C000 : 0x808080);
            g.fillRect(6 + 16 * i, bar - 4, 12, 8);
            if (isFound)
            {
                g.setColor(0xFF0000);
                g.drawArc(spots[currentLevel][2 * i] - 10, bottom + spots[currentLevel][2 * i + 1] - 10, 20, 20, 0, 360);
            }
        }
        g.setColor(0xFFFFFF);
        // Seconds are right-aligned 6 pixels from the edge on the bar's baseline.
        g.drawString(String.valueOf(seconds()), w - 6, bar, Graphics.RIGHT | Graphics.BASELINE);

        x = cursor[0];
        // The cursor is drawn on the lower copy, shifted down by bottom, and stays red for 500 ms
        // after a miss.
        y = bottom + cursor[1];
        g.setColor((missFlash > 0) ? 0xFF0000 : 0xFFFFFF);
        g.drawLine(x - 5, y, x + 5, y);
        g.drawLine(x, y - 5, x, y + 5);
    }

    /**
     * Tests the cursor against the box of each patch around its point: a hit marks those
     * differences found, a miss takes 5 s off.
     */
    private void testCursor()
    throws Exception
    {
        int i, hit = 0;
        for (i = -1; ++i < 6; )
        {
            PictureAsset patch = picture(patches[currentLevel][i]);
            int left = spots[currentLevel][2 * i] - patch.getWidth() / 2;
            int top = spots[currentLevel][2 * i + 1] - patch.getHeight() / 2;
            // Each box is half open: a patch 12 wide around x 50 covers x 44 to 55. Overlapping
            // boxes can all be hit by one press.
            if ((cursor[0] >= left) && (cursor[0] < left + patch.getWidth()) && (cursor[1] >= top) && (cursor[1] < top + patch.getHeight()))
            {
                hit |= 1 << i;
            }
        }

        // Pressing on a difference already found still counts as a hit, so it costs no time.
        if (hit != 0)
        {
            found |= hit;
            tone(84);
            if (found == 63)
            {
                // won: 100 a difference, 10 a second left, 50 a miss
                foundPoints = 100 * 6;
                timePoints = 10 * seconds();
                missPoints = 50 * misses;
                // With 75 s left and one miss: 600 + 750 - 50 = 1300. A total below zero counts as
                // 0, so many misses add nothing.
                levelPoints = Math.max(0, foundPoints + timePoints - missPoints);
                score += levelPoints;
                // Only the first win of a level opens its picture and adds to unlockedCount.
                if (levelData[currentLevel][2] < 0)
                {
                    levelData[currentLevel][2] = 4;
                    unlockedCount++;
                }
                if (currentLevel > levelProgress)
                {
                    // levelProgress holds the highest index won, and winning the fifth level sets
                    // it to 5.
                    levelProgress = (currentLevel == 4) ? 5 : currentLevel;
                }
                // A won level has nothing left to continue.
                hasContinue = false;
                app.showScreen(8);
            }
        }
        else
        {
            misses++;
            // A miss costs 5000 ms and may take the clock below zero; the next tick then ends the
            // level.
            timeLeft -= 5000;
            missFlash = 500;
            tone(48);
        }
    }

    private int seconds()
    {
        // Rounds up: 1 ms and 1000 ms both give 1, 1001 gives 2, 0 gives 0.
        return (timeLeft + 999) / 1000;
    }

    private void tone(int note)
    {
        if (hasAudio && app.sfxOn)
        {
            try
            {
                // playTone takes a MIDI note, a length in ms and a volume from 0 to 100; a failure
                // is ignored.
                Manager.playTone(note, 150, app.soundVolume * 10);
            }
            catch (Exception any)
            {
            }
        }
    }

    private void startMusic()
    {
        // Music needs both audio and the music option.
        if (hasAudio && app.musicOn)
        {
            SoundPlayer.play(0, true, app.soundVolume * 10);
        }
    }

    private void stepGallery(int step)
    {
        // The loop ends only if some level is opened. A step of 4 is one step back around five:
        // from index 0 it gives 4.
        do
        {
            galleryIndex = (galleryIndex + step) % 5;
        }
        while (levelData[galleryIndex][2] < 0);
        // Each new picture starts centred again.
        galleryCentre[0] = canvas.getWidth() / 2;
        galleryCentre[1] = canvas.getHeight() / 2;
    }

    /**
     * Moves the point 3 pixels a tick in each held direction, within 0 and the bounds.
     */
    private void move(int[] point, int maxX, int maxY)
    {
        // Right adds 3 and left takes 3, so holding both leaves x as it is; y works the same with
        // down and up.
        point[0] = Math.max(0, Math.min(maxX, point[0] + 3 * (((keys >> 3) & 1) - ((keys >> 2) & 1))));
        point[1] = Math.max(0, Math.min(maxY, point[1] + 3 * (((keys >> 1) & 1) - (keys & 1))));
    }

    private static int direction(int keyCode)
    {
        // The returned bits match those of keys and move.
        switch (keyCode)
        {
            case Canvas.KEY_NUM2:
            case FullCanvas.KEY_UP_ARROW:
                return 1;
            case Canvas.KEY_NUM8:
            case FullCanvas.KEY_DOWN_ARROW:
                return 2;
            case Canvas.KEY_NUM4:
            case FullCanvas.KEY_LEFT_ARROW:
                return 4;
            case Canvas.KEY_NUM6:
            case FullCanvas.KEY_RIGHT_ARROW:
                return 8;
        }
        return 0;
    }

    private static PictureAsset picture(PictureAsset pic)
    throws Exception
    {
        // Assets load lazily, on their first use after loading or reset.
        if (!pic.loaded)
        {
            pic.load();
        }
        return pic;
    }

    private void showOverlay(String title, String text)
    {
        overlayTitle = title;
        overlayText = text;
    }

    private void show(int newScreen)
    {
        screen = newScreen;
        // MicroEmulator hides and shows the canvas again when it is set while current
        if (display.getCurrent() != canvas)
        {
            display.setCurrent(canvas);
        }
    }

}

/*
 * Entry point of the MIDlet. It detects the handset model, builds the main menu, options, help and
 * level-choice screens, and keeps settings and progress in the "parameters" record store.
 * Navigation runs through showScreen and a screen number kept in the Engine's screen field, and
 * commandAction dispatches commands by that number rather than by the displayable. The constructor
 * must keep its order: detect the device, read the URL resource, build the screens from /icons,
 * show loading, read settings, attach commands, then show the intro and start the Engine on a 45
 * ms timer. On exit, destroyApp stops sound and the timer, saves progress when needed and writes
 * the settings back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App
extends MIDlet
implements CommandListener, GameData
{

    private Display display = Display.getDisplay(this);
    private Engine game;

    private String platformUrl; // reference to a web page

    private boolean hasPlatformUrl; // whether platform URL was loaded

    private boolean openUrlOnExit = false; // whether to open the web page on the way out of the game

    /**
    * List items
    */
    private List mainMenu, helpMenu, levelMenu;
    private Form optionsForm, newGameForm, descriptionForm, galleryForm, rulesForm, controlsForm;
    private Gauge volumeGauge;
    private ChoiceGroup musicChoice, sfxChoice;

    private Image levelIcon, continueIcon;
    /**
     * Last level played, copied from game.currentLevel each time the main menu opens, and -1 until
     * then. It is the default row of the level list. It tells the level list whether the chosen
     * level is the one in progress, and it is the level saved when none is current.
     */
    public int selectedLevel = -1;

    private Command selectCommand = new Command("Select", Command.OK, 1), 
     backCommand = new Command("Back", Command.BACK, 1), 
     quitCommand = new Command("Quit", Command.EXIT, 1), 
     yesCommand = new Command("Yes", Command.OK, 1);
    /**
     * Runs the Engine as a repeating task until destroyApp cancels it.
     */
    private Timer timer = new Timer();

    /**
     * Only loadSettings assigns it in this class, and saveSettings writes it back as read.
     */
    public boolean savedFlag = true;

    /**
     * Gauge level in the range 0 to 10, stored as one byte.
     */
    public int soundVolume = 5;
    public boolean musicOn = true;
    public boolean sfxOn = true;

    /**
     * Set once in the constructor from the microedition.platform prefix. These flags choose the
     * menu items, the options controls and whether audio is used.
     */
    public boolean isNokia3650, isNokia6680Family, isNokia3230, isNokia3660, isNokia6600Family, isNokia6670, isNokia7610, isNokia7650, isNokia6630v2, isNokia6630, isNokiaNGage, isGenericDevice, hasMediaQuirk = false;

    public App()
    {
        try
        {
            game = new Engine(display, this);
            // If this is null, every model flag stays false and the device counts as generic.
            String platform = System.getProperty("microedition.platform");

            // Nokia-specific UI and feature checks
            if (platform != null)
            {
                isNokia3650  = platform.startsWith("Nokia3650");
                isNokia3660  = platform.startsWith("Nokia3660");

                isNokia6600Family  = platform.startsWith("Nokia6600");
                isNokia6600Family |= platform.startsWith("Nokia6620");
                
                isNokia6670 = platform.startsWith("Nokia6670");
                
                isNokia3230  = platform.startsWith("Nokia3230");

                /* Nokia6680 */
                isNokia6680Family  = platform.startsWith("Nokia6680");
                isNokia6680Family |= platform.startsWith("Nokia6681");
                isNokia6680Family |= platform.startsWith("Nokia6682");

                /* Nokia7610 */
                isNokia7610  = platform.startsWith("Nokia7610");

                /* Nokia7650 */
                isNokia7650 = platform.startsWith("Nokia7650");

                /* Nokia N-Gage */
                isNokiaNGage = platform.startsWith("NokiaN-Gage");

                /* Nokia 6630 v2.xx */
                isNokia6630v2 = platform.startsWith("Nokia6630/2.");
                /* Nokia 6630 v1.xx */
                if (!isNokia6630v2)
                {
                    // Reached only when the v2 test failed, because a v2 platform string also
                    // starts with Nokia6630.
                    isNokia6630 = platform.startsWith("Nokia6630");
                }
                else
                    isNokia6630 = false;
            }

            // A generic device is none of the listed models, and it loses the Options item in the
            // main menu.
            isGenericDevice = !(isNokia3650 || isNokia3660 || isNokia6600Family || isNokia7610 || isNokia7650 || isNokiaNGage || isNokia6630 || isNokia6630v2 || isNokia3230 || isNokia6680Family || isNokia6670);

            /* set the potential media quirk switch */
            hasMediaQuirk = (isNokia3650 || isNokia3660 || isNokia7650 || isNokiaNGage || isNokia6630 || isNokia6630v2);

            // check if sound is available (JSR-135 API)
            try
            {
                // Throws ClassNotFoundException when the Mobile Media API is absent. That skips
                // the audio assignment, so hasAudio keeps its current value.
                Class.forName("javax.microedition.media.Player");

                /* set the hw audio switches */
                game.hasAudio = (isNokia3650 || isNokia6600Family || isNokia6670 || isNokia7610 || isNokiaNGage || isNokia6630v2 || isNokia3230 || isNokia6680Family);
            }
            catch (ClassNotFoundException not_found)
            {
                // API not available
            }
            
            String profile = System.getProperty("microedition.profiles");
            
            // platformRequest, which opens the page on exit, is a MIDP 2.0 method, so the URL is
            // read only there. The 6600 family and the 3650 are left out even when they report
            // MIDP 2.0.
            if (profile != null && profile.indexOf("MIDP-2.0") >= 0 && !isNokia6600Family && !isNokia3650)
            {
                // Must run before loadResources, which reads hasPlatformUrl to decide whether the
                // Online item is added.
                loadPlatformUrl();
            }

            loadResources();
            // Loading screen, shown while the record store is read.
            showScreen(16);
            // Must come before addCommands, which removes Continue when no current level was
            // restored.
            loadSettings();

            addCommands();

            showScreen(0);
            // Engine ticks start at once and repeat every 45 ms.
            timer.schedule(game, 0L, 45L);
        }
        catch (Exception any)
        {
        }
    }

    protected final void startApp()
    throws MIDletStateChangeException
    {
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
    {
        try
        {

            // Players are closed only when audio was enabled.
            if (game.hasAudio)
            {
                SoundPlayer.closeAll();
            }

            // Stops further Engine ticks before state is written.
            timer.cancel();

            // Progress is saved when leaving the results screen (8), or while a level still has
            // time left.
            if ((game.screen == 8) || (game.timeLeft > 0))
            {
                game.saveProgress();
            }

            saveSettings();
            game.reset();
        }
        catch (Exception any)
        {
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        try
        {
            // Dispatch uses the number App stored, so each screen must set game.screen before the
            // user can issue a command. Screen numbers not listed here ignore the command.
            switch (game.screen)
            {
                case 2: // main menu
                {
                    if (c.getLabel() == "Quit")
                    {
                        exitApp();
                    }
                    else
                    {
                        // The row is matched by its text, not its index, because Continue, Options
                        // and Online may be absent and shift the positions.
                        String item = mainMenu.getString(mainMenu.getSelectedIndex());

                        if (item.compareTo(menuItems[0]) == 0) // Continue...
                        {
                            showScreen(14);
                        }
                        else if (item.compareTo(menuItems[1]) == 0) // New game
                        {
                            showScreen(13);
                        }
                        else if (item.compareTo(menuItems[2]) == 0) // Gallery
                        {
                            // The gallery enters screen 5 with no current level (-1).
                            game.currentLevel = -1;
                            showScreen(5);
                        }
                        else if (item.compareTo(menuItems[3]) == 0) // Options
                        {
                            showScreen(10);
                        }
                        else if (item.compareTo(menuItems[4]) == 0) // Help
                        {
                            showScreen(3);
                        }
                        else if (item.compareTo(menuItems[5]) == 0) // Online
                        {
                           // Sets the flag so exitApp requests platformUrl after shutting the game
                           // down.
                           openUrlOnExit = true;
                           exitApp();
                        }
                        else if (item.compareTo(menuItems[6]) == 0) // Info
                        {
                            showScreen(9);
                        }
                    }
                    break;
                }

                case 3: // help menu
                {
                    if (c.getLabel() == "Back")
                    {
                       showScreen(2);
                    }
                    else
                    {
                        // Rows follow the screenTitles order.
                        switch (helpMenu.getSelectedIndex()) 
                        {
                            case 0: showDescription(); break;
                            case 1: showRules();       break;
                            case 2: showGallery();     break;
                            case 3: showControls();    break;
                        }
                    }
                    break;
                }

                case 10: // options
                {
                    if (c.getLabel() == "Back")
                    {
                        // Settings take effect only on Back. Values are read from the controls,
                        // and selection 0 means On.
                        soundVolume = volumeGauge.getValue();
                        musicOn = (musicChoice.getSelectedIndex() == 0);
                        sfxOn = (sfxChoice.getSelectedIndex() == 0);
                        showScreen(2);
                    }
                    break;
                }

                case 13: // new game confirmation
                {
                    if (c.getLabel() == "Back")
                    {
                        showScreen(2);
                    }
                    else
                    {
                        // Confirmed: clear the game state and the level records, then start a new
                        // game through screen 4.
                        game.reset();
                        game.resetLevels();
                        showScreen(4);
                    }
                    break;
                }

                case 14: // level selection
                {
                    if (c.getLabel() == "Back")
                    {
                        showScreen(2);
                    }
                    else
                    {
                        game.reset();
                        // Choosing the level already in progress re-enters it as it stands. For
                        // example, with selectedLevel 2, row 2 skips prepareLevel, while row 1
                        // runs prepareLevel for level 1 first.
                        if (levelMenu.getSelectedIndex() == selectedLevel)
                        {
                            game.currentLevel = selectedLevel;
                            showScreen(5);
                        }
                        else
                        {
                            // Prepare the newly chosen level
                            game.currentLevel = levelMenu.getSelectedIndex();
                            game.prepareLevel();
                            showScreen(5);
                        }
                    }
                    break;
                }

                case 15: // help pages
                    // Back on any help page returns to the help list.
                    showScreen(3);
                    break;
            }
        }
        catch (Exception any)
        {
            // Any error while handling a command closes the application.
            exitApp();
        }
    }

    public final void exitApp()
    {
        try
        {
            // Everything is saved and sound is closed before the page request.
            destroyApp(true);

            if (openUrlOnExit)
            {
                // close the game and open the external web page
                platformRequest(platformUrl);
            }
        }
        catch (Exception any)
        {
        }
        finally
        {
            // Runs even when saving or the request throws, so the MIDlet ends in every case.
            notifyDestroyed();
        }
    }

    public final void showScreen(int screen)
    throws Exception
    {
        int oldScreen = game.screen;
        // game.screen stays -1 while switching. The App screen methods set their own number.
        game.screen = -1;

        // The overlay is kept when entering or leaving screen 11, and when going to the intro (0),
        // resume (1) or loading (16) screens. Every other move hides it.
        if ((screen != 11) && (oldScreen != 11) && (screen != 0) && (screen != 1) && (screen != 16))
        {
            game.hideOverlay();
        }

        // Leaving the results screen (8) saves progress, whatever the target.
        if (oldScreen == 8)
        {
            game.saveProgress();
        }

        switch (screen)
        {
            case 0:
            {
                game.showIntro();
                break;
            }

            case 1:
            {
                game.resume();
                break;
            }

            case 2:
            {
                showMainMenu(oldScreen);
                break;
            }

            case 3:
            {
                showHelp();
                break;
            }

            case 4:
            {
                // New game: the state and level table are reset and the level is prepared before
                // the timer starts. A game now exists, so the Continue item is restored.
                game.reset();
                game.initLevels();
                game.prepareLevel();

                game.startTimer();
                ensureContinueItem();

                break;
            }

            case 5:
            {
                game.enterLevel(oldScreen);
                break;
            }

            case 6:
            {
                game.startTimer();
                ensureContinueItem();
                break;
            }

            case 8:
            {
                game.showResult();
                break;
            }

            case 9:
            {
                game.showCredits();
                break;
            }

            case 10:
            {
                showOptions();
                break;
            }

            case 11:
            {
                game.showModeChoice();
                break;
            }

            case 12:
            {
                game.showNext();
                break;
            }

            case 13:
            {
                showNewGameConfirm();
                break;
            }

            case 14:
            {
                showLevelSelect();
                break;
            }

            case 16:
            {
                game.showLoading();
                break;
            }
        }
        // Runs after every switch, including unknown screen numbers.
        game.flush();
    }

    private void loadResources()
    {
        try
        {
            // /icons holds images back to back in this order: one per menuItems entry, one shared
            // by all the help rows, then the level icon.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/icons"));

            // Load main menu
            mainMenu = new List("Main menu", List.IMPLICIT);

            for (int i = -1; ++i < menuItems.length; )
            {
                Image image = Engine.loadImage(in);
                // Each icon is read even when its item is skipped, which keeps the stream aligned.
                // Generic devices drop Options (3), and Online (5) is dropped when no valid URL
                // was read.
                if (!(((isGenericDevice) && (i == 3)) || ((i == 5) && (!hasPlatformUrl))))
                {
                    mainMenu.append(menuItems[i], image);
                }
            }
            // Kept before addCommands may delete row 0, so that ensureContinueItem can put
            // Continue back with its icon.
            continueIcon = mainMenu.getImage(0);

            // Load Help menu
            helpMenu = new List("Help", List.IMPLICIT);
            Image image = Engine.loadImage(in);
            for (int i = -1; ++i < screenTitles.length; )
            {
                helpMenu.append(screenTitles[i], image);
            }

            // Load Options menu
            optionsForm = new Form("Options");
            // Settings are not read yet, so this starts from the field's default. showOptions sets
            // the current value each time the form opens.
            volumeGauge = new Gauge("Sound vol.:", true, 10, soundVolume);
            musicChoice = new ChoiceGroup("Music:", Choice.EXCLUSIVE, onOffOptions, null);
            sfxChoice = new ChoiceGroup("SFx:", Choice.EXCLUSIVE, onOffOptions, null);
            optionsForm.append(musicChoice);
            // The SFx control appears only on the quirk models. Elsewhere sfxOn keeps its stored
            // value.
            if (hasMediaQuirk)
                optionsForm.append(sfxChoice);

            // no volume gauge on the Nokia 7650
            if (!isNokia7650)
                optionsForm.append(volumeGauge);

            // Display the content of Help screens
            descriptionForm = new Form(screenTitles[0]);
            descriptionForm.append(helpTexts[0]);

            galleryForm = new Form(screenTitles[2]);
            galleryForm.append(helpTexts[2]);

            rulesForm = new Form(screenTitles[1]);
            rulesForm.append(helpTexts[1]);

            controlsForm = new Form(screenTitles[3]);
            controlsForm.append(helpTexts[3]);

            newGameForm = new Form(menuItems[1]);
            newGameForm.append("Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");

            // Load levels menu
            levelMenu = new List("Choose level", List.IMPLICIT);
            levelIcon = Engine.loadImage(in);

            in.close();
        }
        catch (Exception any)
        {
        }
    }

    private void addCommands()
    {
        // With no current level there is nothing to continue, so row 0 (Continue) is removed. This
        // relies on loadSettings having run.
        if (game.currentLevel < 0)
            mainMenu.delete(0);

        mainMenu.addCommand(selectCommand);
        mainMenu.addCommand(quitCommand);

        helpMenu.addCommand(selectCommand);
        helpMenu.addCommand(backCommand);

        optionsForm.addCommand(backCommand);
        newGameForm.addCommand(yesCommand);
        newGameForm.addCommand(backCommand);
        levelMenu.addCommand(selectCommand);
        levelMenu.addCommand(backCommand);

        descriptionForm.addCommand(backCommand);
        galleryForm.addCommand(backCommand);
        rulesForm.addCommand(backCommand);
        controlsForm.addCommand(backCommand);
    }

    private void showMainMenu(int oldScreen)
    {
        // Remembers the level just played. selectedLevel is left unchanged when no level is
        // current.
        if (game.currentLevel >= 0)
            selectedLevel = game.currentLevel;
        game.stopMusic();
        game.screen = 2;

        mainMenu.setCommandListener(this);

        display.setCurrent(mainMenu);
        game.setStage(5);
    }

    private void showHelp()
    {
        game.screen = 3;
        helpMenu.setCommandListener(this);
        display.setCurrent(helpMenu);
    }

    private void showOptions()
    {
        // Index 0 is On, matching onOffOptions.
        musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
        sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
        volumeGauge.setValue(soundVolume);
        game.screen = 10;
        optionsForm.setCommandListener(this);
        display.setCurrent(optionsForm);
        game.reset();
    }

    private void loadSettings()
    {
        RecordStore record = null;
        try
        {
            // The store is created when missing. An empty store has no record 1, so getRecord
            // throws and the catch marks no current level.
            record = RecordStore.openRecordStore("parameters", true);
            // Read current and maximum levels data
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));

            // Field order must match saveSettings exactly.
            game.levelProgress = in.readByte();
            game.hasContinue   = in.readBoolean();
            game.currentLevel  = in.readByte();
            soundVolume        = in.readByte();
            musicOn            = in.readBoolean();
            sfxOn              = in.readBoolean();
            savedFlag          = in.readBoolean();

            // initLevels runs after currentLevel is read and before the per-level values are
            // filled in.
            game.initLevels();
            game.score         = in.readInt();
            game.foundPoints   = in.readInt();
            game.timePoints    = in.readInt();
            game.missPoints    = in.readInt();
            game.levelPoints   = in.readInt();

            game.unlockedCount = 0;
            // Levels are read from the last index down, the same order saveSettings writes them.
            for (int j = game.levelData.length; --j >= 0; )
            {
                game.levelData[j][0] = in.readInt();
                game.levelData[j][1] = in.readInt();
                game.levelData[j][3] = in.readByte();
                byte comp  = in.readByte();
                // Completion byte: a negative value restores -1 and any other value restores 4,
                // and each non-negative one counts as unlocked. For example, bytes 4, 4, -1, -1,
                // -1 give unlockedCount 2.
                game.levelData[j][2] = (comp < 0) ? -1 : 4;
                game.unlockedCount  += (comp < 0) ? 0  : 1;
            }

            record.closeRecordStore();
            in.close();
        }
        catch (Exception any)
        {
            // Any failure, including a missing record, leaves no current level, so Continue is
            // removed afterwards.
            game.currentLevel = -1;
            try
            {
                // record is null if opening failed, and the resulting exception is ignored.
                record.closeRecordStore();
            }
            catch (Exception none)
            {
            }
        }
    }

    // Saving the records to storage - most compact as possible
    private void saveSettings()
    {
        int size;
        ByteArrayOutputStream buffer;
        DataOutputStream out;
        int i;
        RecordStore record;

        try
        {
            // Nothing is written while the loading screen is up, that is, before the settings have
            // been read.
            if (game.screen == 16)
                return;
            if (game.currentLevel < 0)  // fall back to the last selected level
                game.currentLevel = selectedLevel;
            if (game.levelData == null) // game.initLevels() has not been called yet
            {
                // currentLevel is 0 only while initLevels runs, and is then set back to -1.
                game.currentLevel = 0;
                game.initLevels();
                game.currentLevel = -1;
            }

            record = RecordStore.openRecordStore("parameters", true);
            // The header is 27 bytes: three byte fields and four booleans (7) plus five ints (20).
            // Each level adds two ints and two bytes, which is 10 bytes. Five levels give 27 + 50
            // = 77.
            size = 27 + (10 * (game.levelData.length));
            buffer = new ByteArrayOutputStream(size);
            out = new DataOutputStream(buffer);

            out.writeByte(game.levelProgress);
            out.writeBoolean(game.hasContinue);
            // Stored as one signed byte, so -1 survives the round trip through readByte.
            out.writeByte(game.currentLevel);
            out.writeByte(soundVolume);
            out.writeBoolean(musicOn);
            out.writeBoolean(sfxOn);
            out.writeBoolean(savedFlag);
            out.writeInt(game.score);
            out.writeInt(game.foundPoints);
            out.writeInt(game.timePoints);
            out.writeInt(game.missPoints);
            out.writeInt(game.levelPoints);
            // Written from the last level down, the order loadSettings reads them in.
            i = game.levelData.length;
            while (i-- > 0)
            {
                out.writeInt(game.levelData[i][0]);
                out.writeInt(game.levelData[i][1]);
                out.writeByte(game.levelData[i][3]);
                // Completion value goes last. loadSettings keeps only its sign.
                out.writeByte(game.levelData[i][2]);
            }

            // The store holds one record. The first save adds it as record 1, and later saves
            // overwrite it.
            if (record.getNumRecords() == 0)
            {
                record.addRecord(buffer.toByteArray(), 0, size);
            }
            else
            {
                record.setRecord(1, buffer.toByteArray(), 0, size);
            }
            buffer.close();
            out.close();
            record.closeRecordStore();
        }
        catch (Exception any)
        {
        }
    }


    private void showNewGameConfirm()
    throws Exception
    {
        // With no current or remembered level there is nothing to lose, so the confirmation is
        // skipped.
        if ((game.currentLevel < 0) && (selectedLevel < 0)) // User didn't play yet
        {
            game.resetLevels();
            showScreen(4);
        }
        else
        {
            game.screen = 13;
            newGameForm.setCommandListener(this);
            display.setCurrent(newGameForm);
        }
    }

    private void showLevelSelect()
    {
        // Clear the old entries from the list
        int size = levelMenu.size();
        // Deletes row 0 repeatedly until the list is empty.
        while (--size >= 0)
        {
            levelMenu.delete(0);
        }

        // List the levels that can be chosen
        int count = (game.levelProgress == 5) ? game.levelProgress : game.levelProgress + 2;
        for (int i = -1; ++i < count; )
        {
            levelMenu.append("Level " + (i + 1), levelIcon);
        }
        // Preselects the last level played, or the first row.
        levelMenu.setSelectedIndex((selectedLevel < 0) ? 0 : selectedLevel, true);

        game.screen = 14;
        levelMenu.setCommandListener(this);
        display.setCurrent(levelMenu);
    }

    private void ensureContinueItem()
    {
        // Inserts Continue at the top only when row 0 is not already that entry, so repeated calls
        // add it once.
        if (mainMenu.getString(0) != menuItems[0])
        {
            mainMenu.insert(0, menuItems[0], continueIcon);
        }
    }


    private void showDescription()
    {
        // All four help pages share screen 15, whose Back returns to the help list.
        game.screen = 15;
        descriptionForm.setCommandListener(this);
        display.setCurrent(descriptionForm);
    }

    private void showGallery()
    {
        game.screen = 15;
        galleryForm.setCommandListener(this);
        display.setCurrent(galleryForm);
    }

    private void showRules()
    {
        game.screen = 15;
        rulesForm.setCommandListener(this);
        display.setCurrent(rulesForm);
    }

    private void showControls()
    {
        game.screen = 15;
        controlsForm.setCommandListener(this);
        display.setCurrent(controlsForm);
    }


    /**
    * Reads the encoded web page address from the /pku resource; if its
    * checksum does not match, the 'Online' menu item stays hidden
    */
    private void loadPlatformUrl()
    {
        DataInputStream in = null;
        int seed, key, multiplier, modulus, length;

        try
        {
            in = new DataInputStream(getClass().getResourceAsStream("/pku"));

            // /pku layout: int seed, int masked multiplier, int masked modulus, unsigned short
            // length, that many bytes, then one check byte.
            seed = in.readInt();
            // Each key is the negated square of the previous one in wrapping int arithmetic. The
            // first key unmasks the multiplier and the second unmasks the modulus.
            key = seed * -seed;
            multiplier = in.readInt() ^ key;
            key = key * -key;
            modulus = in.readInt() ^ key;

            length = in.readUnsignedShort();
            // The array keeps only the low ten bits of the length, so it holds at most 1023 bytes.
            byte[] url = new byte[length & 0x03FF];
            in.readFully(url);

            byte control = 0;
            // Bytes are unmasked from last to first. Each step advances key to key * multiplier %
            // modulus and XORs the byte with the key's low eight bits.
            while (--length >= 0)
            {
                key = key * multiplier % modulus;
                // control adds up the unmasked bytes in a byte, wrapping modulo 256.
                control += url[length] ^= key;
            }

            // The URL is kept only when the trailing byte equals that sum. A read error also
            // leaves it off.
            hasPlatformUrl = (in.readByte() == control);
            if (hasPlatformUrl)
            {
                platformUrl = new String(url, "UTF-8");
            }
        }
        catch (Exception any)
        {
            hasPlatformUrl = false;
        }
        finally
        {
            if (in != null)
            try { in.close(); } 
            catch (Exception any) { }
        }
    }
}

/**
 * Menu labels, help texts and layout data.
 */
public interface GameData {
    /**
    * Descriptive texts for help screen and main menu items.
    */
    public static final String[] menuItems = {"Continue...", "New game", "Gallery: Mila", "Options", "Help", "Online", "Info"};
    /**
     * Order matters: App selects index 0 when a setting is on and reads a selection of 0 back as
     * on, so On must stay first. menuItems is also order-bound, because App matches main menu rows
     * against its entries and removes or reinserts entry 0, Continue, at the top of the list.
     */
    public static final String[] onOffOptions = {"On", "Off"};
    /**
     * The help list indexes map to description, rules, gallery and controls in App.
     */
    public static final String[] screenTitles = {"Description", "Rules", "Gallery", "Controls"};

    /**
     * Indexed in step with screenTitles: entry 0 fills the Description form, 1 Rules, 2 Gallery
     * and 3 Controls. Help list row n opens the form for entry n, so adding a page means extending
     * both arrays and the selection switch in App. Each text is appended to a Form as one string,
     * and the \n breaks separate its paragraphs.
     */
    public static final String[] helpTexts =
    {
        "The objective of X-Find is to find the differences between the original picture on top " +
        "and the manipulated version below. Each game in the X-Find series includes five saucy " +
        "photos from one particular model, and you can always download and install X-Find with " +
        "new girls." +
        "\n\n" +
        "We hope that you enjoy X-Find! Many hot models are waiting for you!" +
        "\n\n" +
        "mobile-games.example",

        "Each of the five levels of X-Find needs to be completed within a certain time. After " +
        "you successfully pass each level, the image of the sexy girl will be opened.\n\n" +
        "You should compare the two images in the upper and lower parts of the screen and " +
        "find the differences between them. There are six differences in each pair of pictures. " +
        "Subsequent levels become more difficult and you have less time to solve them.\n\n" +
        "Place the cursor over the difference in the lower image and select it using the button " +
        "\"Select\". If you are right, it is marked with a red circle in the image and by a " +
        "green mark in difference bar. If you're wrong, the cursor signals with a red and it " +
        "reduces the amount of time to solve the level.",

        "All the sexy poses of the model are available in the gallery. When you pass a new " +
        "level, you can open a new pose in the gallery. You can also move around the girl within " +
        "the screen. All the poses you open are saved and you can see them anytime and show them " +
        "to your friends.\n\n" +
        "All information about the current game state is saved on exit. You can always continue " +
        "playing from the same place that you left in your last session.",

        "Use your joystick or the following keys to navigate through X-Find:\n\n" +
        "4 - Left\n" +
        "6 - Right\n" +
        "2 - Up\n" +
        "8 - Down\n" +
        "5 or Left soft key - Select\n" +
        "Right soft key - Menu\n" +
        "1 - Previous image in gallery\n" +
        "3 - Next image in gallery\n" +
        "* - Gallery\n" +
        "# - Immediate game exit\n" +
        "0 - Mute",
    };

    // {x, width} segments of a horizontal strip
    public static final int[][] stripSegments = {{97, 75}, {172, 74}, {246, 25}, {271, 66}, {337, 31}, {0, 57}, {57, 40}};

    // {x, y, width, height} rectangles
    public static final int[][] labelRects = {{0, 75, 65, 13}, {65, 65, 45, 13}, {110, 85, 55, 13}};

    // polygon outline: eight x coordinates followed by eight y coordinates
    public static final int[] outline = {48, 131, 131, 156, 156, 19, 19, 48, 26, 26, 50, 50, 64, 64, 50, 50};
}

/*
 * Holds the application's fixed texts and lookup tables as static arrays, filled when the class is
 * first initialised, plus a few mutable static fields that other code reads and writes. Labels,
 * help titles and help texts are three 207-slot arrays indexed by command id, so one id reaches
 * its label and its help topic without a search. The point-of-interest and place tables are
 * parallel arrays indexed by type id or by category index. Several public names are only second
 * references to the same array objects. Static initialisers run in textual order, which matters
 * where one table is built from another.
 */
package com.belrera;

/**
 * The application's texts and tables: menu and soft-key labels by command id, help texts by
 * command/menu id, country dialling codes, the point-of-interest and place taxonomy, and the few
 * flags and counters shared between screens.
 */
public final class Config {

    /**
     * Writable storage root ("file:///.../", ending in '/'), found by MainController.initStorage;
     * null when there is none. Offline map tiles live under "meta/map/", POI files under "meta/poi/"
     * and GPX exports directly in it.
     */
    public static String storageRoot;

    /** Set once an area was saved for offline use: tiles and POIs are then read from files. */
    public static boolean poiLoaded;

    /** Stored with the device settings. */
    public static boolean savedFlag;
    /**
     * Declared right after savedFlag with no comment of its own; like it, it keeps the zero
     * default until code outside this class assigns it, and this class fixes no unit for it.
     */
    public static long savedTimestamp;

    /** Network traffic of this run, in bytes. */
    public static long bytesSent;
    /**
     * Counterpart of bytesSent. Both start at 0 on each run because they are plain static fields
     * that nothing here loads; the About help text (id 27) describes showing these totals. A long
     * only wraps after about 9.2 × 10^18 bytes.
     */
    public static long bytesReceived;

    /** Soft-key and menu labels, indexed by command id (SoftKey.id, Menu.id). Null: no label. */
    public static final char[][] labels = new char[207][];

    /** Help topic titles and texts, indexed by command/menu id like labels. Null: no topic. */
    public static final char[][] helpTitles = new char[207][];
    /**
     * Filled together with helpTitles in the static block below, each title set at the same id as
     * its text, so a topic exists exactly where both entries are non-null. Writing index 207 or
     * above would throw ArrayIndexOutOfBoundsException during class initialisation, so a command
     * id past 206 needs all three 207-slot arrays grown together.
     */
    public static final char[][] helpTexts = new char[207][];

    /** Dialog texts; dialog 8 (commands 92 and 93) explains zooming. */
    public static final char[][] dialogTitles = new char[9][];
    /**
     * Nine slots, of which the static block fills only index 8; indexes 0 to 7 of both arrays stay
     * null, just as null in labels means no label.
     */
    public static final char[][] dialogTexts = new char[9][];

    /** Status bar titles: loading from the network, and waiting for a GPS fix. */
    public static final char[] foregroundTitle = "Loading...".toCharArray();
    /**
     * Both titles are converted to char arrays once, at class initialisation, and shared; a char[]
     * is mutable, so writing into either array changes it for every later reader.
     */
    public static final char[] backgroundTitle = "Searching GPS...".toCharArray();

    static {
        // Ids not assigned in this block, such as 0, 9, 10 and 12, stay null, which the field
        // comment defines as no label. The block fills only the slots that have a command, up to
        // 206, the last index of the 207-slot array.
        labels[1] = "Menu".toCharArray();
        labels[2] = "Select".toCharArray();
        // The same word can sit at several ids, here Back at 3 and 24; each id is its own command,
        // so editing the text at one id leaves the others unchanged. Other repeats follow the same
        // rule, such as Cancel at 14, 151 and 193, or Close at 155, 197 and 202.
        labels[3] = "Back".toCharArray();
        labels[4] = "Zoom".toCharArray();
        labels[5] = "Zoom in".toCharArray();
        labels[6] = "Zoom out".toCharArray();
        labels[7] = "My position".toCharArray();
        labels[8] = "Change".toCharArray();
        // Help is id 11, and its help text says it lists the help topics. Every topic id set in
        // helpTitles below also has a label here, but not the reverse: 2 Select, for example, has
        // a label and no topic.
        labels[11] = "Help".toCharArray();
        labels[13] = "Clear".toCharArray();
        labels[14] = "Cancel".toCharArray();
        labels[15] = "Exit".toCharArray();
        labels[16] = "Layers".toCharArray();
        labels[17] = "Search".toCharArray();
        labels[18] = "Tip a friend".toCharArray();
        labels[19] = "Tools".toCharArray();
        labels[20] = "Info".toCharArray();
        labels[21] = "LEFT".toCharArray();
        labels[22] = "MIDDLE".toCharArray();
        labels[23] = "RIGHT".toCharArray();
        labels[24] = "Back".toCharArray();
        labels[25] = "Find location".toCharArray();
        labels[26] = "Continue".toCharArray();
        labels[27] = "About".toCharArray();
        labels[28] = "Terms".toCharArray();
        labels[29] = "Favourites".toCharArray();
        labels[30] = "Service".toCharArray();
        labels[31] = "Create account".toCharArray();
        labels[32] = "Edit account".toCharArray();
        labels[33] = "Options".toCharArray();
        labels[34] = "Save as favourite".toCharArray();
        // Save appears at 35, 65, 105, 127 and 188. The help texts tell some of them apart: 127
        // saves account details and 188 the profile, while 35, 65 and 105 have no help topic. A
        // wording change for one screen belongs only at that screen's id.
        labels[35] = "Save".toCharArray();
        labels[40] = "Invite friends".toCharArray();
        labels[43] = "Account".toCharArray();
        labels[44] = "More".toCharArray();
        labels[47] = "My profile".toCharArray();
        labels[48] = "Update now".toCharArray();
        labels[49] = "Create".toCharArray();
        labels[50] = "Mark".toCharArray();
        labels[54] = "Upgrade".toCharArray();
        labels[55] = "Continue".toCharArray();
        labels[56] = "Add".toCharArray();
        labels[57] = "Send".toCharArray();
        labels[58] = "Connect".toCharArray();
        labels[61] = "Statistics".toCharArray();
        labels[63] = "Options".toCharArray();
        labels[64] = "Post message".toCharArray();
        labels[65] = "Save".toCharArray();
        labels[69] = "Create account".toCharArray();
        labels[75] = "Support UNICEF".toCharArray();
        labels[76] = "Unmark".toCharArray();
        labels[78] = "Yes".toCharArray();
        labels[79] = "No".toCharArray();
        labels[84] = "Remove destination".toCharArray();
        labels[85] = "Edit".toCharArray();
        labels[86] = "Reload map".toCharArray();
        labels[87] = "Reset all".toCharArray();
        labels[88] = "Settings".toCharArray();
        labels[89] = "Reset".toCharArray();
        labels[90] = "Sign in".toCharArray();
        labels[91] = "Sign out".toCharArray();
        // Ids 92 and 93 are the two zoom modes. Their help texts reappear word for word as the two
        // paragraphs of dialogTexts[8], so the same change is needed in both places for the
        // wordings to keep matching.
        labels[92] = "Zoom with keys".toCharArray();
        labels[93] = "Zoom by touch".toCharArray();
        labels[94] = "Explore area".toCharArray();
        labels[95] = "Start recording".toCharArray();
        labels[96] = "Stop recording".toCharArray();
        // Yes and No exist twice, at 78/79 and at 97/98, as separate command ids; neither pair has
        // a help topic.
        labels[97] = "Yes".toCharArray();
        labels[98] = "No".toCharArray();
        labels[99] = "GPS off".toCharArray();
        labels[100] = "Details".toCharArray();
        labels[101] = "Full text".toCharArray();
        labels[102] = "Sharing".toCharArray();
        labels[103] = "Privacy settings".toCharArray();
        labels[104] = "Friends".toCharArray();
        labels[105] = "Save".toCharArray();
        labels[106] = "Details".toCharArray();
        labels[108] = "Results".toCharArray();
        labels[109] = "Clear results".toCharArray();
        labels[110] = "Menu".toCharArray();
        labels[113] = "Share location".toCharArray();
        labels[115] = "Rename".toCharArray();
        labels[116] = "Forgot password".toCharArray();
        labels[117] = "Delete account".toCharArray();
        labels[119] = "Friend requests".toCharArray();
        labels[120] = "Received messages".toCharArray();
        labels[121] = "Sent messages".toCharArray();
        labels[122] = "New message".toCharArray();
        labels[123] = "Done".toCharArray();
        labels[124] = "Refresh".toCharArray();
        labels[126] = "Create".toCharArray();
        labels[127] = "Save".toCharArray();
        labels[128] = "Delete".toCharArray();
        labels[129] = "Sign in".toCharArray();
        labels[130] = "Sign out".toCharArray();
        labels[131] = "Share with".toCharArray();
        labels[133] = "Reply".toCharArray();
        labels[138] = "Done".toCharArray();
        labels[139] = "Add code".toCharArray();
        labels[141] = "Add tag".toCharArray();
        labels[148] = "Save recording".toCharArray();
        labels[149] = "New recording".toCharArray();
        labels[150] = "Delete".toCharArray();
        labels[151] = "Cancel".toCharArray();
        labels[152] = "Add POI".toCharArray();
        labels[153] = "OK".toCharArray();
        labels[154] = "Remove tag".toCharArray();
        labels[155] = "Close".toCharArray();
        // Ids 156, 157, 159 and 160 are Map, Find, Social and Tracker, and 158 has no label. The
        // help text for id 1 speaks of a top row of services, but nothing in this class ties that
        // row to particular ids.
        labels[156] = "Map".toCharArray();
        labels[157] = "Find".toCharArray();
        labels[159] = "Social".toCharArray();
        labels[160] = "Tracker".toCharArray();
        labels[161] = "Show map".toCharArray();
        labels[162] = "Find POI".toCharArray();
        labels[163] = "Places".toCharArray();
        labels[164] = "Me".toCharArray();
        labels[165] = "Feedback".toCharArray();
        labels[167] = "Add place".toCharArray();
        labels[168] = "Add event".toCharArray();
        labels[169] = "Add comment".toCharArray();
        labels[171] = "Where are you?".toCharArray();
        labels[173] = "Add name".toCharArray();
        labels[174] = "Remove name".toCharArray();
        labels[175] = "Rename".toCharArray();
        labels[177] = "Take picture".toCharArray();
        labels[178] = "Previous".toCharArray();
        labels[179] = "Next".toCharArray();
        labels[180] = "View".toCharArray();
        labels[181] = "OK".toCharArray();
        labels[182] = "Options".toCharArray();
        labels[183] = "Requests".toCharArray();
        labels[184] = "Later".toCharArray();
        labels[185] = "Tags".toCharArray();
        labels[186] = "Open".toCharArray();
        labels[187] = "Reload".toCharArray();
        labels[188] = "Save".toCharArray();
        labels[189] = "My shared location".toCharArray();
        labels[190] = "Delete place".toCharArray();
        labels[191] = "Place".toCharArray();
        labels[192] = "Delete".toCharArray();
        labels[193] = "Cancel".toCharArray();
        labels[194] = "Find nearby".toCharArray();
        labels[195] = "OSM account".toCharArray();
        labels[196] = "More layers".toCharArray();
        labels[197] = "Close".toCharArray();
        labels[198] = "Get premium".toCharArray();
        labels[199] = "Popular tags".toCharArray();
        labels[200] = "Photo".toCharArray();
        labels[201] = "Interactive places".toCharArray();
        labels[202] = "Close".toCharArray();
        labels[203] = "Save & exit".toCharArray();
        labels[204] = "Open link".toCharArray();
        labels[205] = "Save area".toCharArray();
        // 206 is the highest id written in any of the three id-indexed arrays and the last slot of
        // their 207. Its help text is the same as that of 120, Received messages, although the
        // labels differ.
        labels[206] = "Messages".toCharArray();

        // Every title set in this block is the same word as the label at its id, for example Menu
        // at 1 in both labels and helpTitles, so a label change and its topic title go together.
        helpTitles[1] = "Menu".toCharArray();
        // Every help text here, and the dialog text further down, has the same frame: the marker
        // <s2> at both ends and each paragraph between <p> and </p>. A new text should copy that
        // frame.
        helpTexts[1] = "<s2><p>The main menu. On the top row, left and right switch between the services.</p><s2>".toCharArray();
        helpTitles[4] = "Zoom".toCharArray();
        helpTexts[4] = "<s2><p>Zoom the map in or out.</p><s2>".toCharArray();
        helpTitles[5] = "Zoom in".toCharArray();
        helpTexts[5] = "<s2><p>Shows a smaller area in more detail. Key 1 does the same.</p><s2>".toCharArray();
        helpTitles[6] = "Zoom out".toCharArray();
        helpTexts[6] = "<s2><p>Shows a larger area. Key 3 does the same.</p><s2>".toCharArray();
        helpTitles[7] = "My position".toCharArray();
        // Key numbers named in help texts (1 zoom in, 3 zoom out, 0 my position) are plain text.
        // Nothing in this class links them to key handling, so they stay as written whatever keys
        // other code actually uses.
        helpTexts[7] = "<s2><p>Moves the map to your GPS position. Key 0 does the same. The first use turns the GPS on.</p><s2>".toCharArray();
        helpTitles[8] = "Change".toCharArray();
        helpTexts[8] = "<s2><p>Chooses the recipients.</p><s2>".toCharArray();
        helpTitles[11] = "Help".toCharArray();
        helpTexts[11] = "<s2><p>Lists the help topics.</p><s2>".toCharArray();
        helpTitles[15] = "Exit".toCharArray();
        helpTexts[15] = "<s2><p>Saves the map and closes the application.</p><s2>".toCharArray();
        helpTitles[18] = "Tip a friend".toCharArray();
        helpTexts[18] = "<s2><p>Sends a friend a text message with a link to this application.</p><s2>".toCharArray();
        helpTitles[19] = "Tools".toCharArray();
        helpTexts[19] = "<s2><p>Settings, GPS, map reload and reset.</p><s2>".toCharArray();
        helpTitles[25] = "Find location".toCharArray();
        helpTexts[25] = "<s2><p>Finds a town, street or address and shows it on the map.</p><s2>".toCharArray();
        helpTitles[27] = "About".toCharArray();
        helpTexts[27] = "<s2><p>Shows the version and how much data has been sent and received.</p><s2>".toCharArray();
        helpTitles[28] = "Terms".toCharArray();
        helpTexts[28] = "<s2><p>Shows the terms and conditions.</p><s2>".toCharArray();
        helpTitles[29] = "Favourites".toCharArray();
        helpTexts[29] = "<s2><p>Lists your saved places. Show one on the map, rename it, delete it or set it as destination.</p><s2>".toCharArray();
        helpTitles[31] = "Create account".toCharArray();
        helpTexts[31] = "<s2><p>Creates an account so you can share your location with friends.</p><s2>".toCharArray();
        helpTitles[32] = "Edit account".toCharArray();
        helpTexts[32] = "<s2><p>Changes your name, e-mail, password or phone number.</p><s2>".toCharArray();
        helpTitles[33] = "Options".toCharArray();
        helpTexts[33] = "<s2><p>Actions for the map position under the cursor.</p><s2>".toCharArray();
        helpTitles[34] = "Save as favourite".toCharArray();
        helpTexts[34] = "<s2><p>Saves the map position under the cursor as a favourite.</p><s2>".toCharArray();
        helpTitles[40] = "Invite friends".toCharArray();
        helpTexts[40] = "<s2><p>Invites people from your phone book by text message.</p><s2>".toCharArray();
        helpTitles[43] = "Account".toCharArray();
        helpTexts[43] = "<s2><p>Sign in, sign out, create, edit or delete your account.</p><s2>".toCharArray();
        helpTitles[44] = "More".toCharArray();
        helpTexts[44] = "<s2><p>Tools, help, account, zoom and information.</p><s2>".toCharArray();
        helpTitles[47] = "My profile".toCharArray();
        helpTexts[47] = "<s2><p>Edits your nickname, photo and the text others see about you.</p><s2>".toCharArray();
        helpTitles[48] = "Update now".toCharArray();
        helpTexts[48] = "<s2><p>Gets the latest locations and messages of your friends now.</p><s2>".toCharArray();
        helpTitles[63] = "Options".toCharArray();
        helpTexts[63] = "<s2><p>Actions for the selected item.</p><s2>".toCharArray();
        helpTitles[64] = "Post message".toCharArray();
        helpTexts[64] = "<s2><p>Writes a message to your friends.</p><s2>".toCharArray();
        helpTitles[75] = "Support UNICEF".toCharArray();
        helpTexts[75] = "<s2><p>Shows how to donate to UNICEF by text message.</p><s2>".toCharArray();
        helpTitles[84] = "Remove destination".toCharArray();
        helpTexts[84] = "<s2><p>Removes the line to the destination set from a favourite.</p><s2>".toCharArray();
        helpTitles[85] = "Edit".toCharArray();
        helpTexts[85] = "<s2><p>Edits the selected field.</p><s2>".toCharArray();
        helpTitles[86] = "Reload map".toCharArray();
        helpTexts[86] = "<s2><p>Drops the stored map and loads it again from the server.</p><s2>".toCharArray();
        helpTitles[87] = "Reset all".toCharArray();
        helpTexts[87] = "<s2><p>Deletes all settings and stored data. The application closes afterwards.</p><s2>".toCharArray();
        helpTitles[88] = "Settings".toCharArray();
        helpTexts[88] = "<s2><p>Map cache size, friend update interval and GPS settings.</p><s2>".toCharArray();
        helpTitles[90] = "Sign in".toCharArray();
        helpTexts[90] = "<s2><p>Signs in with your e-mail and password.</p><s2>".toCharArray();
        helpTitles[91] = "Sign out".toCharArray();
        helpTexts[91] = "<s2><p>Signs out of your account on this phone.</p><s2>".toCharArray();
        helpTitles[92] = "Zoom with keys".toCharArray();
        helpTexts[92] = "<s2><p>Press 1 to zoom in and 3 to zoom out. Hold the key to zoom further.</p><s2>".toCharArray();
        helpTitles[93] = "Zoom by touch".toCharArray();
        helpTexts[93] = "<s2><p>Tap the + and - buttons on the map to zoom in and out.</p><s2>".toCharArray();
        helpTitles[94] = "Explore area".toCharArray();
        // Explore area (94) and Find POI (162) both describe listing points of interest near the
        // cursor. The field comments below name categoryNames as the explore groups and
        // subcategoryNames as their type ids.
        helpTexts[94] = "<s2><p>Lists points of interest near the map cursor by category.</p><s2>".toCharArray();
        helpTitles[99] = "GPS off".toCharArray();
        helpTexts[99] = "<s2><p>Turns the GPS off to save battery.</p><s2>".toCharArray();
        helpTitles[102] = "Sharing".toCharArray();
        helpTexts[102] = "<s2><p>Post messages and read received and sent messages.</p><s2>".toCharArray();
        helpTitles[103] = "Privacy settings".toCharArray();
        helpTexts[103] = "<s2><p>Chooses whether your location is set by hand, updated automatically or hidden, and who sees it.</p><s2>".toCharArray();
        helpTitles[104] = "Friends".toCharArray();
        helpTexts[104] = "<s2><p>Lists your friends with their last place and time.</p><s2>".toCharArray();
        helpTitles[106] = "Details".toCharArray();
        helpTexts[106] = "<s2><p>Shows details of the selected item.</p><s2>".toCharArray();
        helpTitles[109] = "Clear results".toCharArray();
        helpTexts[109] = "<s2><p>Removes the search results from the map.</p><s2>".toCharArray();
        helpTitles[110] = "Menu".toCharArray();
        helpTexts[110] = "<s2><p>Goes back to the menu.</p><s2>".toCharArray();
        helpTitles[113] = "Share location".toCharArray();
        helpTexts[113] = "<s2><p>Sends your location to your friends, or checks you in at a place nearby.</p><s2>".toCharArray();
        helpTitles[115] = "Rename".toCharArray();
        helpTexts[115] = "<s2><p>Gives the selected item a new name.</p><s2>".toCharArray();
        helpTitles[117] = "Delete account".toCharArray();
        helpTexts[117] = "<s2><p>Deletes your account and everything stored with it.</p><s2>".toCharArray();
        helpTitles[119] = "Friend requests".toCharArray();
        helpTexts[119] = "<s2><p>Accept or decline people who want to be your friends.</p><s2>".toCharArray();
        helpTitles[120] = "Received messages".toCharArray();
        helpTexts[120] = "<s2><p>Messages your friends have sent you.</p><s2>".toCharArray();
        helpTitles[121] = "Sent messages".toCharArray();
        helpTexts[121] = "<s2><p>Messages you have sent.</p><s2>".toCharArray();
        helpTitles[126] = "Create".toCharArray();
        helpTexts[126] = "<s2><p>Creates the account with the details entered.</p><s2>".toCharArray();
        helpTitles[127] = "Save".toCharArray();
        helpTexts[127] = "<s2><p>Saves the changed account details.</p><s2>".toCharArray();
        helpTitles[128] = "Delete".toCharArray();
        helpTexts[128] = "<s2><p>Deletes the account.</p><s2>".toCharArray();
        helpTitles[129] = "Sign in".toCharArray();
        helpTexts[129] = "<s2><p>Signs in with the e-mail and password entered.</p><s2>".toCharArray();
        helpTitles[130] = "Sign out".toCharArray();
        helpTexts[130] = "<s2><p>Signs out of the account.</p><s2>".toCharArray();
        helpTitles[131] = "Share with".toCharArray();
        helpTexts[131] = "<s2><p>Chooses which friends can see your location.</p><s2>".toCharArray();
        helpTitles[133] = "Reply".toCharArray();
        helpTexts[133] = "<s2><p>Writes an answer to the selected message.</p><s2>".toCharArray();
        helpTitles[138] = "Done".toCharArray();
        helpTexts[138] = "<s2><p>Uses the numbers entered.</p><s2>".toCharArray();
        helpTitles[141] = "Add tag".toCharArray();
        helpTexts[141] = "<s2><p>Adds an OpenStreetMap tag.</p><s2>".toCharArray();
        helpTitles[154] = "Remove tag".toCharArray();
        helpTexts[154] = "<s2><p>Removes the selected tag.</p><s2>".toCharArray();
        helpTitles[155] = "Close".toCharArray();
        helpTexts[155] = "<s2><p>Closes the result list and goes back to the map.</p><s2>".toCharArray();
        helpTitles[157] = "Find".toCharArray();
        helpTexts[157] = "<s2><p>Find a location, explore the area or find points of interest.</p><s2>".toCharArray();
        helpTitles[159] = "Social".toCharArray();
        helpTexts[159] = "<s2><p>Places, friends, messages and your account.</p><s2>".toCharArray();
        helpTitles[160] = "Tracker".toCharArray();
        helpTexts[160] = "<s2><p>Records your route with the GPS and saves it as a GPX file.</p><s2>".toCharArray();
        helpTitles[161] = "Show map".toCharArray();
        helpTexts[161] = "<s2><p>Closes the menu and shows the map.</p><s2>".toCharArray();
        helpTitles[162] = "Find POI".toCharArray();
        helpTexts[162] = "<s2><p>Lists points of interest near the map cursor.</p><s2>".toCharArray();
        helpTitles[163] = "Places".toCharArray();
        // 163 Places and 201 Interactive places carry identical help texts, but each toCharArray
        // call builds its own array, so editing one leaves the other as it was.
        helpTexts[163] = "<s2><p>Places near you with events, comments, people and pictures.</p><s2>".toCharArray();
        helpTitles[164] = "Me".toCharArray();
        helpTexts[164] = "<s2><p>Your shared location, messages, account, profile and privacy.</p><s2>".toCharArray();
        helpTitles[165] = "Feedback".toCharArray();
        helpTexts[165] = "<s2><p>Sends us your comments.</p><s2>".toCharArray();
        helpTitles[167] = "Add place".toCharArray();
        helpTexts[167] = "<s2><p>Adds a new place at the map cursor.</p><s2>".toCharArray();
        helpTitles[168] = "Add event".toCharArray();
        helpTexts[168] = "<s2><p>Adds an event to this place.</p><s2>".toCharArray();
        helpTitles[169] = "Add comment".toCharArray();
        helpTexts[169] = "<s2><p>Writes a comment on the wall of this place.</p><s2>".toCharArray();
        helpTitles[171] = "Where are you?".toCharArray();
        helpTexts[171] = "<s2><p>Asks a contact by text message where they are.</p><s2>".toCharArray();
        helpTitles[173] = "Add name".toCharArray();
        helpTexts[173] = "<s2><p>Adds a name tag.</p><s2>".toCharArray();
        helpTitles[174] = "Remove name".toCharArray();
        helpTexts[174] = "<s2><p>Removes the name tag.</p><s2>".toCharArray();
        helpTitles[175] = "Rename".toCharArray();
        helpTexts[175] = "<s2><p>Gives this point of interest or place a new name.</p><s2>".toCharArray();
        helpTitles[177] = "Take picture".toCharArray();
        helpTexts[177] = "<s2><p>Takes a picture with the camera and adds it to the place.</p><s2>".toCharArray();
        helpTitles[187] = "Reload".toCharArray();
        helpTexts[187] = "<s2><p>Loads your profile again from the server.</p><s2>".toCharArray();
        helpTitles[188] = "Save".toCharArray();
        helpTexts[188] = "<s2><p>Saves your profile.</p><s2>".toCharArray();
        helpTitles[189] = "My shared location".toCharArray();
        helpTexts[189] = "<s2><p>Shows the location your friends see.</p><s2>".toCharArray();
        helpTitles[190] = "Delete place".toCharArray();
        helpTexts[190] = "<s2><p>Deletes this place.</p><s2>".toCharArray();
        helpTitles[191] = "Place".toCharArray();
        helpTexts[191] = "<s2><p>Goes back to the place.</p><s2>".toCharArray();
        helpTitles[194] = "Find nearby".toCharArray();
        helpTexts[194] = "<s2><p>Finds points of interest and places near the map cursor.</p><s2>".toCharArray();
        helpTitles[195] = "OSM account".toCharArray();
        helpTexts[195] = "<s2><p>Stores your OpenStreetMap user name and password.</p><s2>".toCharArray();
        helpTitles[196] = "More layers".toCharArray();
        helpTexts[196] = "<s2><p>Wikipedia, tweets and other layers. Premium version only.</p><s2>".toCharArray();
        helpTitles[199] = "Popular tags".toCharArray();
        helpTexts[199] = "<s2><p>Adds one of the most used OpenStreetMap tags.</p><s2>".toCharArray();
        helpTitles[201] = "Interactive places".toCharArray();
        helpTexts[201] = "<s2><p>Places near you with events, comments, people and pictures.</p><s2>".toCharArray();
        helpTitles[206] = "Messages".toCharArray();
        helpTexts[206] = "<s2><p>Messages your friends have sent you.</p><s2>".toCharArray();

        // Only slot 8 of the nine dialog slots is set; the field comment ties it to commands 92
        // and 93.
        dialogTitles[8] = "Zoom".toCharArray();
        // The two paragraphs are exactly the texts of helpTexts[92] and helpTexts[93], joined
        // inside one <s2> frame. The dialog thus holds both zoom modes, while each help topic
        // holds one.
        dialogTexts[8] = "<s2><p>Press 1 to zoom in and 3 to zoom out. Hold the key to zoom further.</p><p>Tap the + and - buttons on the map to zoom in and out.</p><s2>".toCharArray();
    }

    /** Dialling codes; the forms preselect index 65. Parallel to countryNames. */
    public static final short[] countryCodes = {
        93, 355, 213, 1684, 376, 244, 1264, 1268, 54, 374, 297, 61,
        43, 994, 1242, 973, 880, 1246, 375, 32, 501, 229, 1441, 975,
        591, 387, 267, 55, 1284, 673, 359, 226, 257, 855, 237, 1,
        238, 1345, 236, 235, 56, 86, 57, 269, 242, 243, 682, 506,
        385, 53, 357, 420, 45, 253, 1767, 1809, 593, 20, 503, 240,
        291, 372, 251, 298, 679, 358, 33, 594, 689, 241, 220, 995,
        49, 233, 350, 30, 299, 1473, 590, 1671, 502, 224, 245, 592,
        509, 504, 852, 36, 354, 91, 62, 98, 964, 353, 972, 39,
        225, 1876, 81, 962, 7, 254, 686, 383, 965, 996, 856, 371,
        961, 266, 231, 218, 423, 370, 352, 853, 389, 261, 265, 60,
        960, 223, 356, 692, 596, 222, 230, 52, 691, 373, 377, 976,
        382, 1664, 212, 258, 95, 264, 674, 977, 31, 687, 64, 505,
        227, 234, 850, 47, 968, 92, 680, 970, 507, 675, 595, 51,
        63, 48, 351, 1787, 974, 262, 40, 7, 250, 1869, 1758, 1784,
        685, 378, 239, 966, 221, 381, 248, 232, 65, 421, 386, 677,
        252, 27, 82, 211, 34, 94, 249, 597, 268, 46, 41, 963,
        886, 992, 255, 66, 228, 676, 1868, 216, 90, 993, 1649, 688,
        256, 380, 971, 44, 1, 598, 1340, 998, 678, 379, 58, 84,
        967, 260, 263
    };

    /**
     * Parallel to countryCodes: both have 219 entries, and index i of one belongs to index i of
     * the other, so an insertion must go into both at the same position. The preselected index 65
     * is Finland here and 358 in countryCodes. Codes are not unique: 1 sits at 35 Canada and 208
     * United States, and 7 at 100 Kazakhstan and 163 Russia. A code alone therefore cannot give
     * back a country. All codes fit a short; the largest is 1876. countries below is this same
     * array object, not a copy.
     */
    public static final String[] countryNames = {
        "Afghanistan", "Albania", "Algeria", "American Samoa", "Andorra",
        "Angola", "Anguilla", "Antigua and Barbuda", "Argentina", "Armenia",
        "Aruba", "Australia", "Austria", "Azerbaijan", "Bahamas",
        "Bahrain", "Bangladesh", "Barbados", "Belarus", "Belgium",
        "Belize", "Benin", "Bermuda", "Bhutan", "Bolivia",
        "Bosnia and Herzegovina", "Botswana", "Brazil", "British Virgin Islands", "Brunei",
        "Bulgaria", "Burkina Faso", "Burundi", "Cambodia", "Cameroon",
        "Canada", "Cape Verde", "Cayman Islands", "Central African Republic", "Chad",
        "Chile", "China", "Colombia", "Comoros", "Congo",
        "Congo (DR)", "Cook Islands", "Costa Rica", "Croatia", "Cuba",
        "Cyprus", "Czech Republic", "Denmark", "Djibouti", "Dominica",
        "Dominican Republic", "Ecuador", "Egypt", "El Salvador", "Equatorial Guinea",
        "Eritrea", "Estonia", "Ethiopia", "Faroe Islands", "Fiji",
        "Finland", "France", "French Guiana", "French Polynesia", "Gabon",
        "Gambia", "Georgia", "Germany", "Ghana", "Gibraltar",
        "Greece", "Greenland", "Grenada", "Guadeloupe", "Guam",
        "Guatemala", "Guinea", "Guinea-Bissau", "Guyana", "Haiti",
        "Honduras", "Hong Kong", "Hungary", "Iceland", "India",
        "Indonesia", "Iran", "Iraq", "Ireland", "Israel",
        "Italy", "Ivory Coast", "Jamaica", "Japan", "Jordan",
        "Kazakhstan", "Kenya", "Kiribati", "Kosovo", "Kuwait",
        "Kyrgyzstan", "Laos", "Latvia", "Lebanon", "Lesotho",
        "Liberia", "Libya", "Liechtenstein", "Lithuania", "Luxembourg",
        "Macau", "Macedonia", "Madagascar", "Malawi", "Malaysia",
        "Maldives", "Mali", "Malta", "Marshall Islands", "Martinique",
        "Mauritania", "Mauritius", "Mexico", "Micronesia", "Moldova",
        "Monaco", "Mongolia", "Montenegro", "Montserrat", "Morocco",
        "Mozambique", "Myanmar", "Namibia", "Nauru", "Nepal",
        "Netherlands", "New Caledonia", "New Zealand", "Nicaragua", "Niger",
        "Nigeria", "North Korea", "Norway", "Oman", "Pakistan",
        "Palau", "Palestine", "Panama", "Papua New Guinea", "Paraguay",
        "Peru", "Philippines", "Poland", "Portugal", "Puerto Rico",
        "Qatar", "Reunion", "Romania", "Russia", "Rwanda",
        "Saint Kitts and Nevis", "Saint Lucia", "Saint Vincent and the Grenadines", "Samoa", "San Marino",
        "Sao Tome and Principe", "Saudi Arabia", "Senegal", "Serbia", "Seychelles",
        "Sierra Leone", "Singapore", "Slovakia", "Slovenia", "Solomon Islands",
        "Somalia", "South Africa", "South Korea", "South Sudan", "Spain",
        "Sri Lanka", "Sudan", "Suriname", "Swaziland", "Sweden",
        "Switzerland", "Syria", "Taiwan", "Tajikistan", "Tanzania",
        "Thailand", "Togo", "Tonga", "Trinidad and Tobago", "Tunisia",
        "Turkey", "Turkmenistan", "Turks and Caicos Islands", "Tuvalu", "Uganda",
        "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay",
        "US Virgin Islands", "Uzbekistan", "Vanuatu", "Vatican City", "Venezuela",
        "Vietnam", "Yemen", "Zambia", "Zimbabwe"
    };

    /** Countries a location search can be limited to. */
    public static final String[] countries = countryNames;

    /**
     * Names of the point-of-interest types, indexed by type id (PoiItem.category, preset id,
     * ProjectData.mode, SessionInfo.level). 1-130 are the OpenStreetMap presets, 200 and 201 the
     * Wikipedia and tweet layers. Empty: no name.
     */
    public static final String[] presetNames = {
        "", "Railway station", "Airport", "Airfield", "Lighthouse", "Peak",
        "Spring", "Tree", "Wind turbine", "Windmill", "Mast", "Mini roundabout",
        "Gate", "Bollard", "Alpine hut", "Shelter", "ATM", "Bank",
        "Bar", "Bicycle rental", "Bus stop", "Bus station", "Traffic signals", "Cafe",
        "Camp site", "Caravan site", "Car sharing", "Cinema", "Fire station", "Fuel",
        "Guest house", "Hospital", "Hostel", "Hotel", "Library", "Museum",
        "Parking", "Pharmacy", "Church", "Mosque", "Gurdwara", "Synagogue",
        "Place of worship", "Police", "Post box", "Post office", "Pub", "Recycling",
        "Restaurant", "Fast food", "Telephone", "Theatre", "Toilets", "Viewpoint",
        "Water tower", "Shop", "Bakery", "Bicycle shop", "Books", "Butcher",
        "Car dealer", "Computer shop", "Confectionery", "Convenience store", "Department store", "DIY store",
        "Electronics", "Florist", "Greengrocer", "Hairdresser", "Kiosk", "Laundry",
        "Shopping mall", "Optician", "Shoe shop", "Supermarket", "Video shop", "Taxi",
        "Nightclub", "Strip club", "Sports centre", "Golf course", "Stadium", "",
        "", "", "", "", "", "",
        "", "Drinking water", "Barbecue", "Beer garden", "Kindergarten", "School",
        "College", "University", "Ferry terminal", "Car rental", "Bureau de change", "Dentist",
        "Doctor", "Arts centre", "Embassy", "Marketplace", "Prison", "Town hall",
        "Vending machine", "Beverages", "Car repair", "Chemist", "Clothes", "Furniture",
        "Gifts", "Jewellery", "Second hand", "Sports shop", "Toys", "Travel agency",
        "Chalet", "Tourist information", "Motel", "Theme park", "Zoo", "Volcano",
        "", "Ice cream", "Mobile phones", "Tattoo", "Variety store", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "Wikipedia", "Tweet", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", ""
    };

    /** The same names, as the map info box reads them. */
    public static final char[][] itemLabels = new char[presetNames.length][];

    static {
        // Runs only after presetNames and itemLabels are set, because static initialisers run in
        // textual order. Placed above presetNames, the loop would read a null array, and class
        // initialisation would fail with a NullPointerException. itemLabels has presetNames.length
        // slots, 256, so the loop fills each one.
        for (int i = 0; i < presetNames.length; i++) {
            // Each name is copied once into a new char array. An empty name gives a zero-length
            // array, not null, unlike labels, where null means no label. Later writes into
            // presetNames do not reach itemLabels, which is never rebuilt.
            itemLabels[i] = presetNames[i].toCharArray();
        }
    }

    /** Sub-category names of the explore-area lists: the type ids again. */
    public static final String[] subcategoryNames = presetNames;

    /**
     * Symbol id (/res/symbol/<id>-24, -32) per type id: 1 generic, 2 transport, 3 food and drink,
     * 4 accommodation, 5 shop, 6 money, 7 health, 8 culture, 9 worship, 10 public service,
     * 11 education, 12 car, 13 sport, 14 nature, 15 landmark, 16 road, 17 Wikipedia, 18 tweet.
     */
    public static final int[] presetKinds = {
        0, 2, 2, 2, 15, 14, 14, 14, 15, 15, 15, 16, 16, 16, 4, 4,
        6, 6, 3, 2, 2, 2, 16, 3, 4, 4, 12, 8, 10, 12, 4, 7,
        4, 4, 8, 8, 12, 7, 9, 9, 9, 9, 9, 10, 10, 10, 3, 10,
        3, 3, 10, 8, 10, 8, 15, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 8, 8,
        13, 13, 13, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 11, 11,
        11, 11, 2, 12, 6, 7, 7, 8, 10, 8, 10, 10, 10, 5, 12, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 4, 8, 4, 8, 8, 14, 0, 3,
        5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 17, 18, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /** Symbol per type id, as the POI lists, place screens and the map read it. */
    public static final int[] categoryCodes = presetKinds;
    /**
     * categoryCodes, categoryIcons and levelIcons are three names for the one presetKinds array.
     * It has 256 entries like presetNames, so one type id indexes both. Example: type 23, Cafe,
     * reads symbol 3, food and drink; types 200 and 201 read 17 and 18. Nameless type ids such as
     * 83 to 90 read 0, which the symbol list does not define.
     */
    public static final int[] categoryIcons = presetKinds;
    /**
     * Because these names share one array, writing an entry through any of them changes the symbol
     * for every reader of presetKinds.
     */
    public static final int[] levelIcons = presetKinds;

    /** Point-of-interest categories (also the explore-area groups, at most 20). */
    public static final String[] categoryNames = {
        "Transport",
        "Food and drink",
        "Accommodation",
        "Shops",
        "Money",
        "Health",
        "Culture and entertainment",
        "Places of worship",
        "Public services",
        "Education",
        "Car",
        "Sport and leisure",
        "Nature",
        "Landmarks",
        "Roads"
    };

    /**
     * One hint per entry of categoryNames, at the same index. Both have 15 entries and poiPresets
     * has 15 groups, so group i is named by categoryNames[i] and hinted by categoryHints[i]. A new
     * category needs an entry in all three at the same index, and the total must stay within the
     * 20 explore groups allowed in the comment above.
     */
    public static final String[] categoryHints = {
        "Stations, stops, airports, taxis",
        "Restaurants, cafes, bars, pubs",
        "Hotels, hostels, camp sites",
        "Supermarkets, malls and shops",
        "ATMs, banks, exchange",
        "Hospitals, doctors, pharmacies",
        "Museums, cinemas, theatres, nightlife",
        "Churches, mosques, synagogues",
        "Police, post, town hall, toilets",
        "Schools, colleges, universities",
        "Fuel, parking, rental, repair",
        "Sports centres, golf, stadiums",
        "Peaks, springs, trees",
        "Lighthouses, towers, windmills",
        "Roundabouts, gates, traffic signals"
    };

    /**
     * A second name for the categoryHints array, not a copy.
     */
    public static final String[] categoryDescriptions = categoryHints;

    /** Type ids of each category. */
    public static final short[][] poiPresets = {
        { 1, 20, 21, 2, 3, 98, 77, 19 },
        { 48, 23, 49, 18, 46, 93, 127, 92, 91 },
        { 33, 32, 30, 122, 120, 24, 25, 14, 15 },
        { 75, 72, 64, 63, 55, 56, 59, 68, 62, 109, 130, 70, 112, 74, 115, 114, 116, 113, 117, 118, 58, 66, 61, 128, 76, 57, 65, 67, 60, 73, 69, 129, 71, 111, 119 },
        { 16, 17, 100 },
        { 31, 102, 101, 37 },
        { 35, 27, 51, 103, 34, 123, 124, 78, 79, 53, 121, 105 },
        { 38, 39, 40, 41, 42 },
        { 43, 28, 45, 44, 107, 104, 106, 50, 52, 47, 108 },
        { 94, 95, 96, 97 },
        { 29, 36, 26, 99, 110 },
        { 80, 81, 82 },
        { 5, 6, 7, 125 },
        { 4, 8, 9, 10, 54 },
        { 11, 12, 13, 22 }
    };

    /**
     * The same object as poiPresets. Every type id in group i has symbol i + 2 in presetKinds. For
     * example, group 0, Transport, holds 1 Railway station with symbol 2, and group 1, Food and
     * drink, holds 23 Cafe with symbol 3. A type moved to another group keeps its old symbol
     * unless presetKinds changes as well. Group sizes run from 3 ids (Money, Sport and leisure) to
     * 35 (Shops), and no group uses the nameless ids 83 to 90.
     */
    public static final short[][] categoryGroups = poiPresets;

    /** Categories of interactive places (ProjectData.kind). */
    public static final String[] placeCategories = {
        "Eat and drink",
        "Nightlife",
        "Shopping",
        "Accommodation",
        "Culture",
        "Sport and outdoors",
        "Travel",
        "Education",
        "Work and services"
    };

    /**
     * placeCategories, placeHints and placePresets each have 9 entries and share their index, so
     * place category i is named, hinted and offered its types at index i. The type ids are the
     * same ids as in poiPresets, but the two groupings are independent. 48 Restaurant is in Food
     * and drink there and in Eat and drink here, while 105 Marketplace falls under Culture there
     * and under Shopping here.
     */
    public static final String[] placeHints = {
        "Restaurants, cafes, fast food",
        "Bars, pubs, clubs",
        "Malls, markets, shops",
        "Hotels, hostels, camping",
        "Museums, theatres, cinemas",
        "Sports, parks, viewpoints",
        "Stations, airports, stops",
        "Schools and universities",
        "Offices, town hall, hospital"
    };

    /** Type ids offered for each place category. */
    public static final short[][] placePresets = {
        { 48, 23, 49, 127, 93 },
        { 18, 46, 78 },
        { 72, 105, 64, 75, 55 },
        { 33, 32, 30, 122, 24 },
        { 35, 51, 27, 103, 34 },
        { 80, 82, 81, 53, 123, 124 },
        { 1, 21, 20, 2, 98 },
        { 95, 96, 97, 94 },
        { 107, 45, 31, 17 }
    };
}

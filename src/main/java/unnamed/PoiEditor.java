/*
 * Drives one screen of a point-of-interest and place editor, and its behaviour is picked by mode.
 * init builds the widgets for that mode, show and hide push and pop the bar entries, and the input
 * callbacks pass keys and pointer events to whichever of form, tagList and infoText exist.
 * onCommand edits tags, opens sibling PoiEditor instances in other modes, or starts a request;
 * every request start shows a progress box, resets retries and calls abortAndNotify. sendRequest,
 * reached from onRefresh or from a retry in onSelectIndex, writes a binary request chosen by mode
 * and action, and the on...Response methods parse the replies. Tag edits live in three parallel
 * arrays in tagData and are copied out of the form rows before each rebuild.
 */
package unnamed;

import com.belrera.Config;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PoiEditor extends EventAdapter implements SelectionListener, TickListener, MenuListener, ActionListener {
    private MainController app;
    private GameScreen canvas;
    /**
     * Layers that redraw paints back to front: slot 0 is a background strip one font height tall,
     * slot 1 is the title banner and slot 2 is the body widget of the current mode. A null slot is
     * skipped.
     */
    private Widget[] panels;
    private int scrollY;
    /**
     * Space above the content: the part of the view height beyond 360 when the view is taller,
     * otherwise one font height.
     */
    private int topInset;
    private int contentWidth;
    private int contentHeight;
    /**
     * Index of the focused form row or list row. 1 starts on the first row after the leading
     * spacer. Other methods compare it with fixed row positions (1, 3 and 5 for the pickers, 5 +
     * 2i for tags), so it must match the layout init builds.
     */
    private int step = 1;
    /**
     * Copied into NearbyScreen.focus when mode 9 goes back (command 24). Command 199 stores the
     * current step here on the mode-11 editor it opens.
     */
    public int tagIndex;
    /**
     * Row in the category list: Config.categoryNames in mode 3, Config.placeCategories in mode 6.
     * It also picks which preset array (poiPresets or placePresets) fills the type list.
     */
    public int categoryIndex = 0;
    /**
     * Row in the type list. In mode 3 row 0 is the added 'No preset' entry, so row r maps to
     * preset r - 1. Mode 6 has no such entry and maps row r to preset r.
     */
    public int presetIndex = 0;
    /**
     * Scrolling list of rows for modes 3, 4 and 6. init clears it first, so it stays null in the
     * other modes, and the input handlers use that null test to decide where events go.
     */
    private ScrollBox form;
    private ListItem categoryField;
    private ListItem typeField;
    private ButtonWidget addButton;
    /**
     * Picker opened by command 2. choiceSelected drops it, so the next command 2 creates a fresh
     * one.
     */
    private OptionsScreen dialog;
    /**
     * Name editor for modes 4 and 6, always at form row 1. onKeyPressed feeds it keys only while
     * step is 1.
     */
    private MultitapEditor nameField;
    /**
     * HTML panel body for modes 1, 2, 8, 9 and 10.
     */
    private AreaPanel infoText;
    /**
     * List body for mode 7 (tag keys) and mode 11 (popular tags).
     */
    private ListWidget tagList;
    private Menu menu;
    /**
     * Picker rows for the category field in modes 3 and 6. The same field is reused as the row
     * items of tagList in modes 7 and 11.
     */
    private MenuItem[] categories;
    /**
     * Rows of the type picker, rebuilt by init from the preset array of the current category.
     */
    private MenuItem[] presetTypes;
    /**
     * Tags of the POI being built. names, values and visible are parallel arrays that addTag and
     * the delete commands keep at equal length, and visible marks a preset tag that becomes
     * EditItem.fixed. sendPoi fills index and count with map coordinates, and applyPresetTags
     * stores the preset id in category.
     */
    private PoiRecord tagData;
    /**
     * Place assembled by addPlace and written by sendRequest in mode 6. onStatusResponse puts it
     * into the settings store once the reply carries a positive id.
     */
    private ProjectData newPlace = new ProjectData();
    /**
     * Item shown or edited in modes 1, 4, 7, 9 and 10: either a PoiItem or a ProjectData, and each
     * branch picks its path with instanceof.
     */
    public Object target;
    /**
     * Chooses the request in modes 4 and 7. renamePlace and fetchTagList set it to 1; deletePlace
     * and fetchTag set it to 2.
     */
    private int action;
    /**
     * Count of resends for the current request. Every request start sets it to 0, and onRefreshAt
     * and onSelectIndex raise it.
     */
    private int retries;
    /**
     * Status byte of the last reply. A value of 2 stays until sendPoi or command 115 next runs;
     * they then open the account screen without the explanatory message and reset it to 0.
     */
    private int responseCode;
    // 1 details, 2 intro, 3 add POI, 4 rename, 6 add place, 7 tag list, 8 tag, 9/10 remote details, 11 extra tags
    public int mode = 3;
    /**
     * Tag keys from the last tag-list reply. tagList row i + 1 shows key i, because row 0 is
     * 'Refresh list'.
     */
    private String[] tagKeys;
    /**
     * Set by command 185 on a new mode-7 editor. show clears it and, in mode 7, starts the
     * tag-list request once.
     */
    private boolean pendingDetails;
    /**
     * When set, show clears it and starts the mode-9 or mode-10 request once.
     */
    public boolean pendingLoad;
    /**
     * Key whose value fetchTag last requested, paired with tagValue, which onSaveResponse reads
     * back. An empty key renders as an empty paragraph in both mode 8 and the reply message.
     */
    private String tagKey = "";
    private String tagValue = "";
    /**
     * HTML body for modes 9 and 10. init falls back to an empty paragraph while it is null; the
     * reply handlers replace it and rebuild.
     */
    private char[] description;
    /**
     * Flag read from the mode-9 reply. When it is set, show pushes value 200, which onCommand
     * handles by opening a PhotoScreen for the POI.
     */
    private boolean highlighted;
    /**
     * These three are copied into NearbyScreen centerX, centerY and radius when mode 9 goes back
     * through command 24.
     */
    public int nodeLat;
    public int nodeLon;
    public int nodeId;

    /**
     * Stores the shared controller and canvas. No widgets exist until init runs.
     */
    public PoiEditor(MainController app, GameScreen canvas) {
        this.app = app;
        this.canvas = canvas;
    }

    /**
     * Rebuilds every widget for the current mode from the fields and discards the earlier ones.
     * Text typed into the old widgets is lost unless the caller saves it first, as invalidate and
     * choiceSelected do. It must run before show, and it runs again whenever tags, choices or
     * reply data change.
     */
    public final void init() {
        // Clearing these first lets later code treat a null form as meaning that this mode has no
        // form.
        this.form = null;
        this.categoryField = null;
        this.typeField = null;
        this.addButton = null;
        this.dialog = null;
        this.panels = null;
        this.panels = new Widget[3];
        int listHeight = this.canvas.getListHeight();
        int lineSpacing = this.canvas.getLineSpacing();
        int contentX = this.canvas.getContentX();
        int rowHeight = this.canvas.getRowHeight();
        int headerBottom = this.canvas.getHeaderBottom();
        this.scrollY = 0;
        this.contentWidth = this.canvas.getViewWidth();
        // Content is capped at 640 by 360. A 480 by 400 view gives width 480, height 360 and
        // topInset 40. A 240 by 300 view with a 16-pixel font gives topInset 16 and height 284.
        if(this.contentWidth > 640) {
            this.contentWidth = 640;
        }

        this.contentHeight = this.canvas.getViewHeight();
        if(this.contentHeight > 360) {
            this.topInset = this.contentHeight - 360;
            this.contentHeight = 360;
        } else {
            this.topInset = this.canvas.getFontSize();
            this.contentHeight -= this.topInset;
        }

        int top = this.topInset;
        int width = this.contentWidth;
        int height = this.contentHeight;
        Background background;
        (background = new Background(this.canvas)).color = 0;
        // The strip spans the full view width, not the capped content width, and sits behind
        // panels 1 and 2.
        background.setBounds(0, 0, this.canvas.getViewWidth(), this.canvas.getFontSize());
        this.panels[0] = background;
        // Every title banner is header space above and below one list line, plus 2. The body below
        // it starts at top + banner height and gets the remaining height.
        Banner title;
        Spacer spacer;
        int itemY;
        // Mode 2 is a static intro page. show pushes frame 26, and onCommand handles 26 by
        // replacing this screen with a fresh mode-3 editor.
        if(this.mode == 2) {
            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Add point-of-interest".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.infoText = null;
            this.infoText = new AreaPanel(this.app, this.canvas);
            this.infoText.setBounds(0, top, width, height);
            char[] html = "<s2><p>At the cursor position - add a point of interest like a caf\u00e9 or museum to the map and the OpenStreetMap community.</p><s2><br><p>This feature requires an OpenStreetMap account.</p><s2><p>Make sure the POI does not already exist. You can check this with the find near point of interest command.</p><s2>".toCharArray();
            this.infoText.setHtml(html);
            this.panels[2] = this.infoText;
        } else if(this.mode == 1) {
            this.menu = null;
            this.menu = new Menu();
            this.menu.id = 63;
            // A POI gets only 175, which onCommand turns into a mode-4 rename editor. A place also
            // gets 190, which deletes it.
            if(this.target instanceof PoiItem) {
                this.menu.items = new MenuItem[1];
                this.menu.items[0] = new SoftKey(175);
            } else if(this.target instanceof ProjectData) {
                this.menu.items = new MenuItem[2];
                this.menu.items[0] = new SoftKey(175);
                this.menu.items[1] = new SoftKey(190);
            }

            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Details".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.infoText = null;
            this.infoText = new AreaPanel(this.app, this.canvas);
            this.infoText.setBounds(0, top, width, height);
            String name = null;
            String typeName = null;
            if(this.target instanceof PoiItem) {
                PoiItem poi;
                if((poi = (PoiItem)this.target).name != null) {
                    name = String.valueOf(poi.name);
                }

                // An empty or missing name shows as 'No name'. The type label is
                // Config.presetNames indexed by the POI category or by the place's mode value.
                if(name == null || name.length() == 0) {
                    name = "No name";
                }

                typeName = String.valueOf(Config.presetNames[poi.category]);
            } else if(this.target instanceof ProjectData) {
                ProjectData place;
                if((place = (ProjectData)this.target).title != null) {
                    name = String.valueOf(place.title);
                }

                if(name == null || name.length() == 0) {
                    name = "No name";
                }

                typeName = String.valueOf(Config.presetNames[place.mode]);
            }

            char[] html = (new StringBuffer()).append("<s2><ul>Name:<s4><ji>").append(name).append("</ji></ul><br>").append("<s2><ul>Type:<s4><ji>").append(typeName).append("</ji></ul><br><s2>").toString().toCharArray();
            this.infoText.setHtml(html);
            this.panels[2] = this.infoText;
        } else if(this.mode == 3) {
            this.menu = null;
            this.menu = new Menu();
            this.menu.id = 63;
            this.menu.items = new MenuItem[4];
            this.menu.items[0] = new SoftKey(141);
            this.menu.items[1] = new SoftKey(173);
            this.menu.items[2] = new SoftKey(199);
            this.menu.items[3] = new SoftKey(195);
            // Category picker rows are rebuilt from Config on every init, pairing each name with
            // its hint.
            int categoryCount = Config.categoryNames.length;
            this.categories = null;
            this.categories = new MenuItem[categoryCount];

            for(int i = 0; i < categoryCount; ++i) {
                this.categories[i] = new LabelPair(Config.categoryNames[i].toCharArray(), Config.categoryHints[i].toCharArray());
            }

            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Add point-of-interest".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.form = new ScrollBox(this.canvas, this.app);
            this.form.setListener(this);
            this.form.setBounds(0, top, width, height);
            this.panels[2] = this.form;
            (spacer = new Spacer(this.canvas)).setBounds(0, 0, width, rowHeight);
            this.form.addItem(spacer);
            itemY = spacer.height;
            this.categoryField = new ListItem(this.canvas, this.app);
            this.categoryField.setBounds(contentX, itemY, width - contentX - contentX, (lineSpacing << 1) + 10);
            this.categoryField.setText("Category:".toCharArray());
            this.categoryField.setRenderers(this.categories);
            this.categoryField.setIndex(this.categoryIndex);
            this.form.addItem(this.categoryField);
            itemY += this.categoryField.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            itemY += spacer.height;
            this.typeField = new ListItem(this.canvas, this.app);
            this.typeField.setBounds(contentX, itemY, width - contentX - contentX, (lineSpacing << 1) + 10);
            this.typeField.setText("Type:".toCharArray());
            // Type rows come from the presets of the chosen category, behind a leading 'No preset'
            // row. For example, presets {20, 21} give rows No preset, 20, 21, so row 2 maps to
            // presets[1] = 21.
            short[] presets = Config.poiPresets[this.categoryIndex];
            int presetCount = presets.length;
            this.presetTypes = null;
            this.presetTypes = new MenuItem[presetCount + 1];
            this.presetTypes[0] = new PlaceItem("No preset".toCharArray(), "".toCharArray(), (byte)1);

            for(int i = 0; i < presetCount; ++i) {
                this.presetTypes[i + 1] = new PlaceItem(Config.presetNames[presets[i]].toCharArray(), "".toCharArray(), (byte)Config.presetKinds[presets[i]]);
            }

            this.typeField.setRenderers(this.presetTypes);
            this.typeField.setIndex(this.presetIndex);
            this.form.addItem(this.typeField);
            itemY += this.typeField.height;
            // Adds one key/value row per tag in tagData. Preset tags (visible true) become fixed
            // rows, and a row whose key is 'name' has useUpperCase called on it.
            if(this.tagData != null) {
                for(int i = 0; i < this.tagData.names.length; ++i) {
                    (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
                    this.form.addItem(spacer);
                    itemY += spacer.height;
                    EditItem tagItem;
                    (tagItem = new EditItem(this.canvas, this.app)).setBounds(contentX, itemY, width - contentX - contentX, lineSpacing * 3 + 10);
                    tagItem.setIcon("Tag (key, value):".toCharArray());
                    if(this.tagData.names[i].equals("name")) {
                        tagItem.useUpperCase();
                    }

                    tagItem.setFirstText(this.tagData.names[i].toCharArray());
                    tagItem.setSecondText(this.tagData.values[i].toCharArray());
                    tagItem.setFirstHint("(tag key)".toCharArray());
                    tagItem.setSecondHint("(tag value)".toCharArray());
                    tagItem.fixed = this.tagData.visible[i];
                    this.form.addItem(tagItem);
                    itemY += tagItem.height;
                }
            }

            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            itemY += spacer.height;
            this.addButton = new ButtonWidget(this.canvas);
            this.addButton.setLabel("Add".toCharArray());
            // The button is right-aligned inside a contentX margin. With width 240, label width 30
            // and contentX 5, the button is 50 wide and placed at x 185.
            int buttonWidth = this.addButton.getLabelWidth() + contentX + contentX + 10;
            this.addButton.setBounds(width - buttonWidth - contentX, itemY, buttonWidth, lineSpacing + 10);
            this.form.addItem(this.addButton);
            itemY += this.addButton.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            // Re-selects the stored step so that a rebuild keeps focus on the same row.
            this.form.selectItem(this.step);
            this.form.layout();
        } else if(this.mode == 6) {
            this.menu = null;
            this.menu = new Menu();
            this.menu.id = 63;
            this.menu.items = new MenuItem[1];
            this.menu.items[0] = new SoftKey(85);
            int categoryCount = Config.placeCategories.length;
            this.categories = null;
            this.categories = new MenuItem[categoryCount];
            int slot = 0;

            for(int i = 0; i < categoryCount; ++i) {
                this.categories[slot++] = new LabelPair(Config.placeCategories[i].toCharArray(), Config.placeHints[i].toCharArray());
            }

            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Add new place".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.form = new ScrollBox(this.canvas, this.app);
            this.form.setListener(this);
            this.form.setBounds(0, top, width, height);
            this.panels[2] = this.form;
            (spacer = new Spacer(this.canvas)).setBounds(0, 0, width, rowHeight);
            this.form.addItem(spacer);
            itemY = spacer.height;
            this.nameField = null;
            this.nameField = new MultitapEditor(this.canvas, this.app);
            this.nameField.setBounds(contentX, itemY, width - contentX - contentX, (lineSpacing << 1) + 10);
            this.nameField.setLabel("Name:".toCharArray());
            this.form.addItem(this.nameField);
            itemY += this.nameField.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            itemY += spacer.height;
            this.categoryField = new ListItem(this.canvas, this.app);
            this.categoryField.setBounds(contentX, itemY, width - contentX - contentX, (lineSpacing << 1) + 10);
            this.categoryField.setText("Category:".toCharArray());
            this.categoryField.setRenderers(this.categories);
            this.categoryField.setIndex(this.categoryIndex);
            this.form.addItem(this.categoryField);
            itemY += this.categoryField.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            itemY += spacer.height;
            this.typeField = new ListItem(this.canvas, this.app);
            this.typeField.setBounds(contentX, itemY, width - contentX - contentX, (lineSpacing << 1) + 10);
            this.typeField.setText("Type:".toCharArray());
            // Type rows map one to one onto placePresets[categoryIndex], so addPlace reads
            // presets[presetIndex] with no offset.
            short[] presets = Config.placePresets[this.categoryIndex];
            int presetCount = presets.length;
            this.presetTypes = null;
            this.presetTypes = new MenuItem[presetCount];

            for(int i = 0; i < presetCount; ++i) {
                this.presetTypes[i] = new PlaceItem(Config.presetNames[presets[i]].toCharArray(), "".toCharArray(), (byte)Config.presetKinds[presets[i]]);
            }

            this.typeField.setRenderers(this.presetTypes);
            this.typeField.setIndex(this.presetIndex);
            this.form.addItem(this.typeField);
            itemY += this.typeField.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            itemY += spacer.height;
            this.addButton = new ButtonWidget(this.canvas);
            this.addButton.setLabel("Add".toCharArray());
            int buttonWidth = this.addButton.getLabelWidth() + contentX + contentX + 10;
            this.addButton.setBounds(width - buttonWidth - contentX, itemY, buttonWidth, lineSpacing + 10);
            this.form.addItem(this.addButton);
            itemY += this.addButton.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            this.form.selectItem(this.step);
            this.form.layout();
        } else if(this.mode == 4) {
            this.menu = null;
            this.menu = new Menu();
            this.menu.id = 63;
            this.menu.items = new MenuItem[1];
            this.menu.items[0] = new SoftKey(85);
            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Edit name".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.form = new ScrollBox(this.canvas, this.app);
            this.form.setListener(this);
            this.form.setBounds(0, top, width, height);
            this.panels[2] = this.form;
            (spacer = new Spacer(this.canvas)).setBounds(0, 0, width, rowHeight);
            this.form.addItem(spacer);
            itemY = spacer.height;
            this.nameField = null;
            this.nameField = new MultitapEditor(this.canvas, this.app);
            this.nameField.setBounds(contentX, itemY, width - contentX - contentX, (lineSpacing << 1) + 10);
            this.nameField.setLabel("Name:".toCharArray());
            if(this.target instanceof PoiItem) {
                PoiItem poi;
                if((poi = (PoiItem)this.target).name != null) {
                    this.nameField.setText(poi.name);
                } else {
                    this.nameField.setText("".toCharArray());
                }
            } else if(this.target instanceof ProjectData) {
                ProjectData place;
                if((place = (ProjectData)this.target).title != null) {
                    this.nameField.setText(place.title);
                } else {
                    this.nameField.setText("".toCharArray());
                }
            }

            this.form.addItem(this.nameField);
            itemY += this.nameField.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            itemY += spacer.height;
            this.addButton = new ButtonWidget(this.canvas);
            this.addButton.setLabel("Rename".toCharArray());
            int buttonWidth = this.addButton.getLabelWidth() + contentX + contentX + 10;
            this.addButton.setBounds(width - buttonWidth - contentX, itemY, buttonWidth, lineSpacing + 10);
            this.form.addItem(this.addButton);
            itemY += this.addButton.height;
            (spacer = new Spacer(this.canvas)).setBounds(0, itemY, width, rowHeight);
            this.form.addItem(spacer);
            this.form.selectItem(this.step);
            this.form.layout();
        } else if(this.mode == 7) {
            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            // Mode 7 lists tag keys, with row 0 reserved for reloading the list.
            title.setText("Tags".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.tagList = null;
            this.tagList = new ListWidget(this.app, this.canvas);
            this.tagList.setListener(this);
            this.tagList.setBounds(0, top, width, height);
            // The item array is built only while it is still null. A rebuild after a reply
            // therefore keeps the rows onUpdateResponse made from the received keys.
            if(this.categories == null) {
                this.categories = this.buildTagItems();
            }

            this.tagList.setItems(this.categories);
            this.tagList.setSelectedIndex(this.step);
            this.panels[2] = this.tagList;
        } else if(this.mode == 8) {
            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Tag".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.infoText = null;
            this.infoText = new AreaPanel(this.app, this.canvas);
            this.infoText.setBounds(0, top, width, height);
            char[] html;
            // Mode 8 shows the single pair tagKey and tagValue.
            if(this.tagKey.equals("")) {
                html = "<p></p>".toCharArray();
            } else {
                html = (new StringBuffer()).append("<s2><ul>").append(this.tagKey).append(":<s4><ji>").append(this.tagValue).append("</ji></ul><br><s2>").toString().toCharArray();
            }

            this.infoText.setHtml(html);
            this.panels[2] = this.infoText;
        } else if(this.mode != 9 && this.mode != 10) {
            // Mode 11 builds a list whose 19 rows must stay in the same order as the cases of
            // applyTagPreset, which receives the selected row index.
            if(this.mode == 11) {
                (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
                title.setText("Popular extra tags".toCharArray());
                this.panels[1] = title;
                top += title.height;
                height -= title.height;
                this.tagList = null;
                this.tagList = new ListWidget(this.app, this.canvas);
                this.tagList.setListener(this);
                this.tagList.setBounds(0, top, width, height);
                this.categories = null;
                this.categories = new MenuItem[19];
                this.categories[0] = new LabelPair("internet_access=".toCharArray(), "wlan".toCharArray());
                this.categories[1] = new LabelPair("cuisine=".toCharArray(), "".toCharArray());
                this.categories[2] = new LabelPair("cuisine=".toCharArray(), "french".toCharArray());
                this.categories[3] = new LabelPair("cuisine=".toCharArray(), "italian".toCharArray());
                this.categories[4] = new LabelPair("cuisine=".toCharArray(), "japanese".toCharArray());
                this.categories[5] = new LabelPair("cuisine=".toCharArray(), "mexican".toCharArray());
                this.categories[6] = new LabelPair("cuisine=".toCharArray(), "thai".toCharArray());
                this.categories[7] = new LabelPair("cuisine=".toCharArray(), "indian".toCharArray());
                this.categories[8] = new LabelPair("cuisine=".toCharArray(), "international".toCharArray());
                this.categories[9] = new LabelPair("cuisine=".toCharArray(), "chinese".toCharArray());
                this.categories[10] = new LabelPair("cuisine=".toCharArray(), "pizza".toCharArray());
                this.categories[11] = new LabelPair("cuisine=".toCharArray(), "burger".toCharArray());
                this.categories[12] = new LabelPair("sport=".toCharArray(), "table_football".toCharArray());
                this.categories[13] = new LabelPair("sport=".toCharArray(), "french_table_football".toCharArray());
                this.categories[14] = new LabelPair("sport=".toCharArray(), "italian_table_football".toCharArray());
                this.categories[15] = new LabelPair("sport=".toCharArray(), "darts".toCharArray());
                this.categories[16] = new LabelPair("sport=".toCharArray(), "billiards".toCharArray());
                this.categories[17] = new LabelPair("sport=".toCharArray(), "five_pin_billiards".toCharArray());
                this.categories[18] = new LabelPair("sport=".toCharArray(), "pool_billiards".toCharArray());
                this.tagList.setItems(this.categories);
                this.tagList.setSelectedIndex(0);
                this.panels[2] = this.tagList;
            }
        } else {
            (title = new Banner(this.canvas)).setBounds(0, top, width, headerBottom + listHeight + headerBottom + 2);
            title.setText("Details".toCharArray());
            this.panels[1] = title;
            top += title.height;
            height -= title.height;
            this.infoText = null;
            this.infoText = new AreaPanel(this.app, this.canvas);
            this.infoText.setBounds(0, top, width, height);
            String name = null;
            if(this.target instanceof PoiItem) {
                PoiItem poi;
                if((poi = (PoiItem)this.target).name != null) {
                    name = String.valueOf(poi.name);
                }

                if(name != null) {
                    name.length();
                }

                String.valueOf(Config.presetNames[poi.category]);
            } else if(this.target instanceof ProjectData) {
                ProjectData place;
                if((place = (ProjectData)this.target).title != null) {
                    name = String.valueOf(place.title);
                }

                if(name != null) {
                    name.length();
                }

                String.valueOf(Config.presetNames[place.mode]);
            }

            // Modes 9 and 10 show a blank paragraph until onChangeResponse or onInfoResponse fills
            // description and calls init again.
            if(this.description == null) {
                this.description = "<s2><p></p><s2>".toCharArray();
            }

            this.infoText.setHtml(this.description);
            this.panels[2] = this.infoText;
        }

    }

    /**
     * Pushes exactly one value, one frame and one jump onto the script stack in every branch;
     * these are the three entries hide pops. It then renders, sets the bar for the focused row,
     * paints, and presses the focused form row. The codes pushed are command numbers that
     * onCommand handles; for example, 185 opens the tag list and 24 goes back.
     */
    public final void show() {
        ScriptStack bar = this.app.getScriptStack();
        // Mode 1 re-reads the target each time it is shown, so a name changed by the rename editor
        // while this screen was covered shows up here.
        if(this.mode == 1) {
            this.app.getMenuScreen().requestRepaint(true);
            this.app.getMenuScreen().setMenu(this.menu);
            bar.pushValue(63);
            bar.pushFrame(185);
            bar.pushJump(24);
            String name = null;
            String typeName = null;
            if(this.target instanceof PoiItem) {
                PoiItem poi;
                if((poi = (PoiItem)this.target).name != null) {
                    name = String.valueOf(poi.name);
                }

                if(name == null || name.length() == 0) {
                    name = "No name";
                }

                typeName = String.valueOf(Config.presetNames[poi.category]);
            } else if(this.target instanceof ProjectData) {
                ProjectData place;
                if((place = (ProjectData)this.target).title != null) {
                    name = String.valueOf(place.title);
                }

                if(name == null || name.length() == 0) {
                    name = "No name";
                }

                typeName = String.valueOf(Config.presetNames[place.mode]);
            }

            char[] html = (new StringBuffer()).append("<s2><ul>Name:<s4><ji>").append(name).append("</ji></ul><br>").append("<s2><ul>Type:<s4><ji>").append(typeName).append("</ji></ul><br><s2>").toString().toCharArray();
            this.infoText.setHtml(html);
        } else if(this.mode == 2) {
            bar.pushValue(0);
            bar.pushFrame(26);
            bar.pushJump(3);
        } else if(this.mode == 4) {
            this.app.getMenuScreen().requestRepaint(true);
            this.app.getMenuScreen().setMenu(this.menu);
            bar.pushValue(63);
            bar.pushFrame(13);
            bar.pushJump(3);
        } else if(this.mode == 7) {
            bar.pushValue(0);
            bar.pushFrame(0);
            bar.pushJump(24);
        } else if(this.mode == 9) {
            // Value 200 is offered only when the last mode-9 reply flagged the POI.
            if(this.highlighted) {
                bar.pushValue(200);
            } else {
                bar.pushValue(0);
            }

            bar.pushFrame(0);
            bar.pushJump(24);
        } else if(this.mode == 10) {
            bar.pushValue(0);
            bar.pushFrame(0);
            bar.pushJump(24);
        } else if(this.mode == 11) {
            bar.pushValue(0);
            bar.pushFrame(2);
            bar.pushJump(3);
        } else {
            bar.pushValue(0);
            bar.pushFrame(0);
            bar.pushJump(3);
        }

        bar.render();
        // These calls come after the push, so onItemSelected can replace the value and frame just
        // pushed with the ones for the focused row. The pops there rely on those entries existing.
        if(this.form != null) {
            this.onItemSelected(this.step);
        } else if(this.tagList != null) {
            this.onSelectionChanged(this.step);
        }

        this.redraw();
        // Presses the row at step. hide later releases the row at step.
        if(this.form != null) {
            this.form.getItem(this.step).press();
        }

        this.canvas.flushRegion(1);
        // Each pending flag is cleared before its request starts, so showing the screen again does
        // not repeat the request.
        if(this.pendingDetails) {
            this.pendingDetails = false;
            if(this.mode == 7) {
                this.fetchTagList();
            }
        }

        if(this.pendingLoad) {
            this.pendingLoad = false;
            AdPlayer messageBox;
            if(this.mode == 9) {
                (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                messageBox.setHint("<s2><p>Getting wikipedia article...</p><s2>".toCharArray());
                messageBox.startSession();
                this.app.abortAndNotify(this);
            } else if(this.mode == 10) {
                (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                messageBox.setHint("<s2><p>Getting tweet...</p><s2>".toCharArray());
                messageBox.startSession();
                this.app.abortAndNotify(this);
            }
        }

    }

    /**
     * Undoes show: releases the focused form row and pops exactly the value, frame and jump that
     * show pushed. Every show must therefore be paired with one hide.
     */
    public final void hide() {
        if(this.form != null) {
            this.form.getItem(this.step).release();
        }

        ScriptStack bar;
        (bar = this.app.getScriptStack()).popValue();
        bar.popFrame();
        bar.popJump();
    }

    /**
     * Replaces tagData with a fresh record and fills it with the tags of the chosen preset. Step 1
     * means the category changed, and presetIndex 0 is 'No preset'; both leave the record empty.
     * Otherwise the chosen case sets category to the preset id, adds the preset's fixed tags, and
     * adds an editable empty name where the preset has one. Ids without a case, and 0, add
     * nothing.
     */
    private void applyPresetTags() {
        this.tagData = null;
        this.tagData = new PoiRecord();
        if(this.step != 1) {
            short[] presets = Config.poiPresets[this.categoryIndex];
            if(this.presetIndex != 0) {
                // The - 1 undoes the 'No preset' row. Type row 3 with presets {23, 48, 49} selects
                // presets[2], which is case 49.
                switch(presets[this.presetIndex - 1]) {
                case 0:
                    return;
                case 1:
                    this.tagData.category = 1;
                    this.addTag("railway", "station", true);
                    this.addTag("name", "", false);
                    return;
                case 2:
                    this.tagData.category = 2;
                    this.addTag("amenity", "airport", true);
                    this.addTag("name", "", false);
                    return;
                case 3:
                    this.tagData.category = 3;
                    this.addTag("aeroway", "aerodrome", true);
                    this.addTag("name", "", false);
                    return;
                case 4:
                    this.tagData.category = 4;
                    this.addTag("man_made", "lighthouse", true);
                    return;
                case 5:
                    this.tagData.category = 5;
                    this.addTag("natural", "peak", true);
                    return;
                case 6:
                    this.tagData.category = 6;
                    this.addTag("natural", "spring", true);
                    return;
                case 7:
                    this.tagData.category = 7;
                    this.addTag("natural", "tree", true);
                    return;
                case 8:
                    this.tagData.category = 8;
                    this.addTag("man_made", "power_wind", true);
                    return;
                case 9:
                    this.tagData.category = 9;
                    this.addTag("man_made", "windmill", true);
                    return;
                case 10:
                    this.tagData.category = 10;
                    this.addTag("man_made", "mast", true);
                    return;
                case 11:
                    this.tagData.category = 11;
                    this.addTag("highway", "mini_roundabout", true);
                    return;
                case 12:
                    this.tagData.category = 12;
                    this.addTag("highway", "gate", true);
                    this.addTag("name", "", false);
                    return;
                case 13:
                    this.tagData.category = 13;
                    this.addTag("barrier", "bollard", true);
                    return;
                case 14:
                    this.tagData.category = 14;
                    this.addTag("tourism", "alpine_hut", true);
                    this.addTag("name", "", false);
                    return;
                case 15:
                    this.tagData.category = 15;
                    this.addTag("amenity", "shelter", true);
                    this.addTag("name", "", false);
                    return;
                case 16:
                    this.tagData.category = 16;
                    this.addTag("amenity", "atm", true);
                    return;
                case 17:
                    this.tagData.category = 17;
                    this.addTag("amenity", "bank", true);
                    this.addTag("name", "", false);
                    return;
                case 18:
                    this.tagData.category = 18;
                    this.addTag("amenity", "bar", true);
                    this.addTag("name", "", false);
                    return;
                case 19:
                    this.tagData.category = 19;
                    this.addTag("amenity", "bicycle_rental", true);
                    this.addTag("name", "", false);
                    return;
                case 20:
                    this.tagData.category = 20;
                    this.addTag("highway", "bus_stop", true);
                    this.addTag("name", "", false);
                    return;
                case 21:
                    this.tagData.category = 21;
                    this.addTag("amenity", "bus_station", true);
                    this.addTag("name", "", false);
                    return;
                case 22:
                    this.tagData.category = 22;
                    this.addTag("highway", "traffic_signals", true);
                    return;
                case 23:
                    this.tagData.category = 23;
                    this.addTag("amenity", "cafe", true);
                    this.addTag("name", "", false);
                    return;
                case 24:
                    this.tagData.category = 24;
                    this.addTag("tourism", "camp_site", true);
                    this.addTag("name", "", false);
                    return;
                case 25:
                    this.tagData.category = 25;
                    this.addTag("tourism", "caravan_site", true);
                    this.addTag("name", "", false);
                    return;
                case 26:
                    this.tagData.category = 26;
                    this.addTag("amenity", "car_sharing", true);
                    this.addTag("name", "", false);
                    return;
                case 27:
                    this.tagData.category = 27;
                    this.addTag("amenity", "cinema", true);
                    this.addTag("name", "", false);
                    return;
                case 28:
                    this.tagData.category = 28;
                    this.addTag("amenity", "fire_station", true);
                    this.addTag("name", "", false);
                    return;
                case 29:
                    this.tagData.category = 29;
                    this.addTag("amenity", "fuel", true);
                    this.addTag("name", "", false);
                    return;
                case 30:
                    this.tagData.category = 30;
                    this.addTag("tourism", "guest_house", true);
                    this.addTag("name", "", false);
                    return;
                case 31:
                    this.tagData.category = 31;
                    this.addTag("amenity", "hospital", true);
                    this.addTag("name", "", false);
                    return;
                case 32:
                    this.tagData.category = 32;
                    this.addTag("tourism", "hostel", true);
                    this.addTag("name", "", false);
                    return;
                case 33:
                    this.tagData.category = 33;
                    this.addTag("tourism", "hotel", true);
                    this.addTag("name", "", false);
                    return;
                case 34:
                    this.tagData.category = 34;
                    this.addTag("amenity", "library", true);
                    this.addTag("name", "", false);
                    return;
                case 35:
                    this.tagData.category = 35;
                    this.addTag("tourism", "museum", true);
                    this.addTag("name", "", false);
                    return;
                case 36:
                    this.tagData.category = 36;
                    this.addTag("amenity", "parking", true);
                    return;
                case 37:
                    this.tagData.category = 37;
                    this.addTag("amenity", "pharmacy", true);
                    this.addTag("name", "", false);
                    return;
                case 38:
                    this.tagData.category = 38;
                    this.addTag("amenity", "place_of_worship", true);
                    // The place-of-worship presets differ only in a second fixed religion tag;
                    // case 42 adds none.
                    this.addTag("religion", "christian", true);
                    this.addTag("name", "", false);
                    return;
                case 39:
                    this.tagData.category = 39;
                    this.addTag("amenity", "place_of_worship", true);
                    this.addTag("religion", "muslim", true);
                    this.addTag("name", "", false);
                    return;
                case 40:
                    this.tagData.category = 40;
                    this.addTag("amenity", "place_of_worship", true);
                    this.addTag("religion", "sikh", true);
                    this.addTag("name", "", false);
                    return;
                case 41:
                    this.tagData.category = 41;
                    this.addTag("amenity", "place_of_worship", true);
                    this.addTag("religion", "jewish", true);
                    this.addTag("name", "", false);
                    return;
                case 42:
                    this.tagData.category = 42;
                    this.addTag("amenity", "place_of_worship", true);
                    this.addTag("name", "", false);
                    return;
                case 43:
                    this.tagData.category = 43;
                    this.addTag("amenity", "police", true);
                    this.addTag("name", "", false);
                    return;
                case 44:
                    this.tagData.category = 44;
                    this.addTag("amenity", "post_box", true);
                    return;
                case 45:
                    this.tagData.category = 45;
                    this.addTag("amenity", "post_office", true);
                    this.addTag("name", "", false);
                    return;
                case 46:
                    this.tagData.category = 46;
                    this.addTag("amenity", "pub", true);
                    this.addTag("name", "", false);
                    return;
                case 47:
                    this.tagData.category = 47;
                    this.addTag("amenity", "recycling", true);
                    return;
                case 48:
                    this.tagData.category = 48;
                    this.addTag("amenity", "restaurant", true);
                    this.addTag("name", "", false);
                    return;
                case 49:
                    this.tagData.category = 49;
                    this.addTag("amenity", "fast_food", true);
                    this.addTag("name", "", false);
                    return;
                case 50:
                    this.tagData.category = 50;
                    this.addTag("amenity", "telephone", true);
                    return;
                case 51:
                    this.tagData.category = 51;
                    this.addTag("amenity", "theatre", true);
                    this.addTag("name", "", false);
                    return;
                case 52:
                    this.tagData.category = 52;
                    this.addTag("amenity", "toilets", true);
                    return;
                case 53:
                    this.tagData.category = 53;
                    this.addTag("tourism", "viewpoint", true);
                    this.addTag("name", "", false);
                    return;
                case 54:
                    this.tagData.category = 54;
                    this.addTag("man_made", "water_tower", true);
                    return;
                case 55:
                    this.tagData.category = 55;
                    // The generic shop preset leaves the shop value empty and editable rather than
                    // fixed.
                    this.addTag("shop", "", false);
                    this.addTag("name", "", false);
                    return;
                case 56:
                    this.tagData.category = 56;
                    this.addTag("shop", "bakery", true);
                    this.addTag("name", "", false);
                    return;
                case 57:
                    this.tagData.category = 57;
                    this.addTag("shop", "bicycle", true);
                    this.addTag("name", "", false);
                    return;
                case 58:
                    this.tagData.category = 58;
                    this.addTag("shop", "books", true);
                    this.addTag("name", "", false);
                    return;
                case 59:
                    this.tagData.category = 59;
                    this.addTag("shop", "butcher", true);
                    this.addTag("name", "", false);
                    return;
                case 60:
                    this.tagData.category = 60;
                    this.addTag("shop", "car", true);
                    this.addTag("name", "", false);
                    return;
                case 61:
                    this.tagData.category = 61;
                    this.addTag("shop", "computer", true);
                    this.addTag("name", "", false);
                    return;
                case 62:
                    this.tagData.category = 62;
                    this.addTag("shop", "confectionary", true);
                    this.addTag("name", "", false);
                    return;
                case 63:
                    this.tagData.category = 63;
                    this.addTag("shop", "convenience", true);
                    this.addTag("name", "", false);
                    return;
                case 64:
                    this.tagData.category = 64;
                    this.addTag("shop", "department_store", true);
                    this.addTag("name", "", false);
                    return;
                case 65:
                    this.tagData.category = 65;
                    this.addTag("shop", "doityourself", true);
                    this.addTag("name", "", false);
                    return;
                case 66:
                    this.tagData.category = 66;
                    this.addTag("shop", "electronics", true);
                    this.addTag("name", "", false);
                    return;
                case 67:
                    this.tagData.category = 67;
                    this.addTag("shop", "florist", true);
                    this.addTag("name", "", false);
                    return;
                case 68:
                    this.tagData.category = 68;
                    this.addTag("shop", "greengrocer", true);
                    this.addTag("name", "", false);
                    return;
                case 69:
                    this.tagData.category = 69;
                    this.addTag("shop", "hairdresser", true);
                    this.addTag("name", "", false);
                    return;
                case 70:
                    this.tagData.category = 70;
                    this.addTag("shop", "kiosk", true);
                    this.addTag("name", "", false);
                    return;
                case 71:
                    this.tagData.category = 71;
                    this.addTag("shop", "laundry", true);
                    this.addTag("name", "", false);
                    return;
                case 72:
                    this.tagData.category = 72;
                    this.addTag("shop", "mall", true);
                    this.addTag("name", "", false);
                    return;
                case 73:
                    this.tagData.category = 73;
                    this.addTag("shop", "optician", true);
                    this.addTag("name", "", false);
                    return;
                case 74:
                    this.tagData.category = 74;
                    this.addTag("shop", "shoes", true);
                    this.addTag("name", "", false);
                    return;
                case 75:
                    this.tagData.category = 75;
                    this.addTag("shop", "supermarket", true);
                    this.addTag("name", "", false);
                    return;
                case 76:
                    this.tagData.category = 76;
                    this.addTag("shop", "video", true);
                    this.addTag("name", "", false);
                    return;
                case 77:
                    this.tagData.category = 77;
                    this.addTag("amenity", "taxi", true);
                    return;
                case 78:
                    this.tagData.category = 78;
                    this.addTag("amenity", "nightclub", true);
                    this.addTag("name", "", false);
                    return;
                case 79:
                    this.tagData.category = 79;
                    this.addTag("amenity", "stripclub", true);
                    this.addTag("name", "", false);
                    return;
                case 80:
                    this.tagData.category = 80;
                    this.addTag("leisure", "sports_centre", true);
                    this.addTag("name", "", false);
                    return;
                case 81:
                    this.tagData.category = 81;
                    this.addTag("leisure", "golf_course", true);
                    this.addTag("name", "", false);
                    return;
                case 82:
                    this.tagData.category = 82;
                    this.addTag("leisure", "stadium", true);
                    this.addTag("name", "", false);
                    return;
                case 91:
                    this.tagData.category = 91;
                    this.addTag("amenity", "drinking_water", true);
                    this.addTag("name", "", false);
                    return;
                case 92:
                    this.tagData.category = 92;
                    this.addTag("amenity", "bbq", true);
                    this.addTag("name", "", false);
                    return;
                case 93:
                    this.tagData.category = 93;
                    this.addTag("amenity", "biergarten", true);
                    this.addTag("name", "", false);
                    return;
                case 94:
                    this.tagData.category = 94;
                    this.addTag("amenity", "kindergarten", true);
                    this.addTag("name", "", false);
                    return;
                case 95:
                    this.tagData.category = 95;
                    this.addTag("amenity", "school", true);
                    this.addTag("name", "", false);
                    return;
                case 96:
                    this.tagData.category = 96;
                    this.addTag("amenity", "college", true);
                    this.addTag("name", "", false);
                    return;
                case 97:
                    this.tagData.category = 97;
                    this.addTag("amenity", "university", true);
                    this.addTag("name", "", false);
                    return;
                case 98:
                    this.tagData.category = 98;
                    this.addTag("amenity", "ferry_terminal", true);
                    this.addTag("name", "", false);
                    return;
                case 99:
                    this.tagData.category = 99;
                    this.addTag("amenity", "car_rental", true);
                    this.addTag("name", "", false);
                    return;
                case 100:
                    this.tagData.category = 100;
                    this.addTag("amenity", "bureau_de_change", true);
                    this.addTag("name", "", false);
                    return;
                case 101:
                    this.tagData.category = 101;
                    this.addTag("amenity", "dentist", true);
                    this.addTag("name", "", false);
                    return;
                case 102:
                    this.tagData.category = 102;
                    this.addTag("amenity", "doctors", true);
                    this.addTag("name", "", false);
                    return;
                case 103:
                    this.tagData.category = 103;
                    this.addTag("amenity", "arts_centre", true);
                    this.addTag("name", "", false);
                    return;
                case 104:
                    this.tagData.category = 104;
                    this.addTag("amenity", "embassy", true);
                    this.addTag("name", "", false);
                    return;
                case 105:
                    this.tagData.category = 105;
                    this.addTag("amenity", "marketplace", true);
                    this.addTag("name", "", false);
                    return;
                case 106:
                    this.tagData.category = 106;
                    this.addTag("amenity", "prison", true);
                    this.addTag("name", "", false);
                    return;
                case 107:
                    this.tagData.category = 107;
                    this.addTag("amenity", "townhall", true);
                    this.addTag("name", "", false);
                    return;
                case 108:
                    this.tagData.category = 108;
                    this.addTag("amenity", "vending_machine", true);
                    this.addTag("name", "", false);
                    return;
                case 109:
                    this.tagData.category = 109;
                    this.addTag("shop", "beverages", true);
                    this.addTag("name", "", false);
                    return;
                case 110:
                    this.tagData.category = 110;
                    this.addTag("shop", "car_repair", true);
                    this.addTag("name", "", false);
                    return;
                case 111:
                    this.tagData.category = 111;
                    this.addTag("shop", "chemist", true);
                    this.addTag("name", "", false);
                    return;
                case 112:
                    this.tagData.category = 112;
                    this.addTag("shop", "clothes", true);
                    this.addTag("name", "", false);
                    return;
                case 113:
                    this.tagData.category = 113;
                    this.addTag("shop", "furniture", true);
                    this.addTag("name", "", false);
                    return;
                case 114:
                    this.tagData.category = 114;
                    this.addTag("shop", "gift", true);
                    this.addTag("name", "", false);
                    return;
                case 115:
                    this.tagData.category = 115;
                    this.addTag("shop", "jewelry", true);
                    this.addTag("name", "", false);
                    return;
                case 116:
                    this.tagData.category = 116;
                    this.addTag("shop", "second_hand", true);
                    this.addTag("name", "", false);
                    return;
                case 117:
                    this.tagData.category = 117;
                    this.addTag("shop", "sports", true);
                    this.addTag("name", "", false);
                    return;
                case 118:
                    this.tagData.category = 118;
                    this.addTag("shop", "toys", true);
                    this.addTag("name", "", false);
                    return;
                case 119:
                    this.tagData.category = 119;
                    this.addTag("shop", "travel_agency", true);
                    this.addTag("name", "", false);
                    return;
                case 120:
                    this.tagData.category = 120;
                    this.addTag("tourism", "chalet", true);
                    this.addTag("name", "", false);
                    return;
                case 121:
                    this.tagData.category = 121;
                    this.addTag("tourism", "information", true);
                    this.addTag("name", "", false);
                    return;
                case 122:
                    this.tagData.category = 122;
                    this.addTag("tourism", "motel", true);
                    this.addTag("name", "", false);
                    return;
                case 123:
                    this.tagData.category = 123;
                    this.addTag("tourism", "theme_park", true);
                    this.addTag("name", "", false);
                    return;
                case 124:
                    this.tagData.category = 124;
                    this.addTag("tourism", "zoo", true);
                    return;
                case 125:
                    this.tagData.category = 125;
                    this.addTag("natural", "volcano", true);
                    this.addTag("name", "", false);
                    return;
                case 127:
                    this.tagData.category = 127;
                    this.addTag("shop", "ice_cream", true);
                    this.addTag("name", "", false);
                    return;
                case 128:
                    // Ids above 127 are stored as their signed byte values (128 as -128, 130 as
                    // -126). onResponse masks the category with & 255, which turns these back into
                    // 128 to 130.
                    this.tagData.category = -128;
                    this.addTag("shop", "mobile_phone", true);
                    return;
                case 129:
                    this.tagData.category = -127;
                    this.addTag("shop", "tattoo", true);
                    return;
                case 130:
                    this.tagData.category = -126;
                    this.addTag("shop", "variety_store", true);
                    this.addTag("name", "", false);
                    return;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Outside modes 2, 7 and 8, a focused EditItem sees the key first and, if it reports a change,
     * keeps the key from everything else. The name editor gets keys only while row 1 is focused.
     * Each non-null widget among tagList, infoText and form then receives the key, so form
     * navigation runs after the editors.
     */
    public final void onKeyPressed(int keyCode) {
        if(this.mode != 2 && this.mode != 7 && this.mode != 8) {
            Widget item;
            if(this.form != null && (item = this.form.getItem(this.step)) instanceof EditItem) {
                EditItem editItem;
                (editItem = (EditItem)item).handleKey(keyCode);
                if(editItem.changed) {
                    return;
                }
            }

            // Row 1 holds the name editor in both mode 4 and mode 6.
            if(this.nameField != null && this.step == 1) {
                this.nameField.handleKey(keyCode);
            }
        }

        if(this.tagList != null) {
            this.tagList.keyPressed(keyCode);
        }

        if(this.infoText != null) {
            this.infoText.keyPressed(keyCode);
        }

        if(this.form != null) {
            this.form.handleKey(keyCode);
        }

    }

    /**
     * Only the tag list receives releases, and it uses them to reset its key cycle.
     */
    public final void onKeyReleased(int keyCode) {
        if(this.tagList != null) {
            this.tagList.resetKeyCycle();
        }

    }

    /**
     * Repeat events go to each existing widget in turn.
     */
    public final void onKeyHeld(int keyCode) {
        if(this.tagList != null) {
            this.tagList.handleKeyActions(keyCode);
        }

        if(this.form != null) {
            this.form.handleKeys(keyCode);
        }

        if(this.infoText != null) {
            this.infoText.keyReleased(keyCode);
        }

    }

    /**
     * Pointer presses, drags and releases are passed to every widget that is not null, in the
     * order tagList, form, infoText.
     */
    public final void onPointerPressed(int x, int y) {
        if(this.tagList != null) {
            this.tagList.pointerPressed(x, y);
        }

        if(this.form != null) {
            this.form.pressAt(x, y);
        }

        if(this.infoText != null) {
            this.infoText.pointerPressed(x, y);
        }

    }

    public final void onPointerDragged(int x, int y) {
        if(this.tagList != null) {
            this.tagList.pointerDragged(x, y);
        }

        if(this.form != null) {
            this.form.dragTo(x, y);
        }

        if(this.infoText != null) {
            this.infoText.pointerDragged(x, y);
        }

    }

    public final void onPointerReleased(int x, int y) {
        if(this.tagList != null) {
            this.tagList.pointerReleased(x);
        }

        if(this.form != null) {
            this.form.release(x, y);
        }

        if(this.infoText != null) {
            this.infoText.pointerReleased();
        }

    }

    /**
     * Handles commands from the bar and the menus; unhandled codes go to the controller.
     * Tag-changing commands call invalidate(true) first so typed text reaches tagData, then edit
     * the arrays, rebuild with init and pop the screen above this one. Commands that open another
     * editor create a new PoiEditor and set its mode before init, because init branches on it.
     */
    public final void onCommand(int command) {
        switch(command) {
        // Needs a signed-in account, otherwise the connection dialog appears. It opens the picker
        // for the focused row: rows 1 and 3 in mode 3, rows 3 and 5 in mode 6. Mode 11 instead
        // applies the chosen popular tag to the editor below it.
        case 2:
            if(this.app.getAccountClient().isSignedIn()) {
                if(this.mode == 3) {
                    if(this.dialog == null) {
                        this.dialog = new OptionsScreen(this.app, this.canvas);
                    }

                    if(this.step == 1) {
                        this.dialog.setItems(this.categories);
                        this.dialog.setSelection(this.categoryIndex);
                    } else if(this.step == 3) {
                        this.dialog.setItems(this.presetTypes);
                        this.dialog.setSelection(this.presetIndex);
                    }

                    this.dialog.init();
                    this.app.pushScreen(this.dialog);
                    return;
                }

                if(this.mode == 6) {
                    if(this.dialog == null) {
                        this.dialog = new OptionsScreen(this.app, this.canvas);
                    }

                    if(this.step == 3) {
                        this.dialog.setItems(this.categories);
                        this.dialog.setSelection(this.categoryIndex);
                    } else if(this.step == 5) {
                        this.dialog.setItems(this.presetTypes);
                        this.dialog.setSelection(this.presetIndex);
                    }

                    this.dialog.init();
                    this.app.pushScreen(this.dialog);
                    return;
                }

                // Casts the previous screen to PoiEditor, so this list must sit above an editor.
                // The chosen row index feeds applyTagPreset, whose cases follow the row order.
                if(this.mode == 11) {
                    int selected = this.tagList.getSelectedIndex();
                    PoiEditor parent;
                    // A parent with no tags yet gets an empty record so that addTag can append to
                    // it.
                    if((parent = (PoiEditor)this.app.getPreviousScreen()).tagData == null) {
                        parent.tagData = new PoiRecord();
                    }

                    // The rows' typed text is taken into tagData before init rebuilds them.
                    parent.invalidate(true);
                    parent.applyTagPreset(selected);
                    // Refreshes the parent's menu so that a newly added name tag swaps 173 for
                    // 174.
                    parent.onItemSelected(parent.step);
                    parent.init();
                    this.app.popScreen();
                    return;
                }
            } else {
                this.app.showConnectionDialog(false);
            }
            break;
        // Deletes a character in the focused editor. It uses form, so it assumes one of the form
        // modes.
        case 13: {
            Widget item;
            if((item = this.form.getItem(this.step)) instanceof EditItem) {
                ((EditItem)item).deleteChar();
            } else if(item instanceof MultitapEditor) {
                ((MultitapEditor)item).deleteChar();
            }
            break;
        }
        case 24:
            // In mode 9, back either pops to a map screen below or replaces two screens with a
            // mode-5 NearbyScreen built from tagIndex and the node fields.
            if(this.mode == 9) {
                if(this.app.getPreviousScreen() instanceof MapScreen) {
                    this.app.popScreen();
                    return;
                }

                NearbyScreen nearby;
                (nearby = new NearbyScreen(this.app, this.canvas, this.app.getLoadController())).setMode(5);
                nearby.focus = this.tagIndex;
                nearby.centerX = this.nodeLat;
                nearby.centerY = this.nodeLon;
                nearby.radius = this.nodeId;
                nearby.init();
                this.app.replaceTwoScreens(nearby);
                return;
            }

            this.app.popScreen();
            break;
        // Pushed by the mode-2 intro; it swaps this screen for a fresh mode-3 add-POI editor.
        case 26: {
            PoiEditor editor;
            (editor = new PoiEditor(this.app, this.canvas)).mode = 3;
            editor.init();
            this.app.replaceScreen(editor);
            return;
        }
        // The Add button. In mode 3, responseCode is cleared so that a past credential failure
        // does not divert this attempt to the account screen inside sendPoi. Mode 6 adds a place.
        case 56:
            if(this.app.getAccountClient().isSignedIn()) {
                if(this.mode == 3) {
                    this.responseCode = 0;
                    this.sendPoi();
                    return;
                }

                if(this.mode == 6) {
                    this.addPlace();
                    return;
                }
            } else {
                this.app.showConnectionDialog(false);
            }
            break;
        case 63:
            // Menus built here carry id 63 and the bar pushes value 63; the controller handles it.
            this.app.handleCommand(command);
            break;
        case 85: {
            Widget item;
            if((item = this.form.getItem(this.step)) instanceof EditItem) {
                ((EditItem)item).openTextBox(524288, false);
            } else if(item instanceof MultitapEditor) {
                ((MultitapEditor)item).handleKeyMode(524288, false);
            }
            break;
        }
        // A POI rename needs stored email, user name and password and no earlier credential
        // failure. Otherwise the account screen opens, with an explanation on top unless the last
        // reply was a credential failure, and responseCode is reset. A place is renamed without
        // these checks.
        case 115:
            if(this.app.getAccountClient().isSignedIn()) {
                if(this.target instanceof PoiItem) {
                    MapRecord user;
                    if((user = this.app.getRecordStoreHelper().records) != null && user.email != null && user.osmUser != null && user.osmPassword != null && this.responseCode != 2) {
                        AdPlayer messageBox;
                        (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                        messageBox.setHint("<s2><p>Renaming point-of-interest...</p><s2>".toCharArray());
                        messageBox.startSession();
                        this.retries = 0;
                        this.app.abortAndNotify(this);
                        return;
                    }

                    AccountScreen accountScreen;
                    (accountScreen = new AccountScreen(this.app, this.canvas)).init();
                    this.app.pushScreen(accountScreen);
                    if(this.responseCode != 2) {
                        MessageScreen message;
                        (message = this.app.getMessageScreen()).autoHeight = true;
                        message.setTitle("Info".toCharArray());
                        message.setBody("<s2><p>You need an OpenStreetMap account to add and rename POIs. If you don't have one go to http://www.openstreetmap.org and create one.</p><s2>".toCharArray());
                        message.init();
                        this.app.pushScreen(message);
                    }

                    this.responseCode = 0;
                } else if(this.target instanceof ProjectData) {
                    this.renamePlace();
                    return;
                }
            } else {
                this.app.showConnectionDialog(false);
            }
            break;
        // Reached from row 0 of the tag list; it requests the key list again.
        case 124:
            this.fetchTagList();
            return;
        // Adds an empty editable tag. invalidate must come before addTag: it reads one form row
        // per tag, and with the new tag already counted it would cast row 5 + 2n, which is the Add
        // button, to EditItem.
        case 141:
            if(this.tagData == null) {
                this.tagData = new PoiRecord();
            }

            this.invalidate(true);
            this.addTag("", "", false);
            this.init();
            this.app.popScreen();
            break;
        // Deletes the focused tag. (step - 5) / 2 inverts the 5 + 2i row layout, so row 7 removes
        // tag 1. The three arrays are rebuilt one shorter without that index.
        case 154: {
            this.invalidate(true);
            int remaining = this.tagData.names.length - 1;
            int removedIndex = (this.step - 5) / 2;
            String[] names = new String[remaining];
            String[] values = new String[remaining];
            boolean[] visible = new boolean[remaining];
            if(remaining > 0) {
                int target = 0;

                for(int i = 0; i < remaining + 1; ++i) {
                    if(i != removedIndex) {
                        names[target] = this.tagData.names[i];
                        values[target] = this.tagData.values[i];
                        visible[target++] = this.tagData.visible[i];
                    }
                }

                // Focus moves back to the nearest earlier editable tag row, stopping at row 3.
                // From row 9 it steps to 8 (a spacer), then to 7 if that tag is not fixed. The
                // walk reads the form as it was before init rebuilds it.
                --this.step;

                Widget item;
                while(this.step > 3 && (!((item = this.form.getItem(this.step)) instanceof EditItem) || ((EditItem)item).fixed)) {
                    --this.step;
                }
            } else {
                // With no tags left, focus goes to the type row.
                this.step = 3;
            }

            this.tagData.names = null;
            this.tagData.names = names;
            this.tagData.values = null;
            this.tagData.values = values;
            this.tagData.visible = null;
            this.tagData.visible = visible;
            this.init();
            this.app.popScreen();
            break;
        }
        // Appends an empty editable name tag. invalidate runs first so typed values survive, and
        // onItemSelected then rebuilds the menu so 174 replaces 173.
        case 173:
            if(this.tagData == null) {
                this.tagData = new PoiRecord();
            }

            this.invalidate(true);
            this.addTag("name", "", false);
            this.onItemSelected(this.step);
            this.init();
            this.app.popScreen();
            break;
        // Removes every tag keyed 'name', with the new arrays sized for exactly one removal. Focus
        // then moves back to an editable tag row, or to row 3.
        case 174: {
            this.invalidate(true);
            int remaining = this.tagData.names.length - 1;
            String[] names = new String[remaining];
            String[] values = new String[remaining];
            boolean[] visible = new boolean[remaining];
            if(remaining > 0) {
                int target = 0;

                for(int i = 0; i < remaining + 1; ++i) {
                    if(!this.tagData.names[i].equals("name")) {
                        names[target] = this.tagData.names[i];
                        values[target] = this.tagData.values[i];
                        visible[target++] = this.tagData.visible[i];
                    }
                }

                --this.step;

                Widget item;
                while(this.step > 3 && (!((item = this.form.getItem(this.step)) instanceof EditItem) || ((EditItem)item).fixed)) {
                    --this.step;
                }
            } else if(this.step > 3) {
                this.step = 3;
            }

            this.tagData.names = null;
            this.tagData.names = names;
            this.tagData.values = null;
            this.tagData.values = values;
            this.tagData.visible = null;
            this.tagData.visible = visible;
            this.init();
            this.app.popScreen();
            break;
        }
        // Opens a mode-4 rename editor for the same target, replacing this screen.
        case 175: {
            PoiEditor editor;
            (editor = new PoiEditor(this.app, this.canvas)).mode = 4;
            editor.target = this.target;
            editor.init();
            this.app.replaceScreen(editor);
            return;
        }
        // Opens the mode-7 tag list on row 0 with pendingDetails set, so its show starts the
        // tag-list request.
        case 185: {
            PoiEditor editor;
            (editor = new PoiEditor(this.app, this.canvas)).mode = 7;
            editor.target = this.target;
            editor.step = 0;
            editor.pendingDetails = true;
            editor.init();
            this.app.replaceScreen(editor);
            return;
        }
        // Reached from key rows of the tag list; it requests the value of the focused key.
        case 186:
            this.fetchTag();
            return;
        // Delete place: pops the screen above this one before the request starts.
        case 190:
            if(this.app.getAccountClient().isSignedIn()) {
                this.app.popScreen();
                this.deletePlace();
                return;
            }

            this.app.showConnectionDialog(false);
            break;
        // Replaces this screen with a freshly built account screen.
        case 195: {
            AccountScreen accountScreen;
            (accountScreen = new AccountScreen(this.app, this.canvas)).init();
            this.app.replaceScreen(accountScreen);
            return;
        }
        // Opens the mode-11 list of popular tags, replacing the current screen. The chosen row
        // comes back through case 2 in that editor.
        case 199: {
            PoiEditor editor;
            (editor = new PoiEditor(this.app, this.canvas)).mode = 11;
            editor.tagIndex = this.step;
            editor.init();
            this.app.replaceScreen(editor);
            return;
        }
        // Opens the POI's photo screen in mode 6 with its load pending.
        case 200: {
            PhotoScreen details;
            (details = new PhotoScreen(this.app, this.canvas, this.app.getLoadController())).mode = 6;
            details.pendingLoad = true;
            details.geoId = ((PoiItem)this.target).id;
            details.init();
            this.app.pushScreen(details);
            return;
        }
        default:
            this.app.handleCommand(command);
        }

    }

    /**
     * Activating a list or form row acts like pressing the center soft key.
     */
    public final void onItemActivated(int index) {
        this.app.pressCenterSoftKey();
    }

    /**
     * Tracks the focused list row. In mode 7, row 0 ('Refresh list') gets frame 124, which reloads
     * the list, and any key row gets frame 186, which fetches that key's value. Only the frame is
     * replaced.
     */
    public final void onSelectionChanged(int index) {
        this.step = index;
        if(this.mode == 7) {
            ScriptStack bar = this.app.getScriptStack();
            if(index == 0) {
                bar.popFrame();
                bar.pushFrame(124);
            } else {
                bar.popFrame();
                bar.pushFrame(186);
            }

            bar.render();
        }

    }

    /**
     * Event 2 on a form row: picker rows and buttons act as the center soft key, while the name
     * editor and the tag editors open text input.
     */
    public final void onItemAction(int index, int x, int y, int event) {
        if(event == 2) {
            Widget item;
            if((item = this.form.getItem(index)) instanceof ListItem) {
                this.app.pressCenterSoftKey();
                return;
            }

            if(item instanceof MultitapEditor) {
                this.nameField.handleKeyMode(524288, true);
                return;
            }

            if(item instanceof EditItem) {
                Widget previous;
                if(!((previous = this.form.getItem(index - 1)) instanceof EditItem)) {
                    ((EditItem)item).openTextBox(524288, false);
                    return;
                }

                ((EditItem)previous).getFirstText().equals("name");
                ((EditItem)item).openTextBox(1572864, false);
            } else if(item instanceof ButtonWidget) {
                this.app.pressCenterSoftKey();
            }
        }

    }

    /**
     * Sets step and rebuilds the bar for the focused row, replacing the value and frame that show
     * pushed; each pop followed by a push keeps the stack depth unchanged. Mode 3 also rebuilds
     * the menu so that it offers add-name or delete-name and, on tag rows, delete-tag according to
     * tagData.
     */
    public final void onItemSelected(int index) {
        this.step = index;
        ScriptStack bar = this.app.getScriptStack();
        Widget item;
        if(this.mode == 3) {
            if((item = this.form.getItem(index)) instanceof ListItem) {
                this.menu = null;
                this.menu = new Menu();
                this.menu.id = 63;
                boolean hasName = false;
                if(this.tagData != null && this.tagData.names != null) {
                    for(int i = 0; i < this.tagData.names.length; ++i) {
                        if(this.tagData.names[i].equals("name")) {
                            hasName = true;
                            break;
                        }
                    }
                }

                // Picker rows always get five entries: 85, 141, then 173 or 174 depending on
                // whether a name tag exists, then 199 and 195.
                this.menu.items = new MenuItem[5];
                this.menu.items[0] = new SoftKey(85);
                this.menu.items[1] = new SoftKey(141);
                if(!hasName) {
                    this.menu.items[2] = new SoftKey(173);
                }

                if(hasName) {
                    this.menu.items[2] = new SoftKey(174);
                }

                this.menu.items[3] = new SoftKey(199);
                this.menu.items[4] = new SoftKey(195);
                this.app.getMenuScreen().requestRepaint(true);
                this.app.getMenuScreen().setMenu(this.menu);
                bar.popValue();
                bar.pushValue(63);
                bar.popFrame();
                bar.pushFrame(2);
                bar.render();
            } else {
                if(!(item instanceof EditItem)) {
                    // The Add button row gets frame 56, which onCommand turns into sendPoi.
                    if(item instanceof ButtonWidget) {
                        bar.popValue();
                        bar.pushValue(0);
                        bar.popFrame();
                        bar.pushFrame(56);
                        bar.render();
                    }

                    return;
                }

                this.menu = null;
                this.menu = new Menu();
                this.menu.id = 63;
                // For tags {amenity=bar (fixed), name=}, hasName is true and tagCount is 2, giving
                // six entries: 85, 141, 154, 174, 199, 195. With no tags there are five: 85, 141,
                // 173, 199, 195.
                int itemCount = 5;
                boolean hasName = false;
                int tagCount = 0;
                if(this.tagData != null && this.tagData.names != null) {
                    tagCount = this.tagData.names.length;

                    for(int i = 0; i < tagCount; ++i) {
                        if(this.tagData.names[i].equals("name")) {
                            hasName = true;
                            break;
                        }
                    }
                }

                // a delete entry is only offered when a removable tag exists
                if(hasName) {
                    if(tagCount > 1) {
                        ++itemCount;
                    }
                } else if(tagCount > 0) {
                    ++itemCount;
                }

                int slot = 0;
                this.menu.items = new MenuItem[itemCount];
                this.menu.items[slot++] = new SoftKey(85);
                this.menu.items[slot++] = new SoftKey(141);
                if(!hasName) {
                    this.menu.items[slot++] = new SoftKey(173);
                    if(tagCount > 0) {
                        this.menu.items[slot++] = new SoftKey(154);
                    }
                } else {
                    if(tagCount > 1) {
                        this.menu.items[slot++] = new SoftKey(154);
                    }

                    this.menu.items[slot++] = new SoftKey(174);
                }

                this.menu.items[slot++] = new SoftKey(199);
                this.menu.items[slot] = new SoftKey(195);
                this.app.getMenuScreen().requestRepaint(true);
                this.app.getMenuScreen().setMenu(this.menu);
                bar.popValue();
                bar.pushValue(63);
                bar.popFrame();
                bar.pushFrame(13);
                bar.render();
            }
        } else if(this.mode == 6) {
            // In mode 6 the picker rows get frame 2, which opens the picker through case 2. The
            // name row shows the menu, and the button gets 56.
            if((item = this.form.getItem(index)) instanceof ListItem) {
                bar.popValue();
                bar.pushValue(0);
                bar.popFrame();
                bar.pushFrame(2);
                bar.render();
            } else {
                if(!(item instanceof MultitapEditor)) {
                    if(item instanceof ButtonWidget) {
                        bar.popValue();
                        bar.pushValue(0);
                        bar.popFrame();
                        bar.pushFrame(56);
                        bar.render();
                    }

                    return;
                }

                this.app.getMenuScreen().requestRepaint(true);
                this.app.getMenuScreen().setMenu(this.menu);
                bar.popValue();
                bar.pushValue(63);
                bar.popFrame();
                bar.pushFrame(13);
                bar.render();
            }
        } else if(this.mode == 4) {
            // The mode-4 name row shows the menu, and the Rename button gets frame 115.
            if((item = this.form.getItem(index)) instanceof MultitapEditor) {
                this.app.getMenuScreen().requestRepaint(true);
                this.app.getMenuScreen().setMenu(this.menu);
                bar.popValue();
                bar.pushValue(63);
                bar.popFrame();
                bar.pushFrame(13);
                bar.render();
            } else if(item instanceof ButtonWidget) {
                bar.popValue();
                bar.pushValue(0);
                bar.popFrame();
                bar.pushFrame(115);
                bar.render();
            }
        }

    }

    /**
     * Receives the row chosen in the picker. In mode 3, applyPresetTags replaces tagData before
     * init rebuilds the form; after a category change it is empty, because step is 1. Mode 6 keeps
     * the typed name and the scroll offset across the rebuild. Finally it pops the picker and
     * drops it.
     */
    public final void choiceSelected(int choice) {
        if(this.mode == 3) {
            if(this.step == 1) {
                this.categoryIndex = choice;
                // The old preset row means nothing in a new category, so it falls back to row 0.
                this.presetIndex = 0;
                this.categoryField.setIndex(choice);
            } else if(this.step == 3) {
                this.presetIndex = choice;
                this.typeField.setIndex(choice);
            }

            this.applyPresetTags();
            this.init();
        } else if(this.mode == 6) {
            if(this.step == 3) {
                this.categoryIndex = choice;
                this.presetIndex = 0;
                this.categoryField.setIndex(choice);
            } else if(this.step == 5) {
                this.presetIndex = choice;
                this.typeField.setIndex(choice);
            }

            // init creates a new name editor, so the text is read out before it and written back
            // after it.
            char[] enteredName = null;
            if(this.nameField != null) {
                enteredName = this.nameField.getTextChars();
            }

            int scrollOffset = 0;
            if(this.form != null) {
                scrollOffset = this.form.getScrollOffset();
            }

            this.init();
            if(this.nameField != null && enteredName != null) {
                this.nameField.setText(enteredName);
            }

            if(this.categoryField != null) {
                this.categoryField.setIndex(this.categoryIndex);
            }

            if(this.categoryField != null) {
                this.typeField.setIndex(this.presetIndex);
            }

            if(this.form != null) {
                this.form.setScrollOffset(scrollOffset);
            }
        }

        this.app.popScreen();
        this.dialog = null;
    }

    /**
     * Rebuilds the current mode's widgets while keeping typed text and the scroll position, then
     * repaints; with rebuild false it only repaints. Mode 3 needs non-null tagData whose length
     * matches the tag rows now in the form, since it casts row 5 + 2i for each tag.
     */
    public final void invalidate(boolean rebuild) {
        if(rebuild) {
            if(this.mode == 3) {
                int itemIndex = 5;

                for(int i = 0; i < this.tagData.names.length; ++i) {
                    EditItem tagItem = (EditItem)this.form.getItem(itemIndex);
                    this.tagData.names[i] = tagItem.getFirstText();
                    this.tagData.values[i] = tagItem.getSecondText();
                    itemIndex += 2;
                }

                // A new ScrollBox starts unscrolled, so the offset is saved here and restored
                // after init.
                int scrollOffset = 0;
                if(this.form != null) {
                    scrollOffset = this.form.getScrollOffset();
                }

                this.init();
                itemIndex = 5;

                // Writes the saved texts into the rebuilt rows at the same 5 + 2i positions.
                for(int i = 0; i < this.tagData.names.length; ++i) {
                    EditItem tagItem;
                    (tagItem = (EditItem)this.form.getItem(itemIndex)).setFirstText(this.tagData.names[i].toCharArray());
                    tagItem.setSecondText(this.tagData.values[i].toCharArray());
                    itemIndex += 2;
                }

                if(this.categoryField != null) {
                    this.categoryField.setIndex(this.categoryIndex);
                }

                if(this.categoryField != null) {
                    this.typeField.setIndex(this.presetIndex);
                }

                if(this.form != null) {
                    this.form.setScrollOffset(scrollOffset);
                }
            } else if(this.mode == 6) {
                char[] enteredName = null;
                if(this.nameField != null) {
                    enteredName = this.nameField.getTextChars();
                }

                int scrollOffset = 0;
                if(this.form != null) {
                    scrollOffset = this.form.getScrollOffset();
                }

                this.init();
                if(this.nameField != null && enteredName != null) {
                    this.nameField.setText(enteredName);
                }

                if(this.categoryField != null) {
                    this.categoryField.setIndex(this.categoryIndex);
                }

                if(this.categoryField != null) {
                    this.typeField.setIndex(this.presetIndex);
                }

                if(this.form != null) {
                    this.form.setScrollOffset(scrollOffset);
                }
            } else if(this.mode == 4) {
                char[] enteredName = null;
                if(this.nameField != null) {
                    enteredName = this.nameField.getTextChars();
                }

                int scrollOffset = 0;
                if(this.form != null) {
                    scrollOffset = this.form.getScrollOffset();
                }

                this.init();
                if(this.nameField != null && enteredName != null) {
                    this.nameField.setText(enteredName);
                }

                if(this.form != null) {
                    this.form.setScrollOffset(scrollOffset);
                }
            } else if(this.mode == 7 || this.mode == 8) {
                // List modes keep the selected row by copying it into step, which init passes to
                // the new list.
                if(this.tagList != null) {
                    this.step = this.tagList.getSelectedIndex();
                }

                this.init();
            }
        }

        this.redraw();
    }

    /**
     * Sets the renderer bounds to the full view, minus one pixel on the far edges, and paints the
     * panel layers in order. It then copies the whole view to the screen.
     */
    private void redraw() {
        Graphics2 renderer;
        (renderer = this.canvas.getRenderer()).setBounds(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);

        for(int i = 0; i < this.panels.length; ++i) {
            if(this.panels[i] != null) {
                this.panels[i].paint();
            }
        }

        this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
    }

    /**
     * Appends one tag by copying the three parallel arrays into new arrays one longer. With 2
     * tags, size is 3, indexes 0 and 1 are copied, and the new tag lands at index 2. tagData and
     * its three arrays must be non-null. The arrays are replaced, so references held from before
     * keep the old length.
     */
    private void addTag(String key, String value, boolean fixed) {
        int size = this.tagData.names.length + 1;
        String[] names = new String[size];
        String[] values = new String[size];
        boolean[] visible = new boolean[size];
        System.arraycopy(this.tagData.names, 0, names, 0, size - 1);
        System.arraycopy(this.tagData.values, 0, values, 0, size - 1);
        System.arraycopy(this.tagData.visible, 0, visible, 0, size - 1);
        names[size - 1] = key;
        values[size - 1] = value;
        visible[size - 1] = fixed;
        this.tagData.names = null;
        this.tagData.values = null;
        this.tagData.visible = null;
        this.tagData.names = names;
        this.tagData.values = values;
        this.tagData.visible = visible;
    }

    /**
     * When the stored OSM user name and password are non-empty and the last reply was not a
     * credential failure, it stamps tagData, copies each tag row's text into it, shows progress
     * and resets retries before abortAndNotify. Otherwise it opens the account screen, adds an
     * explanation unless the last reply was a credential failure, and resets responseCode. With
     * null tagData nothing happens.
     */
    private void sendPoi() {
        MapRecord user;
        if((user = this.app.getRecordStoreHelper().records) != null && user.osmUser != null && user.osmPassword != null && user.osmUser.length != 0 && user.osmPassword.length != 0 && this.responseCode != 2) {
            if(this.tagData != null) {
                // index and count carry the map x and y. sendRequest writes them into the request,
                // and onResponse copies them to the new PoiItem's lat and lon.
                this.tagData.index = this.app.getMapScreen().getMapXCoord();
                this.tagData.count = this.app.getMapScreen().getMapYCoord();
                this.tagData.key = System.currentTimeMillis();
                int itemIndex = 5;

                for(int i = 0; i < this.tagData.names.length; ++i) {
                    EditItem tagItem = (EditItem)this.form.getItem(itemIndex);
                    this.tagData.names[i] = tagItem.getFirstText();
                    this.tagData.values[i] = tagItem.getSecondText();
                    itemIndex += 2;
                }

                AdPlayer messageBox;
                (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                messageBox.setHint("<s2><p>Sending point of interest...</p><s2>".toCharArray());
                messageBox.startSession();
                this.retries = 0;
                this.app.abortAndNotify(this);
            }
        } else {
            AccountScreen accountScreen;
            (accountScreen = new AccountScreen(this.app, this.canvas)).init();
            this.app.pushScreen(accountScreen);
            if(this.responseCode != 2) {
                MessageScreen message;
                (message = this.app.getMessageScreen()).autoHeight = true;
                message.setTitle("Info".toCharArray());
                message.setBody("<s2><p>You need an OpenStreetMap account to add POIs. If you don't have one go to http://www.openstreetmap.org and create one.</p><s2>".toCharArray());
                message.init();
                this.app.pushScreen(message);
            }

            this.responseCode = 0;
        }
    }

    /**
     * Fills newPlace for the mode-6 request. Names shorter than 3 characters are refused: 'Ca'
     * fails, 'Cafe' passes. The stored user id, map coordinates, preset id from placePresets and
     * category index (as a byte) go into fields that sendRequest writes in a fixed order.
     */
    private void addPlace() {
        char[] name;
        if((name = this.nameField.getTextChars()).length < 3) {
            MessageScreen message;
            (message = this.app.getMessageScreen()).autoHeight = true;
            message.setTitle("Info".toCharArray());
            message.setBody("<s2><p>Name too short!</p><s2>".toCharArray());
            message.init();
            this.app.pushScreen(message);
        } else {
            this.newPlace.title = name;
            MapRecord user;
            if((user = this.app.getRecordStoreHelper().records) != null) {
                this.newPlace.size = user.userId;
            }

            this.newPlace.version = this.app.getMapScreen().getMapXCoord();
            this.newPlace.count = this.app.getMapScreen().getMapYCoord();
            short[] presets = Config.placePresets[this.categoryIndex];
            this.newPlace.mode = presets[this.presetIndex];
            this.newPlace.kind = (byte)this.categoryIndex;
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
            messageBox.setHint("<s2><p>Adding new place...</p><s2>".toCharArray());
            messageBox.startSession();
            this.retries = 0;
            this.app.abortAndNotify(this);
        }

    }

    /**
     * Resends the POI without clearing responseCode, so after a credential failure it opens the
     * account screen instead.
     */
    public final void reload() {
        this.sendPoi();
    }

    /**
     * action 1 lets the mode-4 branch of sendRequest build the place rename request; a POI rename
     * ignores action.
     */
    private void renamePlace() {
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Renaming place...</p><s2>".toCharArray());
        messageBox.startSession();
        this.action = 1;
        this.retries = 0;
        this.app.abortAndNotify(this);
    }

    /**
     * Sets action 2 and starts the request. sendRequest sends the delete from mode 1 without
     * reading action.
     */
    private void deletePlace() {
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Deleting place...</p><s2>".toCharArray());
        messageBox.startSession();
        this.action = 2;
        this.retries = 0;
        this.app.abortAndNotify(this);
    }

    /**
     * In mode 7, action 1 selects the request for the key list.
     */
    private void fetchTagList() {
        this.action = 1;
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Getting tag list...</p><s2>".toCharArray());
        messageBox.startSession();
        this.retries = 0;
        this.app.abortAndNotify(this);
    }

    /**
     * Row r of the tag list shows tagKeys[r - 1], because row 0 is 'Refresh list'. action 2 makes
     * sendRequest ask for the value of that key.
     */
    private void fetchTag() {
        this.tagKey = this.tagKeys[this.step - 1];
        this.action = 2;
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Getting tag...</p><s2>".toCharArray());
        messageBox.startSession();
        this.app.abortAndNotify(this);
    }

    /**
     * Starts a fresh attempt: the retry counter goes back to 0 before the request is built.
     */
    public final void onRefresh() {
        this.retries = 0;
        this.sendRequest();
    }

    /**
     * Writes the request for the current mode into the controller's shared outBuffer, reset first,
     * and passes the bytes to the controller. Each request starts with a type byte, the same four
     * constant bytes and the client id; the body follows per mode and, in modes 4 and 7, per
     * target type and action. An exception while building reports error 600 and returns.
     */
    private void sendRequest() {
        DataOutputStream out;
        if(this.mode == 3) {
            try {
                this.app.outBuffer.reset();
                (out = this.app.outStream).writeByte(37);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(26);
                out.writeInt(Clock.getClientId());
                MapRecord user;
                // account credentials are sent with every character shifted by one
                char[] userName = String.valueOf((user = this.app.getRecordStoreHelper().records).osmUser).toCharArray();

                for(int i = 0; i < userName.length; ++i) {
                    ++userName[i];
                }

                out.writeUTF(String.valueOf(userName));
                char[] password = String.valueOf(user.osmPassword).toCharArray();

                for(int i = 0; i < password.length; ++i) {
                    ++password[i];
                }

                out.writeUTF(String.valueOf(password));
                // Body: map x and y, the tag count as one byte, then each key and value as UTF
                // strings in array order.
                out.writeInt(this.tagData.index);
                out.writeInt(this.tagData.count);
                int tagCount = this.tagData.names.length;
                out.writeByte(tagCount);

                for(int i = 0; i < tagCount; ++i) {
                    out.writeUTF(this.tagData.names[i]);
                    out.writeUTF(this.tagData.values[i]);
                }

                out.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/GeoServer/GeoServlet");
            } catch (Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        } else if(this.mode == 6) {
            try {
                this.app.outBuffer.reset();
                (out = this.app.outStream).writeByte(47);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(26);
                out.writeInt(Clock.getClientId());
                // Place body, in the order addPlace filled it: user id, category byte, preset
                // short, name, x, y.
                out.writeInt(this.newPlace.size);
                out.writeByte(this.newPlace.kind);
                out.writeShort(this.newPlace.mode);
                out.writeUTF(String.valueOf(this.newPlace.title));
                out.writeInt(this.newPlace.version);
                out.writeInt(this.newPlace.count);
                out.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
            } catch (Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        } else if(this.mode == 4) {
            // A POI rename sends the credentials, the POI id and the new name. A place rename
            // needs action 1 and sends the place id (total) and the name.
            if(this.target instanceof PoiItem) {
                try {
                    this.app.outBuffer.reset();
                    (out = this.app.outStream).writeByte(51);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(26);
                    out.writeInt(Clock.getClientId());
                    MapRecord user;
                    char[] userName = String.valueOf((user = this.app.getRecordStoreHelper().records).osmUser).toCharArray();

                    for(int i = 0; i < userName.length; ++i) {
                        ++userName[i];
                    }

                    out.writeUTF(String.valueOf(userName));
                    char[] password = String.valueOf(user.osmPassword).toCharArray();

                    for(int i = 0; i < password.length; ++i) {
                        ++password[i];
                    }

                    out.writeUTF(String.valueOf(password));
                    out.writeInt(((PoiItem)this.target).id);
                    out.writeUTF(this.nameField.getText());
                    out.flush();
                    this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/GeoServer/GeoServlet");
                } catch (Exception e) {
                    this.app.reportError(600, "Client application error.", "MSG: 600");
                    return;
                }
            } else if(this.target instanceof ProjectData && this.action == 1) {
                try {
                    this.app.outBuffer.reset();
                    (out = this.app.outStream).writeByte(55);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(26);
                    out.writeInt(Clock.getClientId());
                    out.writeInt(((ProjectData)this.target).total);
                    out.writeUTF(this.nameField.getText());
                    out.flush();
                    this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
                } catch (Exception e) {
                    this.app.reportError(600, "Client application error.", "MSG: 600");
                    return;
                }
            }
        } else if(this.mode == 7) {
            if(this.action == 1) {
                try {
                    this.app.outBuffer.reset();
                    (out = this.app.outStream).writeByte(53);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(26);
                    out.writeInt(Clock.getClientId());
                    // Target marker byte: 1 followed by a POI id, 2 followed by a place id, or 0
                    // followed by id 0.
                    if(this.target instanceof PoiItem) {
                        out.writeByte(1);
                        out.writeInt(((PoiItem)this.target).id);
                    } else if(this.target instanceof ProjectData) {
                        out.writeByte(2);
                        out.writeInt(((ProjectData)this.target).total);
                    } else {
                        out.writeByte(0);
                        out.writeInt(0);
                    }

                    out.flush();
                    this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
                } catch (Exception e) {
                    this.app.reportError(600, "Client application error.", "MSG: 600");
                    return;
                }
            } else if(this.action == 2) {
                try {
                    this.app.outBuffer.reset();
                    (out = this.app.outStream).writeByte(54);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(2);
                    out.writeByte(26);
                    out.writeInt(Clock.getClientId());
                    if(this.target instanceof PoiItem) {
                        out.writeByte(1);
                        out.writeInt(((PoiItem)this.target).id);
                    } else if(this.target instanceof ProjectData) {
                        out.writeByte(2);
                        out.writeInt(((ProjectData)this.target).total);
                    } else {
                        out.writeByte(0);
                        out.writeInt(0);
                    }

                    // The value request adds the key that fetchTag chose.
                    out.writeUTF(this.tagKey);
                    out.flush();
                    this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
                } catch (Exception e) {
                    this.app.reportError(600, "Client application error.", "MSG: 600");
                    return;
                }
            }
        } else if(this.mode == 1) {
            // Mode 1 sends the place delete, so target must be a ProjectData here.
            try {
                this.app.outBuffer.reset();
                (out = this.app.outStream).writeByte(56);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(26);
                out.writeInt(Clock.getClientId());
                out.writeInt(((ProjectData)this.target).total);
                out.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
            } catch (Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        } else if(this.mode == 9) {
            // Modes 9 and 10 both send only the POI id, under different type bytes.
            try {
                this.app.outBuffer.reset();
                (out = this.app.outStream).writeByte(64);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(26);
                out.writeInt(Clock.getClientId());
                out.writeInt(((PoiItem)this.target).id);
                out.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/GeoServer/GeoServlet");
            } catch (Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        } else if(this.mode == 10) {
            try {
                this.app.outBuffer.reset();
                (out = this.app.outStream).writeByte(65);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(26);
                out.writeInt(Clock.getClientId());
                out.writeInt(((PoiItem)this.target).id);
                out.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/GeoServer/GeoServlet");
            } catch (Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        }

    }

    /**
     * Failure callback that allows one retry through abortAndNotify: retries 0 becomes 1 and the
     * request is restarted. At 1 or more the progress box closes; error 501 asks about offline
     * mode, any other code shows the last error, and the counter resets.
     */
    public final void onRefreshAt(int errorCode) {
        this.app.removeTickListener(null);
        if(this.retries <= 0) {
            ++this.retries;
            this.app.abortAndNotify(this);
        } else {
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).finishSession();
            if(errorCode == 501) {
                this.app.askOfflineMode();
            } else {
                this.app.showLastError();
            }

            this.retries = 0;
        }
    }

    /**
     * Failure callback that resends directly: retries 0 and 1 each call sendRequest, giving three
     * attempts in all. On the third failure, or at once for code 501, the progress box closes, the
     * error is shown as in onRefreshAt, and the counter resets.
     */
    public final void onSelectIndex(int errorCode) {
        this.app.removeSelectionListener(null);
        if(this.retries < 2 && errorCode != 501) {
            ++this.retries;
            this.sendRequest();
        } else {
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).finishSession();
            if(errorCode == 501) {
                this.app.askOfflineMode();
            } else {
                this.app.showLastError();
            }

            this.retries = 0;
        }
    }

    public final void onSelect() {
    }

    /**
     * Closes the progress box and repaints this screen over whatever the box covered.
     */
    public final void onCancel() {
        this.app.removeSelectionListener(null);
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).finishSession();
        this.redraw();
        this.canvas.flushRegion(1);
    }

    public final void onClose() {
        this.app.removeSelectionListener(null);
    }

    /**
     * Add-POI reply: a status byte and the new POI id. Status 1 appends a PoiItem to the tile
     * cache overlay with coordinates and category from tagData, requests a refresh and reports
     * success. Status 2 reports bad credentials, which the next sendPoi takes into account;
     * anything else reports failure.
     */
    public final void onResponse(byte[] data) {
        DataInputStream stream = null;
        int poiId = 0;

        try {
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            stream = new DataInputStream(reader);
            this.responseCode = stream.readByte();
            poiId = stream.readInt();
        } catch (Exception e) {
            this.app.reportError(600, "Client application error.", "MSG: 600");
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }

        if(this.responseCode == 1) {
            TileCache cache = this.app.getMapScreen().getTileCache();
            int count = 0;
            if(cache.overlayItems != null) {
                // The overlay grows by one and the new item goes at the old length. Four items
                // give an array of 5 with the POI at index 4; a null array gives an array of 1
                // with the POI at index 0.
                PoiItem[] grown = new PoiItem[(count = cache.overlayItems.length) + 1];
                System.arraycopy(cache.overlayItems, 0, grown, 0, count);
                cache.overlayItems = null;
                cache.overlayItems = grown;
            } else {
                cache.overlayItems = new PoiItem[1];
            }

            PoiItem poi;
            (poi = new PoiItem()).lat = this.tagData.index;
            poi.lon = this.tagData.count;
            poi.category = this.tagData.category & 255;

            // Only the first name tag becomes the POI's name; without one the name stays unset.
            for(int i = 0; i < this.tagData.names.length; ++i) {
                if(this.tagData.names[i].equals("name")) {
                    poi.name = this.tagData.values[i].toCharArray();
                    break;
                }
            }

            poi.id = poiId;
            cache.overlayItems[count] = poi;
            this.app.requestRefresh(true);
            this.app.exitOnBack = true;
            char[] text = "<s2><p>Point of interest added.</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Info".toCharArray(), text);
        } else if(this.responseCode == 2) {
            char[] text = "<s2><p>OpenStreetMap user name or password is not correct!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        } else {
            char[] text = "<s2><p>Could not add point of interest!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        }
    }

    /**
     * POI rename reply. On status 1 the target takes the edited name, so every holder of that
     * PoiItem sees it; status 2 means bad credentials.
     */
    public final void onListResponse(byte[] data) {
        this.responseCode = data[0];
        if(this.responseCode == 1) {
            ((PoiItem)this.target).name = this.nameField.getTextChars();
            this.app.exitOnBack = true;
            char[] text = "<s2><p>Point of interest renamed.</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Info".toCharArray(), text);
        } else if(this.responseCode == 2) {
            char[] text = "<s2><p>OpenStreetMap user name or password is not correct!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        } else {
            char[] text = "<s2><p>Could not rename point of interest!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        }
    }

    /**
     * Place rename reply. On status 1 the target's title takes the edited name; any other status
     * reports failure.
     */
    public final void onDetailResponse(byte[] data) {
        this.responseCode = data[0];
        if(this.responseCode == 1) {
            ((ProjectData)this.target).title = this.nameField.getTextChars();
            this.app.exitOnBack = true;
            char[] text = "<s2><p>Place renamed.</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Info".toCharArray(), text);
        } else {
            char[] text = "<s2><p>Could not rename place!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        }
    }

    /**
     * Place delete reply. On status 1 the place with the target's id is removed from the settings
     * store by copying the others into an array one shorter; for example, ids {7, 9, 12} with 9
     * deleted leave {7, 12}.
     */
    public final void onItemResponse(byte[] data) {
        this.responseCode = data[0];
        if(this.responseCode == 1) {
            int placeId = ((ProjectData)this.target).total;
            ProjectData[] places;
            int count = (places = this.app.getSettingsStore().projects).length;
            ProjectData[] remaining = new ProjectData[count - 1];
            int slot = 0;

            for(int i = 0; i < count; ++i) {
                if(places[i].total != placeId) {
                    remaining[slot++] = places[i];
                }
            }

            this.app.getSettingsStore().projects = null;
            this.app.getSettingsStore().projects = remaining;
            char[] text = "<s2><p>Place deleted.</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showError("Info".toCharArray(), text, 181);
        } else {
            char[] text = "<s2><p>Could not delete place!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        }
    }

    /**
     * New-place reply. The first four bytes form a big-endian int id, so 0, 0, 1, 2 give 258. A
     * positive id is stored in newPlace, which becomes the first entry of the settings store's
     * projects, and a third screen of a known type is told to rebuild and move its selection. Zero
     * or negative means failure.
     */
    public final void onStatusResponse(byte[] data) {
        int placeId;
        if((placeId = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255) > 0) {
            this.newPlace.total = placeId;
            SettingsStore store;
            ProjectData[] places;
            if((store = this.app.getSettingsStore()).projects != null && store.projects.length > 0) {
                places = new ProjectData[store.projects.length + 1];
                System.arraycopy(store.projects, 0, places, 1, store.projects.length);
            } else {
                places = new ProjectData[1];
            }

            places[0] = this.newPlace;
            store.projects = null;
            store.projects = places;
            EventAdapter screen;
            if((screen = this.app.getThirdScreen()) instanceof PlaceScreen) {
                ((PlaceScreen)screen).needsRebuild = true;
                ((PlaceScreen)screen).selectedIndex = 1;
            } else if(screen instanceof NearbyPlacesScreen) {
                ((NearbyPlacesScreen)screen).locationChanged = true;
                ((NearbyPlacesScreen)screen).selection = 3;
            }

            this.app.exitOnBack = true;
            char[] text = "<s2><p>New place added.</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Info".toCharArray(), text);
        } else {
            char[] text = "<s2><p>Could not add new place!</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
        }

    }

    /**
     * Tag-list reply: an unsigned count byte (0 to 255) followed by that many UTF keys. The list
     * is rebuilt with 'Refresh list' first and the selection kept at step before the progress box
     * closes.
     */
    public final void onUpdateResponse(byte[] data) {
        DataInputStream stream = null;

        try {
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            int count = (stream = new DataInputStream(reader)).readByte() & 255;
            this.tagKeys = null;
            this.tagKeys = new String[count];

            for(int i = 0; i < count; ++i) {
                this.tagKeys[i] = stream.readUTF();
            }

            this.categories = null;
            this.categories = this.buildTagItems();
            this.tagList.setItems(this.categories);
            this.tagList.setSelectedIndex(this.step);
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).finishSession();
        } catch (Exception e) {
            this.app.reportError(600, "Client application error.", "MSG: 600");
            return;
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Tag-value reply: one UTF string stored in tagValue, then a message screen showing the key
     * and value replaces the current screen.
     */
    public final void onSaveResponse(byte[] data) {
        DataInputStream stream = null;

        try {
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            stream = new DataInputStream(reader);
            this.tagValue = stream.readUTF();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).resetSession();
            MessageScreen message;
            (message = this.app.getMessageScreen()).autoHeight = true;
            message.setTitle("Tag".toCharArray());
            char[] html;
            if(this.tagKey.equals("")) {
                html = "<p></p>".toCharArray();
            } else {
                html = (new StringBuffer()).append("<s2><ul>Key:<s4><ji>").append(this.tagKey).append("</ji></ul><br>").append("<s2><ul>Value:<s4><ji>").append(this.tagValue).append("</ji></ul><br><s2>").toString().toCharArray();
            }

            message.setBody(html);
            message.init();
            this.app.replaceScreen(message);
        } catch (Exception e) {
            this.app.reportError(600, "Client application error.", "MSG: 600");
            return;
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Row 0 is always 'Refresh list'. With no keys yet it is the only row, and the list shows the
     * '(No tags)' hint. tagList must already exist when this runs.
     */
    private MenuItem[] buildTagItems() {
        MenuItem[] items;
        if(this.tagKeys == null) {
            (items = new MenuItem[1])[0] = new TruncatedText("Refresh list".toCharArray());
            this.tagList.visibleItemCount = 1;
            this.tagList.leftHint = "(No tags)".toCharArray();
            this.tagList.rightHint = null;
        } else {
            (items = new MenuItem[this.tagKeys.length + 1])[0] = new TruncatedText("Refresh list".toCharArray());

            for(int i = 0; i < this.tagKeys.length; ++i) {
                items[i + 1] = new TruncatedText(this.tagKeys[i].toCharArray());
            }
        }

        return items;
    }

    /**
     * Mode-9 reply: a UTF text and a flag. The POI name and the text become description, init
     * rebuilds the body, and show reads the flag the next time the screen is shown.
     */
    public final void onChangeResponse(byte[] data) {
        DataInputStream stream = null;

        try {
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            String text = (stream = new DataInputStream(reader)).readUTF();
            this.highlighted = stream.readBoolean();
            this.description = (new StringBuffer()).append("<s4><p>").append(String.valueOf(((PoiItem)this.target).name)).append("</p><br><s4>").append("<s4><p>").append(text).append("</p><s4>").toString().toCharArray();
            this.init();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).finishSession();
        } catch (Exception e) {
            this.app.reportError(600, "Client application error.", "MSG: 600");
            return;
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Mode-10 reply: a single UTF text placed under the POI name in description before the body is
     * rebuilt.
     */
    public final void onInfoResponse(byte[] data) {
        DataInputStream stream = null;

        try {
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            String text = (stream = new DataInputStream(reader)).readUTF();
            this.description = (new StringBuffer()).append("<s4><p>").append(String.valueOf(((PoiItem)this.target).name)).append("</p><br><s4>").append("<s4><p>").append(text).append("</p><s4>").toString().toCharArray();
            this.init();
            AdPlayer messageBox;
            (messageBox = this.app.getAdPlayer()).finishSession();
        } catch (Exception e) {
            this.app.reportError(600, "Client application error.", "MSG: 600");
            return;
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Appends one editable tag chosen by row of the mode-11 list. Row 0 adds internet_access=wlan,
     * rows 1 to 11 add cuisine values (row 1 with an empty value), and rows 12 to 18 add sport
     * values; other indexes add nothing. It always appends, so choosing a row twice gives two
     * identical tags.
     */
    private void applyTagPreset(int index) {
        switch(index) {
        case 0:
            this.addTag("internet_access", "wlan", false);
            return;
        case 1:
            this.addTag("cuisine", "", false);
            return;
        case 2:
            this.addTag("cuisine", "french", false);
            return;
        case 3:
            this.addTag("cuisine", "italian", false);
            return;
        case 4:
            this.addTag("cuisine", "japanese", false);
            return;
        case 5:
            this.addTag("cuisine", "mexican", false);
            return;
        case 6:
            this.addTag("cuisine", "thai", false);
            return;
        case 7:
            this.addTag("cuisine", "indian", false);
            return;
        case 8:
            this.addTag("cuisine", "international", false);
            return;
        case 9:
            this.addTag("cuisine", "chinese", false);
            return;
        case 10:
            this.addTag("cuisine", "pizza", false);
            return;
        case 11:
            this.addTag("cuisine", "burger", false);
            return;
        case 12:
            this.addTag("sport", "table_football", false);
            return;
        case 13:
            this.addTag("sport", "french_table_football", false);
            return;
        case 14:
            this.addTag("sport", "italian_table_football", false);
            return;
        case 15:
            this.addTag("sport", "darts", false);
            return;
        case 16:
            this.addTag("sport", "billiards", false);
            return;
        case 17:
            this.addTag("sport", "five_pin_billiards", false);
            return;
        case 18:
            this.addTag("sport", "pool_billiards", false);
            break;
        default:
            break;
        }
    }
}

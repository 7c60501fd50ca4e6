/*
 * Runs a multi-page nearby search; each page is a new instance whose init() builds widgets from
 * mode, from copied public fields and from the map's tile cache. Soft-key commands either build
 * and swap in the next page, or start a progress session and register this screen, after which
 * onRefresh calls sendRequest. sendRequest writes a binary request for the mode or, for point
 * searches with Config.poiLoaded set, reads stored place files. Response handlers fill the tile
 * cache or layerNames and open the result page; onRefreshAt and onSelectIndex retry failures, and
 * show() and hide() push and pop the soft keys.
 */
package unnamed;

import com.belrera.Config;
import java.io.ByteArrayInputStream;
import com.belrera.util.GeoUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Screen for the nearby-search flow. Each value of mode is one page of that flow, and init() lays
 * out only the widgets for the current mode. Moving to another page means creating a new
 * NearbyScreen with a different mode and swapping it in, rather than changing this instance.
 * Results travel between pages through the map's tile cache and the public fields that get copied
 * onto the next instance.
 */
public final class NearbyScreen extends EventAdapter implements SelectionListener,
    TickListener, MenuListener, ActionListener {

   /**
    * Only stores collaborators and defaults. No widgets exist until init() runs, so drawScreen and
    * the input handlers must not be reached before then.
    */
   public NearbyScreen(MainController app, GameScreen canvas, LoadController previousScreen) {
      // Index 0 is the first entry of the language list built in mode 10, and sendRequest writes
      // "en" for it.
      this.languageIndex = 0;

      // Mode 2 is the "Explore area" page, so a bare new instance shows it unless setMode or a
      // direct write to mode comes before init().
      this.mode = 2;
      // -1 means no "More" row. The result pages add that row only when moreIndex >= 0, and the
      // response handlers set it only when a reply held exactly 100 places.
      this.moreIndex = -1;
      this.app = app;
      this.canvas = canvas;
      this.previousScreen = previousScreen;
   }

   /**
    * Rebuilds every widget for the current mode. The list, info panel, button and scroll box from
    * the previous call are replaced, so callers that want to keep scroll or selection state must
    * read it first; invalidate(true) does this. Call setMode or set mode before this, because the
    * size of items depends on it.
    */
   public final void init() {
      this.items = null;
      // Five slots hold background, banner, info panel, button area and button. Three slots hold
      // background, banner and one list or scroll box. init() expects mode 1 to 11: any other
      // value leaves items null, and the store into items[0] below then fails.
      if (this.mode == 2 || this.mode == 7 || this.mode == 8) {
         this.items = new Widget[5];
      } else if (this.mode == 1 || this.mode == 3 || this.mode == 9 || this.mode == 10) {
         this.items = new Widget[3];
      } else if (this.mode == 4) {
         this.items = new Widget[3];
      } else if (this.mode == 5 || this.mode == 11) {
         this.items = new Widget[3];
      } else if (this.mode == 6) {
         this.items = new Widget[3];
      }

      int margin = this.canvas.getContentX();
      int gap = this.canvas.getHeaderBottom();
      int lineHeight = this.canvas.getListHeight();
      int fontHeight = this.canvas.getLineSpacing();
      this.padding = 0;
      this.width = this.canvas.getViewWidth();
      // The page is at most 640 wide. The background alone uses the full view width.
      if (this.width > 640) {
         this.width = 640;
      }

      this.height = this.canvas.getViewHeight();
      // On a tall view the page keeps only the bottom 360 rows. For example, a view 480 high gives
      // top 120 and height 360. Otherwise a strip of getFontSize() rows is left at the top: a view
      // 300 high with font size 20 gives top 20 and height 280.
      if (this.height > 360) {
         this.top = this.height - 360;
         this.height = 360;
      } else {
         this.top = this.canvas.getFontSize();
         this.height -= this.top;
      }

      int viewTop = this.top;
      int viewWidth = this.width;
      int viewHeight = this.height;
      Background background;
      (background = new Background(this.canvas)).color = 0;
      // The background is only getFontSize() tall and spans the whole view width. It paints first
      // because it sits in slot 0.
      background.setBounds(0, 0, this.canvas.getViewWidth(), this.canvas.getFontSize());
      this.items[0] = background;
      if (this.mode == 1) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Find nearby".toCharArray());
         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         MenuItem[] entries;
         // The "Interactive places" row exists only when viewIndex is 1. onCommand therefore
         // reads index 2 as that row only in that case; otherwise the same index is "More layers".
         if (this.app.viewIndex == 1) {
            (entries = new MenuItem[4])[0] = new TruncatedText("Explore area".toCharArray());
            entries[1] = new TruncatedText("Point of interest".toCharArray());
            entries[2] = new TruncatedText("Interactive places".toCharArray());
            entries[3] = new TruncatedText("More layers".toCharArray());
         } else {
            (entries = new MenuItem[3])[0] = new TruncatedText("Explore area".toCharArray());
            entries[1] = new TruncatedText("Point of interest".toCharArray());
            entries[2] = new TruncatedText("More layers".toCharArray());
         }

         this.list.setItems(entries);
         // focus carries the row to select, set by the caller or by invalidate() before a rebuild.
         // A fresh instance has 0.
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      } else if (this.mode == 2) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Explore area".toCharArray());
         this.items[1] = banner;
         int panelTop = viewTop + banner.height;
         int panelHeight = viewHeight - banner.height;
         this.infoPanel = null;
         this.infoPanel = new AreaPanel(this.app, this.canvas);
         this.infoPanel.setColors(7829367, 6710886);
         Graphics2 renderer;
         (renderer = this.canvas.getRenderer()).wrapTextWithBreak(
             "Get search categories available in the nearby area.".toCharArray(),
             viewWidth + 0 - 11,
             10,
             0);
         int infoHeight;
         // The panel holds three lines when the text wraps past two lines, otherwise two, plus
         // half a line above and below. With lineHeight 20 that is 10 + 60 + 10 = 80 or 10 + 40 +
         // 10 = 60.
         if (renderer.lineCount > 2) {
            infoHeight = (lineHeight >> 1) + lineHeight * 3 + (lineHeight >> 1);
         } else {
            infoHeight = (lineHeight >> 1) + (lineHeight << 1) + (lineHeight >> 1);
         }

         this.infoPanel.setBounds(0, panelTop, viewWidth, infoHeight);
         char[] infoText = "<s2><p>Get search categories available in the nearby area.</p><s2>".toCharArray();
         this.infoPanel.setHtml(infoText);
         this.items[2] = this.infoPanel;
         // The button area takes whatever height the info panel leaves, so the page is filled down
         // to its bottom edge.
         int buttonTop = panelTop + this.infoPanel.height;
         int buttonAreaHeight = panelHeight - this.infoPanel.height;
         Panel2 buttonArea;
         (buttonArea = new Panel2(this.canvas)).setBounds(0, buttonTop, viewWidth, buttonAreaHeight);
         this.items[3] = buttonArea;
         this.searchButton = null;
         this.searchButton = new ButtonWidget(this.canvas);
         this.searchButton.setLabel("Search".toCharArray());
         // The button is its label width plus a margin on each side plus 10, placed flush right
         // one margin from the edge. A label 50 wide with margin 5 gives width 70 at x = viewWidth
         // - 75.
         int buttonWidth = this.searchButton.getLabelWidth() + margin + margin + 10;
         this.searchButton.setBounds(viewWidth + 0 - buttonWidth - margin, buttonTop + gap, buttonWidth, fontHeight + 10);
         this.items[4] = this.searchButton;
         this.searchButton.press();
      } else if (this.mode == 3) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Categories".toCharArray());
         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         TileCache cache;
         int[] placeIds;
         // placeIds holds the category ids the server reported for this area; onResponse
         // fills it. It must be set before mode 3 is built.
         int placeCount = (placeIds = (cache = this.app.getMapScreen().getTileCache()).placeIds).length;
         // There is one counter per category group, so Config.categoryGroups may hold at most 20
         // groups.
         int[] counts = new int[20];
         int groupCount = Config.categoryGroups.length;
         // Count how many of the available place ids belong to each category group.
         for (int group = 0; group < groupCount; group++) {
            short[] members;
            int memberCount = (members = Config.categoryGroups[group]).length;
            int matches = 0;
            for (int member = 0; member < memberCount; member++) {
               for (int place = 0; place < placeCount; place++) {
                  if (members[member] == placeIds[place]) {
                     matches++;
                  }
               }
            }
            counts[group] = matches;
         }

         MenuItem[] entries = new MenuItem[groupCount];
         for (int group = 0; group < groupCount; group++) {
            // Each row reads as the group name followed by its count in brackets, with the group
            // description as the second text.
            entries[group] = new LabelPair(new StringBuffer().append(Config.categoryNames[group]).append(" (")
                .append(counts[group]).append(")").toString().toCharArray(),
                Config.categoryDescriptions[group].toCharArray());
         }

         this.list.setItems(entries);
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      } else if (this.mode == 4) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Sub-categories".toCharArray());
         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         TileCache cache;
         int[] placeIds;
         int placeCount = (placeIds = (cache = this.app.getMapScreen().getTileCache()).placeIds).length;
         // The checked set is rebuilt empty each time this page is built, so checks from an
         // earlier visit do not survive. It is indexed by subcategory id and read by
         // requestPointsOfInterest and sendPoiRequest.
         cache.placeVisible = null;
         cache.placeVisible = new boolean[255];
         int found = 0;
         // The loop keeps group members in Config order and adds each at most once because of the
         // break, so duplicates in placeIds do not repeat a row. At most 100 members fit.
         int[] subcategories = new int[100];
         short[] members;
         int memberCount = (members = Config.categoryGroups[this.categoryIndex]).length;
         for (int member = 0; member < memberCount; member++) {
            for (int place = 0; place < placeCount; place++) {
               if (placeIds[place] == members[member]) {
                  subcategories[found++] = placeIds[place];
                  break;
               }
            }
         }

         MenuItem[] entries;
         (entries = new MenuItem[found + 1])[0] = new RadioRenderer("All".toCharArray(),
             (byte) 0,
             this.canvas,
             true);

         for (int index = 0; index < found; index++) {
            // The id is stored in a byte, so ids above 127 turn negative. Readers mask with & 255
            // to get the id back: 200 is stored as -56, and -56 & 255 is 200 again.
            int subcategory = subcategories[index];
            entries[index + 1] = new RadioRenderer(Config.subcategoryNames[subcategory].toCharArray(),
                (byte) subcategory,
                this.canvas,
                true);
         }

         this.list.setItems(entries);
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      } else if (this.mode == 5) {
         // overlayItems is filled either by the stored-file path of sendRequest or by
         // onDetailResponse and onStatusResponse, before this page is built.
         TileCache cache = this.app.getMapScreen().getTileCache();
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         // One or zero places give the singular title.
         if (cache.overlayItems.length > 1) {
            banner.setText("Results".toCharArray());
         } else {
            banner.setText("Result".toCharArray());
         }

         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         MapScreen mapScreen = this.app.getMapScreen();
         int count;
         // places is rebuilt in distance order, and distances runs parallel to it. Strict < means
         // equal distances keep their order in overlayItems: distances 300, 100, 300 come out as
         // 100, then the first 300, then the second 300.
         int[] distances = new int[count = cache.overlayItems.length];
         this.places = null;
         this.places = new PoiItem[count];
         int mapX = mapScreen.getMapXCoord();
         int mapY = mapScreen.getMapYCoord();
         int sorted = 0;
         // Insert each place sorted by its distance from the map center.
         for (int index = 0; index < count; index++) {
            PoiItem place;
            int distance = GeoUtil.distance((place = cache.overlayItems[index]).lat, place.lon, mapX, mapY);
            boolean inserted = false;
            for (int slot = 0; slot < sorted; slot++) {
               if (distance < distances[slot]) {
                  System.arraycopy(this.places, slot, this.places, slot + 1, sorted - slot);
                  System.arraycopy(distances, slot, distances, slot + 1, sorted - slot);
                  this.places[slot] = place;
                  distances[slot] = distance;
                  sorted++;
                  inserted = true;
                  break;
               }
            }

            if (!inserted) {
               this.places[sorted] = place;
               distances[sorted++] = distance;
            }
         }

         MenuItem[] entries;
         // The "More" row goes after every place, at index count. onCommand tests it against
         // moreIndex, and the two match because each earlier page held exactly 100 places, so
         // moreIndex = 100 * page + count equals the list length.
         if (this.moreIndex >= 0) {
            entries = new MenuItem[count + 1];
         } else {
            entries = new MenuItem[count];
         }

         for (int index = 0; index < count; index++) {
            PoiItem place;
            char[] name;
            // An empty name shows as "No name". The place's own name array is left as it is.
            if ((place = this.places[index]).name.length == 0) {
               name = "No name".toCharArray();
            } else {
               name = place.name;
            }

            long distance;
            char[] distanceText;
            // Below 1000 << 16 the distance is shown in meters, otherwise in kilometers.
            if ((distance = distances[index]) < 65536000L) {
               long rounded;
               if ((rounded = distance & ~0xffffL) == -65536L) {
                  distanceText = "".toCharArray();
               } else {
                  distanceText = new StringBuffer().append(GeoUtil.formatDecimal((int) rounded))
                      .append(" meters").toString().toCharArray();
               }
            } else {
               long rounded;
               // The kilometre value is the distance divided by 1000 in the same form the meter
               // threshold uses, with low fraction bits cleared. For example, 2500 meters (2500 <<
               // 16) becomes 2.5 << 16, which formats as 2.5.
               if ((rounded = ((distance << 8) / 256000L >> 8 << 8) & ~0xfffL) == -65536L) {
                  distanceText = "".toCharArray();
               } else {
                  distanceText = new StringBuffer().append(GeoUtil.formatDecimal((int) rounded))
                      .append(" km").toString().toCharArray();
               }
            }

            // The row icon is looked up by the place's category through Config.categoryCodes, so
            // every category must be a valid index there.
            entries[index] = new PlaceItem(name,
                distanceText,
                (byte) Config.categoryCodes[place.category]);
         }

         if (this.moreIndex >= 0) {
            entries[count] = new TruncatedText("More".toCharArray());
         }

         this.list.setItems(entries);
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      } else if (this.mode == 6) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Options".toCharArray());
         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         MenuItem[] entries;
         (entries = new MenuItem[2])[0] = new TruncatedText("Show on map".toCharArray());
         entries[1] = new TruncatedText("Details".toCharArray());
         this.list.setItems(entries);
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      } else if (this.mode == 7) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Find point-of-interest".toCharArray());
         this.items[1] = banner;
         int panelTop = viewTop + banner.height;
         int panelHeight = viewHeight - banner.height;
         this.infoPanel = null;
         this.infoPanel = new AreaPanel(this.app, this.canvas);
         this.infoPanel.setColors(7829367, 6710886);
         Graphics2 renderer;
         (renderer = this.canvas.getRenderer()).wrapTextWithBreak(
             "Get all nearby point of interest likes restaurants, caf\u00e9s.".toCharArray(),
             viewWidth + 0 - 11,
             10,
             0);
         int infoHeight;
         if (renderer.lineCount > 2) {
            infoHeight = (lineHeight >> 1) + lineHeight * 3 + (lineHeight >> 1);
         } else {
            infoHeight = (lineHeight >> 1) + (lineHeight << 1) + (lineHeight >> 1);
         }

         this.infoPanel.setBounds(0, panelTop, viewWidth, infoHeight);
         char[] infoText = "<s2><p>Get all nearby point of interest likes restaurants, caf\u00e9s.</p><s2>".toCharArray();
         this.infoPanel.setHtml(infoText);
         this.items[2] = this.infoPanel;
         int buttonTop = panelTop + this.infoPanel.height;
         int buttonAreaHeight = panelHeight - this.infoPanel.height;
         Panel2 buttonArea;
         (buttonArea = new Panel2(this.canvas)).setBounds(0, buttonTop, viewWidth, buttonAreaHeight);
         this.items[3] = buttonArea;
         this.searchButton = null;
         this.searchButton = new ButtonWidget(this.canvas);
         this.searchButton.setLabel("Search".toCharArray());
         int buttonWidth = this.searchButton.getLabelWidth() + margin + margin + 10;
         this.searchButton.setBounds(viewWidth + 0 - buttonWidth - margin,
             buttonTop + gap,
             buttonWidth,
             fontHeight + 10);
         this.items[4] = this.searchButton;
         this.searchButton.press();
      } else if (this.mode == 8) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Find more layers".toCharArray());
         this.items[1] = banner;
         int panelTop = viewTop + banner.height;
         int panelHeight = viewHeight - banner.height;
         this.infoPanel = null;
         this.infoPanel = new AreaPanel(this.app, this.canvas);
         this.infoPanel.setColors(7829367, 6710886);
         Graphics2 renderer;
         (renderer = this.canvas.getRenderer()).wrapTextWithBreak(
             "Get a list of additional layers currently available.".toCharArray(),
             viewWidth + 0 - 11,
             10,
             0);
         int infoHeight;
         if (renderer.lineCount > 2) {
            infoHeight = (lineHeight >> 1) + lineHeight * 3 + (lineHeight >> 1);
         } else {
            infoHeight = (lineHeight >> 1) + (lineHeight << 1) + (lineHeight >> 1);
         }

         this.infoPanel.setBounds(0, panelTop, viewWidth, infoHeight);
         char[] infoText = "<s2><p>Get a list of additional layers currently available.</p><s2>".toCharArray();
         this.infoPanel.setHtml(infoText);
         this.items[2] = this.infoPanel;
         int buttonTop = panelTop + this.infoPanel.height;
         int buttonAreaHeight = panelHeight - this.infoPanel.height;
         Panel2 buttonArea;
         (buttonArea = new Panel2(this.canvas)).setBounds(0, buttonTop, viewWidth, buttonAreaHeight);
         this.items[3] = buttonArea;
         this.searchButton = null;
         this.searchButton = new ButtonWidget(this.canvas);
         this.searchButton.setLabel("Search".toCharArray());
         int buttonWidth = this.searchButton.getLabelWidth() + margin + margin + 10;
         this.searchButton.setBounds(viewWidth + 0 - buttonWidth - margin,
             buttonTop + gap,
             buttonWidth,
             fontHeight + 10);
         this.items[4] = this.searchButton;
         this.searchButton.press();
      } else if (this.mode == 9) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Layers".toCharArray());
         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         MenuItem[] entries = new MenuItem[this.layerNames.length];
         for (int index = 0; index < this.layerNames.length; index++) {
            // layerNames comes from onListResponse, which copies it onto this instance before
            // init(). Mode 9 therefore needs it set first.
            entries[index] = new TruncatedText(this.layerNames[index].toCharArray());
         }

         this.list.setItems(entries);
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      } else if (this.mode == 10) {
         // The scroll box is built as one column: spacer, description, spacer, language choice,
         // spacer, button, spacer. That makes the language choice item 3 and the button item 5,
         // the indexes onItemSelected switches on. rowTop adds up each item's height.
         int rowHeight = this.canvas.getRowHeight();
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         banner.setText("Wikipedia".toCharArray());
         this.items[1] = banner;
         int boxTop = viewTop + banner.height;
         int boxHeight = viewHeight - banner.height;
         this.wikiList = null;
         this.wikiList = new ScrollBox(this.canvas, this.app);
         this.wikiList.setListener(this);
         this.wikiList.setBounds(0, boxTop, viewWidth, boxHeight);
         this.items[2] = this.wikiList;
         this.wikiList.selectItem(this.focus);
         Spacer topSpacer;
         (topSpacer = new Spacer(this.canvas)).setBounds(0, 0, viewWidth, rowHeight);
         this.wikiList.addItem(topSpacer);
         int rowTop = 0 + topSpacer.height;
         TextItem description;
         (description = new TextItem(this.canvas)).setText("Search for nearby Wikipedia articles.".toCharArray());
         // The text height comes from measuring at the full page width, so long text pushes every
         // row below it down.
         description.setBounds(0, rowTop, viewWidth, description.measureHeight(viewWidth));
         this.wikiList.addItem(description);
         rowTop += description.height;
         Spacer textSpacer;
         (textSpacer = new Spacer(this.canvas)).setBounds(0, rowTop, viewWidth, rowHeight);
         this.wikiList.addItem(textSpacer);
         rowTop += textSpacer.height;
         this.languageChoice = null;
         this.languageChoice = new ListItem(this.canvas, this.app);
         // The language row is inset by a margin on both sides and is two font lines plus 10 high.
         this.languageChoice.setBounds(margin,
             rowTop,
             viewWidth - margin - margin,
             (fontHeight << 1) + 10);
         this.languageChoice.setText("Language:".toCharArray());
         this.languageItems = null;
         // The order of these nine entries must match the language-code switch in sendRequest,
         // which maps index 1 to 8 to codes and anything else to "en".
         this.languageItems = new MenuItem[9];
         this.languageItems[0] = new TruncatedText("English".toCharArray());
         this.languageItems[1] = new TruncatedText("Dutch".toCharArray());
         this.languageItems[2] = new TruncatedText("French".toCharArray());
         this.languageItems[3] = new TruncatedText("German".toCharArray());
         this.languageItems[4] = new TruncatedText("Polish".toCharArray());
         this.languageItems[5] = new TruncatedText("Italian".toCharArray());
         this.languageItems[6] = new TruncatedText("Portuguese".toCharArray());
         this.languageItems[7] = new TruncatedText("Spanish".toCharArray());
         this.languageItems[8] = new TruncatedText("Danish".toCharArray());
         this.languageChoice.setRenderers(this.languageItems);
         this.languageChoice.setIndex(this.languageIndex);
         this.wikiList.addItem(this.languageChoice);
         rowTop += this.languageChoice.height;
         Spacer languageSpacer;
         (languageSpacer = new Spacer(this.canvas)).setBounds(0, rowTop, viewWidth, rowHeight);
         this.wikiList.addItem(languageSpacer);
         rowTop += languageSpacer.height;
         this.searchButton = null;
         this.searchButton = new ButtonWidget(this.canvas);
         char[] label = "Search".toCharArray();
         this.searchButton.setLabel(label);
         int buttonWidth = this.searchButton.getLabelWidth() + margin + margin + 10;
         this.searchButton.setBounds(viewWidth + 0 - buttonWidth - margin,
             rowTop,
             buttonWidth,
             fontHeight + 10);
         this.wikiList.addItem(this.searchButton);
         rowTop += this.searchButton.height;
         Spacer bottomSpacer;
         (bottomSpacer = new Spacer(this.canvas)).setBounds(0, rowTop, viewWidth, rowHeight);
         this.wikiList.addItem(bottomSpacer);
         // Selecting item 5 puts focus on the search button, so the page opens with the search key
         // ready. layout() runs after all items are added.
         this.wikiList.selectItem(5);
         this.wikiList.layout();
      } else if (this.mode == 11) {
         TileCache cache = this.app.getMapScreen().getTileCache();
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, viewTop, viewWidth, gap + lineHeight + gap + 2);
         if (cache.overlayItems.length > 1) {
            banner.setText("Results".toCharArray());
         } else {
            banner.setText("Result".toCharArray());
         }

         this.items[1] = banner;
         int listTop = viewTop + banner.height;
         int listHeight = viewHeight - banner.height;
         this.list = null;
         this.list = new ListWidget(this.app, this.canvas);
         this.list.setListener(this);
         this.list.setBounds(0, listTop, viewWidth, listHeight);
         MapScreen mapScreen = this.app.getMapScreen();
         int count;
         int[] distances = new int[count = cache.overlayItems.length];
         this.places = null;
         this.places = new PoiItem[count];
         int mapX = mapScreen.getMapXCoord();
         int mapY = mapScreen.getMapYCoord();
         int sorted = 0;
         for (int index = 0; index < count; index++) {
            PoiItem place;
            int distance = GeoUtil.distance((place = cache.overlayItems[index]).lat, place.lon, mapX, mapY);
            boolean inserted = false;
            for (int slot = 0; slot < sorted; slot++) {
               if (distance < distances[slot]) {
                  System.arraycopy(this.places, slot, this.places, slot + 1, sorted - slot);
                  System.arraycopy(distances, slot, distances, slot + 1, sorted - slot);
                  this.places[slot] = place;
                  distances[slot] = distance;
                  sorted++;
                  inserted = true;
                  break;
               }
            }

            if (!inserted) {
               this.places[sorted] = place;
               distances[sorted++] = distance;
            }
         }

         MenuItem[] entries;
         if (this.moreIndex >= 0) {
            entries = new MenuItem[count + 1];
         } else {
            entries = new MenuItem[count];
         }

         for (int index = 0; index < count; index++) {
            PoiItem place;
            char[] name;
            if ((place = this.places[index]).name.length == 0) {
               name = "No name".toCharArray();
            } else {
               name = place.name;
            }

            // Places shown here come from onItemResponse, the only handler that reads a
            // description. The description is the first text of each row and the name the second.
            entries[index] = new LabelPair(place.description, name);
         }

         if (this.moreIndex >= 0) {
            entries[count] = new TruncatedText("More".toCharArray());
         }

         this.list.setItems(entries);
         this.list.setSelectedIndex(this.focus);
         this.items[2] = this.list;
      }
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Pushes one value, one frame and one jump onto the soft-key stack. hide() pops exactly one of
    * each, so every branch must push all three. The numbers used match the command codes that
    * onCommand handles for the mode: 2 selects, 3 goes back, 17 searches, 110 returns a page,
    * 156 shows results on the map.
    */
   public final void show() {
      ScriptStack softKeys = this.app.getScriptStack();
      // Modes 2, 7, 8 and 10 have a single action, so they share one set: value 0, frame 17
      // (search) and jump 3 (back).
      if (this.mode != 2 && this.mode != 7 && this.mode != 8 && this.mode != 10) {
         if (this.mode == 1 || this.mode == 3 || this.mode == 9) {
            softKeys.pushValue(0);
            softKeys.pushFrame(2);
            softKeys.pushJump(3);
         } else if (this.mode == 4) {
            softKeys.pushValue(17);
            softKeys.pushFrame(0);
            softKeys.pushJump(110);
            // Mode 4 pushes placeholder frame 0. onSelectionChanged(0) at once replaces it with 50
            // or 76 to match whether the selected row is checked.
            this.onSelectionChanged(0);
         } else if (this.mode == 5 || this.mode == 11) {
            softKeys.pushValue(155);
            softKeys.pushFrame(2);
            softKeys.pushJump(156);
            softKeys.render();
         } else if (this.mode == 6) {
            softKeys.pushValue(110);
            softKeys.pushFrame(2);
            softKeys.pushJump(156);
            softKeys.render();
         }
      } else {
         softKeys.pushValue(0);
         softKeys.pushFrame(17);
         softKeys.pushJump(3);
      }

      softKeys.render();
      // The soft keys are rendered before the page is drawn, and region 1 is flushed after both
      // are done.
      this.drawScreen();
      this.canvas.flushRegion(1);
   }

   /**
    * Pops exactly one value, frame and jump. onSelectionChanged, onItemSelected and commands 50
    * and 76 only swap entries one for one, so the stack stays balanced with what show() pushed.
    */
   public final void hide() {
      ScriptStack softKeys;
      (softKeys = this.app.getScriptStack()).popValue();
      softKeys.popFrame();
      softKeys.popJump();
   }

   /**
    * Activating a row behaves like pressing the centre soft key, so taps and key presses share one
    * command path.
    */
   public final void onItemActivated(int index) {
      this.app.pressCenterSoftKey();
   }

   /**
    * Only the subcategory page reacts. Frame 76 unchecks and frame 50 checks the row in onCommand,
    * so the key always offers the opposite of the row's current state.
    */
   public final void onSelectionChanged(int index) {
      if (this.mode == 4) {
         ScriptStack softKeys = this.app.getScriptStack();
         // The cast holds only because every mode 4 row is a RadioRenderer, "All" included.
         RadioRenderer selected = (RadioRenderer) this.list.getSelectedItem();
         softKeys.popFrame();
         if (selected.crossed) {
            softKeys.pushFrame(76);
         } else {
            softKeys.pushFrame(50);
         }

         softKeys.render();
      }
   }

   public final void onItemAction(int first, int second, int third, int type) {
      // Only item actions of type 2 act, as a centre key press. All other types are ignored.
      if (type == 2) {
         this.app.pressCenterSoftKey();
      }
   }

   /**
    * Called by the mode 10 scroll box. Focus on item 3, the language choice, offers select (2),
    * which opens the picker. Focus on item 5, the button, offers search (17). Other items leave
    * the keys as they are.
    */
   public final void onItemSelected(int focus) {
      this.focus = focus;
      ScriptStack softKeys = this.app.getScriptStack();
      if (this.focus == 3) {
         softKeys.popValue();
         softKeys.pushValue(0);
         softKeys.popFrame();
         softKeys.pushFrame(2);
         softKeys.render();
      } else if (this.focus == 5) {
         softKeys.popValue();
         softKeys.pushValue(0);
         softKeys.popFrame();
         softKeys.pushFrame(17);
         softKeys.render();
      }
   }

   /**
    * Keys go to whichever widget this page built. A null list or scroll box is skipped.
    */
   public final void onKeyPressed(int keyCode) {
      if (this.list != null) {
         this.list.keyPressed(keyCode);
      }

      if (this.wikiList != null) {
         this.wikiList.handleKey(keyCode);
      }

   }

   /**
    * Only the list keeps key-repeat state that needs resetting when a key is released.
    */
   public final void onKeyReleased(int keyCode) {
      if (this.list != null) {
         this.list.resetKeyCycle();
      }

   }

   public final void onKeyHeld(int keyCode) {
      if (this.list != null) {
         this.list.handleKeyActions(keyCode);
      }

      if (this.wikiList != null) {
         this.wikiList.handleKeys(keyCode);
      }

   }

   public final void onPointerPressed(int x, int y) {
      if (this.list != null) {
         this.list.pointerPressed(x, y);
      }

      if (this.wikiList != null) {
         this.wikiList.pressAt(x, y);
      }

   }

   public final void onPointerDragged(int x, int y) {
      if (this.list != null) {
         this.list.pointerDragged(x, y);
      }

      if (this.wikiList != null) {
         this.wikiList.dragTo(x, y);
      }

   }

   /**
    * On the info pages the button is not inside a list, so a release is hit-tested against its
    * bounds, edges included. Any release inside acts as the centre key, and a release outside does
    * nothing there.
    */
   public final void onPointerReleased(int x, int y) {
      if (this.mode == 2 || this.mode == 7 || this.mode == 8) {
         if (x >= this.searchButton.x && x <= this.searchButton.x + this.searchButton.width &&
             y >= this.searchButton.y && y <= this.searchButton.y + this.searchButton.height) {
            this.app.pressCenterSoftKey();
         }
      } else if (this.list != null) {
         this.list.pointerReleased(x);
      }

      if (this.wikiList != null) {
         this.wikiList.release(x, y);
      }

   }

   /**
    * Code 2 is select, and its meaning depends on mode. Each move to another page builds a new
    * screen and swaps it in. The fields the next page needs must be copied before its init().
    */
   public final void onCommand(int command) {
      switch (command) {
         case 2: {
            if (this.mode == 2) {
               // On the explore page, select does the same as search: it asks for the area's
               // categories.
               this.requestCategories();
            } else if (this.mode == 3) {
               this.app.getMapScreen().getTileCache();
               NearbyScreen next;
               (next = new NearbyScreen(this.app, this.canvas,
                   this.previousScreen)).setMode(4);
               // The next page reads categoryIndex to pick its group from Config.categoryGroups.
               // It must be set before next.init().
               next.categoryIndex = this.list.getSelectedIndex();
               next.focus = 0;
               next.init();
               this.app.replaceScreen(next);
            } else if (this.mode == 4) {
               this.requestPointsOfInterest();
            } else if (this.mode == 5 || this.mode == 11) {
               // The "More" row asks for the next page of 100. page is set before the request from
               // the row's index, which follows the 100 places of every page loaded, so a failed
               // request asks again for the same page; the response handlers use it to append.
               if (this.list.getSelectedIndex() == this.moreIndex) {
                  this.page = this.moreIndex / 100;
                  this.requestMorePointsOfInterest();
                  return;
               }

               NearbyScreen next;
               (next = new NearbyScreen(this.app,
                   this.canvas,
                   this.previousScreen)).setMode(6);
               // The chosen row's index refers to this instance's distance-sorted places. The
               // array reference is passed on so the options page can look the place up.
               next.resultKind = this.resultKind;
               next.places = this.places;
               next.selectedPlace = this.list.getSelectedIndex();
               next.page = this.page;
               next.moreIndex = this.moreIndex;
               next.centerX = this.centerX;
               next.centerY = this.centerY;
               next.radius = this.radius;
               next.init();
               this.app.replaceScreen(next);
            } else if (this.mode == 6) {
               switch (this.list.getSelectedIndex()) {
                  case 0: {
                     // Show-on-map hands the selection, moreIndex and page to the controller's
                     // pending fields. pendingAction is 4 for item results (resultKind 3) and 2
                     // otherwise. It then closes this screen and centres the map on the place.
                     this.app.selectedIndex = this.selectedPlace;
                     this.app.pendingStart = this.moreIndex;
                     this.app.pendingEnd = this.page;
                     if (this.resultKind == 3) {
                        this.app.pendingAction = 4;
                     } else {
                        this.app.pendingAction = 2;
                     }

                     PoiItem place = this.places[this.selectedPlace];
                     this.app.popScreen();
                     this.app.getMapScreen().jumpTo(place.lat, place.lon);
                     break;
                  }
                  case 1: {
                     PoiEditor editor = new PoiEditor(this.app, this.canvas);
                     PoiItem place;
                     // Categories 200 and 201 open the editor in modes 9 and 10 with pendingLoad
                     // set. Every other category opens mode 1.
                     if ((place = this.places[this.selectedPlace]).category == 200) {
                        editor.mode = 9;
                        editor.pendingLoad = true;
                     } else if (place.category == 201) {
                        editor.mode = 10;
                        editor.pendingLoad = true;
                     } else {
                        editor.mode = 1;
                     }

                     editor.target = place;
                     editor.tagIndex = this.selectedPlace;
                     // The search centre and radius recorded by sendRequest go into the editor
                     // fields named nodeLat, nodeLon and nodeId.
                     editor.nodeLat = this.centerX;
                     editor.nodeLon = this.centerY;
                     editor.nodeId = this.radius;
                     editor.init();
                     this.app.pushScreen(editor);
                     break;
                  }
                  default:
                     break;
               }
            } else if (this.mode == 1) {
               // The rows depend on viewIndex as built in init(). Index 2 is "Interactive places"
               // only when viewIndex is 1. Without it, index 2 is "More layers", so "More layers"
               // always leads to showPremiumOnly.
               switch (this.list.getSelectedIndex()) {
                  case 0: {
                     NearbyScreen next;
                     (next = new NearbyScreen(this.app,
                         this.canvas,
                         this.previousScreen)).mode = 2;
                     next.init();
                     this.app.replaceScreen(next);
                     break;
                  }
                  case 1: {
                     NearbyScreen next;
                     (next = new NearbyScreen(this.app,
                         this.canvas,
                         this.previousScreen)).mode = 7;
                     next.init();
                     this.app.replaceScreen(next);
                     break;
                  }
                  case 2:
                     if (this.app.viewIndex == 1) {
                        PlaceScreen placeScreen;
                        (placeScreen = new PlaceScreen(this.app,
                            this.canvas,
                            this.previousScreen)).mode = 1;
                        // The pending fields are set first and then copied into the new place
                        // screen. loadOnShow is set after init(), just before the swap.
                        this.app.selectedItem = 1;
                        this.app.pendingStart = -1;
                        this.app.pendingEnd = 0;
                        this.app.pendingLevel = 0;
                        this.app.pendingFlags = 0;
                        this.app.pendingMode = 1;
                        placeScreen.returnIndex = this.app.selectedIndex;
                        placeScreen.selectedIndex = this.app.selectedItem;
                        placeScreen.moreIndex = this.app.pendingStart;
                        placeScreen.page = this.app.pendingEnd;
                        placeScreen.previousIndex = this.app.pendingLevel;
                        placeScreen.addPlaceIndex = this.app.pendingFlags;
                        placeScreen.refreshIndex = this.app.pendingMode;
                        placeScreen.init();
                        placeScreen.loadOnShow = true;
                        this.app.replaceScreen(placeScreen);
                     } else {
                        this.app.showPremiumOnly();
                     }
                     break;
                  case 3:
                     this.app.showPremiumOnly();
                     break;
                  default:
                     break;
               }
            } else if (this.mode == 9) {
               TruncatedText selected = (TruncatedText) this.list.getSelectedItem();
               String label;
               // The layer is chosen by its label text. "Wikipedia" opens the language page, and
               // any other name asks the server for that layer's content.
               if ((label = String.valueOf(selected.text)).equals("Wikipedia")) {
                  NearbyScreen next;
                  (next = new NearbyScreen(this.app, this.canvas,
                      this.previousScreen)).setMode(10);
                  next.centerX = this.centerX;
                  next.centerY = this.centerY;
                  next.radius = this.radius;
                  next.init();
                  this.app.replaceScreen(next);
               } else {
                  this.requestLayerContent();
               }
            } else if (this.mode == 10) {
               // One picker is kept and reused until setLanguage clears it. Its items and
               // selection are set again before each init().
               if (this.languagePicker == null) {
                  this.languagePicker = new OptionsScreen(this.app, this.canvas);
               }

               this.languagePicker.setItems(this.languageItems);
               this.languagePicker.setSelection(this.languageIndex);
               this.languagePicker.init();
               this.app.pushScreen(this.languagePicker);
            }
            break;
         }
         case 3:
            this.app.popScreen();
            break;
         case 17:
            if (this.mode == 2) {
               this.requestCategories();
            } else if (this.mode == 7) {
               // The empty checked set makes sendPoiRequest write a category count of 0. The
               // stored-file path does not read it at all.
               TileCache cache;
               (cache = this.app.getMapScreen().getTileCache()).placeVisible = null;
               cache.placeVisible = new boolean[0];
               AdPlayer progress;
               (progress = this.app.getAdPlayer()).setLabel("Info".toCharArray());
               progress.setHint("<s2><p>Getting nearby point-of-interest...</p><s2>".toCharArray());
               progress.startSession();
               this.app.abortAndNotify(this);
            } else if (this.mode == 4) {
               this.requestPointsOfInterest();
            } else if (this.mode == 8) {
               this.requestList();
            } else if (this.mode == 10) {
               this.requestList();
            }
            break;
         case 50: {
            // With "All" selected, every row is checked, "All" included, and each row's id is
            // marked in placeVisible. Otherwise only the selected row changes. Both need the mode
            // 4 list and the placeVisible array made by its init().
            if (this.list.getSelectedIndex() == 0) {
               TileCache cache = this.app.getMapScreen().getTileCache();
               int itemCount = this.list.getItemCount();

               for (int index = 0; index < itemCount; ++index) {
                  RadioRenderer item;
                  (item = (RadioRenderer) this.list.getItem(index)).crossed = true;
                  cache.placeVisible[item.level & 255] = true;
               }
            } else {
               RadioRenderer selected;
               (selected = (RadioRenderer) this.list.getSelectedItem()).crossed = true;
               TileCache cache;
               (cache = this.app.getMapScreen().getTileCache()).placeVisible[selected.level & 255] = true;
            }

            ScriptStack softKeys;
            (softKeys = this.app.getScriptStack()).popFrame();
            softKeys.pushFrame(76);
            softKeys.render();
            this.drawScreen();
            this.canvas.flushRegion(1);
            break;
         }
         case 63:
            this.app.handleCommand(command);
            break;
         case 76: {
            // Mirror of command 50. Unchecking one row leaves the other rows, and "All", as they
            // were.
            if (this.list.getSelectedIndex() == 0) {
               TileCache cache = this.app.getMapScreen().getTileCache();
               int itemCount = this.list.getItemCount();

               for (int index = 0; index < itemCount; ++index) {
                  RadioRenderer item;
                  (item = (RadioRenderer) this.list.getItem(index)).crossed = false;
                  cache.placeVisible[item.level & 255] = false;
               }
            } else {
               RadioRenderer selected;
               (selected = (RadioRenderer) this.list.getSelectedItem()).crossed = false;
               TileCache cache;
               (cache = this.app.getMapScreen().getTileCache()).placeVisible[selected.level & 255] = false;
            }

            ScriptStack softKeys;
            (softKeys = this.app.getScriptStack()).popFrame();
            softKeys.pushFrame(50);
            softKeys.render();
            this.drawScreen();
            this.canvas.flushRegion(1);
            break;
         }
         case 106: {
            MessageScreen alert;
            (alert = this.app.getMessageScreen()).autoHeight = true;
            alert.setTitle("Details".toCharArray());
            // The selected list index is used directly as an index into places, which lines up
            // because the result list rows are built in places order. A null name or description
            // shows as empty text.
            PoiItem place = this.places[this.list.getSelectedIndex()];
            String name = "";
            if (place.name != null) {
               name = String.valueOf(place.name);
            }

            String description = "";
            if (place.description != null) {
               description = String.valueOf(place.description);
            }

            alert.setBody(new StringBuffer().append("<s2><p>").append(name).append("</p><br>").append("<p>")
                .append(description).append("</p><s2>").toString().toCharArray());
            alert.init();
            this.app.pushScreen(alert);
            break;
         }
         case 110:
            if (this.mode == 4) {
               NearbyScreen next;
               (next = new NearbyScreen(this.app,
                   this.canvas,
                   this.previousScreen)).setMode(3);
               // Back from the subcategory page rebuilds the categories page. It reads
               // cache.placeIds, which is still there from the last categories reply.
               next.focus = this.focus;
               next.init();
               this.app.replaceScreen(next);
            } else if (this.mode == 6) {
               NearbyScreen next;
               (next = new NearbyScreen(this.app,
                   this.canvas,
                   this.previousScreen)).setMode(this.resultKind == 3 ? 11 : 5);
               // Going back to the result list restores the chosen place as the selection. The new
               // result list instance sorts overlayItems again, in the same order as before.
               next.focus = this.selectedPlace;
               next.resultKind = this.resultKind;
               next.page = this.page;
               next.moreIndex = this.moreIndex;
               next.centerX = this.centerX;
               next.centerY = this.centerY;
               next.radius = this.radius;
               next.init();
               this.app.replaceScreen(next);
            }
            break;
         case 156:
            // Like show-on-map on the options page, but the index comes from the result list, the
            // action follows mode 11 versus 5, and the map is not moved here.
            this.app.selectedIndex = this.list.getSelectedIndex();
            this.app.pendingStart = this.moreIndex;
            this.app.pendingEnd = this.page;
            if (this.mode == 11) {
               this.app.pendingAction = 4;
            } else {
               this.app.pendingAction = 2;
            }

            this.app.popScreen();
            break;
         default:
            // Commands this page does not handle go to the controller.
            this.app.handleCommand(command);
      }

   }

   /**
    * Paints every built widget in slot order, so the background and banner are under later
    * widgets. Null slots are skipped. The whole view is then copied out in one call.
    */
   private void drawScreen() {
      Graphics2 renderer;
      (renderer = this.canvas.getRenderer()).setBounds(0, 0,
          this.canvas.getViewWidth() - 1,
          this.canvas.getViewHeight() - 1);

      for (int index = 0; index < this.items.length; ++index) {
         if (this.items[index] != null) {
            this.items[index].paint();
         }
      }

      this.canvas.drawBuffer(0,
          0,
          this.canvas.getViewWidth(),
          this.canvas.getViewHeight());
   }

   /**
    * Read the scroll offsets and the list selection before init(), since init replaces those
    * widgets. Put them back afterwards so a rebuild does not jump to the top.
    */
   public final void invalidate(boolean rebuild) {
      if (rebuild) {
         int wikiOffset = 0;
         if (this.wikiList != null) {
            wikiOffset = this.wikiList.getScrollOffset();
         }

         // Reading the selection into focus lets init() restore it through setSelectedIndex. The
         // scroll offsets need explicit saving because init() does not take them.
         if (this.list != null) {
            this.focus = this.list.getSelectedIndex();
         }

         int infoOffset = 0;
         if (this.infoPanel != null) {
            infoOffset = this.infoPanel.getScrollOffset();
         }

         this.init();
         if (this.wikiList != null) {
            this.wikiList.setScrollOffset(wikiOffset);
         }

         if (this.infoPanel != null) {
            this.infoPanel.setScrollOffset(infoOffset);
         }
      }

      // With rebuild false the existing widgets are only repainted.
      this.drawScreen();
   }

   /**
    * The request methods only start a progress session and register this screen for data.
    * onRefresh is expected to run when the session is ready, and it sends what mode asks for.
    */
   private void requestCategories() {
      AdPlayer progress;
      (progress =
          this.app.getAdPlayer()).setLabel("Info".toCharArray());
      progress.setHint("<s2><p>Getting categories...</p><s2>".toCharArray());
      progress.startSession();
      this.app.abortAndNotify(this);
   }

   private void requestList() {
      AdPlayer progress;
      (progress =
          this.app.getAdPlayer()).setLabel("Info".toCharArray());
      progress.setHint("<s2><p>Getting list...</p><s2>".toCharArray());
      progress.startSession();
      this.app.abortAndNotify(this);
   }

   private void requestPointsOfInterest() {
      // Counts the checked subcategories from the mode 4 page. With none checked, a message is
      // shown and no session starts, so nothing is sent.
      boolean[] visible = this.app.getMapScreen().getTileCache().placeVisible;
      int selectedCount = 0;

      for (int index = 0; index < visible.length; ++index) {
         if (visible[index]) {
            ++selectedCount;
         }
      }

      if (selectedCount == 0) {
         MessageScreen alert;
         (alert = this.app.getMessageScreen()).autoHeight = true;
         alert.setTitle("Info".toCharArray());
         alert.setBody("<s2><p>No categories selected!</p><s2>".toCharArray());
         alert.init();
         this.app.pushScreen(alert);
         return;
      }

      AdPlayer progress;
      (progress = this.app.getAdPlayer()).setLabel("Info".toCharArray());
      progress.setHint("<s2><p>Getting nearby point-of-interest...</p><s2>".toCharArray());
      progress.startSession();
      this.app.abortAndNotify(this);
   }

   private void requestMorePointsOfInterest() {
      AdPlayer progress;
      (progress =
          this.app.getAdPlayer()).setLabel("Info".toCharArray());
      progress.setHint("<s2><p>Getting more nearby point-of-interest...</p><s2>".toCharArray());
      progress.startSession();
      this.app.abortAndNotify(this);
   }

   private void requestLayerContent() {
      AdPlayer progress;
      (progress =
          this.app.getAdPlayer()).setLabel("Info".toCharArray());
      progress.setHint("<s2><p>Getting nearby layer content...</p><s2>".toCharArray());
      progress.startSession();
      this.app.abortAndNotify(this);
   }

   public final void onRefresh() {
      // Each fresh send starts with no retries used. onSelectIndex counts from here.
      this.retryCount = 0;
      this.sendRequest();
   }

   /**
    * Picks the request by mode: 2 asks for categories, 8 for the layer list, 9 and 11 for layer
    * content, 10 for Wikipedia results. 4, 5 and 7 go to sendPoiRequest or, with Config.poiLoaded,
    * to the stored place files. Any exception while building a request is reported as error 600.
    */
   private void sendRequest() {
      if (this.mode == 2) {
         try {
            this.app.outBuffer.reset();
            DataOutputStream out;
            (out = this.app.outStream).writeByte(27);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(26);
            out.writeInt(Clock.getClientId());
            out.writeInt(this.app.getMapScreen().getMapXCoord());
            // The Y coordinate is sent negated, as in every request here. centerY stores the
            // negated value wherever it is recorded.
            out.writeInt(-this.app.getMapScreen().getMapYCoord());
            out.writeInt(2500);
            out.flush();
            this.app.sendRequest(this,
                this.app.outBuffer.toByteArray(),
                "http://geo.example/GeoServer/GeoServlet");
         } catch (Exception e) {
            this.app.reportError(600,
                "Client application error.",
                "MSG: 600");
         }
      } else if (this.mode != 4 && this.mode != 7 && this.mode != 5) {
         if (this.mode == 8) {
            try {
               this.app.outBuffer.reset();
               DataOutputStream out;
               (out = this.app.outStream).writeByte(61);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(26);
               out.writeInt(Clock.getClientId());
               out.flush();
               this.app.sendRequest(this,
                   this.app.outBuffer.toByteArray(),
                   "http://geo.example/GeoServer/GeoServlet");
            } catch (Exception e) {
               this.app.reportError(600,
                   "Client application error.",
                   "MSG: 600");
            }
         } else if (this.mode == 9 || this.mode == 11) {
            try {
               this.app.outBuffer.reset();
               DataOutputStream out;
               (out = this.app.outStream).writeByte(63);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(26);
               out.writeInt(Clock.getClientId());
               // centerX, centerY and radius are recorded as sent so that later pages and the
               // editor receive the same values.
               this.centerX = this.app.getMapScreen().getMapXCoord();
               out.writeInt(this.centerX);
               this.centerY = -this.app.getMapScreen().getMapYCoord();
               out.writeInt(this.centerY);
               this.radius = 2500;
               out.writeInt(this.radius);
               // page asks for a block of 100 results. It is 0 for a first search and set from
               // moreIndex when "More" is chosen.
               out.writeByte(this.page);
               out.flush();
               this.app.sendRequest(this,
                   this.app.outBuffer.toByteArray(),
                   "http://geo.example/GeoServer/GeoServlet");
            } catch (Exception e) {
               this.app.reportError(600,
                   "Client application error.",
                   "MSG: 600");
            }
         } else if (this.mode == 10) {
            try {
               this.app.outBuffer.reset();
               DataOutputStream out;
               (out = this.app.outStream).writeByte(62);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(26);
               out.writeInt(Clock.getClientId());
               this.centerX = this.app.getMapScreen().getMapXCoord();
               out.writeInt(this.centerX);
               this.centerY = -this.app.getMapScreen().getMapYCoord();
               out.writeInt(this.centerY);
               this.radius = 2500;
               out.writeInt(this.radius);
               out.writeByte(this.page);
               this.languageItems[0] = new TruncatedText("English".toCharArray());
               this.languageItems[1] = new TruncatedText("Dutch".toCharArray());
               this.languageItems[2] = new TruncatedText("French".toCharArray());
               this.languageItems[3] = new TruncatedText("German".toCharArray());
               this.languageItems[4] = new TruncatedText("Polish".toCharArray());
               this.languageItems[5] = new TruncatedText("Italian".toCharArray());
               this.languageItems[6] = new TruncatedText("Portuguese".toCharArray());
               this.languageItems[7] = new TruncatedText("Spanish".toCharArray());
               this.languageItems[8] = new TruncatedText("Danish".toCharArray());
               // The code order matches the languageItems list: index 1 is Dutch and "nl", through
               // index 8, Danish and "da". Index 0 and any other value send "en".
               switch (this.languageIndex) {
                  case 1:
                     out.writeUTF("nl");
                     break;
                  case 2:
                     out.writeUTF("fr");
                     break;
                  case 3:
                     out.writeUTF("de");
                     break;
                  case 4:
                     out.writeUTF("pl");
                     break;
                  case 5:
                     out.writeUTF("it");
                     break;
                  case 6:
                     out.writeUTF("pt");
                     break;
                  case 7:
                     out.writeUTF("es");
                     break;
                  case 8:
                     out.writeUTF("da");
                     break;
                  default:
                     out.writeUTF("en");
               }

               out.flush();
               this.app.sendRequest(this,
                   this.app.outBuffer.toByteArray(),
                   "http://geo.example/GeoServer/GeoServlet");
            } catch (Exception e) {
               this.app.reportError(600,
                   "Client application error.",
                   "MSG: 600");
            }
         }
      } else if (!Config.poiLoaded) {
         this.sendPoiRequest();
      } else {
         try {
            short[] ids = new short[1000];
            short[] distances = new short[1000];
            int mapX = this.app.getMapScreen().getMapXCoord();
            int mapY = this.app.getMapScreen().getMapYCoord();
            int found = 0;

            // Collect the cached places closer than 2500 to the map center, nearest first.
            for (short fileIndex = 0; fileIndex < 1000; ++fileIndex) {
               FileConnection connection = null;
               DataInputStream stream = null;

               try {
                  if ((connection = (FileConnection) Connector.open(
                      new StringBuffer().append(Config.storageRoot).append("meta/poi/")
                          .append(fileIndex).append(".poi").toString(),
                      1)).exists()) {
                     int x = (stream = connection.openDataInputStream()).readInt();
                     int y = stream.readInt();
                     int dx = mapX - x;
                     int dy = mapY - y;
                     short distance;
                     // The straight-line distance is capped to the short range. Only places closer than 2500
                     // are kept. They are kept sorted by distance with an insertion step, so equal
                     // distances keep file order.
                     if ((distance = (short) Math.min((int) Math.sqrt((double) dx * dx + (double) dy * dy), Short.MAX_VALUE)) < 2500) {
                        int placed = found;
                        ++found;
                        if (placed != 0) {
                           int slot = 0;
                           while (true) {
                              if (slot < placed) {
                                 if (distance >= distances[slot]) {
                                    ++slot;
                                    continue;
                                 }

                                 System.arraycopy(ids, slot, ids, slot + 1, placed - slot);
                                 System.arraycopy(distances, slot, distances, slot + 1, placed - slot);
                                 ids[slot] = fileIndex;
                                 distances[slot] = distance;
                              }

                              if (slot == placed) {
                                 ids[slot] = fileIndex;
                                 distances[slot] = distance;
                              }
                              break;
                           }
                        } else {
                           ids[0] = fileIndex;
                           distances[0] = distance;
                        }
                     }
                  }
               } catch (Exception e) {
                  this.app.reportError(600,
                      "Client application error.",
                      "MSG: 600");
               } finally {
                  try {
                     if (stream != null) {
                        stream.close();
                     }

                     if (connection != null) {
                        connection.close();
                     }
                  } catch (Exception e) {
                  }
               }
            }

            if (found > 0) {
               // Only the first 255 entries are read. Since ids are sorted by distance, these are
               // the 255 nearest.
               if (found > 255) {
                  found = 255;
               }

               TileCache cache = this.app.getMapScreen().getTileCache();
               PoiItem[] sorted = new PoiItem[found];
               this.app.clearPendingAction();
               this.app.requestRefresh(true);
               // Stored results come in one batch, so there is no "More" row.
               this.moreIndex = -1;

               // Read the selected places and order them by category.
               for (int index = 0; index < found; ++index) {
                  FileConnection connection = null;
                  DataInputStream stream = null;

                  try {
                     if ((connection = (FileConnection) Connector.open(new StringBuffer().append(
                         Config.storageRoot).append("meta/poi/").append(ids[index]).append(".poi").toString(),
                         1)).exists()) {
                        stream = connection.openDataInputStream();
                        PoiItem place;
                        (place = new PoiItem()).lat = stream.readInt();
                        place.lon = stream.readInt();
                        place.category = stream.readByte() & 255;
                        place.name = stream.readUTF().toCharArray();
                        place.id = stream.readInt();
                        // The insertion uses >=, so places of equal category keep the distance
                        // order from the first pass. Two category-5 places stay nearest first.
                        if (index != 0) {
                           int category = place.category;
                           int slot = 0;
                           while (true) {
                              if (slot < index) {
                                 if (category >= sorted[slot].category) {
                                    ++slot;
                                    continue;
                                 }

                                 System.arraycopy(sorted, slot, sorted, slot + 1, index - slot);
                                 sorted[slot] = place;
                              }

                              if (slot == index) {
                                 sorted[slot] = place;
                              }
                              break;
                           }
                        } else {
                           sorted[0] = place;
                        }
                     }
                  } catch (Exception e) {
                     this.app.reportError(600,
                         "Client application error.",
                         "MSG: 600");
                  } finally {
                     try {
                        if (stream != null) {
                           stream.close();
                        }

                        if (connection != null) {
                           connection.close();
                        }
                     } catch (Exception e) {
                     }
                  }
               }

               cache.overlayItems = null;
               cache.overlayItems = sorted;
            }

            AdPlayer progress;
            (progress = this.app.getAdPlayer()).resetSession();
            NearbyScreen next;
            (next = new NearbyScreen(this.app,
                this.canvas,
                this.previousScreen)).mode = 5;
            // resultKind 1 marks stored or detail results, so show-on-map later uses pendingAction
            // 2.
            next.resultKind = 1;
            next.centerX = this.centerX;
            next.centerY = this.centerY;
            next.radius = this.radius;
            next.page = this.page;
            next.moreIndex = this.moreIndex;
            next.focus = 0;
            next.init();
            this.app.replaceTwoScreens(next);
         } catch (Exception e) {
            this.app.reportError(600,
                "Client application error.",
                "MSG: 600");
         }
      }
   }

   /**
    * On the first failure the request is started again through abortAndNotify. After that the
    * session is closed, code 501 leads to the offline-mode question, and any other code shows the
    * last error.
    */
   public final void onRefreshAt(int code) {
      this.app.removeTickListener(null);
      if (this.retryCount <= 0) {
         ++this.retryCount;
         this.app.abortAndNotify(this);
      } else {
         AdPlayer progress;
         (progress = this.app.getAdPlayer()).finishSession();
         if (code == 501) {
            this.app.askOfflineMode();
         } else {
            this.app.showLastError();
         }

         this.retryCount = 0;
      }
   }

   public final void onSelectIndex(int code) {
      this.app.removeSelectionListener(null);
      // The request is sent again directly while fewer than two retries are used, so it goes out
      // at most three times: retryCount 0 and then 1 resend, and at 2 it stops. Code 501 stops at
      // once and asks about offline mode.
      if (this.retryCount < 2 && code != 501) {
         ++this.retryCount;
         this.sendRequest();
      } else {
         AdPlayer progress;
         (progress = this.app.getAdPlayer()).finishSession();
         if (code == 501) {
            this.app.askOfflineMode();
         } else {
            this.app.showLastError();
         }

         this.retryCount = 0;
      }
   }

   public final void onSelect() {
   }

   /**
    * Cancelling closes the progress session and repaints this page, which is unchanged.
    */
   public final void onCancel() {
      this.app.removeSelectionListener(null);
      AdPlayer progress;
      (progress = this.app.getAdPlayer()).finishSession();
      this.drawScreen();
      this.canvas.flushRegion(1);
   }

   public final void onClose() {
      this.app.removeSelectionListener(null);
   }

   /**
    * The categories reply is one unsigned count byte followed by that many unsigned id bytes, so
    * it holds up to 255 ids. They replace cache.placeIds, which the new categories page counts
    * against the groups.
    */
   public final void onResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         stream = new DataInputStream(reader);
         TileCache cache = this.app.getMapScreen().getTileCache();
         int count = stream.readByte() & 255;
         cache.placeIds = null;
         cache.placeIds = new int[count];

         for (int index = 0; index < count; ++index) {
            cache.placeIds[index] = stream.readByte() & 255;
         }

         AdPlayer progress;
         (progress =
             this.app.getAdPlayer()).resetSession();
         NearbyScreen next;
         (next = new NearbyScreen(this.app,
             this.canvas,
             this.previousScreen)).mode = 3;
         next.init();
         this.app.replaceTwoScreens(next);
      } catch (Exception e) {
         this.app.reportError(600,
             "Client application error.",
             "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * The layer list reply is a count byte followed by that many modified-UTF strings. The names
    * are handed to the new layers page by reference.
    */
   public final void onListResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         int count = (stream = new DataInputStream(reader)).readByte() & 255;
         this.layerNames = null;
         this.layerNames = new String[count];

         for (int index = 0; index < count; ++index) {
            this.layerNames[index] = stream.readUTF();
         }

         AdPlayer progress;
         (progress =
             this.app.getAdPlayer()).resetSession();
         NearbyScreen next;
         (next = new NearbyScreen(this.app,
             this.canvas,
             this.previousScreen)).mode = 9;
         next.layerNames = this.layerNames;
         next.init();
         this.app.replaceTwoScreens(next);
      } catch (Exception e) {
         this.app.reportError(600,
             "Client application error.",
             "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * After the header and client id, writes the number of checked subcategories and then each
    * checked id as a byte, followed by the search centre, radius 2500 and the page byte.
    */
   private void sendPoiRequest() {
      try {
         this.app.outBuffer.reset();
         DataOutputStream out;
         (out = this.app.outStream).writeByte(29);
         out.writeByte(2);
         out.writeByte(2);
         out.writeByte(2);
         out.writeByte(26);
         out.writeInt(Clock.getClientId());
         boolean[] visible = this.app.getMapScreen().getTileCache().placeVisible;
         int selectedCount = 0;

         for (int index = 0; index < visible.length; ++index) {
            if (visible[index]) {
               ++selectedCount;
            }
         }

         out.writeByte(selectedCount);
         if (selectedCount > 0) {
            for (int index = 0; index < visible.length; ++index) {
               if (visible[index]) {
                  out.writeByte(index);
               }
            }
         }

         this.centerX = this.app.getMapScreen().getMapXCoord();
         out.writeInt(this.centerX);
         this.centerY = -this.app.getMapScreen().getMapYCoord();
         out.writeInt(this.centerY);
         this.radius = 2500;
         out.writeInt(this.radius);
         out.writeByte(this.page);
         out.flush();
         this.app.sendRequest(this,
             this.app.outBuffer.toByteArray(),
             "http://geo.example/GeoServer/GeoServlet");
      } catch (Exception e) {
         this.app.reportError(600,
             "Client application error.",
             "MSG: 600");
      }
   }

   /**
    * The reply is a count byte, then for each place two ints, a category byte, a UTF name and an
    * int id. Page 0 replaces overlayItems. A later page appends after the existing ones, which
    * works because each earlier page held exactly 100, so the old length equals 100 * page.
    */
   public final void onDetailResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         int count = (stream = new DataInputStream(reader)).readByte() & 255;
         TileCache cache = this.app.getMapScreen().getTileCache();
         PoiItem[] merged;
         if (this.page > 0) {
            merged = new PoiItem[cache.overlayItems.length + count];
            System.arraycopy(cache.overlayItems,
                0,
                merged,
                0,
                cache.overlayItems.length);
         } else {
            merged = new PoiItem[count];
         }

         this.app.clearPendingAction();
         if (count > 0) {
            this.app.requestRefresh(true);
         }

         int start;
         int end = (start = 100 * this.page) + count;
         // Exactly 100 places means another page may follow. moreIndex becomes the new list
         // length, where the "More" row goes: page 1 with 100 places gives start 100, end 200 and
         // moreIndex 200, while 37 places give -1.
         if (count == 100) {
            this.moreIndex = end;
         } else {
            this.moreIndex = -1;
         }

         for (int index = start; index < end; ++index) {
            PoiItem place;
            (place = new PoiItem()).lat = stream.readInt();
            place.lon = stream.readInt();
            place.category = stream.readByte() & 255;
            place.name = stream.readUTF().toCharArray();
            place.id = stream.readInt();
            // The insertion sort by category covers only the new block from start on. Earlier
            // pages keep their order, and equal categories keep reply order.
            if (index != start) {
               int category = place.category;
               int slot = start;
               while (true) {
                  if (slot < index) {
                     if (category >= merged[slot].category) {
                        ++slot;
                        continue;
                     }

                     System.arraycopy(merged, slot, merged, slot + 1, index - slot);
                     merged[slot] = place;
                  }

                  if (slot == index) {
                     merged[slot] = place;
                  }
                  break;
               }
            } else {
               merged[start] = place;
            }
         }

         cache.overlayItems = null;
         cache.overlayItems = merged;
         AdPlayer progress;
         (progress =
             this.app.getAdPlayer()).resetSession();
         NearbyScreen next;
         (next = new NearbyScreen(this.app,
             this.canvas,
             this.previousScreen)).mode = 5;
         next.resultKind = 1;
         next.centerX = this.centerX;
         next.centerY = this.centerY;
         next.radius = this.radius;
         next.page = this.page;
         next.moreIndex = this.moreIndex;
         next.focus = start;
         next.init();
         this.app.replaceTwoScreens(next);
      } catch (Exception e) {
         this.app.reportError(600, "Client application error.", "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Same layout and paging as onDetailResponse, except each place also carries a UTF description
    * after its name. The result opens in mode 11 with resultKind 3, which later selects
    * pendingAction 4.
    */
   public final void onItemResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         int count = (stream = new DataInputStream(reader)).readByte() & 255;
         TileCache cache = this.app.getMapScreen().getTileCache();
         PoiItem[] merged;
         if (this.page > 0) {
            merged = new PoiItem[cache.overlayItems.length + count];
            System.arraycopy(cache.overlayItems,
                0,
                merged,
                0,
                cache.overlayItems.length);
         } else {
            merged = new PoiItem[count];
         }

         this.app.clearPendingAction();
         if (count > 0) {
            this.app.requestRefresh(true);
         }

         int start;
         int end = (start = 100 * this.page) + count;
         if (count == 100) {
            this.moreIndex = end;
         } else {
            this.moreIndex = -1;
         }

         for (int index = start; index < end; ++index) {
            PoiItem place;
            (place = new PoiItem()).lat = stream.readInt();
            place.lon = stream.readInt();
            place.category = stream.readByte() & 255;
            place.name = stream.readUTF().toCharArray();
            place.description = stream.readUTF().toCharArray();
            place.id = stream.readInt();
            if (index != start) {
               int category = place.category;
               int slot = start;
               while (true) {
                  if (slot < index) {
                     if (category >= merged[slot].category) {
                        ++slot;
                        continue;
                     }

                     System.arraycopy(merged, slot, merged, slot + 1, index - slot);
                     merged[slot] = place;
                  }

                  if (slot == index) {
                     merged[slot] = place;
                  }
                  break;
               }
            } else {
               merged[start] = place;
            }
         }

         cache.overlayItems = null;
         cache.overlayItems = merged;
         AdPlayer progress;
         (progress =
             this.app.getAdPlayer()).resetSession();
         NearbyScreen next;
         (next = new NearbyScreen(this.app,
             this.canvas,
             this.previousScreen)).mode = 11;
         next.resultKind = 3;
         next.centerX = this.centerX;
         next.centerY = this.centerY;
         next.radius = this.radius;
         next.page = this.page;
         next.moreIndex = this.moreIndex;
         next.focus = start;
         next.init();
         this.app.replaceTwoScreens(next);
      } catch (Exception e) {
         e.printStackTrace();
         this.app.reportError(600, "Client application error.", "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Same reply layout and paging as onDetailResponse. The result opens in mode 5 with resultKind
    * 2.
    */
   public final void onStatusResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         int count = (stream = new DataInputStream(reader)).readByte() & 255;
         TileCache cache = this.app.getMapScreen().getTileCache();
         PoiItem[] merged;
         if (this.page > 0) {
            merged = new PoiItem[cache.overlayItems.length + count];
            System.arraycopy(cache.overlayItems,
                0,
                merged,
                0,
                cache.overlayItems.length);
         } else {
            merged = new PoiItem[count];
         }

         this.app.clearPendingAction();
         if (count > 0) {
            this.app.requestRefresh(true);
         }

         int start;
         int end = (start = 100 * this.page) + count;
         if (count == 100) {
            this.moreIndex = end;
         } else {
            this.moreIndex = -1;
         }

         for (int index = start; index < end; ++index) {
            PoiItem place;
            (place = new PoiItem()).lat = stream.readInt();
            place.lon = stream.readInt();
            place.category = stream.readByte() & 255;
            place.name = stream.readUTF().toCharArray();
            place.id = stream.readInt();
            if (index != start) {
               int category = place.category;
               int slot = start;
               while (true) {
                  if (slot < index) {
                     if (category >= merged[slot].category) {
                        ++slot;
                        continue;
                     }

                     System.arraycopy(merged, slot, merged, slot + 1, index - slot);
                     merged[slot] = place;
                  }

                  if (slot == index) {
                     merged[slot] = place;
                  }
                  break;
               }
            } else {
               merged[start] = place;
            }
         }

         cache.overlayItems = null;
         cache.overlayItems = merged;
         AdPlayer progress;
         (progress =
             this.app.getAdPlayer()).resetSession();
         NearbyScreen next;
         (next = new NearbyScreen(this.app,
             this.canvas,
             this.previousScreen)).mode = 5;
         next.resultKind = 2;
         next.centerX = this.centerX;
         next.centerY = this.centerY;
         next.radius = this.radius;
         next.page = this.page;
         next.moreIndex = this.moreIndex;
         next.focus = start;
         next.init();
         this.app.replaceTwoScreens(next);
      } catch (Exception e) {
         e.printStackTrace();
         this.app.reportError(600, "Client application error.", "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Shows the chosen language on the choice row and closes the picker. Clearing languagePicker
    * makes the next select build a fresh one.
    */
   public final void setLanguage(int languageIndex) {
      this.languageIndex = languageIndex;
      this.languageChoice.setIndex(languageIndex);
      this.app.popScreen();
      this.languagePicker = null;
   }

   private MainController app;

   private GameScreen canvas;

   private LoadController previousScreen;

   /**
    * Paint order for drawScreen. Slot 0 is always the background.
    */
   private Widget[] items;

   private int padding;

   /**
    * Top of the page area. The page lies below it with the capped width and height that init()
    * works out.
    */
   private int top;

   private int width;

   private int height;

   private ListWidget list;

   private AreaPanel infoPanel;

   private ButtonWidget searchButton;

   private ScrollBox wikiList;

   private ListItem languageChoice;

   private OptionsScreen languagePicker;

   private int languageIndex;

   private MenuItem[] languageItems;

   /**
    * Which page this instance shows, from 1 to 11. It must be set before init().
    */
   public int mode;

   /**
    * Row or item to select after init(). invalidate() refreshes it from the list before a rebuild.
    */
   public int focus;

   public int moreIndex;

   /**
    * Index into Config.categoryGroups, set by the categories page before the subcategory page is
    * built.
    */
   private int categoryIndex;

   /**
    * Block of 100 results the next request asks for, also used to place an appended reply at 100 *
    * page.
    */
   public int page;

   /**
    * Search centre and radius as last sent, passed from page to page and on to the editor.
    */
   public int centerX;

   public int centerY;

   public int radius;

   /**
    * Retries used for the current request. onRefresh resets it, and both failure handlers reset it
    * when they give up.
    */
   private int retryCount;

   /**
    * Results in distance order as built by the result page, and the array the options page indexes
    * with selectedPlace.
    */
   private PoiItem[] places;

   private int selectedPlace;

   private String[] layerNames;

   /**
    * Which reply produced the results: 1 for stored or detail, 2 for status, 3 for item results.
    * It picks between mode 11 and 5 and between pendingAction 4 and 2.
    */
   public int resultKind;
}

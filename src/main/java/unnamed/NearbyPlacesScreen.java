/*
 * Shows the stored places near the map cursor, nearest first, as a list (mode 1), or a check-in
 * form for one place (mode 2). `mode` must be set before `init`, which builds the widgets that
 * `repaintAll` paints in array order. Picking a list row can capture the location, fetch a page of
 * places, add a place, or open a mode-2 copy of this screen; the form's button starts a check-in.
 * A request stores `requestType` and hands the screen to the host. `sendRequest` then writes a
 * binary message into the host's shared output buffer. `onResponse` merges the returned places
 * into the settings store and rebuilds the list, and `proceed` records a check-in locally.
 */
package unnamed;

import com.belrera.Config;
import java.io.ByteArrayInputStream;
import com.belrera.util.GeoUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One class serves both modes. Only the widgets of the current mode are created, so the input
 * handlers below reach just one of the list and the form.
 */
public final class NearbyPlacesScreen extends EventAdapter
    implements SelectionListener, TickListener, MenuListener, ActionListener
{

    /**
     * `nearbyCommandId` starts at 3 because `buildListItems` always puts "Refresh list" at row 3.
     * `visibility` 0 selects "Private", the first of the four labels built in `init`.
     */
    public NearbyPlacesScreen(MainController host, GameScreen canvas, LoadController displayInfo)
    {
        nearbyCommandId = 3;
        visibility = 0;
        this.host = host;
        m_canvas = canvas;
        m_displayInfo = displayInfo;
    }

    public final void init()
    {
        // Widgets are rebuilt on every call. `invalidate` and `optionSelected` call this again to
        // apply changed state.
        m_widgets = null;
        // Mode 2 fills slots 0, 1, 2, 4, 6 and 7 and leaves 3 and 5 null. Mode 1 fills all three
        // slots, and any other mode gets only the top strip.
        if(mode == 2)
            m_widgets = new Widget[8];
        else
            m_widgets = new Widget[3];
        int h = m_canvas.getListHeight();
        int headerBottom = m_canvas.getHeaderBottom();
        int contentX = m_canvas.getContentX();
        int labelWidth = m_canvas.getRowHeight();
        int lineSpacing = m_canvas.getLineSpacing();
        m_index = 0;
        m_width = m_canvas.getViewWidth();
        // Content is at most 640 by 360 pixels.
        if(m_width > 640)
            m_width = 640;
        m_height = m_canvas.getViewHeight();
        // A tall view anchors the 360-pixel band at the bottom: a view 480 high gives `m_top` 120.
        // Otherwise content starts below the top strip, whose height is the font size.
        if(m_height > 360)
        {
            m_top = m_height - 360;
            m_height = 360;
        } else
        {
            m_top = m_canvas.getFontSize();
            m_height -= m_top;
        }
        int y = m_top;
        int width = m_width;
        int height = m_height;
        Background background = new Background(m_canvas);
        background.color = 0;
        background.setBounds(0, 0, m_canvas.getViewWidth(), m_canvas.getFontSize());
        m_widgets[0] = background;
        if(mode == 1)
        {
            Banner banner = new Banner(m_canvas);
            // The banner height is `headerBottom` twice, plus the list height, plus 2. Each later
            // widget starts at `y` and shrinks the remaining `height` by its own size.
            banner.setBounds(0, y, width, headerBottom + h + headerBottom + 2);
            banner.setText("Share my location".toCharArray());
            m_widgets[1] = banner;
            y += banner.height;
            height -= banner.height;
            m_placeList = null;
            m_placeList = new ListWidget(host, m_canvas);
            m_placeList.setListener(this);
            m_placeList.setBounds(0, y, width, height);
            // Cached rows are reused, so a re-init keeps the current sort. `show` and `onResponse`
            // rebuild them when the data or location changed.
            if(m_listItems == null)
                m_listItems = buildListItems();
            m_placeList.setItems(m_listItems);
            m_placeList.setSelectedIndex(selection);
            m_widgets[2] = m_placeList;
        } else
        if(mode == 2)
        {
            Banner banner = new Banner(m_canvas);
            banner.setBounds(0, y, width, headerBottom + h + headerBottom + 2);
            banner.setText("Check-in".toCharArray());
            m_widgets[1] = banner;
            y += banner.height;
            height -= banner.height;
            background = new Background(m_canvas);
            background.color = 0x666666;
            // This backdrop has the same bounds as the header placed in slot 4. Because slot 4
            // paints later, the header draws over it.
            background.setBounds(0, y, width, 2 + headerBottom + lineSpacing + lineSpacing - labelWidth);
            m_widgets[2] = background;
            HeaderWidget header = new HeaderWidget(m_canvas, host.getMapScreen().getMapView());
            if(currentPlace.title.length == 0)
                header.titleText = "No name".toCharArray();
            else
                header.titleText = currentPlace.title;
            // `currentPlace.mode` indexes both `Config` tables, so it must be within their range.
            header.detailText = Config.presetNames[currentPlace.mode].toCharArray();
            header.iconId = Config.categoryIcons[currentPlace.mode];
            header.setBounds(0, y, width, 2 + headerBottom + lineSpacing + lineSpacing - labelWidth);
            m_widgets[4] = header;
            y += header.height;
            height -= header.height;
            Line line = new Line(m_canvas);
            line.color = 0x777777;
            line.setPosition(0, y, width);
            m_widgets[6] = line;
            // The one-pixel line takes up a row, so the form starts just below it.
            y++;
            height--;
            m_checkInForm = new ScrollBox(m_canvas, host);
            m_checkInForm.setListener(this);
            m_checkInForm.setBounds(0, y, width, height);
            m_widgets[7] = m_checkInForm;
            Spacer spacer = new Spacer(m_canvas);
            spacer.setBounds(0, 0, width, labelWidth);
            m_checkInForm.addItem(spacer);
            // `formY` is measured inside the scroll box. Items are added as spacer, visibility
            // chooser, spacer, button, spacer. `onCommand` reads `selection` 1 as the chooser and
            // 3 as the button, so this order must be kept.
            int formY = 0;
            formY += spacer.height;
            m_visibilityChoice = new ListItem(m_canvas, host);
            m_visibilityChoice.setBounds(contentX, formY, width - contentX - contentX, (lineSpacing << 1) + 10);
            m_visibilityChoice.setText("Visibility:".toCharArray());
            m_visibilityItems = null;
            m_visibilityItems = new MenuItem[4];
            m_visibilityItems[0] = new TruncatedText("Private".toCharArray());
            m_visibilityItems[1] = new TruncatedText("Friends only".toCharArray());
            m_visibilityItems[2] = new TruncatedText("Anonymous".toCharArray());
            m_visibilityItems[3] = new TruncatedText("Everyone in here".toCharArray());
            m_visibilityChoice.setRenderers(m_visibilityItems);
            // `visibility` indexes the four labels above (0 to 3). It is also written as a byte in
            // the check-in request.
            m_visibilityChoice.setIndex(visibility);
            m_checkInForm.addItem(m_visibilityChoice);
            formY += m_visibilityChoice.height;
            Spacer spacer2 = new Spacer(m_canvas);
            spacer2.setBounds(0, formY, width, labelWidth);
            m_checkInForm.addItem(spacer2);
            formY += spacer2.height;
            m_checkInButton = new ButtonWidget(m_canvas);
            m_checkInButton.setLabel("Check-in".toCharArray());
            // The button is sized to its label plus padding and right-aligned with a `contentX`
            // margin. With width 240, label 60 and `contentX` 5, `buttonWidth` is 80 and x is 155.
            int buttonWidth = m_checkInButton.getLabelWidth() + contentX + contentX + 10;
            m_checkInButton.setBounds(width + 0 - buttonWidth - contentX, formY, buttonWidth, lineSpacing + 10);
            m_checkInForm.addItem(m_checkInButton);
            formY += m_checkInButton.height;
            Spacer spacer3 = new Spacer(m_canvas);
            spacer3.setBounds(0, formY, width, labelWidth);
            m_checkInForm.addItem(spacer3);
            formY += spacer3.height;
            // Restores the focused item. A screen opened from the list sets `selection` 3, so
            // focus starts on the button.
            m_checkInForm.selectItem(selection);
            m_checkInForm.layout();
        }
    }

    public final void show()
    {
        ScriptStack touchLayout = host.getScriptStack();
        // These three pushes are undone by `hide` in the same order, so every `show` must be
        // matched by one `hide`.
        touchLayout.pushValue(0);
        touchLayout.pushFrame(2);
        touchLayout.pushJump(3);
        touchLayout.render();
        // `locationChanged` is set from outside. It is cleared before rebuilding so the re-sort
        // happens once per change.
        if(mode == 1 && locationChanged)
        {
            locationChanged = false;
            m_listItems = null;
            m_listItems = buildListItems();
            m_placeList.setItems(m_listItems);
            m_placeList.setSelectedIndex(selection);
        }
        repaintAll();
        m_canvas.flushRegion(1);
    }

    public final void hide()
    {
        ScriptStack touchLayout = host.getScriptStack();
        touchLayout.popValue();
        touchLayout.popFrame();
        touchLayout.popJump();
    }

    public final void onKeyPressed(int keyCode)
    {
        // Each input event goes to whichever of the list and the form exists.
        if(m_placeList != null)
            m_placeList.keyPressed(keyCode);
        if(m_checkInForm != null)
            m_checkInForm.handleKey(keyCode);
    }

    public final void onKeyReleased(int keyCode)
    {
        if(m_placeList != null)
            m_placeList.resetKeyCycle();
    }

    public final void onKeyHeld(int keyCode)
    {
        if(m_placeList != null)
            m_placeList.handleKeyActions(keyCode);
        if(m_checkInForm != null)
            m_checkInForm.handleKeys(keyCode);
    }

    public final void onPointerPressed(int x, int y)
    {
        if(m_placeList != null)
            m_placeList.pointerPressed(x, y);
        if(m_checkInForm != null)
            m_checkInForm.pressAt(x, y);
    }

    public final void onPointerDragged(int x, int y)
    {
        if(m_placeList != null)
            m_placeList.pointerDragged(x, y);
        if(m_checkInForm != null)
            m_checkInForm.dragTo(x, y);
    }

    public final void onPointerReleased(int x, int y)
    {
        // The list's release handler takes only the x coordinate.
        if(m_placeList != null)
            m_placeList.pointerReleased(x);
        if(m_checkInForm != null)
            m_checkInForm.release(x, y);
    }

    public final void onCommand(int command)
    {
        switch(command)
        {
        // Command 2 acts on the current row or form item. In mode 1 the row numbers are the ones
        // `buildListItems` assigned: 1 is the map cursor row, then refresh, more and add.
        case 2: // '\002'
            if(mode == 1)
            {
                int index = m_placeList.getSelectedIndex();
                if(index == 1)
                {
                    if(host.getAccountClient().isSignedIn())
                        host.getDataLoader().captureLocation();
                    else
                        host.showConnectionDialog(true);
                } else
                if(index == nearbyCommandId)
                {
                    // Zero in both staged values asks for page 0. `onResponse` then replaces the
                    // stored places instead of appending to them.
                    m_localStart = 0;
                    m_localEnd = 0;
                    requestNearbyPlaces();
                } else
                if(index == moreCommandId)
                {
                    // m_localStart holds the "more" row index, not a place offset.
                    // onResponse copies it back into moreCommandId.
                    m_localStart = moreCommandId;
                    // Requests the page after the last one loaded. `onResponse` adopts this as
                    // `pageIndex` once data arrives.
                    m_localEnd = pageIndex + 1;
                    requestNearbyPlaces();
                } else
                if(index == addPlaceCommandId)
                {
                    if(host.getAccountClient().isSignedIn())
                    {
                        PoiEditor poiEditor = new PoiEditor(host, m_canvas);
                        poiEditor.mode = 6;
                        poiEditor.categoryIndex = 1;
                        poiEditor.presetIndex = 1;
                        poiEditor.init();
                        host.pushScreen(poiEditor);
                    } else
                    {
                        host.showConnectionDialog(true);
                    }
                } else
                if(index != -1)
                    if(host.getAccountClient().isSignedIn())
                    {
                        NearbyPlacesScreen placeScreen = new NearbyPlacesScreen(host, m_canvas, m_displayInfo);
                        placeScreen.mode = 2;
                        placeScreen.currentPlace = m_sortedPlaces[m_placeList.getSelectedIndex() - nearbyCommandId - 1];
                        placeScreen.visibility = 3;
                        placeScreen.selection = 3;
                        // The new screen takes its paging state from host fields. This class
                        // writes `pendingMode` and `pendingFlags` in `buildListItems` and
                        // `pendingEnd` in `onResponse`.
                        placeScreen.moreCommandId = host.pendingStart;
                        placeScreen.pageIndex = host.pendingEnd;
                        placeScreen.addPlaceCommandId = host.pendingFlags;
                        placeScreen.nearbyCommandId = host.pendingMode;
                        placeScreen.init();
                        // The list is replaced, not stacked, by the form for the chosen place.
                        host.replaceScreen(placeScreen);
                    } else
                    {
                        host.showConnectionDialog(true);
                    }
            } else
            if(mode == 2)
            {
                if(selection == 1)
                {
                    // The options screen is kept while open. `optionSelected` applies the choice
                    // and clears the reference, so the next open builds a fresh one.
                    if(m_visibilityMenu == null)
                        m_visibilityMenu = new OptionsScreen(host, m_canvas);
                    m_visibilityMenu.setItems(m_visibilityItems);
                    m_visibilityMenu.setSelection(visibility);
                    m_visibilityMenu.init();
                    host.pushScreen(m_visibilityMenu);
                    break;
                }
                // Form selections other than 1 (chooser) and 3 (button) do nothing.
                if(selection != 3)
                    break;
                if(host.getAccountClient().isSignedIn())
                {
                    if(m_checkIn == null)
                        m_checkIn = new SessionInfo();
                    m_checkIn.id = host.getRecordStoreHelper().records.userId;
                    // The check-in name is built as "first last" text from the own account record. This
                    // dereferences the record with no null check.
                    m_checkIn.name = (new StringBuffer()).append(String.valueOf(host.getRecordStoreHelper().records.firstName)).append(" ").append(String.valueOf(host.getRecordStoreHelper().records.lastName)).toString().toCharArray();
                    // `version` and `count` are the place position, the same pair `buildListItems`
                    // passes to `GeoUtil.distance`. `sendRequest` writes them as the check-in
                    // position.
                    m_checkIn.start = currentPlace.version;
                    m_checkIn.end = currentPlace.count;
                    m_checkIn.stamp = System.currentTimeMillis();
                    // `extra` keeps the place's `total`. After `proceed` stores this record as the
                    // settings header, it uses `extra` to find and leave the previous place.
                    m_checkIn.extra = currentPlace.total;
                    m_checkIn.label = currentPlace.title;
                    m_checkIn.level = currentPlace.mode;
                    AdPlayer messagebox = host.getAdPlayer();
                    messagebox.setLabel("Info".toCharArray());
                    messagebox.setHint("<s2><p>Checking in....</p><s2>".toCharArray());
                    messagebox.startSession();
                    // Only the request type is set here. The host calls onRefresh later, once
                    // it has taken this screen as its data listener.
                    requestType = 2;
                    host.abortAndNotify(this);
                } else
                {
                    host.showConnectionDialog(true);
                }
            }
            break;

        // In mode 2, command 3 swaps this form for a `PlaceScreen` on the same place, passing
        // `pageMode` as its selected index. In mode 1 it goes to the host like other commands.
        case 3: // '\003'
            if(mode == 2)
            {
                PlaceScreen placescanvas = new PlaceScreen(host, m_canvas, m_displayInfo);
                placescanvas.mode = 2;
                placescanvas.place = currentPlace;
                placescanvas.selectedIndex = pageMode;
                placescanvas.returnIndex = 1;
                placescanvas.init();
                host.replaceScreen(placescanvas);
            } else
            {
                host.handleCommand(command);
            }
            break;

        case 63: // '?'
            host.handleCommand(command);
            break;

        default:
            host.handleCommand(command);
            break;
        }
    }

    public final void onItemAction(int index, int x, int y, int action)
    {
        // Action 2 on the button or the chooser acts like pressing the center soft key. Spacers
        // and other items ignore it.
        if(action == 2)
        {
            Widget widget = m_checkInForm.getItem(index);
            if(widget instanceof ButtonWidget ||
               widget instanceof ListItem)
                host.pressCenterSoftKey();
        }
    }

    public final void onItemSelected(int index)
    {
        // Stored for `onCommand` and for restoring focus when `init` runs again.
        selection = index;
    }

    private void repaintAll()
    {
        Graphics2 graphics = m_canvas.getRenderer();
        // The whole view is blanked before painting, so widgets left out of `m_widgets` disappear.
        // Null slots are skipped.
        graphics.setBounds(0, 0, m_canvas.getViewWidth() - 1, m_canvas.getViewHeight() - 1);
        graphics.fillRegionWithBlank(0, 0, m_canvas.getViewWidth() - 1, m_canvas.getViewHeight() - 1);
        for(int i = 0; i < m_widgets.length; i++)
            if(m_widgets[i] != null)
                m_widgets[i].paint();

        m_canvas.drawBuffer(0, 0, m_canvas.getViewWidth(), m_canvas.getViewHeight());
    }

    public final void invalidate(boolean rebuild)
    {
        if(rebuild)
        {
            // The list's current row is saved before `init` replaces the list, so the rebuilt list
            // keeps its selection.
            if(m_placeList != null)
                selection = m_placeList.getSelectedIndex();
            init();
        }
        repaintAll();
    }

    public final void onItemActivated(int index)
    {
        host.pressCenterSoftKey();
    }

    public final void onSelectionChanged(int index)
    {
        // Same as `onItemSelected`. Either notification updates `selection`.
        selection = index;
    }

    private MenuItem[] buildListItems()
    {
        MapScreen mapscreen = host.getMapScreen();
        ProjectData places[] = host.getSettingsStore().projects;
        // With no stored places, the list still has its four fixed rows and nothing else.
        int count = places != null ? places.length : 0;
        int distances[] = new int[count];
        m_sortedPlaces = null;
        m_sortedPlaces = new ProjectData[count];
        int mapX = mapscreen.getMapXCoord();
        int mapY = mapscreen.getMapYCoord();
        int sortedCount = 0;
        // insertion sort by distance from the map position
        for(int p = 0; p < count; p++)
        {
            ProjectData place = places[p];
            int distance = GeoUtil.distance(place.version, place.count, mapX, mapY);
            boolean flag = false;
            for(int i = 0; i < sortedCount; i++)
            {
                // `>=` keeps equal distances in input order, so the sort is stable. The kind order
                // that `onResponse` builds decides ties.
                if(distance >= distances[i])
                    continue;
                System.arraycopy(m_sortedPlaces, i, m_sortedPlaces, i + 1, sortedCount - i);
                System.arraycopy(distances, i, distances, i + 1, sortedCount - i);
                m_sortedPlaces[i] = place;
                distances[i] = distance;
                sortedCount++;
                flag = true;
                break;
            }

            if(!flag)
            {
                m_sortedPlaces[sortedCount] = place;
                distances[sortedCount++] = distance;
            }
        }

        int extraRows[] = new int[0];
        // Rows: 0 header, 1 map cursor, 2 header, 3 refresh, then one per place. With places
        // present, a "Not in the list" header and "Add new place" row follow. A full page adds a
        // "More places" row. For 40 places that is 47 rows: places 4 to 43, more 44, header 45,
        // add 46.
        int headerCnt = 4;
        if(extraRows.length > 0)
            headerCnt++;
        if(count > 0)
            headerCnt += 2;
        // Pages hold 40 places, so a length that is a multiple of 40 means another page may exist.
        if(places != null && places.length % 40 == 0 && places.length > 0)
            headerCnt++;
        MenuItem items[] = new MenuItem[count + headerCnt];
        int k = 0;
        items[k++] = new SectionHeader("Position on map".toCharArray());
        double ad[] = {
            0.0D, 0.0D
        };
        AdPlayer.toLatLon(mapscreen.getMapXCoord(), mapscreen.getMapYCoord(), ad);
        String s = String.valueOf(ad[0]);
        int l = s.indexOf(".");
        // Cuts the text to at most four digits after the point: "12.345678" becomes "12.3456".
        // Shorter texts are kept as they are.
        if(s.length() >= l + 5)
            s = s.substring(0, l + 5);
        String s1 = String.valueOf(-ad[1]);
        l = s1.indexOf(".");
        if(s1.length() >= l + 5)
            s1 = s1.substring(0, l + 5);
        String s2 = (new StringBuffer()).append("N ").append(s1).append(", E ").append(s).toString();
        items[k++] = new PlaceItem("Map cursor".toCharArray(), s2.toCharArray(), (byte)66);
        items[k++] = new SectionHeader("Place nearby".toCharArray());
        // Pinned to the refresh row again and published to the host for place screens opened
        // later.
        nearbyCommandId = 3;
        host.pendingMode = nearbyCommandId;
        items[k++] = new TruncatedText("Refresh list".toCharArray());
        for(int i = 0; i < count; i++)
        {
            ProjectData place = m_sortedPlaces[i];
            char title[] = place.title.length != 0 ? place.title : "No name".toCharArray();
            char distanceText[];
            // distances are 16.16 fixed-point; shown in km from 1000 m on
            long distance = distances[i];
            if(distance < 65536000L)
            {
                // Clearing the low 16 bits drops the fraction: 250.75 m passes 250.0 to
                // `formatDecimal`. Any value from -65536 to -1 masks to -65536 and gives empty
                // text.
                long meters = distance & ~0xffffL;
                if(meters == -65536L)
                    distanceText = "".toCharArray();
                else
                    distanceText = (new StringBuffer()).append(GeoUtil.formatDecimal((int)meters)).append(" meters").toString().toCharArray();
            } else
            {
                // Shifting up 8 bits and dividing by 256000 divides by 1000 while keeping
                // precision. Masking 12 bits leaves steps of 1/16 km: 2500 m (163840000) becomes
                // 163840, shown as 2.5 km.
                long scaled = (distance << 8) / 256000L >> 8 << 8;
                long km = scaled & ~0xfffL;
                if(km == -65536L)
                    distanceText = "".toCharArray();
                else
                    distanceText = (new StringBuffer()).append(GeoUtil.formatDecimal((int)km)).append(" km").toString().toCharArray();
            }
            // `right` counts the place's entries, as `proceed` keeps it. Places with at least one
            // entry get style 2 instead of 1.
            if(place.right > 0)
                items[k++] = new PlaceItem(title, distanceText, (byte)Config.categoryIcons[place.mode], (byte)2);
            else
                items[k++] = new PlaceItem(title, distanceText, (byte)Config.categoryIcons[place.mode], (byte)1);
        }

        if(places != null && places.length % 40 == 0 && places.length > 0)
        {
            moreCommandId = k;
            items[k++] = new TruncatedText("More places".toCharArray());
        } else
        {
            // -1 is never a valid row, so with no more pages the "more" branch of `onCommand`
            // cannot match a real selection.
            moreCommandId = -1;
        }
        if(count > 0)
        {
            items[k++] = new SectionHeader("Not in the list".toCharArray());
            // Without places, `addPlaceCommandId` keeps its earlier value and no add row exists.
            addPlaceCommandId = k;
            host.pendingFlags = addPlaceCommandId;
            items[k] = new TruncatedText("Add new place".toCharArray());
        }
        return items;
    }

    public final void optionSelected(int level)
    {
        // Only the visibility chooser opens this menu. The level is applied before `init`, which
        // builds a new chooser from `visibility`.
        if(selection == 1)
        {
            visibility = level;
            m_visibilityChoice.setIndex(level);
        }
        init();
        // Closes the options screen that `onCommand` pushed.
        host.popScreen();
        m_visibilityMenu = null;
    }

    private void requestNearbyPlaces()
    {
        AdPlayer messagebox = host.getAdPlayer();
        messagebox.setLabel("Info".toCharArray());
        messagebox.setHint("<s2><p>Getting nearby places...</p><s2>".toCharArray());
        messagebox.startSession();
        // `sendRequest` reads this type to choose which message to build.
        requestType = 1;
        host.abortAndNotify(this);
    }

    /**
     * Resets the retry budget for every new request, so onSelectIndex retries at most twice per
     * request.
     */
    public final void onRefresh()
    {
        retryCount = 0;
        sendRequest();
    }

    private void sendRequest()
    {
        // Each message is written into the host's shared buffer, which is reset first so earlier
        // request bytes are dropped. Any type other than 1 or 2 sends nothing.
        switch(requestType)
        {
        case 1: // '\001'
            try
            {
                host.outBuffer.reset();
                DataOutputStream dataoutputstream;
                (dataoutputstream = host.outStream).writeByte(38);
                dataoutputstream.writeByte(2);
                dataoutputstream.writeByte(2);
                dataoutputstream.writeByte(2);
                dataoutputstream.writeByte(26);
                dataoutputstream.writeInt(Clock.getClientId());
                // Without an own account record the user id is sent as 0.
                if(host.getRecordStoreHelper().records != null)
                    dataoutputstream.writeInt(host.getRecordStoreHelper().records.userId);
                else
                    dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(host.getMapScreen().getMapXCoord());
                // The map Y is sent negated.
                dataoutputstream.writeInt(-host.getMapScreen().getMapYCoord());
                dataoutputstream.writeInt(2500);
                // `writeByte` keeps only the low 8 bits of the page number.
                dataoutputstream.writeByte(m_localEnd);
                dataoutputstream.flush();
                host.sendRequest(this, host.outBuffer.toByteArray(), "http://meta.example/MetaServer/MetaServlet");
            }
            catch(Exception e)
            {
                // A failure while building the message is reported as error 600 and nothing is
                // sent. Case 2 below ends the same way.
                host.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
            break;

        case 2: // '\002'
            try
            {
                host.outBuffer.reset();
                DataOutputStream dataoutputstream1;
                (dataoutputstream1 = host.outStream).writeByte(50);
                dataoutputstream1.writeByte(2);
                dataoutputstream1.writeByte(2);
                dataoutputstream1.writeByte(2);
                dataoutputstream1.writeByte(26);
                dataoutputstream1.writeInt(Clock.getClientId());
                // This assumes an own account record exists. Unlike the nearby request, there is no
                // fallback to 0.
                dataoutputstream1.writeInt(host.getRecordStoreHelper().records.userId);
                // The place position that `onCommand` copied into the check-in record.
                dataoutputstream1.writeInt(m_checkIn.start);
                dataoutputstream1.writeInt(m_checkIn.end);
                dataoutputstream1.writeInt(currentPlace.total);
                dataoutputstream1.writeByte(visibility);
                dataoutputstream1.flush();
                host.sendRequest(this, host.outBuffer.toByteArray(), "http://meta.example/MetaServer/MetaServlet");
            }
            catch(Exception e)
            {
                host.reportError(600, "Client application error.", "MSG: 600");
            }
            break;
        }
    }

    public final void onRefreshAt(int i)
    {
        // On a failure here the host is asked for a fresh attempt once (`retryCount` 0 to 1). A
        // later failure closes the progress box and reports the error.
        host.removeTickListener(null);
        if(retryCount <= 0)
        {
            retryCount++;
            host.abortAndNotify(this);
        } else
        {
            AdPlayer messagebox = host.getAdPlayer();
            messagebox.finishSession();
            // Code 501 leads to the offline-mode prompt instead of the last error.
            if(i == 501)
                host.askOfflineMode();
            else
                host.showLastError();
            retryCount = 0;
        }
    }

    public final void onSelectIndex(int i)
    {
        host.removeSelectionListener(null);
        // Resends directly without going through `onRefresh`, so the count survives. Failures with
        // count 0 and 1 resend, and the third gives up. Code 501 gives up at once.
        if(retryCount < 2 && i != 501)
        {
            retryCount++;
            sendRequest();
        } else
        {
            AdPlayer messagebox = host.getAdPlayer();
            messagebox.finishSession();
            if(i == 501)
                host.askOfflineMode();
            else
                host.showLastError();
            retryCount = 0;
        }
    }

    public final void onSelect()
    {
    }

    public final void onCancel()
    {
        // Closes the progress box and repaints the screen it covered.
        host.removeSelectionListener(null);
        AdPlayer messagebox = host.getAdPlayer();
        messagebox.finishSession();
        repaintAll();
        m_canvas.flushRegion(1);
    }

    public final void onClose()
    {
        host.removeSelectionListener(null);
    }

    public final void onResponse(byte data[])
    {
        DataInputStream stream = null;
        try
        {
            ByteArrayInputStream reader = new ByteArrayInputStream(data);
            stream = new DataInputStream(reader);
            pageIndex = m_localEnd;
            moreCommandId = m_localStart;
            host.pendingEnd = pageIndex;
            // The first byte is an unsigned place count from 0 to 255.
            int received = stream.readByte() & 0xff;
            ProjectData places[];
            SettingsStore store = host.getSettingsStore();
            // Later pages append to the stored places. Their cached `items`, `extraItems` and
            // `entries` are dropped. This needs `store.projects` to be non-null.
            if(pageIndex > 0)
            {
                places = new ProjectData[store.projects.length + received];
                System.arraycopy(store.projects, 0, places, 0, store.projects.length);
                for(int i = 0; i < store.projects.length; i++)
                {
                    ProjectData oldPlace = store.projects[i];
                    oldPlace.items = null;
                    oldPlace.extraItems = null;
                    oldPlace.entries = null;
                }

            } else
            {
                places = new ProjectData[received];
            }
            store.projects = null;
            host.clearPendingAction();
            if(received > 0)
                host.requestRefresh(true);
            // New places fill slots from 40 times `pageIndex`. With page 1, 40 stored places and
            // 25 received, the array is 65 long and slots 40 to 64 are written.
            int first = 40 * pageIndex;
            int end = first + received;
            for(int l = first; l < end; l++)
            {
                ProjectData place = new ProjectData();
                // Each record holds the position as two ints, then an unsigned kind byte, a UTF
                // title, the `total` int and three unsigned fields.
                place.version = stream.readInt();
                place.count = stream.readInt();
                place.mode = (short)(stream.readByte() & 0xff);
                place.title = stream.readUTF().toCharArray();
                place.total = stream.readInt();
                place.left = stream.readShort() & 0xffff;
                place.top = stream.readShort() & 0xffff;
                place.bottom = stream.readByte() & 0xff;
                place.right = stream.readShort() & 0xffff;
                if(l != first)
                {
                    // keep the received page sorted by kind
                    short kind = place.mode;
                    boolean flag = false;
                    int j1;
                    for(j1 = first; j1 < l; j1++)
                    {
                        if(kind >= places[j1].mode)
                            continue;
                        System.arraycopy(places, j1, places, j1 + 1, l - j1);
                        places[j1] = place;
                        flag = true;
                        break;
                    }

                    // When no earlier place in this page has a larger kind, the place goes at the
                    // end of the page.
                    if(!flag && j1 == l)
                        places[j1] = place;
                } else
                {
                    places[first] = place;
                }
            }

            store.projects = places;
            m_listItems = null;
            m_listItems = buildListItems();
            // The list widget exists only in mode 1, so responses must reach a list screen.
            m_placeList.setItems(m_listItems);
            m_placeList.setSelectedIndex(selection);
            AdPlayer messagebox;
            (messagebox = host.getAdPlayer()).finishSession();
        }
        catch(Exception e)
        {
            host.reportError(600, "Client application error.", "MSG: 600");
        }
        finally
        {
            try
            {
                // Close failures are ignored because the data is already in memory.
                if(stream != null)
                    stream.close();
            }
            catch(Exception e) { }
        }
    }

    public final void proceed()
    {
        SettingsStore store = host.getSettingsStore();
        ProjectData places[] = store.projects;
        // A stored header with `extra` above 0 is the previous check-in, and `extra` holds that
        // place's `total`.
        if(places != null && store.header != null && store.header.extra > 0)
        {
            int previousPlaceId = store.header.extra;
            // remove this user from the place of the previous check-in
            for(int i = 0; i < places.length; i++)
            {
                ProjectData place = places[i];
                if(place.total == previousPlaceId)
                {
                    if(place.entries != null)
                    {
                        int length = place.entries.length;
                        // The new array is one shorter, which assumes the user appears once in the
                        // old list.
                        EntryInfo remaining[] = new EntryInfo[length - 1];
                        int k2 = 0;
                        for(int k1 = 0; k1 < length; k1++)
                            if(place.entries[k1].id != m_checkIn.id)
                                remaining[k2++] = place.entries[k1];

                        place.entries = null;
                        place.entries = remaining;
                        // `right` follows the entry count. Without an entry list it is just
                        // decremented.
                        place.right = place.entries.length;
                    } else
                    {
                        place.right--;
                    }
                    break;
                }
            }

        }
        host.getSettingsStore().header = null;
        // The new check-in becomes the header that the next `proceed` reads as the previous one.
        host.getSettingsStore().header = m_checkIn;
        if(currentPlace.entries != null)
        {
            EntryInfo entries[] = new EntryInfo[currentPlace.entries.length + 1];
            // Older entries shift up by one, so the new entry goes first.
            System.arraycopy(currentPlace.entries, 0, entries, 1, currentPlace.entries.length);
            currentPlace.entries = null;
            currentPlace.entries = entries;
        } else
        {
            currentPlace.entries = new EntryInfo[1];
        }
        EntryInfo entryinfo1;
        (entryinfo1 = new EntryInfo()).id = m_checkIn.id;
        entryinfo1.data = m_checkIn.name;
        entryinfo1.timestamp = m_checkIn.stamp;
        entryinfo1.flags = (byte)visibility;
        currentPlace.entries[0] = entryinfo1;
        // The entry count feeds the list style chosen in `buildListItems`.
        currentPlace.right = currentPlace.entries.length;
        // Saved after both the previous place and the current place have been updated.
        host.getSettingsStore().save();
        // The same message is shown both ways. Only the non-display path sets `exitOnBack`, and
        // the other passes 181 to `showError`.
        if(!checkInInDisplay)
        {
            host.exitOnBack = true;
            char ac[] = "<s2><p>You are now checked-in.</p><s2>".toCharArray();
            AdPlayer messagebox;
            (messagebox = host.getAdPlayer()).showSuccess("Info".toCharArray(), ac);
        } else
        {
            char ac1[] = "<s2><p>You are now checked-in.</p><s2>".toCharArray();
            AdPlayer messagebox1;
            (messagebox1 = host.getAdPlayer()).showError("Info".toCharArray(), ac1, 181);
        }
    }

    private MainController host;
    private GameScreen m_canvas;
    private LoadController m_displayInfo;
    /**
     * Paint order: later slots draw over earlier ones.
     */
    private Widget m_widgets[];
    private int m_index;
    private int m_top;
    private int m_width;
    private int m_height;
    public int selection;
    public int pageMode;
    private ListWidget m_placeList;
    private ButtonWidget m_checkInButton;
    private ScrollBox m_checkInForm;
    private ListItem m_visibilityChoice;
    private OptionsScreen m_visibilityMenu;
    /**
     * 1 is the place list, 2 is the check-in form. Set before `init`.
     */
    public int mode;
    private int retryCount;
    /**
     * Kept in the same order as the place rows, offset by `nearbyCommandId` plus 1.
     */
    private ProjectData m_sortedPlaces[];
    private MenuItem m_listItems[];
    public int pageIndex;
    public int nearbyCommandId;
    /**
     * Row of "More places", or -1 when there is none.
     */
    public int moreCommandId;
    public int addPlaceCommandId;
    private SessionInfo m_checkIn;
    public ProjectData currentPlace;
    public int visibility;
    private MenuItem m_visibilityItems[];
    /**
     * 1 fetches nearby places, 2 sends a check-in.
     */
    private int requestType;
    public boolean checkInInDisplay;
    /**
     * Staged paging values. `onResponse` copies them into `moreCommandId` and `pageIndex`.
     */
    private int m_localStart;
    private int m_localEnd;
    public boolean locationChanged;
}

/*
 * Lists the help topics that have a title under a "Help" banner, in a view capped at 640 by 360
 * pixels. Details opens the selected topic's title and text in the shared message screen. When the
 * selected title overflows its row, an extra command shows the whole title. init builds the
 * widgets and the row-to-topic table, show pushes three script-stack layers that hide pops, and
 * onSelectionChanged replaces the top value layer as the selection moves.
 */
package unnamed;

import com.belrera.Config;

public final class HelpScreen extends EventAdapter implements MenuListener
{
    private MainController host;
    private GameScreen surface;

    /**
     * Painted in order by repaintWidgets: background, banner, then the topic list.
     */
    private Widget[] widgets = new Widget[3];
    private int scrollOffset;
    private int viewTop;
    private int viewWidth;
    private int viewHeight;

    /**
     * Kept across invalidate rebuilds so the list comes back on the same row.
     */
    private int selection;
    private ListWidget helpList;
    /**
     * Maps each list row to its index in Config.helpTitles and Config.helpTexts; filled by init.
     */
    private int[] topicIds;

    public HelpScreen(MainController host, GameScreen surface)
    {
        this.host = host;
        this.surface = surface;
    }

    public final void init()
    {
        int listHeight = surface.getListHeight();
        int headerHeight = surface.getHeaderBottom();
        scrollOffset = 0;

        // Calculate layout
        viewWidth = surface.getViewWidth();
        // The content width is capped at 640. A view taller than 360 keeps a 360-pixel area at the
        // bottom; otherwise a strip one font size tall is reserved at the top.
        if (viewWidth > 640)
            viewWidth = 640;

        viewHeight = surface.getViewHeight();
        if (viewHeight > 360)
        {
            viewTop = viewHeight - 360;
            viewHeight = 360;
        }
        else
        {
            viewTop = surface.getFontSize();
            viewHeight -= viewTop;
        }

        // Background
        int BgY = 0;
        int BgX = 0;
        int BgWidth = surface.getViewWidth();
        int BgHeight = surface.getFontSize();

        Background background = new Background(surface);
        background.color = 0;
        background.setBounds(BgX, BgY, BgWidth, BgHeight);
        widgets[0] = background;

        // Banner
        Banner banner;
        int bannerX = 0;
        int bannerWidth = viewWidth;
        int bannerHeight = headerHeight + listHeight + headerHeight + 2;

        banner = new Banner(surface);
        banner.setBounds(bannerX, viewTop, bannerWidth, bannerHeight);
        banner.setText("Help".toCharArray());
        widgets[1] = banner;

        int listY = viewTop + banner.height;
        int listWidth = viewWidth;
        int listHeight_ = viewHeight - banner.height;

        helpList = null;
        helpList = new ListWidget(host, surface);
        helpList.setListener(this);
        helpList.setBounds(0, listY, listWidth, listHeight_);

        MenuItem[] items;
        int length = Config.helpTitles.length;
        // The help arrays are indexed by command id and only some ids have a topic, so the list
        // shows the ids with a title and topicIds maps a list row back to its id.
        int count = 0;
        for (int i = 0; i < length; i++)
            if (Config.helpTitles[i] != null)
                count++;
        // For titles [null, A, null, B] the first pass counts 2, and the second fills rows A and B
        // with topicIds [1, 3].
        items = new MenuItem[count];
        topicIds = new int[count];
        count = 0;
        for (int i = 0; i < length; i++)
            if (Config.helpTitles[i] != null)
            {
                topicIds[count] = i;
                items[count++] = new TruncatedText(Config.helpTitles[i]);
            }

        helpList.setItems(items);
        helpList.setSelectedIndex(selection);

        widgets[2] = helpList;
    }

    /**
     * Pushes one layer of each kind for hide to pop. init must have run first because
     * onSelectionChanged reads helpList.
     */
    public final void show()
    {
        ScriptStack ts = host.getScriptStack();
        ts.pushValue(0);
        ts.pushFrame(100);
        ts.pushJump(24);

        onSelectionChanged(selection);
        repaintWidgets();

        surface.flushRegion(1); // flush screen region (layout)
    }

    public final void hide()
    {
        // Pop display state layers
        ScriptStack ts = host.getScriptStack();
        ts.popValue();
        ts.popFrame();
        ts.popJump();
    }

    public final void onItemActivated(int i) { host.pressCenterSoftKey(); }

    public final void onSelectionChanged(int index)
    {
        this.selection = index;

        // The value layer is swapped, not stacked: a title too long for its row pushes the value
        // that offers the full-text command, and any other row pushes 0.
        boolean expanded = helpList.selectedTextOverflows();
        ScriptStack ts = host.getScriptStack();
        ts.popValue();

        if (expanded)
            ts.pushValue(101);
        else
            ts.pushValue(0);
        ts.render();
    }

    // KEYBOARD EVENTS
    public final void onKeyPressed(int keyCode)
    {
        if (helpList != null)
            helpList.keyPressed(keyCode);
    }

    public final void onKeyReleased(int keyCode)
    {
        if (helpList != null)
            helpList.resetKeyCycle();
    }

    public final void onKeyHeld(int keyCode)
    {
        if (helpList != null)
            helpList.handleKeyActions(keyCode);
    }

    // TOUCH EVENTS
    public final void onPointerPressed(int x, int y)
    {
        if (helpList != null)
            helpList.pointerPressed(x, y);
    }

    public final void onPointerDragged(int x, int y)
    {
        if (helpList != null)
            helpList.pointerDragged(x, y);
    }

    public final void onPointerReleased(int x, int y)
    {
        if (helpList != null)
            helpList.pointerReleased(x);
    }

    // MENU COMMANDS
    public final void onCommand(int id)
    {
        switch (id)
        {
        case 100: // Details
            // Maps the selected row back to its topic id so the title and text come from the same
            // entry.
            int index = topicIds[helpList.getSelectedIndex()];
            MessageScreen messageForm = host.getMessageScreen();
            messageForm.autoHeight = true;

            messageForm.setTitle(Config.helpTitles[index]);
            messageForm.setBody(Config.helpTexts[index]);
            messageForm.init();
            host.pushScreen(messageForm);
            break;
        case 101: // Expanded text
        {
            // Reuses the index and messageForm variables declared in the Details case, since a
            // switch body is one scope. The body is the selected topic's whole title in paragraph
            // markup, for titles cut off in the list.
            index = topicIds[helpList.getSelectedIndex()];
            messageForm = host.getMessageScreen();
            messageForm.autoHeight = true;

            char[] title = "Full text".toCharArray();
            char[] text = new StringBuffer().append("<s2><p>").append(Config.helpTitles[index]).append("</p><s2>").toString().toCharArray();
            messageForm.setTitle(title);
            messageForm.setBody(text);
            messageForm.init();
            host.pushScreen(messageForm);
            break;
        }
        default:
            host.handleCommand(id);
        }
    }

    // DISPLAY LIST
    private void repaintWidgets()
    {
        Graphics2 g = surface.getRenderer();
        g.setBounds(0, 0, surface.getViewWidth() - 1, surface.getViewHeight() - 1);

        for (int i = 0; i < widgets.length; i++)
            if (widgets[i] != null)
                widgets[i].paint();

        // FLUSH
        surface.drawBuffer(0, 0, surface.getViewWidth(), surface.getViewHeight());
    }

    // GENERIC FUNCTIONS
    public final void invalidate(boolean areaFlush)
    {
        // With areaFlush the list is rebuilt at the current size and keeps the stored selection.
        if (areaFlush)
            init();
        repaintWidgets();
    } // method update
}

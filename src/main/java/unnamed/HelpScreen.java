package unnamed;

import com.belrera.Config;

/**
 * Lists the help topics from Config.helpTitles; Details shows the matching entry of
 * Config.helpTexts.
 */
public final class HelpScreen extends EventAdapter implements MenuListener
{
    private MainController host;
    private GameScreen surface;

    private Widget[] widgets = new Widget[3];
    private int scrollOffset;
    private int viewTop;
    private int viewWidth;
    private int viewHeight;

    private int selection;
    private ListWidget helpList;

    public HelpScreen(MainController host, GameScreen surface)
    {
        this.host = host;
        this.surface = surface;
    }

    /**
     * Layout follows the same 640x360 clamp, bottom pinning and banner height as the other list
     * screens.
     */
    public final void buildLayout()
    {
        int listHeight = surface.getListHeight();
        int headerHeight = surface.getHeaderBottom();
        scrollOffset = 0;

        // Calculate layout
        viewWidth = surface.getViewWidth();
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
        background.mode = 0;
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
        items = new MenuItem[length];
        // The list index is used directly into both helpTitles and helpTexts, so those arrays must
        // stay parallel.
        for (int i = 0; i < length; i++)
            items[i] = new TruncatedText(Config.helpTitles[i]);

        helpList.setItems(items);
        // Restores the stored selection, so a rebuild keeps the highlighted topic.
        helpList.setIndex(selection);

        widgets[2] = helpList;
    }

    /**
     * Pushes one layer of each kind for hide to pop. buildLayout must have run first because
     * setSelection reads helpList.
     */
    public final void show()
    {
        ScriptStack ts = host.getScriptStack();
        ts.pushValue(0);
        ts.pushFrame(100);
        ts.pushJump(24);

        setSelection(selection);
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

    public final void onRepaint(int i) { host.pressCenterSoftKey(); }

    /**
     * Replaces the top value layer, using 101 while the list row is expanded and 0 otherwise. It
     * must run only after show has pushed that layer.
     */
    public final void setSelection(int index)
    {
        this.selection = index;

        boolean expanded = helpList.isExpanded();
        ScriptStack ts = host.getScriptStack();
        ts.popValue();

        if (expanded)
            ts.pushValue(101);
        else
            ts.pushValue(0);
        ts.render();
    }

    // KEYBOARD EVENTS
    public final void keyPressed(int keyCode)
    {
        if (helpList != null)
            helpList.onKey(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
        if (helpList != null)
            helpList.clear();
    }

    public final void keyReleased(int keyCode)
    {
        if (helpList != null)
            helpList.onKeyRelease(keyCode);
    }

    // TOUCH EVENTS
    public final void pointerPressed(int x, int y)
    {
        if (helpList != null)
            helpList.pressAt(x, y);
    }

    public final void pointerDragged(int x, int y)
    {
        if (helpList != null)
            helpList.dragTo(x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        if (helpList != null)
            helpList.release(x);
    }

    // MENU COMMANDS
    public final void onCommand(int id)
    {
        switch (id)
        {
        case 100: // Details
            int index = helpList.getIndex();
            MessageScreen messageForm = host.getMessageScreen();
            messageForm.autoHeight = true;

            messageForm.setTitle(Config.helpTitles[index]);
            messageForm.setBody(Config.helpTexts[index]);
            messageForm.buildLayout();
            host.pushScreen(messageForm);
            break;
        case 101: // Expanded text
        {
            // Reuses the variables declared in the case above, since a switch shares one scope.
            index = helpList.getIndex();
            messageForm = host.getMessageScreen();
            messageForm.autoHeight = true;

            char[] title = "Full text".toCharArray();
            // Shows the full title only, wrapped in the same markup as other message bodies.
            char[] text = new StringBuffer().append("<s2><p>").append(Config.helpTitles[index]).append("</p><s2>").toString().toCharArray();
            messageForm.setTitle(title);
            messageForm.setBody(text);
            messageForm.buildLayout();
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
        g.setClip(0, 0, surface.getViewWidth() - 1, surface.getViewHeight() - 1);

        for (int i = 0; i < widgets.length; i++)
            if (widgets[i] != null)
                widgets[i].paint();

        // FLUSH
        surface.drawBuffer(0, 0, surface.getViewWidth(), surface.getViewHeight());
    }

    // GENERIC FUNCTIONS
    public final void update(boolean areaFlush)
    {
        // When areaFlush is true, the list is rebuilt at the new size and keeps the stored
        // selection.
        if (areaFlush)
            buildLayout();
        repaintWidgets();
    } // method update
}

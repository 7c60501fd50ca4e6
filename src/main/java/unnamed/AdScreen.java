/*
 * Shows an ad as a panel anchored to the bottom of the view, with a banner, a scrolling form that
 * holds the wrapped ad text, and a decoded image drawn straight onto the buffer. init sizes the
 * panel from the wrapped text and the image height and builds the widgets, but only for adType 1.
 * show puts the screen's command codes on the script stack, and hide takes them off again.
 * onCommand turns code 186 into opening the URL and code 202 into closing the ad. Key and pointer
 * input goes to the form.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdScreen extends EventAdapter
        implements MenuListener, ActionListener
{
    private MainController app;
    private GameScreen canvas;
    private Widget[] widgets;
    private int scrollOffset;
    private int startY;
    private int width;
    private int height;
    private ScrollBox form;
    private Banner adLabel;
    public int adType;
    private int state;
    public String adText;
    public String url;
    public byte[] imageData;
    private Image adImage;
    private int imageY;

    public AdScreen(MainController app, GameScreen canvas)
    {
        // Two slots, banner then form, painted in that order by paintImage; init fills them only
        // when adType is 1.
        this.widgets = new Widget[2];
        // Form selection index, restored by init through selectItem and kept up to date by
        // onItemSelected.
        this.state = 1;
        this.imageData = null;
        this.app = app;
        this.canvas = canvas;
    }

    public final void init()
    {
        int headerBottom = this.canvas.getHeaderBottom();
        int rowHeight = this.canvas.getRowHeight();
        int listHeight = this.canvas.getListHeight();
        int lineSpacing = this.canvas.getLineSpacing();
        // A failed decode leaves adImage from an earlier init in place, and the ad is then laid
        // out without a fresh image.
        if (imageData != null) {
            try {
                adImage = null;
                adImage = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception e) {}
        }
        int imageHeight = 0;
        if (this.adImage != null) {
            imageHeight = this.adImage.getHeight();
        }
        this.width = this.canvas.getViewWidth();
        if (this.width > 640) {
            this.width = 640;
        }
        Graphics2 renderer;
        (renderer = this.canvas.getRenderer()).lineCount = 0;
        int textHeight = 0;
        if (adText != null) {
            // The wrap width is the panel width less the content margin on both sides.
            renderer.wrapText(adText.toCharArray(), this.width - this.canvas.getContentX() - this.canvas.getContentX(), 3);
            textHeight = lineSpacing * renderer.lineCount;
        }
        // The three rowHeight gaps sit above the text, between the text and the image, and below
        // the image; with rowHeight 10, three lines at lineSpacing 12 and a 50-pixel image, the
        // total is 10+36+10+50+10 = 116.
        int totalHeight = rowHeight + textHeight + rowHeight + imageHeight + rowHeight;
        this.scrollOffset = 0;
        // Continuing the example with headerBottom 4 and lineSpacing 12, height = 116+4+12+4 =
        // 136.
        this.height = totalHeight + headerBottom + lineSpacing + headerBottom;
        app.dialogId = this.height;
        // The panel is anchored to the bottom, so a panel taller than the view gives a negative
        // startY.
        this.startY = this.canvas.getViewHeight() - this.height;
        if (adType == 1) {
            adLabel = null;
            adLabel = new Banner(this.canvas);
            adLabel.setBounds(0, startY, width, headerBottom + listHeight + headerBottom + 2);
            adLabel.setText("Ad".toCharArray());
            widgets[0] = adLabel;
            int bannerY = startY + adLabel.height;
            int formY = height - adLabel.height;
            // The image is not a form item; imageY repeats the offsets used in totalHeight so that
            // paintImage draws the image below the spacer, the text and the next gap.
            this.imageY = bannerY + rowHeight + textHeight + rowHeight;
            this.form = null;
            this.form = new ScrollBox(this.canvas, this.app);
            this.form.setListener(this);
            this.form.setBounds(0, bannerY, width, formY);
            this.form.setBarColor(6710886);
            widgets[1] = this.form;
            Spacer spacer;
            (spacer = new Spacer(canvas)).setBounds(0, 0, width, rowHeight);
            this.form.addItem(spacer);
            int spacerHeight = 0 + spacer.height;
            TextItem textItem = new TextItem(this.canvas);
            if (adText != null) {
                textItem.setText(adText.toCharArray());
            } else {
                textItem.setText("".toCharArray());
            }
            textItem.setBounds(0, spacerHeight, width, lineSpacing);
            this.form.addItem(textItem);
            // Restores the previous selection, so a rebuild keeps the highlighted item.
            this.form.selectItem(state);
            this.form.layout();
        }
    }

    public final void show()
    {
        ScriptStack stack = app.getScriptStack();
        if (adType == 1) {
            // hide pops these same three entries, so under adType 1 every push here needs its
            // matching pop there.
            stack.pushValue(0);
        	// Frame 186 opens the link and jump 202 closes the ad; onCommand handles both
        	// codes.
        	stack.pushFrame(186);
        	stack.pushJump(202);
        }
        stack.render();
        // The image is painted after the script stack renders, so it stays on top.
        paintImage();
        canvas.flushRegion(1);
    }

    public final void hide()
    {
        ScriptStack stack;
        if (adType == 1) {
            (stack = app.getScriptStack()).popValue();
            stack.popFrame();
            stack.popJump();
        }
    }

    public final void onItemActivated(int i)
    {
        app.pressCenterSoftKey();
    }

    public final void onSelectionChanged(int i)
    {
    }

    public final void onItemAction(int i, int i1, int i2, int i3)
    {
        Widget widget;
        // Action kind 2 counts as activation, and only buttons and list items react to it.
        if (i3 == 2 && ((widget = form.getItem(i)) instanceof ButtonWidget || widget instanceof ListItem)) {
            app.pressCenterSoftKey();
        }
    }

    public final void onItemSelected(int i)
    {
        this.state = i;
    }

    public final void onKeyPressed(int i)
    {
        if (form != null) {
            form.handleKey(i);
        }
    }

    public final void onKeyHeld(int i)
    {
        if (form != null) {
            form.handleKeys(i);
        }
    }

    public final void onPointerPressed(int i, int i1)
    {
        if (form != null) {
            form.pressAt(i, i1);
        }
    }

    public final void onPointerDragged(int i, int i1)
    {
        if (form != null) {
            form.dragTo(i, i1);
        }
    }

    public final void onPointerReleased(int i, int i1)
    {
        if (form != null) {
            form.release(i, i1);
        }
    }

    public final void onCommand(int i)
    {
        switch (i) {
        case 186:
            try {
                // If openUrl throws, the exception is swallowed, so the screen stays open and
                // lastTouchTime is left unchanged.
                app.openUrl(url);
                app.popScreen();
                // lastTouchTime is written under activityLock, which other code shares through the
                // controller.
                synchronized (app.activityLock) {
                    app.lastTouchTime = System.currentTimeMillis();
                }
            } catch (Exception e) {}
            return;

        case 202:
            app.popScreen();
            synchronized (app.activityLock) {
                app.lastTouchTime = System.currentTimeMillis();
            }
            // Only the close path clears adShown; the open-link path leaves it as it was.
            app.adShown = false;
            return;

        default:
            app.handleCommand(i);
            break;
        }
    }

    /**
     * Paints the widgets, copies the buffer to the screen, then draws the image centred
     * horizontally (view width 240 and image width 100 put it at x = 70), clipped to the panel
     * rectangle. Afterwards it restores the previous clip so that later drawing is not confined to
     * the panel. Any exception ends painting silently.
     */
    private void paintImage()
    {
        try {
            Graphics2 renderer;
            (renderer = canvas.getRenderer()).setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
            for (int i = 0; i < widgets.length; ++i) {
                if (widgets[i] != null) {
                    widgets[i].paint();
                }
            }
            canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
            Graphics graphics = canvas.getBufferGraphics();
            if (adImage != null) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(0, startY, width, height);
                graphics.drawImage(adImage, width / 2 - adImage.getWidth() / 2, imageY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } catch (Exception e) {}
    }

    public final void invalidate(boolean rebuild)
    {
        // A rebuild re-runs init, which decodes the image again and recomputes the layout before
        // repainting.
        if (rebuild) {
            init();
        }
        paintImage();
    }
}

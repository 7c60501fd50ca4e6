/*
 * Displays one help entry chosen by index: a banner holding the entry's title over a scrollable
 * area that renders its HTML text. A new index only takes effect once setHelpIndex is followed by
 * init, as OptionListForm does. show and hide push and pop three script-stack entries. Input
 * reaches the help area only after init has built it, and invalidate keeps the area's scroll
 * offset across a relayout.
 */
package unnamed;

import com.belrera.Config;

public final class HelpForm extends EventAdapter
{
	private MainController  host;
	private GameScreen	canvas;
	
	private Widget[]		panels = new Widget[4];

	private int			mode;

	private int			offsetY;
	private int			width;
	private int			height;

	private AreaPanel		helpPanel;
	/**
	 * -1 means no entry: the banner shows a fixed message and the area gets no text.
	 */
	private int			helpIndex = -1;

	public  HelpForm(MainController app, GameScreen canvas)
	{
		host   = app;
		this.canvas = canvas;
	}
	
	public final void init()
	{
		Background   bg;
		Banner       banner;
		Panel2         area;

		int headerHeight = canvas.getHeaderBottom();
		int listHeight = canvas.getListHeight();
		
		mode = 0;

		width  = canvas.getViewWidth();
		if (width > 640)
		{
			width  = 640;
		}
		height = canvas.getViewHeight();
		// Same caps as the picker: width at most 640 and height at most 360, with content shifted
		// down by the excess height or else by one font height.
		if (height > 360)
		{
			offsetY = height - 360;
			height = 360;
		}
		else
		{
			offsetY = canvas.getFontSize();
			height -= offsetY;
		}

		// background
		bg = new Background(canvas);
		bg.color = 0;
		bg.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
		panels[0] = bg;

		// banner
		banner = new Banner(canvas);
		banner.setBounds(0, offsetY, width, headerHeight + listHeight + headerHeight + 2);
		// verify help
		if (helpIndex < 0)
		{
			banner.setText("No help text".toCharArray());
		}
		else
		{
			// The index must be valid for both helpTitles and helpTexts.
			banner.setText(Config.helpTitles[helpIndex]);
		}
		panels[1] = banner;

		// intro
		offsetY += banner.height;
		height  -= banner.height;
		
		// area background
		area = new Panel2(canvas);
		area.setBounds(0, offsetY, width, height);
		panels[2] = area;
		
		// help area
		helpPanel = null;
		helpPanel = new AreaPanel(host, canvas);
		helpPanel.setBounds(0, offsetY, width, height);
		helpPanel.setColors(7829367, 6710886);
		if (helpIndex >= 0)
		{
			helpPanel.setHtml(Config.helpTexts[helpIndex]);
		}
		panels[3] = helpPanel;
	}

	public final void setHelpIndex(int value)
	{
		helpIndex = value;
	}
		
	public final void show()	
	{	
		ScriptStack m;													
		m = host.getScriptStack();								
		m.pushValue(0);
		m.pushFrame(0);									
		m.pushJump(24);									
		
		m.render();
		repaintPanels();
		canvas.flushRegion(1);
	}
	
	public final void hide()
	{
		ScriptStack m;													
		m = host.getScriptStack();								
		m.popValue();
		m.popFrame();									
		m.popJump();
	}

	public final void onKeyPressed(int keyCode)
	{
		// panels[3] stays null until init has run; input is ignored until then.
		if (panels[3] != null)
		{
			((AreaPanel)panels[3]).keyPressed(keyCode);
		}
	}

	public final void onKeyHeld(int keyCode)
	{
		// Held keys reach the area as keyReleased.
		if (panels[3] != null)
		{
			((AreaPanel)panels[3]).keyReleased(keyCode);
		}
	}
	
	public final void onPointerPressed(int x, int y)
	{
		if (panels[3] != null)
		{
			((AreaPanel)panels[3]).pointerPressed(x, y);
		}
	}
	
	public final void onPointerDragged(int x, int y)
	{
		if (panels[3] != null)
		{			
			((AreaPanel)panels[3]).pointerDragged(x, y);
		}
	}
	
	public final void onPointerReleased(int x, int y)
	{
		if (panels[3] != null)
		{
			((AreaPanel)panels[3]).pointerReleased();
		}
	}

	public final void onCommand(int keyCode)
	{
		// Every command goes to the host.
		host.handleCommand(keyCode);
	}

	private void repaintPanels()
	{
		Graphics2 g;
		int i;
		
		g = canvas.getRenderer();
		g.setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
		for (i = 0; i < panels.length; i++)
		{
			if (panels[i] != null)
			{
				panels[i].paint();
			}
		}
		canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
	}

	public final void invalidate(boolean reset)
	{
		if (reset)
		{
			// init replaces helpPanel with a new panel, so the old scroll offset is read first and
			// then applied to the new one.
			int importantIndex = 0;

			// keep scroll position
			if (helpPanel != null)
			{
				importantIndex = helpPanel.getScrollOffset();
			}

			// reset
			init();
			
			if (helpPanel != null)
			{
				// init with old value
				helpPanel.setScrollOffset(importantIndex);
			}
		}
		repaintPanels();
	}
}

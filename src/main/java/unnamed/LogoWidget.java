/*
 * Paints a framed box. When the ad fetcher has a URL, the box shows a wrapped title taken from it;
 * otherwise it shows a fixed two-line name and address centred on the buffer. loadText copies the
 * title into the widget and must run before paint can show it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A graphic widget and text label
 *
 */
public final class LogoWidget extends Widget {
	private MainController context2;
	private char[] text;

	public Image logo;

	public LogoWidget(GameScreen settings, MainController ctx) {
		super(settings);
		context2 = ctx;
	}

	/**
	 * Leaves the text unchanged when the fetcher, its URL or its title is null.
	 */
	public final void loadText() {
		AdFetcher fetcher;
		if ((fetcher = context2.getAdFetcher()) != null) {
			if (fetcher.getUrl() != null) {
				if (fetcher.getTitle() != null) {
					text = fetcher.getTitle().toCharArray();
				}
			}
		}
	}

	public final void paint() {
		Graphics2 g = context.getRenderer();
		AdFetcher fetcher;
		if ((fetcher = context2.getAdFetcher()) != null && fetcher.getUrl() != null) {
			g.textColor = 0x333333;
			g.fillRect(x + offsetX, y + offsetY, width, height);
			g.textColor = 0x999999;
			g.fillRect(x + offsetX + 1, y + offsetY + 1, width - 2, height - 2);
			if (text != null) {
				// Wraps to at most 3 lines, with the header top used as a margin on both sides.
				// Each line is drawn one list height below the last.
				g.wrapText(text, (width - context.getHeaderTop()) - context.getHeaderTop(), 3);
				g.textColor = 0;
				int top = (context.getHeaderBottom() + y + offsetY) + g.alphaLimit;
				for (int lineIndex = 0; lineIndex < g.lineCount; ++lineIndex) {
					g.drawText(text, g.wordBuffer[lineIndex], g.yBuffer[lineIndex], x + context.getHeaderTop() + offsetX, top);
					top += context.getListHeight();
				}

			}
		} else {
			char[] title = "Trailbook".toCharArray();
			char[] url = "trailbook.example".toCharArray();
			int titleWidth = g.measureText(title, 0, title.length - 1);
			int urlWidth = g.measureText(url, 0, url.length - 1);
			g.textColor = 0x333333;
			g.fillRect(x + offsetX, y + offsetY, width, height);
			g.textColor = 0x999999;
			g.fillRect(x + offsetX + 1, y + offsetY + 1, width - 2, height - 2);
			g.textColor = 0;
			// Centres on the buffer width: a 240 px buffer and a 100 px title start at 120 - 50 =
			// 70.
			g.drawText(title, 0, title.length - 1, (context.getBufferWidth() >> 1) - (titleWidth >> 1), (y + 1 + context.getRowHeight() + g.alphaLimit));
			g.drawText(url, 0, url.length - 1, (context.getBufferWidth() >> 1) - (urlWidth >> 1), (y - 1 + context.getRowHeight() + g.alphaLimit + context.getLineSpacing()));
		}
	}
}

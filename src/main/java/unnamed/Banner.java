/*
 * Paints a title bar: a light top edge, a vertical gradient body, a dark bottom edge and an
 * optional line of text. The text is drawn whole when it fits the width minus the header inset on
 * each side. Otherwise characters are cut from the end and the line is finished with two dots.
 */
package unnamed;

public final class Banner extends Widget {
    private char[] text;

    private int textColor = 0xFFFFFF;
    private int gradientTop = 0x198CFF;
    private int gradientBottom = 0x004B9A;
    
    public Banner(GameScreen context) {
        super(context);
    }

    public final void setText(char[] text) {
        this.text = text;
    }

    public final void paint() {
        Graphics2 renderer = context.getRenderer();
        int x1 = x + offsetX;
        int y1 = y + offsetY;
        int w = width;
        int h = height;

        renderer.fillColor = 0x80C0FF;
        renderer.drawHLine(x1, x1 + w - 1, y1);

        y1++;
        h--;

        renderer.fillGradientV(gradientTop, gradientBottom, x1, y1, w, h);

        renderer.textColor = textColor;
        // This is half the height left after the two edge rows and the list height, and it centres
        // the text vertically.
        int textOffset = (height - 2 - context.getListHeight()) >> 1;
        int maxSpace = width - context.getHeaderTop() - context.getHeaderTop();

        if (text != null) {
            // measureText takes an inclusive end index, so text.length - 1 covers every character.
            int textWidth = renderer.measureText(text, 0, text.length - 1);
            if (textWidth <= maxSpace) {
                renderer.drawText(text, 0, text.length - 1, x1 + context.getHeaderTop(), y1 + context.getHeaderBottom() + textOffset + renderer.alphaLimit);
            } else {
                
                // drop characters from the end until the text fits, then mark the cut with dots
                boolean calculated = false;
                int n = 1;
                while (!calculated) {
                    textWidth = renderer.measureText(text, 0, text.length - 1 - n);
                    if (textWidth > maxSpace) {
                        n++;
                    } else {
                        calculated = true;
                    }
                }

                // Example: 10 characters that first fit at n = 3 give sub 6. The first 5
                // characters are copied, indices 5 and 6 become dots, and drawing 0..6 covers the
                // same 7 characters that were measured.
                int sub = Math.max(1, text.length - 1 - n);

                char[] truncatedText = new char[sub + 1];
                System.arraycopy(text, 0, truncatedText, 0, sub - 1);
                truncatedText[sub] = '.';
                truncatedText[sub - 1] = '.';

                renderer.drawText(truncatedText, 0, sub, x1 + context.getContentX(), y1 + context.getRowHeight() + textOffset + renderer.alphaLimit);
            }
        }

        // y1 was already moved down one row, so this lands on the widget's last row.
        y1 = y1 + (height - 2);
        renderer.fillColor = 0x1D2829;
        renderer.drawHLine(x1, x1 + w - 1, y1);
    }
}

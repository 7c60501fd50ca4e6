/*
 * Shows the camera's video directly on this canvas, inset by two pixels, while paint fills that
 * two-pixel margin with a red frame. Its Back and Capture commands are forwarded to the photo
 * screen that owns the camera.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

final class VideoCaptureCanvas extends Canvas implements CommandListener {
    private Command backCommand;
    private Command captureCommand;
    private PhotoScreen controller;

    public VideoCaptureCanvas(VideoControl control, PhotoScreen controller) {
        this.controller = controller;

        int width = getWidth();
        int height = getHeight();

        backCommand = new Command("Back", Command.BACK, 2);
        captureCommand = new Command("Capture", Command.SCREEN, 3);

        addCommand(backCommand);
        addCommand(captureCommand);
        setCommandListener(this);

        control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        try {
            // The inset keeps the frame drawn by paint visible. On a 240 by 320 canvas, the video
            // covers 236 by 316, starting at (2, 2).
            control.setDisplayLocation(2, 2);
            control.setDisplaySize(width - 4, height - 4);
        } catch (MediaException e) {
        }
        // If the player rejects the position or size, the exception is ignored and the video is
        // still made visible wherever it was placed.
        control.setVisible(true);
    }

    /**
     * Builds a bare canvas with no commands, listener, video or controller attached.
     */
    public VideoCaptureCanvas() {
    }

    /**
     * Matches commands by label text, so these strings must stay equal to the labels given in the
     * constructor.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label;
        if ((label = command.getLabel()).equals("Back")) {
            controller.stopCamera();
            return;
        }
        if (label.equals("Capture")) {
            controller.startCapture();
        }
    }

    public final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();

        // Two one-pixel rectangles, the outer at 0 and the inner at 1, fill exactly the two-pixel
        // margin left around the video.
        graphics.setColor(255, 0, 0);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.drawRect(1, 1, width - 3, height - 3);
    }
}

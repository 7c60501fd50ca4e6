/*
 * Stand-in for JSR-135 (Mobile Media API) javax.microedition.media.Manager. It replaces
 * MicroEmulator 2.0.4's own Manager (this jar is ahead of MicroEmulator on the classpath), whose
 * createPlayer(String) returns null for every locator, so that "capture://video" gives a camera.
 * What MicroEmulator's Manager did and is still used is kept as it was: playTone (called by
 * MicroEmulator's tone player) and createPlayer(InputStream, type) for the audio types; any other
 * locator still gives null.
 *
 * The camera: a Player with a VideoControl (direct video on a Canvas; no preview is drawn there)
 * whose getSnapshot("encoding=jpeg&width=160&height=120") makes the picture itself with Java SE's
 * javax.imageio, in any encoding ImageIO writes (jpeg, png, gif, bmp; png when none is asked for),
 * scaled to the width and height asked for. The picture: the image file (PNG, JPEG, GIF or BMP)
 * named by the system property stubs.camera.image; without the setting, or when that file does
 * not exist, a generated test card of colour bars. MicroEmulator decodes JPEG as well as PNG
 * (Image.createImage goes through java.awt.Toolkit), so jpeg is served as JPEG.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	private static final PCTone pcTone = new PCTone();

	private Manager() {
	}

	/**
	 * A null or unplayable locator gives null here; JSR-135 throws IllegalArgumentException for
	 * null and MediaException for a locator it cannot play.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://video")) {
			return new CapturePlayer();
		}
		return null;
	}

	/**
	 * A null type throws NullPointerException and an unknown one gives null; JSR-135 tries to
	 * determine a null type and throws MediaException for an unknown one.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}

	/** The camera player for "capture://video"; it is its own VideoControl. */
	private static final class CapturePlayer extends BasicPlayer implements VideoControl {
		private int displayWidth;
		private int displayHeight;

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return "video/raw";
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String type) {
			if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
				return this;
			}
			return null;
		}

		// Only direct video on a Canvas is offered; MicroEmulator has no video overlay, so the
		// Canvas shows what it paints itself, and location and visibility change nothing.
		public Object initDisplayMode(int mode, Object arg) {
			if (mode != USE_DIRECT_VIDEO) {
				throw new IllegalArgumentException("only USE_DIRECT_VIDEO is supported");
			}
			return null;
		}

		public void setDisplayLocation(int x, int y) {
		}

		// The display size is the size of the test card when a snapshot names no size.
		public void setDisplaySize(int width, int height) throws MediaException {
			displayWidth = width;
			displayHeight = height;
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			String encoding = "png";
			int width = -1;
			int height = -1;
			try {
				if (imageType != null) {
					for (String pair : imageType.split("&")) {
						int eq = pair.indexOf('=');
						String key = pair.substring(0, eq);
						String value = pair.substring(eq + 1);
						if (key.equals("encoding")) {
							encoding = value;
						} else if (key.equals("width")) {
							width = Integer.parseInt(value);
						} else if (key.equals("height")) {
							height = Integer.parseInt(value);
						}
					}
				}
			} catch (RuntimeException e) {
				throw new MediaException("bad image type: " + imageType);
			}
			try {
				String file = System.getProperty("stubs.camera.image");
				BufferedImage source = null;
				if (file != null && new File(file).exists()) {
					source = ImageIO.read(new File(file));
					if (source == null) {
						throw new MediaException("not an image: " + file);
					}
				}
				if (width <= 0) {
					width = source != null ? source.getWidth() : displayWidth;
				}
				if (height <= 0) {
					height = source != null ? source.getHeight() : displayHeight;
				}
				if (width <= 0 || height <= 0) {
					throw new MediaException("no snapshot size");
				}
				BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = picture.createGraphics();
				if (source != null) {
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(source, 0, 0, width, height, null);
				} else {
					Color[] bars = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK };
					for (int i = 0; i < bars.length; i++) {
						g.setColor(bars[i]);
						g.fillRect(i * width / bars.length, 0, (i + 1) * width / bars.length - i * width / bars.length, height);
					}
				}
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (!ImageIO.write(picture, encoding, out)) {
					throw new MediaException("encoding not supported: " + encoding);
				}
				return out.toByteArray();
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}
	}
}

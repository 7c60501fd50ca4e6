/*
 * Turns two display flags, foreground and background, into a numeric state that sets the
 * animator's title, an eight-step frame counter with a change time, and a dirty flag that callers
 * read and clear. startSession pushes a StatusScreen on the host. showSuccess, showError and
 * showRetry then update that screen and rewrite the top of the host's ScriptStack before
 * repainting, and finishSession or resetSession end the session. toLatLon is a standalone
 * conversion from projected x and y to degrees.
 */
package unnamed;

import com.belrera.Config;
import com.belrera.util.IdleTimer;

public class AdPlayer {
	private MainController host;

	private GameScreen display;

	private TrackerPanel animator;

	private StatusScreen session;

	public IdleTimer imageBuffer;

	private long lastChangeTime;

	/**
	 * Cycles from 0 to 7; starting at 7 makes the first advanceFrame land on 0.
	 */
	public int frameIndex;

	public boolean dirty;

	/**
	 * 1 is foreground only, 2 background only and 3 both; 4 is set by startSession, 5 by turning
	 * both flags off or showing a result, and 0 by construction or reset.
	 */
	public int state;

	private boolean foreground;

	private boolean background;

	private boolean finished;

	/**
	 * Set to 1 by flag changes and session ends and to 2 by startSession; closeOrUpdate branches
	 * on it.
	 */
	public int updateFlag;

	char[] label;

	private char[] hint;

	public AdPlayer(MainController host, GameScreen display) {
		frameIndex = 7;
		state = 0;
		label = "".toCharArray();
		hint = "".toCharArray();
		this.host = host;
		this.display = display;
		animator = new TrackerPanel(display, host, this);
	}

	public final void init() {
		animator.init();

		imageBuffer = host.getIdleTimer();
	}

	public final void stopAnimation() {
		animator.relayout();
	}

	public final boolean isForeground() {
		return foreground;
	}

	/**
	 * The frame and timestamp restart only when moving to foreground alone; turning foreground on
	 * while background is set just gives state 3.
	 */
	public final void setForeground(boolean foreground) {
		updateFlag = 1;

		this.foreground = foreground;

		if (foreground) {
			if (background) {
				state = 3;
			} else {
				state = 1;
				frameIndex = 0;
				lastChangeTime = System.currentTimeMillis();
			}
		} else {
			if (background) {
				state = 2;
			} else {
				state = 5;
				System.currentTimeMillis();
			}
		}

		applyState();
		dirty = true;
	}

	/**
	 * Mirrors setForeground with the flags swapped, e.g. background on with foreground off gives
	 * state 2 and frame 0.
	 */
	public final void setBackground(boolean background) {
		updateFlag = 1;

		this.background = background;

		if (background) {
			if (foreground) {
				state = 3;
			} else {
				state = 2;
				frameIndex = 0;
				lastChangeTime = System.currentTimeMillis();
			}
		} else {
			if (foreground) {
				state = 1;
			} else {
				state = 5;
				System.currentTimeMillis();
			}
		}

		applyState();
		dirty = true;
	}

	public final void setLabel(char[] label) {
		this.label = label;
	}

	public final void setHint(char[] hint) {
		this.hint = hint;

		if (session != null) {
			session.setMessage(hint);
		}
	}

	private void releaseSession() {
		if (session != null) {
			session.draw();
		}
	}

	/**
	 * finished blocks another start until finishSession or resetSession clears it, so each session
	 * pushes one StatusScreen.
	 */
	public final void startSession() {
		if (finished) {
			return;
		}

		updateFlag = 2;
		finished = true;
		state = 4;
		frameIndex = 0;
		lastChangeTime = System.currentTimeMillis();

		session = new StatusScreen(host, display);
		session.setTitle(label);
		session.setMessage(hint);
		session.init();

		host.pushScreen(session);

		dirty = true;
	}

	/**
	 * Needs an existing session, so this and the next two methods are valid only between
	 * startSession and finishSession or resetSession. The pop and push replace the top jump entry
	 * with 24.
	 */
	public final void showSuccess(char[] label, char[] hint) {
		this.label = label;
		this.hint = hint;

		session.setTitle(this.label);
		session.setMessage(this.hint);

		state = 5;

		ScriptStack layout = host.getScriptStack();
		layout.popJump();
		layout.pushJump(24);
		layout.render();

		releaseSession();

		display.flushRegion(1);
	}

	public final void showError(char[] label, char[] hint, int errorCode) {
		this.label = label;
		this.hint = hint;

		session.setTitle(this.label);
		session.setMessage(this.hint);

		state = 5;

		ScriptStack layout = host.getScriptStack();
		layout.popJump();
		layout.pushJump(181);
		layout.render();

		releaseSession();
		display.flushRegion(1);
	}

	/**
	 * Replaces both the top value entry, with 116, and the top jump entry, with 24.
	 */
	public final void showRetry(char[] label, char[] hint, int errorCode,
			int retryCode) {
		this.label = label;
		this.hint = hint;

		session.setTitle(this.label);
		session.setMessage(this.hint);

		state = 5;

		ScriptStack layout = host.getScriptStack();
		layout.popValue();
		layout.pushValue(116);
		layout.popJump();
		layout.pushJump(24);
		layout.render();

		releaseSession();
		display.flushRegion(1);
	}

	/**
	 * applyState runs before state is reset, so it applies the title for the state in force, e.g.
	 * 5 clears it. host.exitOnBack picks one or two pops and is cleared on use.
	 */
	public final void finishSession() {
		updateFlag = 1;
		applyState();
		finished = false;
		state = 0;

		if (host.exitOnBack) {
			host.exitOnBack = false;
			host.popTwoScreens();
		} else {
			host.popScreen();
		}

		session = null;
		dirty = true;
	}

	/**
	 * Same as finishSession, but the host's screens are left as they are.
	 */
	public final void resetSession() {
		updateFlag = 1;
		applyState();
		finished = false;
		state = 0;
		session = null;
		dirty = true;
	}

	public final void resetState() {
		state = 0;
	}

	/**
	 * Moves only while state is nonzero; 7 wraps to 0.
	 */
	public final void advanceFrame() {
		if (state != 0) {
			if (frameIndex < 7) {
				frameIndex++;
			} else {
				frameIndex = 0;
			}
			lastChangeTime = System.currentTimeMillis();
			dirty = true;
		}
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final int getState() {
		return state;
	}

	/**
	 * index is ignored; every call sets state to 0.
	 */
	public final void clearState(int index) {
		state = 0;
	}

	public final void setDirty(boolean value) {
		dirty = value;
	}

	public final long getLastChangeTime() {
		return lastChangeTime;
	}

	public final TrackerPanel getAnimator() {
		return animator;
	}

	/**
	 * With a nonzero state, updateFlag 1 repaints the status bar; any other flag value draws the
	 * session screen.
	 */
	public final void closeOrUpdate() {
		if (state != 0) {
			if (updateFlag == 1) {
				animator.paintStatusBar();
				return;
			}
			releaseSession();
		}
	}

	public final void animate() {
		animator.paintClock();
	}

	/**
	 * State 4 matches no case and leaves the title as it is; 2 and 3 share the background title.
	 */
	private void applyState() {
		switch (state) {
		case 0:
			animator.setTitle(null);
			return;

		case 1:
			animator.setTitle(Config.foregroundTitle);
			return;

		case 2:
			animator.setTitle(Config.backgroundTitle);
			return;

		case 3:
			animator.setTitle(Config.backgroundTitle);
			return;

		case 5:
			animator.setTitle(null);
			break;

		default:
			break;
		}
	}

	public AdPlayer() {
	}

	/**
	 * Scales x and y so that ±2.0037508342789244E07 maps to ±180, then turns the scaled y into a
	 * latitude with a hand-written exp and atan. Example: y = 0 gives e^0 = 1, atan(1) = pi/4 and
	 * latitude 0.
	 */
	public static void toLatLon(int x, int y, double[] latLng) {
		latLng[0] = x / 2.0037508342789244E07 * 180.0;
		latLng[1] = y / 2.0037508342789244E07 * 180.0;

		// e^(y in radians) by series expansion
		double exponent;
		double expValue;
		if ((exponent = latLng[1] * 3.141592653589793 / 180.0) == 0.0) {
			expValue = 1.0;
		} else {
			double sum = 1.0;
			boolean negativeExponent = exponent < 0.0;
			if (negativeExponent) {
				exponent = -exponent;
			}
			double term = exponent;
			// Adds x^(n-1)/(n-1)! for n up to 49; working on |x| and inverting for a negative
			// exponent keeps every term positive.
			for (long n = 2L; n < 50L; n += 1L) {
				sum += term;
				term = term * exponent / n;
			}
			expValue = negativeExponent ? 1.0 / sum : sum;
		}

		// atan(expValue) by range reduction and a rational approximation
		double value = expValue;
		boolean negative = false;
		boolean inverted = false;
		int reductions = 0;
		if (value < 0.0) {
			value = -value;
			negative = true;
		}
		if (value > 1.0) {
			value = 1.0 / value;
			inverted = true;
		}
		// Each pass computes tan(atan(value) - pi/6) and counts it. Example: value 1 becomes 0.268
		// and then -0.268, two reductions; the approximation gives about -0.2618, plus 2 * 0.5236
		// is 0.7854, or pi/4.
		while (value > 0.2617993877991494) {
			reductions++;
			value = (value * 1.7320508075688772 - 1.0)
					* (1.0 / (value + 1.7320508075688772));
		}
		double square = value * value;
		double angle = (0.55913709 / (square + 1.4087812) + 0.60310579 - square * 0.05160454) * value;
		for (; reductions > 0; reductions--) {
			angle += 0.5235987755982988;
		}
		if (inverted) {
			// Undoes the reciprocal step, since atan(v) = pi/2 - atan(1/v).
			angle = 1.5707963267948966 - angle;
		}
		if (negative) {
			angle = -angle;
		}

		// latitude = 2 * atan(e^y) - pi / 2, in degrees
		latLng[1] = 57.29577951308232 * (2.0 * angle - 1.5707963267948966);
	}
}

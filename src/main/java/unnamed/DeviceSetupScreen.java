/*
 * Drives a device setup screen through numbered states: a server lookup (1), four key-mapping
 * steps (2–5), a connection report (6), then success (7) or failure (8). Each state has its own
 * status HTML and its own painter push/pop changes. Network work runs on a DeviceReportTask
 * thread, which writes connectionStatus and calls showMenu. The controller's refresh then reaches
 * notifyChanged, which reads the result and picks the next state. Input events arrive through the
 * EventAdapter callbacks, and the panels array is repainted in index order.
 */
package unnamed;

public final class DeviceSetupScreen extends EventAdapter implements Refreshable {
	private MainController midlet;
	private GameScreen canvas;
	private ScriptStack painter;
	
	/**
	 * The running report task; the task reads it back through reportTaskOf to restart itself, and
	 * it is cleared once notifyChanged has handled the result.
	 */
	private DeviceReportTask lookupTask;
	private Widget[] panels = new Widget[4];
	private int scrollOffset;
	private int contentX;
	private int contentWidth;
	private int contentHeight;
	private AreaPanel statusPanel;
	/**
	 * Current step of the setup flow; 0 is set when leaving the screen through a soft key.
	 */
	private int state = 1;
	/**
	 * Counts presses in the current step; only the first three key codes are stored, and a mapping
	 * step reads the middle one (index 1).
	 */
	private int keyCount;
	private int[] keyCodes = new int[10];
	private boolean firstRun = true;
	/**
	 * 200 or 500, set by the report task or by a cancel; read under lock in notifyChanged and in
	 * the task.
	 */
	private int connectionStatus;
	private final Object lock = new Object();
	private int retryCount;
	/**
	 * 1 means lookup and 2 means report; DeviceReportTask uses it to choose the endpoint and the
	 * body.
	 */
	private int progressStep;

	public DeviceSetupScreen(MainController midlet, GameScreen canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/**
	 * Rebuilds all four panels from the canvas metrics. Top to bottom: a black strip of font-size
	 * height, the banner, and a content area shared by panels[2] and the status panel, which is
	 * painted last.
	 */
	public final void init() {
		this.painter = this.midlet.getScriptStack();
		int titleHeight = this.canvas.getListHeight();
		int listHeight = this.canvas.getHeaderBottom();
		
		this.scrollOffset = 0;
		this.contentX = this.canvas.getFontSize();
		this.contentWidth = this.canvas.getViewWidth();
		this.contentHeight = this.canvas.getViewHeight() - this.contentX;
		
		// Caps the content width, e.g. an 800-pixel view gives 640.
		if (this.contentWidth > 640) {
			this.contentWidth = 640;
		}
		
		int b = this.contentX;
		int c = this.contentWidth;
		int d = this.contentHeight;
		Background background;
		(background = new Background(this.canvas)).color = 0;
		background.setBounds(0, 0, this.canvas.getViewWidth(), this.canvas.getFontSize());
		this.panels[0] = background;
		
		Banner banner;
		(banner = new Banner(this.canvas)).setBounds(0, b, c, listHeight + titleHeight + listHeight + 2);
		banner.setText("Device Setup".toCharArray());
		this.panels[1] = banner;
		int e = b + banner.height;
		int df = d - banner.height;
		Panel2 panel;
		(panel = new Panel2(this.canvas)).setBounds(0, e, c, df);
		this.panels[2] = panel;
		this.statusPanel = null;
		this.statusPanel = new AreaPanel(this.midlet, this.canvas);
		this.statusPanel.setBounds(0, e, c, df);
		this.statusPanel.setHtml("".toCharArray());
		this.statusPanel.setColors(7829367, 6710886);
		this.panels[3] = this.statusPanel;
	}

	public final void show() {
		try {
			// Pushes one value, one frame and one jump; hide pops exactly these, so every later
			// state change pops before it pushes to keep the depth balanced.
			this.painter.pushValue(15);
			this.painter.pushFrame(0);
			this.painter.pushJump(0);

			// Only the first show chooses where to start. Later shows only redraw the current
			// state.
			if (this.firstRun) {
				this.firstRun = false;
				// A lookup runs when a particular distributor is set with a non-empty custom name,
				// or when the stored free-memory value is below 2. Otherwise a registered device
				// goes straight to the report, and an unregistered one starts key mapping.
				if (Clock.getDistributor() != null && Clock.getDistributor().equals("GetJar")
						&& Clock.getCustomName() != null && !Clock.getCustomName().equals("")) {
					this.setState(1);
					this.updateStatusText();
					this.beginDeviceLookup();
				} else {
					if (Clock.getFreeMemory() < 2) {
						this.setState(1);
						this.updateStatusText();
						this.beginDeviceLookup();
					} else {
						if (Clock.getRegistrationState() != 0) {
							this.setState(6);
							this.updateStatusText();
							this.beginDeviceReport();
						} else {
							// start key mapping with all mapped keys cleared
							this.setState(2);
							this.updateStatusText();
							MainController.leftSoftKey = 0;
							Clock.setLeftSoftKey(0);
							MainController.fireKey = 0;
							Clock.setFireKey(0);
							MainController.rightSoftKey = 0;
							Clock.setRightSoftKey(0);
							this.painter.popValue();
							this.painter.pushValue(21);
							this.painter.popFrame();
							this.painter.pushFrame(0);
							this.painter.popJump();
							this.painter.pushJump(0);
							this.painter.render();
							this.repaint();
							this.canvas.flushRegion(1);
						}
					}
				}
			} else {
				this.updateStatusText();
				this.painter.popValue();
				this.painter.pushValue(15);
				this.painter.popFrame();
				this.painter.pushFrame(0);
				this.painter.popJump();
				this.painter.pushJump(0);
				this.painter.render();
				this.repaint();
				this.canvas.flushRegion(1);
			}
		} catch (Exception e) {
		}

	}

	public final void hide() {
		this.painter.popValue();
		this.painter.popFrame();
		this.painter.popJump();
	}

	/**
	 * Direction keys go to the status panel for scrolling, and LEFT and RIGHT are ignored. Every
	 * other key advances the current state's step.
	 */
	public final void onKeyPressed(int keyCode) {
		switch (this.canvas.getGameAction(keyCode)) {
		case GameScreen.UP:
			if (this.panels[3] != null) {
				((AreaPanel) this.panels[3]).keyPressed(keyCode);
			}

			return;
		case GameScreen.LEFT:
		case GameScreen.RIGHT:
			return;
		case GameScreen.DOWN:
			if (this.panels[3] != null) {
				((AreaPanel) this.panels[3]).keyPressed(keyCode);
			}

			return;
		default:
			// Guards the ten-slot array: presses past the third are counted but not stored, e.g.
			// in states 6–8, where keyCount keeps growing.
			if (this.keyCount < 3) {
				this.keyCodes[this.keyCount] = keyCode;
			}

			++this.keyCount;
			// each key is pressed three times; the second press is stored as its code
			switch (this.getState()) {
			// Each mapping state stores keyCodes[1] into both MainController and Clock, resets
			// keyCount, and moves to the next state. The order is left soft, fire, right soft,
			// then back key.
			case 2:
				if (this.keyCount == 3) {
					MainController.leftSoftKey = this.keyCodes[1];
					Clock.setLeftSoftKey(this.keyCodes[1]);
					this.painter.popValue();
					this.painter.pushValue(0);
					this.painter.popFrame();
					this.painter.pushFrame(22);
					this.painter.popJump();
					this.painter.pushJump(0);
					this.setState(3);
					this.keyCount = 0;
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				} else {
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				}
				break;
			case 3:
				if (this.keyCount == 3) {
					MainController.fireKey = this.keyCodes[1];
					Clock.setFireKey(this.keyCodes[1]);
					this.painter.popValue();
					this.painter.popFrame();
					this.painter.popJump();
					this.painter.pushValue(0);
					this.painter.pushFrame(0);
					this.painter.pushJump(23);
					this.setState(4);
					this.keyCount = 0;
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				} else {
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				}
				break;
			case 4:
				if (this.keyCount == 3) {
					MainController.rightSoftKey = this.keyCodes[1];
					Clock.setRightSoftKey(this.keyCodes[1]);
					this.painter.popValue();
					this.painter.popFrame();
					this.painter.popJump();
					this.painter.pushValue(0);
					this.painter.pushFrame(0);
					this.painter.pushJump(0);
					this.setState(5);
					this.keyCount = 0;
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				} else {
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				}
				break;
			case 5:
				if (this.keyCount == 3) {
					MainController.backKey = this.keyCodes[1];
					Clock.setBackKey(this.keyCodes[1]);
					this.painter.popValue();
					this.painter.pushValue(0);
					this.painter.popFrame();
					this.painter.pushFrame(0);
					this.painter.popJump();
					this.painter.pushJump(0);
					// After the back key the settings are saved before the report starts, so the
					// report sends the new key values.
					this.midlet.saveSettings();
					this.setState(6);
					this.beginDeviceReport();
				} else {
					this.painter.render();
					this.updateStatusText();
					this.repaint();
					this.canvas.flushRegion(1);
				}
				break;
			case 6:
				// Compared against the keys just mapped: left soft goes on through command 15, and
				// right soft cancels by faking status 500 and returning through showMenu.
				if (keyCode == MainController.leftSoftKey) {
					this.setState(0);
					this.midlet.handleCommand(15);
				}

				if (keyCode == MainController.rightSoftKey) {
					this.setState(0);
					this.setConnectionStatus(500);
					this.showMenu();
				}
				break;
			case 7:
				if (keyCode == MainController.rightSoftKey) {
					this.setState(0);
					this.midlet.showMapScreen();
				}
				break;
			case 8:
				if (keyCode == MainController.leftSoftKey) {
					this.setState(0);
					this.midlet.handleCommand(15);
				}
			}
		}

	}

	public final void onKeyRepeated(int keyCode) {
		if (this.getState() > 5 && keyCode == MainController.rightSoftKey) {
			this.midlet.showMapScreen();
		}

	}

	public final void onKeyHeld(int keyCode) {
		if (this.panels[3] != null) {
			((AreaPanel) this.panels[3]).keyReleased(keyCode);
		}
	}

	public final void onPointerPressed(int x, int y) {
		if (this.panels[3] != null) {
			((AreaPanel) this.panels[3]).pointerPressed(x, y);
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (this.panels[3] != null) {
			((AreaPanel) this.panels[3]).pointerDragged(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		if (this.panels[3] != null) {
			((AreaPanel) this.panels[3]).pointerReleased();
		}

		// A tap is passed on as key code 0. In mapping states this counts as a press if
		// getGameAction gives none of the four directions, which maps the key to 0.
		this.onKeyPressed(0);
	}

	/**
	 * In states 1, 6 and 8, command 14 cancels with status 500 and command 15 is forwarded. In
	 * state 7 any command opens the map screen, and other states ignore commands.
	 */
	public final void onCommand(int commandType) {
		if (this.getState() == 6) {
			switch (commandType) {
			case 14:
				this.setConnectionStatus(500);
				this.showMenu();
				break;
			case 15:
				this.midlet.handleCommand(commandType);
			}
		} else if (this.getState() == 7) {
			this.midlet.showMapScreen();
		} else if (this.getState() == 8) {
			switch (commandType) {
			case 14:
				this.setConnectionStatus(500);
				this.showMenu();
				break;
			case 15:
				this.midlet.handleCommand(commandType);
			}
		} else if (this.getState() == 1) {
			switch (commandType) {
			case 14:
				this.setConnectionStatus(500);
				this.showMenu();
				break;
			case 15:
				this.midlet.handleCommand(commandType);
			}
		}
	}

	/**
	 * Builds the status HTML from a state heading, a state-specific line that counts down the
	 * presses left (from keyCount 0, 1 or more), and a skip hint in states 2–5. States 7 and 8
	 * also recolour the status panel.
	 */
	private void updateStatusText() {
		String status = "";
		String text;
		if (this.getState() == 1) {
			text = status + "<s2><p>Looking up device settings.</p><s2>";
		} else if (this.getState() > 1 && this.getState() <= 5) {
			text = status + "<s2><p>Getting key mapping.</p><s2>";
		} else {
			text = status + "<s2><p>Testing the internet connection and the connection to our server.</p><s2>";
		}

		switch (this.getState()) {
		case 1:
			text = text + "<s2><p>Please wait...</p>";
			break;
		case 2:
			if (this.keyCount == 0) {
				text = text + "<p>Press <b>LEFT key</b> (not joystick) 3 times.</p>";
			} else if (this.keyCount == 1) {
				text = text + "<p>Press <b>LEFT key</b> (not joystick) 2 more times.</p>";
			} else {
				text = text + "<p>Press <b>LEFT key</b> (not joystick) 1 more time.</p>";
			}
			break;
		case 3:
			if (this.keyCount == 0) {
				text = text
						+ "<p>Press <b>MIDDLE key</b> (not joystick) 3 times - if there is no MIDDLE key, click <b>joystick</b> 3 times.</p>";
			} else if (this.keyCount == 1) {
				text = text
						+ "<p>Press <b>MIDDLE key</b> (not joystick) 2 more times - if there is no MIDDLE key, click <b>joystick</b> 2 more times.</p>";
			} else {
				text = text
						+ "<p>Press <b>MIDDLE key</b> (not joystick) 1 time - if there is no MIDDLE key, click <b>joystick</b> 1 more time.</p>";
			}
			break;
		case 4:
			if (this.keyCount == 0) {
				text = text + "<p>Press <b>RIGHT key</b> (not joystick) 3 times.</p>";
			} else if (this.keyCount == 1) {
				text = text + "<p>Press <b>RIGHT key</b> (not joystick) 2 more times.</p>";
			} else {
				text = text + "<p>Press <b>RIGHT key</b> (not joystick) 1 more time.</p>";
			}
			break;
		case 5:
			if (this.keyCount == 0) {
				text = text + "<p>Press <b>CLEAR/C key</b> 3 times.</p>";
			} else if (this.keyCount == 1) {
				text = text + "<p>Press <b>CLEAR/C key</b> 2 more times.</p>";
			} else {
				text = text + "<p>Press <b>CLEAR/C key</b> 1 more time.</p>";
			}
			break;
		case 6:
			text = text + "<s2><p>Please wait...</p>";
			break;
		case 7:
			((AreaPanel) this.panels[3]).setColors(4050749, 2524966);
			text = text + "<s2><p><b>Connection working.</b></p>";
			break;
		case 8:
			((AreaPanel) this.panels[3]).setColors(10040115, 10040115);
			text = text + "<s2><p><b>Connection not working.</b></p>";
		}

		if (this.getState() > 1 && this.getState() <= 5) {
			text = text
					+ "<s2><p>If you have a touch-screen phone or just want to skip this step - press <b>1 or tap on the screen</b>. Skipping a key mapping step will disable that specific key!</p><s2>";
		}

		this.statusPanel.setHtml(text.toCharArray());
	}

	/**
	 * Step 2 path: shows the waiting screen, samples memory in KB, and starts a new task with
	 * retryCount reset.
	 */
	private void beginDeviceReport() {
		this.setProgressStep(2);
		this.painter.popValue();
		this.painter.pushValue(15);
		this.painter.popFrame();
		this.painter.pushFrame(0);
		this.painter.popJump();
		this.painter.pushJump(14);
		this.painter.render();
		this.updateStatusText();
		this.repaint();
		this.canvas.flushRegion(1);
		// The collection runs before sampling, so the free figure reflects reclaimed memory; e.g.
		// 2,097,152 free bytes are stored as 2048.
		System.gc();
		Clock.setFreeMemory((int) (Runtime.getRuntime().freeMemory() / 1024L));
		Clock.setTotalMemory((int) (Runtime.getRuntime().totalMemory() / 1024L));
		this.setRetryCount(0);
		this.lookupTask = null;
		this.lookupTask = new DeviceReportTask(this);
		this.lookupTask.start();
	}

	/**
	 * Step 1 path: same screen change and retry reset as the report, but Clock's memory values are
	 * left unchanged.
	 */
	private void beginDeviceLookup() {
		this.setProgressStep(1);
		this.painter.popValue();
		this.painter.pushValue(15);
		this.painter.popFrame();
		this.painter.pushFrame(0);
		this.painter.popJump();
		this.painter.pushJump(14);
		this.painter.render();
		this.updateStatusText();
		this.repaint();
		this.canvas.flushRegion(1);
		this.setRetryCount(0);
		this.lookupTask = null;
		this.lookupTask = new DeviceReportTask(this);
		this.lookupTask.start();
	}

	/**
	 * Hands the result to the controller's refresh queue from the task thread instead of changing
	 * the UI there.
	 */
	public final void showMenu() {
		this.midlet.queueRefresh(this);
	}

	/**
	 * On status 200 a lookup continues to the report if the device is registered, or clears the
	 * soft and fire keys and starts mapping. A successful report shows state 7. Any other status
	 * shows state 8 and pushes a network-error message screen.
	 */
	public final void notifyChanged() {
		int conn;
		synchronized (this.lock) {
			conn = this.getConnectionStatus();
		}
		if (conn == 200) {
			if (this.getProgressStep() == 1) {
				if (Clock.getRegistrationState() != 0) {
					this.midlet.saveSettings();
					this.setState(6);
					this.beginDeviceReport();
				} else {
					this.setState(2);
					this.keyCount = 0;
					this.updateStatusText();
					MainController.leftSoftKey = 0;
					Clock.setLeftSoftKey(0);
					MainController.fireKey = 0;
					Clock.setFireKey(0);
					MainController.rightSoftKey = 0;
					Clock.setRightSoftKey(0);
					this.painter.popValue();
					this.painter.pushValue(21);
					this.painter.popFrame();
					this.painter.pushFrame(0);
					this.painter.popJump();
					this.painter.pushJump(0);
					this.painter.render();
					this.repaint();
					this.canvas.flushRegion(1);
				}
			} else {
				this.setState(7);
				this.painter.popValue();
				this.painter.pushValue(0);
				this.painter.popFrame();
				this.painter.pushFrame(0);
				this.painter.popJump();
				this.painter.pushJump(26);
				this.painter.render();
				this.updateStatusText();
				this.repaint();
				this.canvas.flushRegion(1);
			}
		} else {
			// Failure also sets the controller's mapSaved flag before the error screen is pushed.
			this.midlet.mapSaved = true;
			this.setState(8);
			this.painter.popValue();
			this.painter.pushValue(0);
			this.painter.popFrame();
			this.painter.pushFrame(0);
			this.painter.popJump();
			this.painter.pushJump(0);
			this.painter.render();
			this.updateStatusText();
			this.repaint();
			this.canvas.flushRegion(1);
			MessageScreen alert;
			(alert = this.midlet.getMessageScreen()).autoHeight = true;
			alert.setTitle("Network error".toCharArray());
			alert.setBody(
					("<s2><p>We were not able to get a connection to the server!</p>"
							+ "<ul><s4><li>Check that your device is setup correctly for use of the internet. "
							+ "You may ask your operator for help.</li><s4><li>The problem may be temporary - try again later.</li></ul><s2>")
							.toCharArray());
			alert.setHighlight(15, 0, 0);
			alert.init();
			this.midlet.pushScreen(alert);
		}

		// Cleared last, so the task's restart path can no longer reach this task.
		this.lookupTask = null;
	}

	/**
	 * Panels paint in index order, so the status panel is drawn over panels[2]. The whole view is
	 * then copied out by drawBuffer.
	 */
	private void repaint() {
		Graphics2 renderer = this.canvas.getRenderer();
		renderer.setBounds(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);

		for (int panelIndex = 0; panelIndex < this.panels.length; ++panelIndex) {
			if (this.panels[panelIndex] != null) {
				this.panels[panelIndex].paint();
			}
		}

		this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
	}

	/**
	 * A rebuild recreates the status panel through init, so its scroll offset is saved first and
	 * restored only after the new text is set.
	 */
	public final void invalidate(boolean rebuild) {
		if (rebuild) {
			// rebuild the layout while keeping the status text scroll position
			int offset = 0;
			if (this.statusPanel != null) {
				offset = this.statusPanel.getScrollOffset();
			}

			this.init();
			this.updateStatusText();
			if (this.statusPanel != null) {
				this.statusPanel.setScrollOffset(offset);
			}
		}

		this.repaint();
	}

	/**
	 * The accessors synchronize on this because the report task thread and the UI thread both read
	 * and write these fields.
	 */
	public final synchronized int getProgressStep() {
		return this.progressStep;
	}

	private synchronized void setProgressStep(int step) {
		this.progressStep = step;
	}

	public final synchronized int getRetryCount() {
		return this.retryCount;
	}

	public final synchronized void setRetryCount(int count) {
		this.retryCount = count;
	}

	public final synchronized int getConnectionStatus() {
		return this.connectionStatus;
	}

	public final synchronized void setConnectionStatus(int status) {
		this.connectionStatus = status;
	}

	private synchronized int getState() {
		return this.state;
	}

	private synchronized void setState(int s) {
		this.state = s;
	}

	/**
	 * Exposes the separate lock that both notifyChanged and the task hold while reading
	 * connectionStatus.
	 */
	static Object lockOf(DeviceSetupScreen screen) {
		return screen.lock;
	}

	/**
	 * May return null once notifyChanged has run.
	 */
	static DeviceReportTask reportTaskOf(DeviceSetupScreen screen) {
		return screen.lookupTask;
	}
}

/*
 * Builds and caches the two menu trees the tracker service shows: a main menu whose nested menus
 * and soft keys are created fresh on each build, and a sub menu. ensureMenus builds only what is
 * missing. clear drops both menus, so the next ensureMenus rebuilds them. reset rebuilds both at
 * once, and refreshSubMenu rebuilds only the sub menu. Both app.refreshRequested and showExtended
 * are read only while a menu is being built, so a change to either shows up only after the
 * matching rebuild.
 */
package unnamed;

/**
 * Menu set for the tracker service, offered only when the phone has GPS: the map-only menus, with
 * the first main menu entry (160) opening the tracker screen. showExtended adds the details entry
 * to the sub menu.
 */
public final class TrackerHelpPage extends ServiceTemplate {

	private MainController app;
	/**
	 * Read only by buildSubMenu; after changing it, call refreshSubMenu or reset, since
	 * ensureMenus keeps a sub menu that is already built.
	 */
	public boolean showExtended;


	public TrackerHelpPage(MainController app) {
		this.app = app;
	}


	public final void initText() {
		name = "Tracker service".toCharArray();
		description = ("<s2><ul>The 'Tracker service' lets you:" +
				"<s2><li>Record your route with GPS and save it as a GPX file.</li>" +
				"<s4><li>Add points-of-interest to OpenStreetMap.</li></ul>" +
				"<s4>").toCharArray();
	}


	public final void ensureMenus() {
		if (mainMenu == null) buildMainMenu();
		if (subMenu == null) buildSubMenu();
	}


	public final void clear() {
		mainMenu = null;
		subMenu = null;
	}


	public final void reset() {
		mainMenu = null;
		subMenu = null;
		buildMainMenu();
		buildSubMenu();
	}


	public final void refreshSubMenu() {
		subMenu = null;
		buildSubMenu();
	}


	private void buildMainMenu() {
		Menu zoomMenu = new Menu();
		zoomMenu.items = new MenuItem[4];
		zoomMenu.id = 4;
		zoomMenu.items[0] = new SoftKey(5);
		((SoftKey) zoomMenu.items[0]).icon = 1;
		zoomMenu.items[1] = new SoftKey(6);
		((SoftKey) zoomMenu.items[1]).icon = 3;
		zoomMenu.items[2] = new SoftKey(92);
		((SoftKey) zoomMenu.items[2]).icon = 10;
		zoomMenu.items[3] = new SoftKey(93);
		((SoftKey) zoomMenu.items[3]).icon = 11;

		Menu checkinMenu = new Menu();
		checkinMenu.items = new MenuItem[4];
		checkinMenu.id = 19;
		checkinMenu.items[0] = new SoftKey(88);
		checkinMenu.items[1] = new SoftKey(99);
		checkinMenu.items[2] = new SoftKey(86);
		checkinMenu.items[3] = new SoftKey(87);

		Menu eventsMenu = new Menu();
		eventsMenu.items = new MenuItem[4];
		eventsMenu.id = 157;
		eventsMenu.items[0] = new SoftKey(25);
		eventsMenu.items[1] = new SoftKey(94);
		eventsMenu.items[2] = new SoftKey(162);
		eventsMenu.items[3] = new SoftKey(196);

		Menu mainSubMenu = new Menu();
		mainSubMenu.items = new MenuItem[8];
		mainSubMenu.id = 44;
		mainSubMenu.items[0] = checkinMenu;
		mainSubMenu.items[1] = new SoftKey(11);
		mainSubMenu.items[2] = new SoftKey(18);
		mainSubMenu.items[3] = zoomMenu;
		mainSubMenu.items[4] = new SoftKey(27);
		mainSubMenu.items[5] = new SoftKey(165);
		mainSubMenu.items[6] = new SoftKey(28);
		mainSubMenu.items[7] = new SoftKey(75);

		// Keys 160, events, 29, 7, 205 (save the area for offline use) and mainSubMenu, plus 109
		// while a refresh is requested, plus 15 written last at the final position.
		int position = 0;
		// Seven slots hold the five fixed entries, mainSubMenu and the closing 15. With a refresh
		// requested the count is 8: 109 lands at index 5, mainSubMenu at 6 and 15 at 7.
		int itemCount = 7;
		if (app.refreshRequested) {
			itemCount++;
		}

		mainMenu = new Menu();
		mainMenu.id = 1;
		mainMenu.items = new MenuItem[itemCount];
		mainMenu.items[position++] = new SoftKey(160);
		mainMenu.items[position++] = eventsMenu;
		mainMenu.items[position++] = new SoftKey(29);
		mainMenu.items[position++] = new SoftKey(7);
		mainMenu.items[position++] = new SoftKey(205);

		((SoftKey) mainMenu.items[3]).icon = 0;
		((SoftKey) mainMenu.items[3]).span = 4;

		if (app.refreshRequested) {
			mainMenu.items[position++] = new SoftKey(109);
		}

		mainMenu.items[position++] = mainSubMenu;
		// position now equals itemCount minus one, so 15 fills the last slot without a further
		// increment.
		mainMenu.items[position] = new SoftKey(15);
	}


	/**
	 * The array is sized 4 or 3 so the optional 106 comes first and 194, 34 and 84 always follow
	 * in that order; the id is set after the items.
	 */
	private void buildSubMenu() {
		subMenu = new Menu();

		int position = 0;
		if (showExtended) {
			subMenu.items = new MenuItem[4];
			subMenu.items[position++] = new SoftKey(106);
		} else {
			subMenu.items = new MenuItem[3];
		}
		subMenu.items[position++] = new SoftKey(194);
		subMenu.items[position++] = new SoftKey(34);
		subMenu.items[position] = new SoftKey(84);

		subMenu.id = 33;
	}
}

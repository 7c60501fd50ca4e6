/*
 * Supplies the name, description and soft-key menu trees for a map-only service. ensureMenus
 * builds any menu that is still null, clear drops both menus, reset rebuilds both, and
 * refreshSubMenu rebuilds just the sub menu. The main menu's size and content depend on
 * app.refreshRequested at build time, so a menu built earlier keeps its old layout until it is
 * rebuilt.
 */
package unnamed;

/**
 * Map only service template for one specific service.
 *
 */
public final class MapOnlyServiceTemplate extends ServiceTemplate{

	private MainController app;


	public MapOnlyServiceTemplate(MainController app) {
		this.app = app;
	}
	
	
	@Override
	public final void initText() {
		name = "Map only service".toCharArray();
		description = ("<s2>" +
				"<ul>The 'Map only' service only includes the basic map functionality.<s2>" +
				"</ul><s2>").toCharArray();
	}


	@Override
	public final void ensureMenus() {
		// Builds only missing menus, so repeated calls keep the existing instances.
		if (mainMenu == null) {
			buildMainMenu();
		}
		if (subMenu == null) {
			buildSubMenu();
		}
	}
	
	
	/**
	 * After this, the next ensureMenus call rebuilds both menus.
	 */
	public final void clear() {
		mainMenu = null;
		subMenu = null;
	}
	

	/**
	 * Rebuilds the menus.
	 */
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
		
		// Slots are four fixed entries, an optional 109, mainSubMenu and 15: 6 when
		// refreshRequested is false, and 7 when it is true.
		int position = 0;
		int itemCount;
		if (app.refreshRequested) {
			itemCount = 6;
		} else {
			itemCount = 5;
		}
		itemCount++;

		mainMenu = new Menu();
		mainMenu.id = 1;
		mainMenu.items = new MenuItem[itemCount];
		mainMenu.items[position++] = new SoftKey(161);
		mainMenu.items[position++] = eventsMenu;
		mainMenu.items[position++] = new SoftKey(29);
		mainMenu.items[position++] = new SoftKey(7);

		((SoftKey) mainMenu.items[3]).icon = 0;
		((SoftKey) mainMenu.items[3]).span = 4;
		
		// Appended after the fixed entries and before mainSubMenu.
		if (app.refreshRequested) {
			mainMenu.items[position++] = new SoftKey(109);
		}

		mainMenu.items[position++] = mainSubMenu;
		// The last slot is filled without incrementing, as position now equals itemCount - 1.
		mainMenu.items[position] = new SoftKey(15);
	}


	private void buildSubMenu() {
		subMenu = new Menu();

		subMenu.items = new MenuItem[3];

		subMenu.items[0] = new SoftKey(194);
		subMenu.items[1] = new SoftKey(34);
		subMenu.items[2] = new SoftKey(84);

		subMenu.id = 33;
	}
}

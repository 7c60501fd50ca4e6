/*
 * Supplies the name, description and soft-key menu trees for a social service. ensureMenus builds
 * any menu that is still null, clear drops both, reset rebuilds both, and refreshSubMenu rebuilds
 * the sub menu. The main menu depends on sign-in state, app.getSettingsStore().enabled and
 * app.refreshRequested; the sub menu depends on the public extended flag and
 * app.getDataLoader().refreshing. All of these are read only at build time, so after they change
 * the affected menu must be rebuilt.
 */
package unnamed;

public final class SocialServiceTemplate extends ServiceTemplate {
	
	private MainController app;
	public boolean extended;
	
	
	public SocialServiceTemplate(MainController app) {
		this.app = app;
	}
	
	
	public final void initText() {
		name = "Social service".toCharArray();
		description = ("<s2><ul>The 'Social service' enable you to:" +
				"<s2><li>Share your location with friends and see where they are.</li>" +
				"<s4><li>Share place events, comments and pictures with other people.</li>" +
				"<s4><li>Exchange message with people checked-in at places.</li></ul>" +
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
		mainMenu = null;
		AccountClient client = app.getAccountClient();
		Menu accountMenu = new Menu();
		
		// Signed-in users get three account entries and others get two, both under id 43.
		if (client.isSignedIn()) {
			accountMenu.items = new MenuItem[3];
			accountMenu.id = 43;
			accountMenu.items[0] = new SoftKey(91);
			accountMenu.items[1] = new SoftKey(32);
			accountMenu.items[2] = new SoftKey(117);
		} else {
			accountMenu.items = new MenuItem[2];
			accountMenu.id = 43;
			accountMenu.items[0] = new SoftKey(90);
			accountMenu.items[1] = new SoftKey(31);
		}
		
		Menu sharingMenu = new Menu();
		sharingMenu.items = new MenuItem[3];
		sharingMenu.id = 102;
		sharingMenu.items[0] = new SoftKey(64);
		sharingMenu.items[1] = new SoftKey(120);
		sharingMenu.items[2] = new SoftKey(121);
		
		Menu socialMenu = new Menu();
		socialMenu.items = new MenuItem[5];
		socialMenu.id = 164;
		socialMenu.items[0] = new SoftKey(189);
		socialMenu.items[1] = sharingMenu;
		// The same accountMenu instance is also placed in mainSubMenu below, so both parents share
		// one object.
		socialMenu.items[2] = accountMenu;
		socialMenu.items[3] = new SoftKey(47);
		socialMenu.items[4] = new SoftKey(103);
		
		Menu placesMenu = new Menu();
		placesMenu.id = 159;
		placesMenu.items = new MenuItem[5];
		placesMenu.items[0] = new SoftKey(163);
		placesMenu.items[1] = new SoftKey(104);
		placesMenu.items[2] = socialMenu;
		placesMenu.items[3] = new SoftKey(113);
		placesMenu.items[4] = new SoftKey(171);
		
		Menu eventsMenu = new Menu();
		eventsMenu.items = new MenuItem[5];
		eventsMenu.id = 157;
		eventsMenu.items[0] = new SoftKey(25);
		eventsMenu.items[1] = new SoftKey(94);
		eventsMenu.items[2] = new SoftKey(162);
		eventsMenu.items[3] = new SoftKey(201);
		eventsMenu.items[4] = new SoftKey(196);
		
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
		
		Menu mainSubMenu = new Menu();
		mainSubMenu.items = new MenuItem[9];
		mainSubMenu.id = 44;
		mainSubMenu.items[0] = checkinMenu;
		mainSubMenu.items[1] = new SoftKey(11);
		mainSubMenu.items[2] = accountMenu;
		mainSubMenu.items[3] = new SoftKey(18);
		mainSubMenu.items[4] = zoomMenu;
		mainSubMenu.items[5] = new SoftKey(27);
		mainSubMenu.items[6] = new SoftKey(165);
		mainSubMenu.items[7] = new SoftKey(28);
		mainSubMenu.items[8] = new SoftKey(75);
		
		// Slots are 5 or 6 by the settings flag, plus 1 when refreshRequested is set, plus 1 for
		// the final key: with both on that gives 8, holding four fixed entries, 206, 109,
		// mainSubMenu and 15.
		int position = 0;
		int itemCount;
		if (app.getSettingsStore().enabled) {
				itemCount = 6;
			} else {
				itemCount = 5;
			}
		if (app.refreshRequested) {
			itemCount++;
		}
		itemCount++;
		
		mainMenu = new Menu();
		mainMenu.id = 1;
		mainMenu.items = new MenuItem[itemCount];
		mainMenu.items[position++] = placesMenu;
		mainMenu.items[position++] = eventsMenu;
		mainMenu.items[position++] = new SoftKey(29);
		mainMenu.items[position++] = new SoftKey(7);

		((SoftKey) mainMenu.items[3]).icon = 0;
		((SoftKey) mainMenu.items[3]).span = 4;
		
		if (app.getSettingsStore().enabled) {
			mainMenu.items[position++] = new SoftKey(206);
		}
		
		if (app.refreshRequested) {
			mainMenu.items[position++] = new SoftKey(109);
		}
		
		mainMenu.items[position++] = mainSubMenu;
		// The last slot is filled without incrementing, as position equals itemCount - 1.
		mainMenu.items[position] = new SoftKey(15);
	}
	
	
	private void buildSubMenu() {
		subMenu = new Menu();
		subMenu.id = 33;
		// The base of 4 covers keys 194, 113, 34 and 84. With extended and refreshing both on, the
		// count is 6.
		int itemCount = 4;
		if (extended) {
			itemCount++;
		}
		if (app.getDataLoader().refreshing) {
			itemCount++;
		}
		subMenu.items = new MenuItem[itemCount];
		
		int position = 0;
		// Fill order is an optional 106, 194, an optional 48, then 113, 34 and 84; the two
		// conditions match those used for the count above.
		if (extended) {
			subMenu.items[position++] = new SoftKey(106);
		}
		subMenu.items[position++] = new SoftKey(194);
		if (app.getDataLoader().refreshing) {
			subMenu.items[position++] = new SoftKey(
					48);
		}
		subMenu.items[position++] = new SoftKey(
				113);
		subMenu.items[position++] = new SoftKey(34);
		subMenu.items[position] = new SoftKey(84);
	}
}

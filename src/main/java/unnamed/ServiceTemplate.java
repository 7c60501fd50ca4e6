/*
 * Base holding a service's name, description and two menus; the hook methods are empty here and
 * subclasses fill the protected fields.
 */
package unnamed;

public class ServiceTemplate {

	protected char[] name;
	protected char[] description;
	protected Menu mainMenu, subMenu;


	public final char[] getName() {
		return name;
	}
	
	
	public final char[] getDescription() {
		return description;
	}
	
	
	public void initText() {
	}
	
	
	public void ensureMenus() {
	}
	
	public void clear() {
	}
	
	
	public void reset() {
	}
	
	
	public final Menu getMainMenu() {
		return mainMenu;
	}
	
	public final Menu getSubMenu() {
		return subMenu;
	}
}

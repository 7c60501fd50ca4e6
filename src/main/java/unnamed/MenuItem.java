package unnamed;

/**
 * Marker for anything that can sit in a menu or list: rows, soft keys, sub-menus.
 */
public interface MenuItem
{
}

package unnamed;

/**
 * A favourite place: its name and its map position (the units of MapScreen.getMapXCoord and
 * getMapYCoord). Stored in the "favourite" record store by MapScreen.saveFavourites.
 */
public final class Favourite {
    public char[] name;
    /**
     * MapRenderer projects x and y with the same toScreen as the other overlays.
     */
    public int x;
    public int y;

    public Favourite() {
    }
}

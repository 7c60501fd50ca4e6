package unnamed;

/**
 * A point of interest on the map overlay (search results, nearby places, added POIs). lat and lon
 * are its map position in the units of MapScreen.getMapXCoord and getMapYCoord; category is 0 to
 * 255, where 200 and 201 are the Wikipedia and tweet layers.
 */
public final class PoiItem {
    public int id;
    public char[] name;
    public int category;
    public int lat;
    public int lon;
    public char[] description;
    /** Kind of place as text, from a geo search result. */
    public char[] type;
    public int code;

    /**
     * All fields start at null or 0 until the creator fills them.
     */
    public PoiItem() {
    }
}

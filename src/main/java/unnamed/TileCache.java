package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The map's memory store, one per MapScreen and shared with LocationMapView and TileLoader2. Tiles
 * are kept under their packed key (level in bits 56 and up, column in bits 28-55, row in bits
 * 0-27); small-int entries (map symbols) share the same table under keys with bit 62 set, which no
 * tile level reaches. It also holds the map's overlay lists: favourites, search results and the
 * sub-categories shown.
 */
public final class TileCache {
    private MapScreen owner;
    private Hashtable table;
    private Enumeration keyWalk;
    /**
     * A budget of 0 or less turns off eviction from checkBudget.
     */
    private int byteBudget;

    public Favourite[] places = new Favourite[0];
    public PoiItem[] overlayItems;
    public int[] placeIds = new int[0];
    public boolean[] placeVisible = new boolean[0];
    /** The tile stored last; painted by the next map update while ready is set. */
    public TileData currentData;
    public boolean ready;
    public boolean isActive;
    /** Callers add 16 for each new entry; the cache adds and removes the payload bytes. */
    public int usedBytes;

    public TileCache(MapScreen owner) {
        this.owner = owner;
        this.table = new Hashtable();
    }

    public final void initialize(int size, int byteBudget) {
        // A new table drops every entry, so usedBytes restarts at 0.
        this.table = new Hashtable(size);
        this.byteBudget = byteBudget;
        this.usedBytes = 0;
    }

    public final void clear() {
        table.clear();
        usedBytes = 0;
    }

    /** Restarts the key walk of nextKey. */
    public final void clearAll() {
        keyWalk = table.keys();
    }

    /** The next key of the walk started by clearAll, or -1 when none is left. */
    public final long nextKey() {
        if (keyWalk == null || !keyWalk.hasMoreElements()) {
            return -1L;
        }
        return ((Long) keyWalk.nextElement()).longValue();
    }

    public final Object getByKey(long key) {
        return table.get(new Long(key));
    }

    public final void putByKey(long key, TileData tile) {
        Object old = table.put(new Long(key), tile);
        if (old instanceof TileData) {
            // Replacing a tile takes off the old tile's 16 and payload but adds only the new
            // payload; the 16 is the caller's to add.
            usedBytes -= 16 + sizeOf(((TileData) old).chunks);
        }
        usedBytes += sizeOf(tile.chunks);
        checkBudget();
    }

    public final void removeByKey(long key) {
        Object old = table.remove(new Long(key));
        if (old instanceof TileData) {
            usedBytes -= 16 + sizeOf(((TileData) old).chunks);
        } else if (old instanceof byte[]) {
            // Byte-array entries count their length only, with no 16.
            usedBytes -= ((byte[]) old).length;
        }
    }

    /**
     * The tile at (column, row, level). A miss goes to MapScreen.getTileObject, which reads a local
     * file or inserts a placeholder and queues its request.
     */
    public final Object getTile(int column, int row, int level) {
        Object tile = getByKey(keyOf(column, row, level));
        if (tile == null) {
            tile = owner.getTileObject(column, row, level);
        }
        return tile;
    }

    public final void putTile(int column, int row, int level, TileData tile) {
        putByKey(keyOf(column, row, level), tile);
    }

    public final void removeTile(int column, int row, int level) {
        removeByKey(keyOf(column, row, level));
    }

    /** Fills an existing entry (a placeholder or an older copy) with new segments. */
    public final void setTileData(TileData tile, byte[][] chunks) {
        // Only the difference is booked; a placeholder with null chunks counts as 0.
        usedBytes += sizeOf(chunks) - sizeOf(tile.chunks);
        tile.chunks = chunks;
        checkBudget();
    }

    /**
     * Removes the tiles farthest from (column, row) until the store is within its budget; tiles on
     * other levels go first. The tile under the centre and its neighbours are kept.
     */
    public final void evictTiles(int column, int row, int level) {
        while (usedBytes > byteBudget) {
            long farKey = 0L;
            // Starting at 1 keeps the centre tile and its eight neighbours out of reach.
            int farDistance = 1;
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Long key = (Long) e.nextElement();
                if (!(table.get(key) instanceof TileData)) {
                    continue;
                }
                long k = key.longValue();
                int distance;
                if ((int) (k >> 56) != level) {
                    distance = Integer.MAX_VALUE;
                } else {
                    // column and row are sign-extended from their 28-bit fields
                    int dx = ((int) (k >> 28) << 4 >> 4) - column;
                    int dy = ((int) k << 4 >> 4) - row;
                    // Chebyshev distance: dx 3 and dy -5 give 5.
                    distance = Math.max(Math.abs(dx), Math.abs(dy));
                }
                // Strictly greater, so on a tie the first key in enumeration order is removed.
                if (distance > farDistance) {
                    farDistance = distance;
                    farKey = k;
                }
            }
            // Nothing beyond the neighbours is left, so stop even if still over budget; this also
            // ends the loop.
            if (farDistance == 1) {
                return;
            }
            removeByKey(farKey);
        }
    }

    public final Object getCached(int key) {
        return table.get(new Long(0x4000000000000000L | key));
    }

    public final void putCached(int key, Object value) {
        // A missing resource (null) is not stored, so it is looked up again next time.
        if (value != null) {
            Object old = table.put(new Long(0x4000000000000000L | key), value);
            // Only byte-array values are counted; other cached objects add nothing.
            if (old instanceof byte[]) {
                usedBytes -= ((byte[]) old).length;
            }
            if (value instanceof byte[]) {
                usedBytes += ((byte[]) value).length;
            }
        }
    }

    /** The whole jar resource at path, or null if there is none. */
    public final byte[] loadBytes(String path) {
        InputStream in = null;
        try {
            if ((in = getClass().getResourceAsStream(path)) == null) {
                return null;
            }
            // Starts at 1 KB and doubles when full: a 3000-byte resource grows it to 2048, then
            // 4096.
            byte[] data = new byte[1024];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) > 0) {
                length += n;
                if (length == data.length) {
                    byte[] grown = new byte[length << 1];
                    System.arraycopy(data, 0, grown, 0, length);
                    data = grown;
                }
            }
            // Trimmed to the exact number of bytes read.
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static long keyOf(int column, int row, int level) {
        // Column 5, row 3, level 2 give 0x0200000050000003; negative column and row keep their low
        // 28 bits.
        return (long) column << 28 & 0xfffffff0000000L | row & 0xfffffff | (long) level << 56;
    }

    private static int sizeOf(byte[][] chunks) {
        int size = 0;
        if (chunks != null) {
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i] != null) {
                    size += chunks[i].length;
                }
            }
        }
        return size;
    }

    private void checkBudget() {
        if (usedBytes > byteBudget && byteBudget > 0) {
            owner.evictDistantTiles();
        }
    }
}

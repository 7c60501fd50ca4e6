package unnamed;

/**
 * One map tile: its segments as split by TileLoader2 (each segment starts with opcode 1 and a
 * 2-byte style index), or null for a placeholder that is still being requested. loadState is 1 for
 * a requested placeholder, 3 once the data is stored and 4 once MapRenderer has drawn it, which is
 * when TileLoader2.findText hit-tests it.
 */
public final class TileData {
    public byte[][] chunks;
    public int loadState;

    /**
     * Keeps the given array itself, not a copy, and leaves loadState at 0 until a caller sets it.
     */
    public TileData(byte[][] chunks) {
        this.chunks = chunks;
    }
}

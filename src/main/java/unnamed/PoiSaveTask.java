/*
 * Runnable that passes point bytes and their owner screen to AreaSaveScreen.savePois on whatever
 * thread runs it.
 */
package unnamed;

/**
 * A task for saving a POI data.
 */
final class PoiSaveTask implements Runnable {
    
    
    private final byte[] bytes;
    private final AreaSaveScreen owner;

    
    PoiSaveTask(AreaSaveScreen owner, byte[] bytes) {
        this.owner = owner;
        this.bytes = bytes;
    }

    
    public final void run() {
        AreaSaveScreen.savePois(owner, bytes);
    }
}

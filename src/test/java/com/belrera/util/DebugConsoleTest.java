/*
 * Checks the debug-log viewer two ways: pressing '0' returns before the server has taken the saved
 * log, which later reaches the server log, and the platform name NokiaN95 sets the static top
 * offset to -5.
 */
package com.belrera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.AppHarness;

/** The debug-log viewer, made as it would be made in the running app. */
public class DebugConsoleTest {

    @Test
    public void sendingTheLogLeavesTheKeyHandlerFreeAndTheServerGetsIt() throws Exception {
        AppHarness harness = AppHarness.get();
        RecordStore store = RecordStore.openRecordStore("Debug08", true);
        // The first two bytes hold 10, the count of the ten characters that follow.
        byte[] line = { 0, 10, 'm', 'a', 'p', ' ', 'l', 'o', 'a', 'd', 'e', 'd' };
        store.addRecord(line, 0, line.length);
        store.closeRecordStore();
        DebugConsole console = new DebugConsole();
        Thread keys = new Thread(() -> console.keyPressed('0'));
        // The stand-in server can't write down the report, so can't answer, until this block ends.
        synchronized (stubs.server.StandInServer.class) {
            keys.start();
            // If keyPressed waited on the server, which cannot answer while this lock is held, the
            // thread would still be alive after 3000 ms.
            keys.join(3000);
            assertFalse("the key handler waited for the server", keys.isAlive());
        }
        // Runs once the lock is released, so the server can now record the report.
        harness.waitFor("the report", () -> {
            try {
                return harness.serverLog().contains("debug report: map loaded");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aShortNokiaPlatformNameTakesItsOwnOffsets() throws Exception {
        AppHarness.get();
        String platform = System.getProperty("microedition.platform");
        System.setProperty("microedition.platform", "NokiaN95");
        try {
            new DebugConsole();
            Field topOffset = DebugConsole.class.getDeclaredField("topOffset");
            topOffset.setAccessible(true);
            // getInt(null) reads the static field.
            assertEquals(-5, topOffset.getInt(null));
        } finally {
            // System.setProperty rejects a null value, so a property that was absent is cleared
            // instead.
            if (platform != null) {
                System.setProperty("microedition.platform", platform);
            } else {
                System.clearProperty("microedition.platform");
            }
        }
    }
}

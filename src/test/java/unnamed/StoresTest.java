/*
 * Saves values and reads them back, so the tests check the stored layout and not objects still in
 * memory. A filled SettingsStore is saved and read by a fresh instance. Device settings are saved,
 * overwritten and reloaded through the private loadDeviceSettings. TileCache eviction is traced
 * with byte counts. Record tests hold renderLock and write the kept record back in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.belrera.Config;
import com.belrera.util.ObjectCache;

/** Settings round trips through the record store, and the map's tile store budget. */
public class StoresTest {

	@Test
	public void settingsStoreLoadsBackWhatItSaved() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		synchronized (h.app.renderLock) {
			byte[] kept = RecordStoreHelper.readRecord("sn-settings");
			try {
				SettingsStore s = new SettingsStore(h.app);
				s.valueMap = new ObjectCache(10);
				// session(7, "home", 3) gives start 70, end 77, stamp 7000, level 30 and label
				// "home!", the values the header assertions expect back.
				s.header = session(7, "home", 3);
				s.mode = 2;
				MapRecord friend = new MapRecord();
				friend.userId = 42;
				friend.firstName = "Anna".toCharArray();
				friend.lastName = "Dam 1".toCharArray();
				friend.countryCode = 12;
				friend.phone = "+31611".toCharArray();
				friend.newsletter = true;
				s.items = new MapRecord[] { friend, null };
				// Only the 0x30000000 key for user 42 is stored, yet load is expected to also give
				// Boolean.FALSE under the 0x10000000 key for the same id.
				s.valueMap.put(0x30000000 | 42, Boolean.TRUE);
				// The listed session has extra 0, and its label is expected back as null, unlike
				// the header's.
				s.sessions = new SessionInfo[] { session(8, "trip", 0) };
				s.sessionCount = 1;
				// A counter above the int range and a negative checksum show that both longs keep
				// all 64 bits and their sign.
				s.counter = 123456789012L;
				s.options = new MapRecord[] { friend };
				s.checksum = -5L;
				s.flag = true;
				s.records = new ItemRecord[] { item(5, "msg", "hi", 99L) };
				s.recordCount = 1;
				s.timeout = 777L;
				s.altRecords = new ItemRecord[] { null };
				s.altRecordCount = 1;
				s.names[0] = "layer";
				s.values[0] = 31L;
				s.nameCount = 1;
				s.active = true;
				s.version = 9;
				s.save();

				SettingsStore t = new SettingsStore(h.app);
				t.valueMap = new ObjectCache(10);
				assertTrue(t.load());
				assertEquals(7, t.header.id);
				assertEquals("home", new String(t.header.name));
				assertEquals(3, t.header.extra);
				assertEquals(30, t.header.level);
				assertEquals("home!", new String(t.header.label));
				assertEquals(2, t.mode);
				assertEquals(2, t.items.length);
				assertNull(t.items[1]);
				assertEquals(42, t.items[0].userId);
				assertEquals("Dam 1", new String(t.items[0].lastName));
				assertEquals(12, t.items[0].countryCode);
				assertEquals("+31611", new String(t.items[0].phone));
				assertTrue(t.items[0].newsletter);
				assertEquals(Boolean.TRUE, t.valueMap.get(0x30000000 | 42));
				assertEquals(Boolean.FALSE, t.valueMap.get(0x10000000 | 42));
				assertEquals(1, t.sessionCount);
				assertEquals(8, t.sessions[0].id);
				assertEquals(0, t.sessions[0].extra);
				assertNull(t.sessions[0].label);
				assertEquals(123456789012L, t.counter);
				assertEquals("Anna", new String(t.options[0].firstName));
				assertEquals(-5L, t.checksum);
				assertTrue(t.flag);
				assertEquals(1, t.recordCount);
				assertEquals("hi", new String(t.records[0].text));
				assertEquals(99L, t.records[0].time);
				assertEquals(777L, t.timeout);
				assertFalse(t.enabled);
				assertEquals(1, t.altRecordCount);
				assertNull(t.altRecords[0]);
				assertEquals("layer", t.names[0]);
				assertEquals(31L, t.values[0]);
				assertTrue(t.active);
				assertEquals(9, t.version);
			} finally {
				RecordStoreHelper.writeRecord(kept, 0, kept.length, "sn-settings");
			}
		}
	}

	@Test
	public void deviceSettingsLoadBackInTheSavedFieldOrder() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		// loadDeviceSettings is private, so reflection reaches it; invoke boxes its boolean
		// result.
		Method load = MainController.class.getDeclaredMethod("loadDeviceSettings");
		load.setAccessible(true);
		synchronized (h.app.renderLock) {
			byte[] kept = RecordStoreHelper.readRecord("device-settings");
			try {
				// Stamp 1234567 makes set true: touch and GPS on, sound and rotation off,
				// savedFlag true. The second call passes 0 and flips each one, so every assertion
				// passes only if the value came from the saved record.
				setDevice("N95", "1234", "nl-NL", "Nokia", "N95-1", new int[] { -6, -5, -7, -8, -9, 2, 3 }, 4, 5, 1234567L);
				h.app.saveSettings();
				setDevice("x", "1", "x", "x", "x", new int[] { 0, 0, 0, 0, 0, 0, 0 }, 0, 0, 0L);
				assertEquals(Boolean.TRUE, load.invoke(h.app));
				assertEquals("N95", Clock.getDeviceName());
				assertEquals(1234, Clock.getDeviceId());
				assertEquals("nl-NL", Clock.getLocale());
				assertEquals("Nokia", Clock.getVendor());
				assertEquals("N95-1", Clock.getModel());
				assertArrayEquals(new int[] { -6, -5, -7, -8, -9, 2, 3 }, new int[] { Clock.getLeftSoftKey(), Clock.getFireKey(),
						Clock.getRightSoftKey(), Clock.getBackKey(), Clock.getDeleteKey(), Clock.getScreenMode(), Clock.getLayout() });
				assertEquals(-8, MainController.backKey);
				assertTrue(Clock.isTouchEnabled());
				assertFalse(Clock.isSoundEnabled());
				assertTrue(Clock.isGpsSupported());
				assertFalse(Clock.isRotated());
				assertEquals(4, AppHarness.field(h.app, "messageVersion"));
				assertEquals(5, Clock.getUsageFlags());
				assertTrue(Config.savedFlag);
				assertEquals(1234567L, Config.savedTimestamp);
			} finally {
				RecordStoreHelper.writeRecord(kept, 0, kept.length, "device-settings");
				load.invoke(h.app);
			}
		}
	}

	@Test
	public void tileStoreDropsOtherLevelsThenFarthestTilesButKeepsTheCentre() throws Exception {
		AppHarness h = AppHarness.get();
		synchronized (h.app.renderLock) {
			TileCache cache = new TileCache(h.app.getMapScreen());
			cache.initialize(16, 1000);
			cache.putCached(3, new byte[50]);
			int[][] tiles = { { 10, 10, 5 }, { 11, 9, 5 }, { 14, 10, 5 }, { 10, 20, 5 }, { 10, 10, 6 } };
			for (int i = 0; i < tiles.length; i++) {
				// Each tile counts 316 bytes: 16 added here plus its 300-byte data. With the
				// 50-byte cached entry that makes 50 + 5 * 316 = 1630.
				cache.usedBytes += 16;
				cache.putTile(tiles[i][0], tiles[i][1], tiles[i][2], new TileData(new byte[][] { new byte[300] }));
			}
			assertEquals(50 + 5 * 316, cache.usedBytes);
			// Around (10, 10, 5), the level-6 tile goes first, then (10, 20, 5), ten rows away and
			// the farthest. That leaves 50 + 3 * 316 = 998, under 1000, so (14, 10, 5) and entry 3
			// stay.
			cache.evictTiles(10, 10, 5);
			assertEquals(50 + 3 * 316, cache.usedBytes);
			assertNull(cache.getByKey(key(10, 10, 6)));
			assertNull(cache.getByKey(key(10, 20, 5)));
			assertNotNull(cache.getByKey(key(14, 10, 5)));
			assertNotNull(cache.getCached(3));
			// over budget with only the centre and its neighbours left: they stay
			cache.initialize(16, 100);
			cache.putTile(10, 10, 5, new TileData(new byte[][] { new byte[300] }));
			cache.putTile(9, 11, 5, new TileData(new byte[][] { new byte[300] }));
			cache.evictTiles(10, 10, 5);
			assertNotNull(cache.getByKey(key(9, 11, 5)));
			assertEquals(600, cache.usedBytes);
		}
	}

	/**
	 * Column from bit 28, level from bit 56, row in the low bits; columns and rows below 2^28 keep
	 * the parts apart.
	 */
	private static long key(long column, long row, long level) {
		return column << 28 | row | level << 56;
	}

	/**
	 * Derives the other fields from id and extra, e.g. id 8 gives start 80, end 88, stamp 8000.
	 */
	private static SessionInfo session(int id, String name, int extra) {
		SessionInfo s = new SessionInfo();
		s.id = id;
		s.name = name.toCharArray();
		s.start = id * 10;
		s.end = id * 11;
		s.stamp = id * 1000L;
		s.extra = extra;
		s.level = (short) (extra * 10);
		s.label = (name + "!").toCharArray();
		return s;
	}

	private static ItemRecord item(int id, String name, String text, long time) {
		ItemRecord r = new ItemRecord();
		r.id = id;
		r.name = name.toCharArray();
		r.text = text.toCharArray();
		r.time = time;
		return r;
	}

	private static void setDevice(String name, String id, String locale, String vendor, String model, int[] ints,
			int messageVersion, int usage, long stamp) throws Exception {
		Clock.setDeviceName(name);
		Clock.setDeviceIdText(id);
		Clock.setLocale(locale);
		Clock.setVendor(vendor);
		Clock.setModel(model);
		Clock.setLeftSoftKey(ints[0]);
		Clock.setFireKey(ints[1]);
		Clock.setRightSoftKey(ints[2]);
		Clock.setBackKey(ints[3]);
		Clock.setDeleteKey(ints[4]);
		Clock.setScreenMode(ints[5]);
		Clock.setLayout(ints[6]);
		boolean set = stamp != 0;
		Clock.setTouchEnabled(set);
		Clock.setSoundEnabled(!set);
		Clock.setGpsSupported(set);
		Clock.setRotated(!set);
		java.lang.reflect.Field version = MainController.class.getDeclaredField("messageVersion");
		version.setAccessible(true);
		version.setInt(AppHarness.get().app, messageVersion);
		Clock.setUsageFlags(usage);
		Config.savedFlag = set;
		Config.savedTimestamp = stamp;
	}
}

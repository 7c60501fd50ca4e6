package stubs.server;

import java.io.IOException;

import stubs.server.StandInServer.In;
import stubs.server.StandInServer.Out;
import stubs.server.StandInServer.Reply;

/**
 * Stand-in for MobileMapServer (see StandInServer): a plain stand-in, not a map renderer. Each
 * requested tile key (level, column, row) gets a valid tile built from the key alone: land areas
 * and a building in quadrants chosen by a hash of the key, minor and major roads on the tile's
 * grid lines (so they join across tiles), and the key as a label. What the map shows therefore
 * depends on where it is.
 *
 * Tile layout (as the app's TileLoader2 splits it and MapRenderer draws it): u8 segment count,
 * then segments, each "op 1, u16 style" followed by drawing ops; op 8 = 3-byte words (2-bit op,
 * 11-bit x, 11-bit y in tile pixels 0..511; op 2 ends the list), op 14 = a label (3-byte word of
 * size class and position, i16 rotation, u8 length, chars).
 */
final class MapTiles {
	/** Styles of the app's style table: water, park, built-up land, building, roads, label. */
	private static final int WATER = 1, PARK = 2, LAND = 3, BUILDING = 4, MINOR = 100, MAJOR = 150, LABEL = 340;

	/** Op 1 (visible tiles, records of type 3) and op 68 (offline area, type 73), in request order. */
	Reply handle(int op, In in) throws IOException {
		in.readUnsignedByte();
		in.readUnsignedByte();
		int level = in.readUnsignedByte();
		int k = in.readUnsignedByte();
		Reply r = new Reply();
		for (int i = 0; i < k; i++) {
			// the app's retry sends the low 28 bits of the key: sign-extend from bit 27
			int col = in.readInt() << 4 >> 4;
			int row = in.readInt() << 4 >> 4;
			r.add(op == 1 ? 3 : 73).write(tile(level, col, row));
		}
		return r;
	}

	static byte[] tile(int level, int col, int row) throws IOException {
		int h = (level * 0x9E3779B1) ^ (col * 0x85EBCA6B) ^ (row * 0xC2B2AE35);
		h ^= h >>> 15;
		h *= 0x27D4EB2D;
		h ^= h >>> 13;
		int q1 = h & 3;
		int q2 = (q1 + 1 + ((h >>> 2) & 1)) & 3;
		int q3 = (q1 + 3) & 3;
		int[] land = {WATER, PARK, LAND, PARK};
		Out o = new Out();
		o.writeByte(6);
		segment(o, land[(h >>> 4) & 3]);
		area(o, q1, 20, 236);
		segment(o, land[(h >>> 6) & 3] == WATER ? LAND : land[(h >>> 6) & 3]);
		area(o, q2, 60, 196);
		segment(o, BUILDING);
		int size = 30 + ((h >>> 8) & 63);
		area(o, q3, 140 - size, 140);
		segment(o, MINOR);
		line(o, 128, -8, 128, 520);
		line(o, -8, 384, 520, 384);
		segment(o, MAJOR);
		line(o, -8, 256, 520, 256);
		line(o, 256, -8, 256, 520);
		segment(o, LABEL);
		String name = level + "/" + col + "/" + row;
		o.writeByte(14);
		word(o, 3, 256, 236);
		o.writeShort(0);
		o.writeByte(name.length());
		o.writeBytes(name);
		return o.bytes();
	}

	private static void segment(Out o, int style) throws IOException {
		o.writeByte(1);
		o.writeShort(style);
	}

	/** A closed rectangle from..to inside quadrant q (0-3) of the tile. */
	private static void area(Out o, int q, int from, int to) throws IOException {
		int x = (q & 1) * 256;
		int y = (q >> 1) * 256;
		o.writeByte(8);
		word(o, 0, x + from, y + from);
		word(o, 0, x + to, y + from);
		word(o, 0, x + to, y + to);
		word(o, 0, x + from, y + to);
		word(o, 2, x + from, y + from);
	}

	private static void line(Out o, int x0, int y0, int x1, int y1) throws IOException {
		o.writeByte(8);
		word(o, 0, x0, y0);
		word(o, 2, x1, y1);
	}

	private static void word(Out o, int op, int x, int y) throws IOException {
		int v = op << 22 | (x & 0x7FF) << 11 | (y & 0x7FF);
		o.writeByte(v >> 16);
		o.writeByte(v >> 8);
		o.writeByte(v);
	}
}

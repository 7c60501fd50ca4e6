package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubs.server.StandInServer.In;
import stubs.server.StandInServer.Out;
import stubs.server.StandInServer.Refused;
import stubs.server.StandInServer.Reply;
import stubs.server.World.Place;
import stubs.server.World.Poi;

/**
 * Stand-in for GeoServer/GeoServlet (see StandInServer): text search over the seeded towns and
 * POIs, the app's places and the POIs added through it; POI categories and POIs nearby, layers
 * (Wikipedia and tweet items from the seed), OSM add and rename, and POIs for an offline area.
 * Search centres arrive as northing (yN); positions go back as yC except for the text search.
 */
final class GeoServlet {
	private final World w;

	GeoServlet(World w) {
		this.w = w;
	}

	Reply handle(int op, In in) throws IOException, Refused {
		Reply r = new Reply();
		switch (op) {
		case 2: { // search by name, optionally ", Country"
			search(r.add(6), in.readUTF());
			return r;
		}
		case 27: { // POI categories nearby
			List<Poi> list = nearby(in.readInt(), -in.readInt(), in.readInt(), 1, 199);
			TreeSet<Integer> categories = new TreeSet<Integer>();
			for (Poi p : list) {
				categories.add(p.category);
			}
			Out o = r.add(31);
			o.writeByte(categories.size());
			for (int c : categories) {
				o.writeByte(c);
			}
			return r;
		}
		case 29: { // POIs nearby of the chosen categories (none: all), 100 a page
			int k = in.readUnsignedByte();
			TreeSet<Integer> wanted = new TreeSet<Integer>();
			for (int i = 0; i < k; i++) {
				wanted.add(in.readUnsignedByte());
			}
			List<Poi> list = nearby(in.readInt(), -in.readInt(), in.readInt(), 1, 199);
			if (!wanted.isEmpty()) {
				List<Poi> chosen = new ArrayList<Poi>();
				for (Poi p : list) {
					if (wanted.contains(p.category)) {
						chosen.add(p);
					}
				}
				list = chosen;
			}
			writePois(r.add(33), World.page(list, in.readUnsignedByte(), 100));
			return r;
		}
		case 61: { // content layers
			List<String> names = new ArrayList<String>();
			for (Poi p : w.pois.values()) {
				String name = p.category == 200 ? "Wikipedia" : p.category == 201 ? "Tweets" : null;
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
			Out o = r.add(66);
			o.writeByte(names.size());
			for (String name : names) {
				o.writeUTF(name);
			}
			return r;
		}
		case 62: { // Wikipedia articles nearby (the language is not kept apart)
			List<Poi> list = nearby(in.readInt(), -in.readInt(), in.readInt(), 200, 200);
			writePois(r.add(67), World.page(list, in.readUnsignedByte(), 100));
			return r;
		}
		case 63: { // tweets nearby
			List<Poi> list = nearby(in.readInt(), -in.readInt(), in.readInt(), 201, 201);
			list = World.page(list, in.readUnsignedByte(), 100);
			Out o = r.add(68);
			o.writeByte(list.size());
			for (Poi p : list) {
				o.writeInt(p.x);
				o.writeInt(p.y);
				o.writeByte(p.category);
				o.writeUTF(p.name);
				o.writeUTF(p.text);
				o.writeInt(p.id);
			}
			return r;
		}
		case 64: { // article text
			Poi p = item(in.readInt());
			Out o = r.add(69);
			o.writeUTF(p.text);
			o.writeBoolean(p.image != null);
			return r;
		}
		case 65: { // tweet text
			r.add(70).writeUTF(item(in.readInt()).text);
			return r;
		}
		case 66: { // image of a layer item
			Poi p = item(in.readInt());
			if (p.image == null || p.image.length > 0xFFFD) {
				throw new Refused(11, "no image for " + p.id);
			}
			Out o = r.add(72);
			o.writeShort(p.image.length);
			o.write(p.image);
			return r;
		}
		case 37: { // add an OSM POI
			String user = in.shifted();
			String password = in.shifted();
			int x = in.readInt();
			int y = in.readInt();
			int n = in.readUnsignedByte();
			Map<String, String> tags = new LinkedHashMap<String, String>();
			for (int i = 0; i < n; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				if (key.length() > 0 && value.length() > 0) {
					tags.put(key, value);
				}
			}
			Out o = r.add(42);
			if (user.length() == 0 || password.length() == 0) {
				o.writeByte(2);
				o.writeInt(0);
				return r;
			}
			String name = tags.containsKey("name") ? tags.get("name") : "";
			Poi p = w.addPoi(x, y, w.categoryOf(tags), name, "poi");
			p.tags.putAll(tags);
			w.keep("OSM add by " + user + ": POI " + p.id + " category " + p.category + " " + tags);
			o.writeByte(1);
			o.writeInt(p.id);
			return r;
		}
		case 51: { // rename an OSM POI
			String user = in.shifted();
			String password = in.shifted();
			Poi p = w.pois.get(in.readInt());
			String name = in.readUTF();
			Out o = r.add(56);
			if (user.length() == 0 || password.length() == 0) {
				o.writeByte(2);
			} else if (p == null || p.category == 0 || p.category >= 200) {
				o.writeByte(0);
			} else {
				p.name = name;
				p.tags.put("name", name);
				o.writeByte(1);
			}
			return r;
		}
		case 69: { // POIs for an offline area: u16 count, as many as fit one record
			List<Poi> list = nearby(in.readInt(), -in.readInt(), in.readInt(), 1, 199);
			Out body = new Out();
			int n = 0;
			for (Poi p : list) {
				Out one = new Out();
				writePoi(one, p);
				if (2 + body.size() + one.size() > 0xFFFF) {
					break;
				}
				body.write(one.bytes());
				n++;
			}
			Out o = r.add(74);
			o.writeShort(n);
			o.write(body.bytes());
			return r;
		}
		default:
			return null;
		}
	}

	private Poi item(int id) throws Refused {
		Poi p = w.pois.get(id);
		if (p == null || p.category < 200) {
			throw new Refused(11, "unknown layer item " + id);
		}
		return p;
	}

	private List<Poi> nearby(int x, int yC, int radius, int minCategory, int maxCategory) {
		List<Poi> list = new ArrayList<Poi>();
		for (Poi p : w.pois.values()) {
			if (p.category >= minCategory && p.category <= maxCategory) {
				list.add(p);
			}
		}
		return World.nearby(list, x, yC, radius, World.POI_AT);
	}

	private static void writePois(Out o, List<Poi> list) throws IOException {
		o.writeByte(list.size());
		for (Poi p : list) {
			writePoi(o, p);
		}
	}

	/** POI: x, yC, category, name, id. */
	private static void writePoi(Out o, Poi p) throws IOException {
		o.writeInt(p.x);
		o.writeInt(p.y);
		o.writeByte(p.category);
		o.writeUTF(p.name);
		o.writeInt(p.id);
	}

	/**
	 * Name search over towns, POIs and places: exact names first, then names starting with the
	 * text, then names holding it; at most 50. A trailing ", Country" limits it to that country
	 * (an item without one takes the country of the nearest item that has one).
	 */
	private void search(Out o, String query) throws IOException {
		String text = query.trim();
		String country = null;
		int comma = text.lastIndexOf(',');
		if (comma >= 0 && isCountry(text.substring(comma + 1).trim())) {
			country = text.substring(comma + 1).trim();
			text = text.substring(0, comma).trim();
		}
		List<Object[]> found = new ArrayList<Object[]>();
		List<Object[]> all = new ArrayList<Object[]>();
		for (Poi p : w.pois.values()) {
			if (p.category < 200) {
				all.add(new Object[] {p.type, p.name, p.x, p.y, p.country});
			}
		}
		for (Place p : w.places.values()) {
			all.add(new Object[] {"place", p.name, p.x, p.y, ""});
		}
		String t = text.toLowerCase();
		for (int rank = 0; rank < 3; rank++) {
			for (Object[] e : all) {
				String name = ((String) e[1]).toLowerCase();
				boolean match = rank == 0 ? name.equals(t) : rank == 1 ? name.startsWith(t) && !name.equals(t)
						: name.indexOf(t) > 0;
				if (match && t.length() > 0 && found.size() < 50
						&& (country == null || country.equalsIgnoreCase(countryOf(e)))) {
					found.add(e);
				}
			}
		}
		o.writeByte(found.size());
		for (Object[] e : found) {
			o.writeUTF((String) e[0]);
			o.writeUTF((String) e[1]);
			o.writeInt((Integer) e[2]);
			o.writeInt(-(Integer) e[3]);
		}
	}

	private boolean isCountry(String name) {
		for (Poi p : w.pois.values()) {
			if (p.country.equalsIgnoreCase(name) && name.length() > 0) {
				return true;
			}
		}
		return false;
	}

	private String countryOf(Object[] e) {
		if (((String) e[4]).length() > 0) {
			return (String) e[4];
		}
		List<Poi> withCountry = new ArrayList<Poi>();
		for (Poi p : w.pois.values()) {
			if (p.country.length() > 0) {
				withCountry.add(p);
			}
		}
		List<Poi> near = World.nearby(withCountry, (Integer) e[2], (Integer) e[3], Integer.MAX_VALUE, World.POI_AT);
		return near.isEmpty() ? "" : near.get(0).country;
	}
}

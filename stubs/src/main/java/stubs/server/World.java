package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's in-memory state (see StandInServer): accounts with their positions,
 * share lists, friends, inboxes and profiles; invitations; places with events, comments,
 * check-ins and pictures; POIs, towns and layer items for the geo service; what is kept (feedback,
 * debug lines, mails, devices). Positions are spherical Mercator metres as the app uses them:
 * x east, yC = -northing.
 */
final class World {
	static final int HIDDEN = 0x7FFFFFFF;
	static final double R = 6378137.0;

	/** Change flags of the sync (op 26): connections, friends' locations, messages, invitations. */
	static final int CONNECTIONS = 0x01, LOCATIONS = 0x02, MESSAGES = 0x10, INVITATIONS = 0x20;

	final String logFile;
	long seq;
	int nextUser = 1001, nextPlace = 1, nextPoi = 1, nextDevice = 1001, adCount;
	final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	final List<Invite> invites = new ArrayList<Invite>();
	final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	/** POIs (categories 1-199), towns (category 0) and layer items (200 Wikipedia, 201 tweets). */
	final Map<Integer, Poi> pois = new LinkedHashMap<Integer, Poi>();
	/** OSM tags that make a POI of a category: category -> its tags. */
	final Map<Integer, Map<String, String>> categoryTags = new LinkedHashMap<Integer, Map<String, String>>();
	final List<String> feedback = new ArrayList<String>();
	final List<String> debugLines = new ArrayList<String>();
	final List<String> mails = new ArrayList<String>();
	final Map<Integer, String> devices = new HashMap<Integer, String>();

	World(String logFile) {
		this.logFile = logFile;
	}

	static final class Account {
		int id;
		String email, password, first, last, phone;
		short cc;
		boolean newsletter, active;
		boolean hasLoc;
		int x = HIDDEN, y = HIDDEN;
		long locTime;
		/** Place of the current check-in (0 none) and its visibility. */
		int placeId, placeVisibility;
		final Set<Integer> friends = new LinkedHashSet<Integer>();
		/** Share lists by kind (1 = who sees my location); no entry = all connections. */
		final Map<Integer, Set<Integer>> share = new HashMap<Integer, Set<Integer>>();
		final List<Message> inbox = new ArrayList<Message>();
		int pending;
		String nickname = "", about = "";
		int gender;
		byte[] photo = new byte[0];

		String name() {
			return (first + " " + last).trim();
		}
	}

	static final class Message {
		long seq, time;
		int from;
		String fromName, text;
	}

	static final class Invite {
		long seq;
		int inviter;
		String phone;
	}

	static final class Place {
		int id, x, y, group, category, creator;
		String name;
		final List<Post> events = new ArrayList<Post>();
		final List<Post> comments = new ArrayList<Post>();
		final List<byte[]> pictures = new ArrayList<byte[]>();
		/** Check-ins by user id. */
		final Map<Integer, Post> people = new LinkedHashMap<Integer, Post>();
	}

	/** An event, comment or check-in (visibility only for check-ins). */
	static final class Post {
		int author, visibility;
		String name, text;
		long time;
	}

	static final class Poi {
		int id, x, y, category;
		String name, country = "", type, text = "";
		byte[] image;
		final Map<String, String> tags = new LinkedHashMap<String, String>();
	}

	Account account(int id) throws StandInServer.Refused {
		Account a = accounts.get(id);
		if (a == null || !a.active) {
			throw new StandInServer.Refused(10, "unknown user " + id);
		}
		return a;
	}

	Account activeByEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.active && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	void flag(int userId, int flags) {
		Account a = accounts.get(userId);
		if (a != null) {
			a.pending |= flags;
		}
	}

	void flagFriends(Account a, int flags) {
		for (int f : a.friends) {
			flag(f, flags);
		}
	}

	void befriend(Account a, Account b) {
		if (a.id == b.id || a.friends.contains(b.id)) {
			return;
		}
		a.friends.add(b.id);
		b.friends.add(a.id);
		// A new connection is ticked in every share list, as the app shows it.
		for (Set<Integer> s : a.share.values()) {
			s.add(b.id);
		}
		for (Set<Integer> s : b.share.values()) {
			s.add(a.id);
		}
		a.pending |= CONNECTIONS | LOCATIONS;
		b.pending |= CONNECTIONS | LOCATIONS;
	}

	/** Does owner share its location with viewer? */
	boolean sharesLocation(Account owner, int viewer) {
		if (owner.id == viewer) {
			return true;
		}
		Set<Integer> s = owner.share.get(1);
		return owner.friends.contains(viewer) && (s == null || s.contains(viewer));
	}

	List<Invite> invitesTo(Account a) {
		List<Invite> list = new ArrayList<Invite>();
		for (Invite i : invites) {
			if (samePhone(i.phone, a.phone) && accounts.containsKey(i.inviter) && !a.friends.contains(i.inviter)) {
				list.add(i);
			}
		}
		return list;
	}

	Invite invitation(int inviter, String phone) {
		for (Invite i : invites) {
			if (i.inviter == inviter && samePhone(i.phone, phone)) {
				return i;
			}
		}
		return null;
	}

	void keep(String line) {
		StandInServer.append(logFile, line);
	}

	static String digits(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c >= '0' && c <= '9') {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** Same number: equal digits, or one ends with the other's national part (at least 6 digits). */
	static boolean samePhone(String a, String b) {
		String x = digits(a).replaceFirst("^0+", "");
		String y = digits(b).replaceFirst("^0+", "");
		if (x.length() == 0 || y.length() == 0) {
			return false;
		}
		String s = x.length() <= y.length() ? x : y;
		String l = x.length() <= y.length() ? y : x;
		return s.equals(l) || (s.length() >= 6 && l.endsWith(s));
	}

	static int mercX(double lon) {
		return (int) Math.round(lon * R * Math.PI / 180.0);
	}

	static int mercYC(double lat) {
		return -(int) Math.round(R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	/** Ground distance in metres between two positions (Mercator distance times cos(latitude)). */
	static double distance(int x1, int yC1, int x2, int yC2) {
		double dx = (double) x1 - x2;
		double dy = (double) yC1 - yC2;
		return Math.sqrt(dx * dx + dy * dy) / Math.cosh(-((double) yC1 + yC2) / 2 / R);
	}

	/** Items within radius of (x, yC), nearest first. */
	static <T> List<T> nearby(Iterable<T> items, final int x, final int yC, int radius, final Locator<T> at) {
		List<T> list = new ArrayList<T>();
		for (T t : items) {
			int[] p = at.position(t);
			if (p[0] != HIDDEN && distance(x, yC, p[0], p[1]) <= radius) {
				list.add(t);
			}
		}
		Collections.sort(list, new Comparator<T>() {
			public int compare(T a, T b) {
				int[] p = at.position(a);
				int[] q = at.position(b);
				return Double.compare(distance(x, yC, p[0], p[1]), distance(x, yC, q[0], q[1]));
			}
		});
		return list;
	}

	interface Locator<T> {
		int[] position(T t);
	}

	static final Locator<Poi> POI_AT = new Locator<Poi>() {
		public int[] position(Poi p) {
			return new int[] {p.x, p.y};
		}
	};

	static final Locator<Place> PLACE_AT = new Locator<Place>() {
		public int[] position(Place p) {
			return new int[] {p.x, p.y};
		}
	};

	static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.min(list.size(), page * size);
		return list.subList(from, Math.min(list.size(), from + size));
	}

	Poi nearestNamedPoi(int x, int yC) {
		List<Poi> list = new ArrayList<Poi>();
		for (Poi p : pois.values()) {
			if (p.category > 0 && p.category < 200 && p.name.length() > 0) {
				list.add(p);
			}
		}
		list = nearby(list, x, yC, 5000, POI_AT);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The category whose tags the given tags hold (the one with most tags), or 0. */
	int categoryOf(Map<String, String> tags) {
		int best = 0;
		int bestSize = 0;
		for (Map.Entry<Integer, Map<String, String>> e : categoryTags.entrySet()) {
			if (tags.entrySet().containsAll(e.getValue().entrySet()) && e.getValue().size() > bestSize) {
				best = e.getKey();
				bestSize = e.getValue().size();
			}
		}
		return best;
	}

	Poi addPoi(int x, int yC, int category, String name, String type) {
		Poi p = new Poi();
		p.id = nextPoi++;
		p.x = x;
		p.y = yC;
		p.category = category;
		p.name = name;
		p.type = type;
		pois.put(p.id, p);
		return p;
	}

	Place addPlace(int x, int yC, int group, int category, String name, int creator) {
		Place p = new Place();
		p.id = nextPlace++;
		p.x = x;
		p.y = yC;
		p.group = group;
		p.category = category;
		p.name = name;
		p.creator = creator;
		places.put(p.id, p);
		return p;
	}

	/**
	 * Reads the seed file: one item per line, fields separated by ';', '#' starts a comment line.
	 *   town;LAT;LON;NAME;COUNTRY
	 *   poi;LAT;LON;CATEGORY;NAME;COUNTRY[;KEY=VALUE,...]    (CATEGORY: the app's type id 1-199)
	 *   place;LAT;LON;GROUP;CATEGORY;NAME
	 *   wiki;LAT;LON;NAME;TEXT[;IMAGEFILE]                   (Wikipedia layer, category 200)
	 *   tweet;LAT;LON;NAME;TEXT                              (tweet layer, category 201)
	 *   tag;CATEGORY;KEY=VALUE[,KEY=VALUE]                   (OSM tags of a category)
	 *   user;EMAIL;PASSWORD;FIRST;LAST;COUNTRYCODE;PHONE[;LAT;LON]
	 *   friend;EMAIL;EMAIL
	 *   invite;EMAIL;PHONE                                   (pending invitation by that user)
	 */
	void load(File file) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		String line;
		int n = 0;
		try {
			while ((line = r.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(";", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = f[i].trim();
				}
				try {
					seed(f, file);
				} catch (RuntimeException e) {
					System.out.println(file + ":" + n + ": ignored (" + e + "): " + line);
				}
			}
		} finally {
			r.close();
		}
	}

	private void seed(String[] f, File file) throws IOException {
		String kind = f[0];
		if (kind.equals("tag")) {
			categoryTags.put(Integer.valueOf(f[1]), tags(f[2]));
			return;
		}
		if (kind.equals("friend")) {
			befriend(activeByEmail(f[1]), activeByEmail(f[2]));
			return;
		}
		if (kind.equals("invite")) {
			Invite i = new Invite();
			i.seq = ++seq;
			i.inviter = activeByEmail(f[1]).id;
			i.phone = f[2];
			invites.add(i);
			return;
		}
		if (kind.equals("user")) {
			Account a = new Account();
			a.id = nextUser++;
			a.email = f[1];
			a.password = f[2];
			a.first = f[3];
			a.last = f[4];
			a.cc = Short.parseShort(f[5]);
			a.phone = f[6];
			a.active = true;
			if (f.length > 8) {
				a.hasLoc = true;
				a.x = mercX(Double.parseDouble(f[8]));
				a.y = mercYC(Double.parseDouble(f[7]));
				a.locTime = System.currentTimeMillis();
			}
			accounts.put(a.id, a);
			return;
		}
		int x = mercX(Double.parseDouble(f[2]));
		int y = mercYC(Double.parseDouble(f[1]));
		if (kind.equals("town")) {
			addPoi(x, y, 0, f[3], "town").country = f[4];
		} else if (kind.equals("poi")) {
			Poi p = addPoi(x, y, Integer.parseInt(f[3]), f[4], "poi");
			p.country = f[5];
			p.tags.put("name", p.name);
			if (f.length > 6 && f[6].length() > 0) {
				p.tags.putAll(tags(f[6]));
			} else if (categoryTags.containsKey(p.category)) {
				p.tags.putAll(categoryTags.get(p.category));
			}
		} else if (kind.equals("place")) {
			addPlace(x, y, Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5], 0);
		} else if (kind.equals("wiki") || kind.equals("tweet")) {
			Poi p = addPoi(x, y, kind.equals("wiki") ? 200 : 201, f[3], kind);
			p.text = f[4];
			if (f.length > 5 && f[5].length() > 0) {
				File image = new File(f[5]);
				if (!image.isAbsolute()) {
					image = new File(file.getAbsoluteFile().getParentFile(), f[5]);
				}
				FileInputStream in = new FileInputStream(image);
				try {
					p.image = StandInServer.readAll(in);
				} finally {
					in.close();
				}
			}
		} else {
			throw new IllegalArgumentException("unknown kind " + kind);
		}
	}

	private static Map<String, String> tags(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s.split(",")) {
			int eq = kv.indexOf('=');
			m.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
		}
		return m;
	}
}

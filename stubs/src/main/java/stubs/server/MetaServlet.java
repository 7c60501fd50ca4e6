package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StandInServer.In;
import stubs.server.StandInServer.Out;
import stubs.server.StandInServer.Refused;
import stubs.server.StandInServer.Reply;
import stubs.server.World.Account;
import stubs.server.World.Invite;
import stubs.server.World.Message;
import stubs.server.World.Place;
import stubs.server.World.Poi;
import stubs.server.World.Post;

/**
 * Stand-in for MetaServer/MetaServlet (see StandInServer): accounts, friends and invitations,
 * locations and share lists, messages, places with events, comments, check-ins and pictures,
 * profiles, tags and feedback, on the World's in-memory state. The request is read after its
 * op and header; the reply's record type is the one the app dispatches for that op.
 */
final class MetaServlet {
	private static final int HIDDEN = World.HIDDEN;
	private final World w;

	MetaServlet(World w) {
		this.w = w;
	}

	Reply handle(int op, In in) throws IOException, Refused {
		Reply r = new Reply();
		long now = System.currentTimeMillis();
		switch (op) {
		case 3: { // what changed since the last sync
			r.add(7).writeByte(w.account(in.readInt()).pending & 0xFF);
			return r;
		}
		case 9: { // e-mail available?
			in.readUTF();
			r.add(13).writeByte(w.activeByEmail(in.shifted()) == null ? 1 : 0);
			return r;
		}
		case 10: { // sign up, step 1: a pending account
			in.readUTF();
			in.readByte();
			in.readByte();
			Account a = readAccount(in, new Account());
			Out o = r.add(14);
			if (w.activeByEmail(a.email) != null) {
				o.writeByte(2);
				return r;
			}
			for (Iterator<Account> i = w.accounts.values().iterator(); i.hasNext(); ) {
				Account old = i.next();
				if (!old.active && old.email.equalsIgnoreCase(a.email)) {
					i.remove();
				}
			}
			a.id = w.nextUser++;
			w.accounts.put(a.id, a);
			o.writeByte(1);
			o.writeInt(a.id);
			return r;
		}
		case 36: { // sign up, step 2: activate
			in.readByte();
			in.readByte();
			Account a = w.accounts.get(in.readInt());
			Out o = r.add(40);
			if (a == null) {
				o.writeByte(0);
			} else if (!a.active && w.activeByEmail(a.email) != null) {
				w.accounts.remove(a.id);
				o.writeByte(2);
			} else {
				a.active = true;
				a.pending |= World.INVITATIONS;
				o.writeByte(1);
			}
			return r;
		}
		case 13: { // sign in
			in.readByte();
			in.readByte();
			Account a = w.activeByEmail(in.shifted());
			String password = in.shifted();
			Out o = r.add(17);
			if (a == null || !a.password.equals(password)) {
				o.writeByte(0);
				return r;
			}
			o.writeByte(1);
			o.writeInt(a.id);
			o.shifted(a.email);
			o.shifted(a.password);
			o.shifted(a.first);
			o.shifted(a.last);
			o.writeShort(a.cc);
			o.shifted(a.phone);
			return r;
		}
		case 14: { // sign out: 1 ok, 2 the account is gone (the app drops its record)
			in.readByte();
			in.readByte();
			Account a = w.activeByEmail(in.shifted());
			String password = in.shifted();
			r.add(18).writeByte(a == null ? 2 : a.password.equals(password) ? 1 : 0);
			return r;
		}
		case 11: { // edit account, found by e-mail and password
			in.readByte();
			in.readByte();
			Account edit = readAccount(in, new Account());
			Account a = w.activeByEmail(edit.email);
			Out o = r.add(15);
			if (a == null || !a.password.equals(edit.password)) {
				o.writeByte(2);
				return r;
			}
			a.first = edit.first;
			a.last = edit.last;
			a.cc = edit.cc;
			a.phone = edit.phone;
			a.newsletter = edit.newsletter;
			w.flagFriends(a, World.CONNECTIONS);
			o.writeByte(1);
			return r;
		}
		case 12: { // delete account
			in.readByte();
			in.readByte();
			Account a = w.activeByEmail(in.shifted());
			String password = in.shifted();
			Out o = r.add(16);
			if (a == null || !a.password.equals(password)) {
				o.writeByte(2);
				return r;
			}
			for (int f : a.friends) {
				w.accounts.get(f).friends.remove(a.id);
				w.flag(f, World.CONNECTIONS | World.LOCATIONS);
			}
			for (Iterator<Invite> i = w.invites.iterator(); i.hasNext(); ) {
				if (i.next().inviter == a.id) {
					i.remove();
				}
			}
			checkOut(a);
			w.accounts.remove(a.id);
			o.writeByte(1);
			return r;
		}
		case 15: { // forgotten password: mail it
			String email = in.readUTF();
			Account a = w.activeByEmail(email);
			if (a != null) {
				String mail = "mail to " + email + ": your password is " + a.password;
				w.mails.add(mail);
				w.keep(mail);
			}
			r.add(19).writeByte(1);
			return r;
		}
		case 22: { // register SMS invitations
			Account a = w.account(in.readInt());
			in.readUTF();
			int n = in.readUnsignedByte();
			for (int k = 0; k < n; k++) {
				String phone = in.readUTF();
				if (w.invitation(a.id, phone) == null) {
					Invite i = new Invite();
					i.seq = ++w.seq;
					i.inviter = a.id;
					i.phone = phone;
					w.invites.add(i);
					w.keep("invitation from " + a.id + " (" + a.name() + ") to " + phone);
				}
				for (Account b : w.accounts.values()) {
					if (World.samePhone(b.phone, phone)) {
						b.pending |= World.INVITATIONS;
					}
				}
			}
			r.add(26);
			return r;
		}
		case 24: { // invitations to me
			Account a = w.account(in.readInt());
			in.readLong();
			writeInvitations(r.add(28), a);
			a.pending &= ~World.INVITATIONS;
			return r;
		}
		case 25: { // accept or decline invitations
			Account a = w.account(in.readInt());
			String ownPhone = in.readUTF();
			int n = in.readUnsignedByte();
			for (int k = 0; k < n; k++) {
				int inviter = in.readInt();
				boolean accept = in.readBoolean();
				boolean found = false;
				for (Iterator<Invite> i = w.invites.iterator(); i.hasNext(); ) {
					Invite inv = i.next();
					if (inv.inviter == inviter && (World.samePhone(inv.phone, a.phone) || World.samePhone(inv.phone, ownPhone))) {
						i.remove();
						found = true;
					}
				}
				Account b = w.accounts.get(inviter);
				if (found && accept && b != null) {
					w.befriend(a, b);
				}
			}
			a.pending |= World.INVITATIONS;
			r.add(29).writeByte(1);
			return r;
		}
		case 26: { // sync the sections asked for
			Account a = w.account(in.readInt());
			int flags = in.readUnsignedByte() & 0x73;
			long msgStamp = 0;
			if ((flags & 0x01) != 0) {
				in.readLong();
			}
			if ((flags & 0x02) != 0) {
				in.readLong();
			}
			if ((flags & 0x10) != 0) {
				msgStamp = in.readLong();
			}
			if ((flags & 0x20) != 0) {
				in.readLong();
			}
			Out o = r.add(30);
			o.writeByte(flags);
			List<Account> friends = friends(a);
			if ((flags & 0x01) != 0) {
				o.writeByte(friends.size());
				for (Account f : friends) {
					writeUser(o, f);
				}
			}
			if ((flags & 0x02) != 0) {
				// friends that never sent a location are left out: the app shows "Location not set"
				List<Account> located = new ArrayList<Account>();
				for (Account f : friends) {
					if (f.hasLoc) {
						located.add(f);
					}
				}
				o.writeByte(located.size());
				for (Account f : located) {
					writeLocation(o, f, a.id, now);
				}
				o.writeLong(++w.seq);
			}
			if ((flags & 0x10) != 0) {
				writeMessages(o, a, msgStamp, now);
			}
			if ((flags & 0x20) != 0) {
				writeInvitations(o, a);
			}
			if ((flags & 0x40) != 0) {
				o.writeUTF(a.first);
				o.writeUTF(a.last);
				o.writeShort(a.cc);
				o.writeUTF(a.phone);
				o.writeBoolean(a.newsletter);
				o.writeByte(a.hasLoc ? 1 : 0);
				if (a.hasLoc) {
					writeLocation(o, a, a.id, now);
				}
			}
			a.pending &= ~flags;
			return r;
		}
		case 6: { // my location (HIDDEN, HIDDEN = hidden)
			Account a = w.account(in.readInt());
			a.x = in.readInt();
			a.y = in.readInt();
			a.hasLoc = true;
			a.locTime = now;
			Place p = w.places.get(a.placeId);
			if (p != null && (a.x == HIDDEN || World.distance(a.x, a.y, p.x, p.y) > 250)) {
				checkOut(a);
			}
			w.flagFriends(a, World.LOCATIONS);
			r.add(9);
			return r;
		}
		case 57: { // my stored location
			Account a = w.account(in.readInt());
			Out o = r.add(62);
			o.writeByte(1);
			Out loc = new Out();
			writeLocation(loc, a, a.id, now);
			byte[] b = loc.bytes();
			o.write(b, 4, b.length - 4);
			return r;
		}
		case 5: { // delete a connection
			Account a = w.account(in.readInt());
			Account b = w.accounts.get(in.readInt());
			Out o = r.add(8);
			if (b == null || !a.friends.remove(b.id)) {
				o.writeByte(2);
				return r;
			}
			b.friends.remove(a.id);
			b.pending |= World.CONNECTIONS | World.LOCATIONS;
			o.writeByte(1);
			return r;
		}
		case 8: { // send a message
			Account a = w.account(in.readInt());
			int n = in.readUnsignedByte();
			int[] to = new int[n];
			for (int k = 0; k < n; k++) {
				to[k] = in.readInt();
			}
			String text = in.readUTF();
			for (int id : to) {
				Account b = w.accounts.get(id);
				if (b != null && b.active) {
					Message m = new Message();
					m.seq = ++w.seq;
					m.time = now;
					m.from = a.id;
					m.fromName = a.name();
					m.text = text;
					b.inbox.add(m);
					b.pending |= World.MESSAGES;
				}
			}
			r.add(12);
			return r;
		}
		case 32: { // new messages
			Account a = w.account(in.readInt());
			writeMessages(r.add(36), a, in.readLong(), now);
			a.pending &= ~World.MESSAGES;
			return r;
		}
		case 34: { // share list of a kind
			Account a = w.account(in.readInt());
			int kind = in.readUnsignedByte();
			if (kind >= 1 && kind <= 3) {
				int n = in.readUnsignedByte();
				Set<Integer> s = new LinkedHashSet<Integer>();
				for (int k = 0; k < n; k++) {
					s.add(in.readInt());
				}
				a.share.put(kind, s);
				w.flagFriends(a, World.LOCATIONS);
			}
			r.add(38);
			return r;
		}
		case 38: { // places nearby, 40 a page
			int user = in.readInt();
			int x = in.readInt();
			int y = -in.readInt();
			int radius = in.readInt();
			int page = in.readUnsignedByte();
			List<Place> list = World.page(World.nearby(w.places.values(), x, y, radius, World.PLACE_AT), page, 40);
			Out o = r.add(43);
			o.writeByte(list.size());
			for (Place p : list) {
				o.writeInt(p.x);
				o.writeInt(p.y);
				o.writeByte(p.category);
				o.writeUTF(p.name);
				o.writeInt(p.id);
				writeCounters(o, p, user);
			}
			return r;
		}
		case 60: { // counters of a place
			Place p = w.places.get(in.readInt());
			int user = in.readInt();
			Out o = r.add(65);
			o.writeByte(p == null ? 0 : 1);
			if (p != null) {
				writeCounters(o, p, user);
			}
			return r;
		}
		case 42:
		case 43: { // events / comments of a place, newest first, 10 a page
			Place p = w.places.get(in.readInt());
			int page = in.readUnsignedByte();
			List<Post> all = new ArrayList<Post>();
			if (p != null) {
				all.addAll(op == 42 ? p.events : p.comments);
			}
			Collections.reverse(all);
			List<Post> list = World.page(all, page, 10);
			Out o = r.add(op == 42 ? 47 : 48);
			o.writeByte(list.size());
			for (Post post : list) {
				o.writeInt(post.author);
				o.writeUTF(post.name);
				o.writeUTF(post.text);
				o.writeLong(now - post.time);
			}
			return r;
		}
		case 44: { // people checked in at a place
			int user = in.readInt();
			Place p = w.places.get(in.readInt());
			List<Post> list = p == null ? new ArrayList<Post>() : people(p, user);
			Out o = r.add(49);
			o.writeByte(list.size());
			for (Post c : list) {
				o.writeInt(c.author);
				o.writeUTF(c.visibility == 2 && c.author != user ? "Anonymous" : c.name);
				o.writeLong(now - c.time);
				o.writeByte(c.visibility);
			}
			return r;
		}
		case 50: { // check in
			Account a = w.account(in.readInt());
			int x = in.readInt();
			int y = in.readInt();
			Place p = place(in.readInt());
			int visibility = in.readUnsignedByte();
			checkOut(a);
			Post c = new Post();
			c.author = a.id;
			c.name = a.name();
			c.time = now;
			c.visibility = visibility;
			p.people.put(a.id, c);
			a.placeId = p.id;
			a.placeVisibility = visibility;
			if (a.x != HIDDEN || !a.hasLoc) {
				a.x = x;
				a.y = y;
				a.hasLoc = true;
				a.locTime = now;
			}
			w.flagFriends(a, World.LOCATIONS);
			r.add(55);
			return r;
		}
		case 46:
		case 48: { // add a comment / an event
			Account a = w.account(in.readInt());
			Place p = place(in.readInt());
			Post post = new Post();
			post.author = a.id;
			post.name = a.name();
			post.text = in.readUTF();
			post.time = now;
			(op == 48 ? p.events : p.comments).add(post);
			r.add(op == 48 ? 53 : 51);
			return r;
		}
		case 47: { // add a place
			Account a = w.account(in.readInt());
			int group = in.readUnsignedByte();
			int category = in.readShort();
			String name = in.readUTF();
			int x = in.readInt();
			int y = in.readInt();
			r.add(52).writeInt(w.addPlace(x, y, group, category, name, a.id).id);
			return r;
		}
		case 55: { // rename a place
			Place p = w.places.get(in.readInt());
			String name = in.readUTF();
			if (p != null) {
				p.name = name;
			}
			r.add(60).writeByte(p != null ? 1 : 0);
			return r;
		}
		case 56: { // delete a place
			Place p = w.places.remove(in.readInt());
			if (p != null) {
				for (Account a : w.accounts.values()) {
					if (a.placeId == p.id) {
						a.placeId = 0;
					}
				}
			}
			r.add(61).writeByte(p != null ? 1 : 0);
			return r;
		}
		case 53:
		case 54: { // tag keys / a tag value of a POI (1) or place (2)
			Map<String, String> tags = tags(in.readUnsignedByte(), in.readInt());
			if (op == 53) {
				Out o = r.add(58);
				o.writeByte(Math.min(tags.size(), 255));
				int k = 0;
				for (String key : tags.keySet()) {
					if (k++ < 255) {
						o.writeUTF(key);
					}
				}
			} else {
				String value = tags.get(in.readUTF());
				r.add(59).writeUTF(value != null ? value : "");
			}
			return r;
		}
		case 45: { // pictures of a place, newest first, 3 a page
			Place p = w.places.get(in.readInt());
			int page = in.readUnsignedByte();
			List<byte[]> all = new ArrayList<byte[]>();
			if (p != null) {
				all.addAll(p.pictures);
			}
			Collections.reverse(all);
			List<byte[]> list = World.page(all, page, 3);
			Out o = r.add(50);
			int size = 1;
			int n = 0;
			while (n < list.size() && size + 2 + list.get(n).length <= 0xFFFF) {
				size += 2 + list.get(n++).length;
			}
			o.writeByte(n);
			for (int k = 0; k < n; k++) {
				o.writeShort(list.get(k).length);
				o.write(list.get(k));
			}
			return r;
		}
		case 49: { // upload a picture to a place
			w.account(in.readInt());
			Place p = place(in.readInt());
			byte[] picture = new byte[in.readUnsignedShort()];
			in.readFully(picture);
			p.pictures.add(picture);
			r.add(54).writeByte(1);
			return r;
		}
		case 59: { // a user's profile photo
			Account a = w.accounts.get(in.readInt());
			Out o = r.add(64);
			boolean has = a != null && a.photo.length > 0;
			o.writeByte(has ? 1 : 0);
			if (has) {
				o.writeShort(a.photo.length);
				o.write(a.photo);
			}
			return r;
		}
		case 40: { // my profile
			Account a = w.account(in.readInt());
			Out o = r.add(45);
			o.writeByte(1);
			o.writeUTF(a.nickname);
			o.writeByte(a.gender);
			o.writeUTF(a.about);
			o.writeShort(a.photo.length);
			o.write(a.photo);
			return r;
		}
		case 41: { // save my profile
			Account a = w.account(in.readInt());
			a.nickname = in.readUTF();
			a.gender = in.readUnsignedByte();
			a.about = in.readUTF();
			byte[] photo = new byte[in.readUnsignedShort()];
			in.readFully(photo);
			a.photo = photo;
			r.add(46).writeByte(1);
			return r;
		}
		case 58: { // someone's profile
			Account a = w.accounts.get(in.readInt());
			Out o = r.add(63);
			o.writeByte(a != null && a.active ? 1 : 0);
			if (a != null && a.active) {
				o.writeByte(a.gender);
				o.writeUTF(a.about);
			}
			return r;
		}
		case 39: { // feedback
			int user = in.readInt();
			String line = "feedback from " + user + ": problem '" + in.readUTF() + "', rating '" + in.readUTF()
					+ "', why '" + in.readUTF() + "'";
			w.feedback.add(line);
			w.keep(line);
			r.add(44);
			return r;
		}
		default:
			return null;
		}
	}

	/** email, password, first, last, cc, phone, newsletter (all strings shifted). */
	private static Account readAccount(In in, Account a) throws IOException {
		a.email = in.shifted();
		a.password = in.shifted();
		a.first = in.shifted();
		a.last = in.shifted();
		a.cc = in.readShort();
		a.phone = in.shifted();
		a.newsletter = in.readBoolean();
		return a;
	}

	private Place place(int id) throws Refused {
		Place p = w.places.get(id);
		if (p == null) {
			throw new Refused(11, "unknown place " + id);
		}
		return p;
	}

	private void checkOut(Account a) {
		for (Place p : w.places.values()) {
			p.people.remove(a.id);
		}
		a.placeId = 0;
	}

	private List<Account> friends(Account a) {
		List<Account> list = new ArrayList<Account>();
		for (int id : a.friends) {
			Account f = w.accounts.get(id);
			if (f != null && list.size() < 255) {
				list.add(f);
			}
		}
		return list;
	}

	/** USER: id, first, last, country code, phone, newsletter. */
	private static void writeUser(Out o, Account a) throws IOException {
		o.writeInt(a.id);
		o.writeUTF(a.first);
		o.writeUTF(a.last);
		o.writeShort(a.cc);
		o.writeUTF(a.phone);
		o.writeBoolean(a.newsletter);
	}

	/** LOC of a as the viewer may see it: hidden unless shared; the check-in place if visible. */
	private void writeLocation(Out o, Account a, int viewer, long now) throws IOException {
		o.writeInt(a.id);
		if (!a.hasLoc || a.x == HIDDEN || !w.sharesLocation(a, viewer)) {
			o.writeInt(HIDDEN);
			o.writeInt(HIDDEN);
			o.writeLong(0);
			o.writeInt(0);
			return;
		}
		o.writeInt(a.x);
		o.writeInt(a.y);
		o.writeLong(now - a.locTime);
		Place p = w.places.get(a.placeId);
		if (p != null && (viewer == a.id || a.placeVisibility == 1 || a.placeVisibility == 3)) {
			o.writeInt(p.id);
			o.writeUTF(p.name);
			o.writeShort(p.category);
		} else {
			o.writeInt(0);
		}
	}

	/** Messages newer than the stamp (at most 255, oldest first), then the new stamp. */
	private static void writeMessages(Out o, Account a, long stamp, long now) throws IOException {
		List<Message> list = new ArrayList<Message>();
		for (Message m : a.inbox) {
			if (m.seq > stamp && list.size() < 255) {
				list.add(m);
			}
		}
		o.writeByte(list.size());
		long last = stamp;
		for (Message m : list) {
			o.writeInt(m.from);
			o.writeUTF(m.text);
			o.writeLong(now - m.time);
			o.writeUTF(m.fromName);
			last = m.seq;
		}
		o.writeLong(last);
	}

	private void writeInvitations(Out o, Account a) throws IOException {
		List<Account> from = new ArrayList<Account>();
		for (Invite i : w.invitesTo(a)) {
			Account b = w.accounts.get(i.inviter);
			if (!from.contains(b) && from.size() < 255) {
				from.add(b);
			}
		}
		o.writeByte(from.size());
		for (Account b : from) {
			writeUser(o, b);
		}
		o.writeLong(++w.seq);
	}

	/** People at p whom the user may see: self; friends for 1 and 3; others here for 3; all for 2. */
	private List<Post> people(Place p, int user) {
		Account viewer = w.accounts.get(user);
		List<Post> list = new ArrayList<Post>();
		for (Post c : p.people.values()) {
			boolean friend = viewer != null && viewer.friends.contains(c.author);
			boolean here = p.people.containsKey(user);
			if (list.size() < 255 && (c.author == user || c.visibility == 2
					|| (c.visibility == 1 && friend) || (c.visibility == 3 && (friend || here)))) {
				list.add(c);
			}
		}
		return list;
	}

	private void writeCounters(Out o, Place p, int user) throws IOException {
		o.writeShort(Math.min(p.events.size(), 0xFFFF));
		o.writeShort(Math.min(p.comments.size(), 0xFFFF));
		o.writeByte(Math.min(p.pictures.size(), 255));
		o.writeShort(people(p, user).size());
	}

	private Map<String, String> tags(int kind, int id) {
		Map<String, String> tags = new LinkedHashMap<String, String>();
		if (kind == 1 && w.pois.containsKey(id)) {
			Poi poi = w.pois.get(id);
			tags.putAll(poi.tags);
			if (poi.name.length() > 0) {
				tags.put("name", poi.name);
			}
		} else if (kind == 2 && w.places.containsKey(id)) {
			tags.put("name", w.places.get(id).name);
		}
		return tags;
	}
}

package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's servers, which cannot be had here: MetaServer/MetaServlet (accounts,
 * friends, invitations, locations, messages, places, events, comments, check-ins, pictures,
 * profiles, feedback), GeoServer/GeoServlet (geo search, nearby POIs, layers, OSM add/rename),
 * MobileMapServer (a plain stand-in: every requested tile key gets a simple valid tile built from
 * the key; it is not a map renderer), MetaServer/AdService (a plain stand-in ad built from the
 * request), pro/LookupDeviceInfo, pro/ClientDeviceReport, pro/DebugReport, the Invite page and
 * the upgrade page, all replaced by this one local program with in-memory state.
 *
 * The emulator JVM runs with -Dhttp.proxyHost/-Dhttp.proxyPort pointing here, so every request
 * arrives as a proxy request; it is dispatched on the request path, the host is ignored.
 *
 * Usage: java stubs.server.StandInServer PORT [SEEDFILE]
 * Settings (system properties):
 *   stubs.server.seed     seed file (same as SEEDFILE): towns, POIs, places, layer items, OSM tag
 *                         table, users, friendships and invitations (format in World.load)
 *   stubs.server.bind     address to listen on (default: the loopback address)
 *   stubs.server.log      file to which what the server keeps is appended (feedback, debug
 *                         reports, password mails, invitations, device reports)
 *   stubs.server.notice   "VERSION|TEXT": info notice (record 4) added to MetaServlet replies
 *   stubs.server.blocking "KIND|TEXT": blocking notice (record 5) added to MetaServlet replies
 */
public final class StandInServer implements HttpHandler {

	static final String META = "/MetaServer/MetaServlet";
	static final String GEO = "/GeoServer/GeoServlet";
	static final String MAP = "/MobileMapServer/MobileMapServer";

	private final World world;
	private final MetaServlet meta;
	private final GeoServlet geo;
	private final MapTiles tiles = new MapTiles();

	StandInServer(World world) {
		this.world = world;
		this.meta = new MetaServlet(world);
		this.geo = new GeoServlet(world);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StandInServer PORT [SEEDFILE]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String seed = args.length > 1 ? args[1] : System.getProperty("stubs.server.seed");
		World world = new World(System.getProperty("stubs.server.log"));
		if (seed != null && seed.length() > 0) {
			world.load(new File(seed));
		}
		String bind = System.getProperty("stubs.server.bind");
		InetAddress address = bind != null ? InetAddress.getByName(bind) : InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 0);
		http.createContext("/", new StandInServer(world));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("stand-in server on " + address.getHostAddress() + ":" + port
				+ (seed != null ? ", seed " + seed : ", no seed"));
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String method = ex.getRequestMethod();
		try {
			byte[] body = readAll(ex.getRequestBody());
			boolean post = "POST".equals(method);
			if (post && (META.equals(path) || GEO.equals(path) || MAP.equals(path))) {
				send(ex, 200, "application/octet-stream", framed(path, body));
			} else if (post && "/MetaServer/AdService".equals(path)) {
				send(ex, 200, "application/octet-stream", ad(body));
			} else if (post && "/pro/LookupDeviceInfo".equals(path)) {
				send(ex, 200, "application/octet-stream", lookupDevice(body));
			} else if (post && "/pro/ClientDeviceReport".equals(path)) {
				deviceReport(body);
				send(ex, 200, "application/octet-stream", new byte[0]);
			} else if (post && "/pro/DebugReport".equals(path)) {
				debugReport(body);
				send(ex, 200, "application/octet-stream", new byte[0]);
			} else if ("GET".equals(method) && path.startsWith("/MetaServer/Invite") && path.endsWith(".html")) {
				send(ex, 200, "text/html; charset=utf-8", invitePage(path).getBytes("UTF-8"));
			} else if ("GET".equals(method) && "/pro/dl".equals(path)) {
				send(ex, 200, "text/html; charset=utf-8", page("Download",
						"<p>Version 2.2.2 is the current version of the application.</p>").getBytes("UTF-8"));
			} else if ("GET".equals(method) && "/MetaServer/AdClick".equals(path)) {
				send(ex, 200, "text/html; charset=utf-8", page("Advertisement",
						"<p>Stand-in ad " + escape(String.valueOf(ex.getRequestURI().getQuery())) + ".</p>").getBytes("UTF-8"));
			} else {
				System.out.println(method + " " + path + " -> 404 (unknown request)");
				send(ex, 404, "text/plain", ("unknown request " + path).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			System.out.println(method + " " + path + " -> 500 " + e);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	/** A framed request: op, header, body; the reply is status, record count and records. */
	private byte[] framed(String path, byte[] body) throws IOException {
		In in = new In(body);
		int op = in.readUnsignedByte();
		int clientId = 0;
		// Op 3 is the only request sent without the version header and client id.
		if (!(op == 3 && META.equals(path))) {
			in.skipBytes(4);
			clientId = in.readInt();
		}
		Reply reply;
		try {
			synchronized (world) {
				if (op == 28 || (op == 30 && META.equals(path))) {
					reply = new Reply();
					reply.add(0);
				} else if (META.equals(path)) {
					reply = meta.handle(op, in);
				} else if (GEO.equals(path)) {
					reply = geo.handle(op, in);
				} else if (op == 1 || op == 68) {
					reply = tiles.handle(op, in);
				} else {
					reply = null;
				}
			}
			if (reply == null) {
				reply = Reply.error(3);
			}
		} catch (Refused e) {
			reply = Reply.error(e.status);
		} catch (IOException e) {
			reply = Reply.error(2);
		}
		if (reply.status == 1 && META.equals(path) && op != 28 && op != 30) {
			addNotices(reply);
		}
		System.out.println("POST " + path + " op " + op + " client " + clientId + " -> "
				+ (reply.status == 1 ? reply.types.size() + " record(s) " + reply.types : "status " + reply.status));
		return reply.encode();
	}

	private static void addNotices(Reply reply) throws IOException {
		String notice = System.getProperty("stubs.server.notice");
		if (notice != null && notice.indexOf('|') > 0) {
			Out o = reply.add(4);
			o.writeInt(Integer.parseInt(notice.substring(0, notice.indexOf('|')).trim()));
			o.writeUTF("Info");
			o.writeUTF(notice.substring(notice.indexOf('|') + 1));
		}
		String blocking = System.getProperty("stubs.server.blocking");
		if (blocking != null && blocking.indexOf('|') > 0) {
			Out o = reply.add(5);
			o.writeByte(Integer.parseInt(blocking.substring(0, blocking.indexOf('|')).trim()));
			o.writeUTF(blocking.substring(blocking.indexOf('|') + 1));
		}
	}

	/** AdService: an ad made from what the request sends (position, screen, platform). */
	private byte[] ad(byte[] body) throws IOException {
		In in = new In(body);
		in.skipBytes(4);
		int deviceId = in.readInt();
		in.readShort();
		int sessionId = in.readInt();
		int state = in.readInt();
		in.readByte();
		in.readByte();
		int width = in.readShort();
		in.readShort();
		String phone = in.readUTF();
		in.readUTF();
		in.readUTF();
		in.readUTF();
		String lon = in.readUTF();
		String lat = in.readUTF();
		String platform = in.readUTF();
		String title;
		int id;
		synchronized (world) {
			id = ++world.adCount;
			World.Poi near = null;
			try {
				near = world.nearestNamedPoi(World.mercX(Double.parseDouble(lon)), World.mercYC(Double.parseDouble(lat)));
			} catch (NumberFormatException e) {
				// no position sent
			}
			title = near != null ? "Visit " + near.name : "Welcome" + (platform.length() > 0 ? ", " + platform : "");
		}
		System.out.println("POST /MetaServer/AdService device " + deviceId + " session " + sessionId + " state " + state
				+ " phone '" + phone + "' at '" + lat + "," + lon + "' -> ad " + id + " '" + title + "'");
		int w = Math.max(48, Math.min(width > 0 ? width : 176, 240));
		Out o = new Out();
		o.writeByte(1);
		o.writeInt(id);
		o.writeUTF(title);
		o.writeUTF("http://ads.example/MetaServer/AdClick?" + id);
		byte[] image = banner(w, 32, (title.hashCode() & 0xFFFFFF) | 0x404040);
		o.writeShort(image.length);
		o.write(image);
		return o.bytes();
	}

	private byte[] lookupDevice(byte[] body) throws IOException {
		In in = new In(body);
		in.skipBytes(4);
		int previous = in.readInt();
		String name = in.readUTF();
		String product = in.readUTF();
		int id;
		synchronized (world) {
			id = world.devices.containsKey(previous) ? previous : world.nextDevice++;
			world.devices.put(id, name + " (" + product + ")");
		}
		world.keep("device lookup: '" + name + "' " + product + " -> device id " + id);
		Out o = new Out();
		o.writeInt(id);
		o.writeByte(0);
		return o.bytes();
	}

	private void deviceReport(byte[] body) throws IOException {
		In in = new In(body);
		in.skipBytes(4);
		int freeMem = in.readInt();
		String platform = in.readUTF();
		String model = in.readUTF();
		int[] v = new int[10];
		for (int i = 0; i < v.length; i++) {
			v[i] = in.readInt();
		}
		String line = "device report: device " + v[3] + " platform '" + platform + "' model '" + model
				+ "' free " + freeMem + " KB, registration " + v[0] + ", sessions " + v[1] + ", total " + v[2]
				+ " KB, keys fire/right/back/left " + v[4] + "/" + v[5] + "/" + v[7] + "/" + v[8]
				+ ", screen " + v[6] + "x" + v[9];
		synchronized (world) {
			world.devices.put(v[3], line);
		}
		world.keep(line);
	}

	private void debugReport(byte[] body) throws IOException {
		In in = new In(body);
		int n = in.readUnsignedShort();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			lines.add(in.readUTF());
		}
		synchronized (world) {
			world.debugLines.addAll(lines);
		}
		for (String line : lines) {
			world.keep("debug report: " + line);
		}
	}

	/** /MetaServer/Invitex{tpl}x{inviterId}x%2B{inviterPhone}x%2B{recipientPhone}.html */
	private String invitePage(String path) throws IOException {
		String[] part = URLDecoder.decode(path.substring("/MetaServer/Invite".length(), path.length() - 5), "UTF-8").split("x");
		String text;
		synchronized (world) {
			World.Account inviter = null;
			String recipient = part.length > 4 ? part[4] : "";
			try {
				inviter = world.accounts.get(Integer.valueOf(part[2]));
			} catch (RuntimeException e) {
				// not an id
			}
			if (inviter == null) {
				text = "<p>This invitation is not known (any more).</p>";
			} else {
				boolean pending = world.invitation(inviter.id, recipient) != null;
				text = "<p>" + escape(inviter.name()) + " (" + escape(inviter.phone) + ") invites you to share locations."
						+ "</p><p>" + (pending
						? "Install the application, sign up with the phone number " + escape(recipient)
						+ " and accept the invitation under Friends.</p>"
						: "This invitation is no longer open.</p>");
			}
		}
		return page("Invitation", text);
	}

	private static String page(String title, String text) {
		return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ text + "</body></html>";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** A w x h PNG banner: a band of the colour with a lighter stripe, for Image.createImage. */
	static byte[] banner(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = (y < 3 || y >= h - 3 || x < 3 || x >= w - 3) ? 0x202020
						: ((x + y) / 8 % 2 == 0 ? rgb : (rgb | 0x808080));
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		Out png = new Out();
		png.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		Out ihdr = new Out();
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(png, "IHDR", ihdr.bytes());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.bytes();
	}

	private static void chunk(Out png, String type, byte[] data) throws IOException {
		png.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		png.write(t);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		png.writeInt((int) crc.getValue());
	}

	/** A request body, read as the client's DataOutputStream wrote it. */
	static final class In extends DataInputStream {
		In(byte[] data) {
			super(new ByteArrayInputStream(data));
		}

		/** A string the client sent with every char shifted by +1. */
		String shifted() throws IOException {
			return shift(readUTF(), -1);
		}
	}

	/** A record payload or raw reply body. */
	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/** Writes a string with every char shifted by +1, as the client expects for account data. */
		void shifted(String s) throws IOException {
			writeUTF(shift(s, 1));
		}
	}

	static String shift(String s, int by) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			c[i] += by;
		}
		return new String(c);
	}

	/** A framed reply: status 1 and records (type, u16 length, payload), or an error status alone. */
	static final class Reply {
		int status = 1;
		final List<Integer> types = new ArrayList<Integer>();
		private final List<Out> records = new ArrayList<Out>();

		Out add(int type) {
			Out o = new Out();
			types.add(type);
			records.add(o);
			return o;
		}

		static Reply error(int status) {
			Reply r = new Reply();
			r.status = status;
			return r;
		}

		byte[] encode() throws IOException {
			Out o = new Out();
			if (status != 1 || records.size() > 255) {
				o.writeByte(status != 1 ? status : 3);
				return o.bytes();
			}
			o.writeByte(1);
			o.writeByte(records.size());
			for (int i = 0; i < records.size(); i++) {
				byte[] payload = records.get(i).bytes();
				if (payload.length > 0xFFFF) {
					return error(3).encode();
				}
				o.writeByte(types.get(i));
				o.writeShort(payload.length);
				o.write(payload);
			}
			return o.bytes();
		}
	}

	/** A request the server understands but refuses: the reply is this error status. */
	static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(int status, String why) {
			super(why);
			this.status = status;
		}
	}

	/** Appends a line to the file named by stubs.server.log (if any) and to standard output. */
	static synchronized void append(String file, String line) {
		System.out.println(line);
		if (file == null) {
			return;
		}
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			w.write(line + "\n");
			w.close();
		} catch (IOException e) {
			System.out.println("cannot write " + file + ": " + e);
		}
	}
}

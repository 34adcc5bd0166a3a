/*
 * Stand-in for the app's backend server, which can't be had: the net-centre port of the stub
 * server. It takes the 36-byte location packets that common.DatagramHelper builds, over TCP,
 * decodes each one and records it as that device's latest position and a point of its track; a
 * crossing of a monitored enclosure's border becomes a message (MiscPaths.crossEnclosures).
 */
package stubserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PacketPort {
	static final int PACKET_LENGTH = 36;
	/** properties (FFF9 GPS, FFFB network, FFFD no fix), then FF, 00, 01 as DatagramHelper writes them. */
	private static final Pattern TAIL = Pattern.compile("FFF([9BD])FFFFFF0001");

	static void start(InetAddress address, int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(address, port));
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						daemon(() -> read(s));
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stubserver-packets");
		t.setDaemon(true);
		t.start();
	}

	private static void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] packet = new byte[PACKET_LENGTH];
			while (true) {
				in.readFully(packet);
				JSONObject point = decode(packet);
				if (point != null)
					synchronized (Store.class) {
						record(point);
					}
			}
		} catch (EOFException e) {
			// the app closed the connection
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * Inverse of DatagramHelper.getLocationDataBytes / getEmptyDataBytes: 0x40, terminal code (BCD),
	 * time HHmmss and date ddMMyy (UTC, BCD), latitude*1E6, 0x01, longitude*1E6 with the share flag
	 * nibble (E shared, F not), speed and direction (3 digits each), properties, FF, 00, 01, group
	 * id (FFFFFFFF = none). Returns a track point (keys as MGpsInfo), or null for a bad packet.
	 */
	static JSONObject decode(byte[] packet) {
		StringBuilder hex = new StringBuilder();
		for (byte b : packet)
			hex.append(String.format("%02X", b & 0xFF));
		Matcher m = TAIL.matcher(hex);
		boolean found = false;
		while (!found && m.find())
			found = m.start() % 2 == 0;
		if (packet[0] != 0x40 || !found)
			return null;
		int p = m.start() / 2; // byte index of the properties
		if (p < 20 || p + 11 > PACKET_LENGTH)
			return null;
		String h = hex.toString();
		String code = h.substring(2, 2 * (p - 19));
		String time = h.substring(2 * (p - 19), 2 * (p - 16));
		String date = h.substring(2 * (p - 16), 2 * (p - 13));
		String lat = h.substring(2 * (p - 13), 2 * (p - 9));
		String lng = h.substring(2 * (p - 8), 2 * (p - 3));
		String cf = h.substring(2 * (p - 3), 2 * p);
		String group = h.substring(2 * (p + 7), 2 * (p + 11));
		JSONObject o = new JSONObject();
		try {
			Store.put(o, "TerminalCode", code.replaceFirst("^0+(?=.)", ""));
			Store.put(o, "Lat", Long.parseLong(lat) / 1E6);
			Store.put(o, "Lng", Long.parseLong(lng.substring(0, 9)) / 1E6);
			Store.put(o, "IsShare", lng.charAt(9) == 'E');
			Store.put(o, "Speed", Integer.parseInt(cf.substring(0, 3)));
			Store.put(o, "Direction", Integer.parseInt(cf.substring(3)));
			char kind = m.group(1).charAt(0);
			Store.put(o, "State", kind == '9' ? 0 : kind == 'B' ? 1 : 2);
			Store.put(o, "GroupId", group.equals("FFFFFFFF") ? -1 : Integer.parseInt(group));
			// DatagramHelper sends UTC (local time - 8 h); the app shows Beijing time.
			SimpleDateFormat utc = new SimpleDateFormat("HHmmssddMMyy");
			Date d = utc.parse(time + date);
			Store.put(o, "LastTime", Store.time(d.getTime() + 8 * 3600 * 1000L));
			Store.put(o, "UpTime", Store.now());
		} catch (NumberFormatException | ParseException e) {
			return null;
		}
		return o;
	}

	/** Stores the point as the newest of its device's track. */
	static void record(JSONObject point) {
		List<JSONObject> prev = track(point.optString("TerminalCode"));
		int prevState = prev.isEmpty() ? 0 : prev.get(prev.size() - 1).optInt("State");
		if (prevState == 2)
			prevState = prev.get(prev.size() - 1).optInt("PrevState");
		Store.put(point, "PrevState", point.optInt("State") == 2 ? prevState : point.optInt("State"));
		Store.add("Track", "UpMessageId", point);
		Store.put(point, "UpMessageTable", "Track");
		MiscPaths.crossEnclosures(prev.isEmpty() ? null : prev.get(prev.size() - 1), point);
	}

	/** Every point of the device with that code, oldest first. */
	static List<JSONObject> track(String terminalCode) {
		final String code = terminalCode == null ? "" : terminalCode.replaceFirst("^0+(?=.)", "");
		return Store.where("Track", t -> t.optString("TerminalCode").equals(code));
	}

	/** The latest point of the device, or null. */
	static JSONObject latest(String terminalCode) {
		List<JSONObject> l = track(terminalCode);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}
}

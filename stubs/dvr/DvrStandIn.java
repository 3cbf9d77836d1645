package dvr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the recorder (DVR) and its web server, which the applet talks to. It is not the
 * recorder: it serves the CGIs the applet calls, on plain sockets on 127.0.0.1, one thread a
 * connection, and closes each connection after its answer. Its live and playback streams carry
 * made-up frames titled "CAM 01" to "CAM 32", a 1 kHz G.711 tone and POS text; its archive
 * stream carries made-up frames; what the talk request sends is decoded into its speaker file.
 *
 * Start: java stubs/dvr/DvrStandIn.java PORT [USER PASSWORD [SPEAKER_FILE]]
 * (user admin, password 11111111 by default). Tests start it in-process and read what it
 * received through requests().
 */
public class DvrStandIn {

	private static final int VDISK_FH_MARKER = 1164330600;
	private static final int VFILE_MARKER = 1164335206;
	private static final int VFILE_VERSION = 537399810;
	private static final int ARCHIVE_PAYLOAD = 30016;
	private static final String REALM = "everfocus";

	private final String user;
	private final String password;
	private final ServerSocket server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
	private final int[] viewCamera = new int[32];
	private volatile int streamGeneration = 0;

	/** The file the talk audio is played into as 16-bit PCM; null plays it nowhere. */
	public volatile File speakerFile = null;
	/**
	 * Values (a PTZ action or value, or "audio" for audio on) that the recorder refuses;
	 * "attachment" leaves the log export without its file name.
	 */
	public final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

	private static class Session {
		final boolean archive;
		volatile long cameraMask, audioMask;
		volatile int videoType;
		volatile boolean paused, cancelled;
		volatile int direction = 1, steps = 0;
		volatile double pace = 1;

		Session(boolean archive) {
			this.archive = archive;
		}
	}

	public DvrStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		for (int i = 0; i < 32; i++) {
			viewCamera[i] = i;
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "admin",
				args.length > 2 ? args[2] : "11111111");
		if (args.length > 3) {
			dvr.speakerFile = new File(args[3]);
		}
		System.out.println("DVR stand-in on http://127.0.0.1:" + dvr.port() + "/");
		dvr.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void start() {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.start();
	}

	public void stop() throws IOException {
		endStreams();
		server.close();
	}

	/** Ends the streams asked for so far at a packet boundary, as a recorder that restarts would. */
	public void endStreams() {
		streamGeneration++;
	}

	/** The requests taken so far, one line each: path and query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	// ------------------------------------------------------------------ HTTP

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.split(" ").length < 2) {
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
			}
			String target = requestLine.split(" ")[1];
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
			String logged = target.replaceAll("auth=[^&]*", "auth=");
			// a stream whose request is already logged is one that endStreams ends
			int generation = streamGeneration;
			requests.add(logged);
			System.out.println("DVR " + requestLine.split(" ")[0] + " " + logged);

			if (path.equals("/cgi-bin/Audio.cgi")) {
				talk(headers, in, out);
			} else if (!path.matches("/cgi-bin/(Live|Playback|Log|Channelswitch|Archive)\\.cgi")) {
				answer(out, "404 Not Found", "text/plain", "not found", "");
			} else if (!basicAuthorized(headers.get("authorization"))) {
				answer(out, "401 Unauthorized", "text/plain", "unauthorized", "WWW-Authenticate: Basic realm=\"DVR\"\r\n");
			} else if (path.equals("/cgi-bin/Log.cgi")) {
				answer(out, "200 OK", "text/plain", String.join("\n", requests()) + "\n", refused.contains("attachment") ? ""
						: "Content-Disposition: attachment; filename=\"dvr_log.txt\"\r\n");
			} else if (path.equals("/cgi-bin/Channelswitch.cgi")) {
				viewCamera[Integer.parseInt(query.get("channel")) % 32] = Integer.parseInt(query.get("switchto")) % 32;
				result(out, 1);
			} else if (path.equals("/cgi-bin/Archive.cgi")) {
				archive(query, out);
			} else {
				stream(path.equals("/cgi-bin/Playback.cgi"), query, out, generation);
			}
			out.flush();
			socket.shutdownOutput();
			socket.setSoTimeout(500);
			while (in.read() != -1) {
				// drain what the client still sends, so that closing does not reset the connection
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return map;
	}

	private boolean basicAuthorized(String authorization) {
		String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return authorization != null && authorization.equals("Basic " + expected);
	}

	private static void answer(OutputStream out, String status, String type, String body, String extraHeaders)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
				+ "\r\n" + extraHeaders + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
	}

	private static void result(OutputStream out, int result) throws IOException {
		answer(out, "200 OK", "text/xml", "<?xml version=\"1.0\"?><response><result>" + result + "</result></response>", "");
	}

	private static void streamHeader(OutputStream out) throws IOException {
		out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mpeg\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	/** 32 random hex characters: a session id or a nonce. */
	private static String randomHex() {
		return String.format("%032x", new java.math.BigInteger(128, new java.util.Random()));
	}

	private String newId(boolean archive) {
		String id = randomHex();
		sessions.put(id, new Session(archive));
		return id;
	}

	// ------------------------------------------------------------------ live and playback

	private void stream(boolean playback, Map<String, String> q, OutputStream out, int generation) throws Exception {
		if ("register_stream".equals(q.get("cmd"))) {
			answer(out, "200 OK", "text/plain", newId(false), "");
			return;
		}
		Session s = sessions.get(String.valueOf(q.get("stream_id")));
		if (s == null || s.archive) {
			result(out, 0);
			return;
		}
		if ("ptz_ctrl".equals(q.get("cmd"))) {
			boolean known = String.valueOf(q.get("action")).matches(
					"stop|tilt|pan|zoom|focus|iris|auto_pan|pattern|go_tour|go_preset|set_preset|clear_preset|pan_tilt|auto_tracking");
			result(out, known && !refused.contains(q.get("action")) && !refused.contains(q.get("value")) ? 1 : 0);
			return;
		}
		if (q.containsKey("camera")) {
			s.cameraMask = Long.parseLong(q.get("camera"));
			s.audioMask = Long.parseLong(q.getOrDefault("audio", "0"));
			s.videoType = Integer.parseInt(q.getOrDefault("video_type", "0"));
		}
		if (q.containsKey("view")) {
			String[] vc = q.get("view").split("_");
			viewCamera[Integer.parseInt(vc[0]) % 32] = Integer.parseInt(vc[1]) % 32;
		}
		String action = q.get("action");
		if ("start".equals(action)) {
			play(s, playback, playback ? Long.parseLong(q.getOrDefault("start_time", "0")) : 0, out, generation);
			return;
		}
		if (s.audioMask != 0 && refused.contains("audio")) {
			result(out, 0);
			return;
		}
		if (action != null) {
			control(s, action, Double.parseDouble(q.getOrDefault("speed", "2")));
		}
		result(out, 1);
	}

	private static void control(Session s, String action, double speed) {
		double factor = speed > 1 ? speed : 2;
		s.direction = action.contains("backward") ? -1 : 1;
		s.pace = action.startsWith("fast") ? factor : (action.startsWith("slow") ? 1 / factor : 1);
		if (action.equals("pause")) {
			s.paused = true;
		} else if (action.startsWith("step")) {
			s.paused = true;
			s.steps++;
		} else if (action.equals("cancel")) {
			s.cancelled = true;
		} else {
			s.paused = false;
		}
	}

	/** Streams frames for each view in the session's mask, 4 a second, until it ends. */
	private void play(Session s, boolean playback, long startTime, OutputStream out, int generation) throws Exception {
		streamHeader(out);
		int[] frames = new int[32];
		double played = 0;
		long nextAudio = System.currentTimeMillis();
		long nextPos = nextAudio;
		long nextFrame = nextAudio;
		int seq = 0;
		while (!s.cancelled && generation == streamGeneration && (!playback || (played >= 0 && played < 30))) {
			long now = System.currentTimeMillis();
			if (now >= nextFrame) {
				if (!s.paused || s.steps > 0) {
					long time = playback ? startTime + (long) played : now / 1000;
					int flags = playback ? ((int) played / 3) & 3 : 0;
					for (int view = 0; view < 32; view++) {
						if (((s.cameraMask >> view) & 1) == 1) {
							writeFrame(out, view, frames[view]++ % 10 == 0, time, seq++, flags, s.videoType);
						}
					}
					if (s.steps > 0) {
						s.steps--;
					}
					if (playback) {
						played += 0.25 * s.direction;
					}
				}
				nextFrame = now + (long) (250 / s.pace);
			}
			if (s.audioMask != 0 && now >= nextAudio) {
				writeAudio(out, Long.numberOfTrailingZeros(s.audioMask));
				nextAudio = now + 320;
			}
			if (s.cameraMask != 0 && now >= nextPos) {
				writePos(out, Long.numberOfTrailingZeros(s.cameraMask), time(now));
				nextPos = now + 3000;
			}
			out.flush();
			Thread.sleep(10);
		}
	}

	private static String time(long now) {
		return "POS " + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(now));
	}

	private static void packet(OutputStream out, int flag, byte[] audio, byte[] meta, byte[] video) throws IOException {
		byte[] h = new byte[10];
		h[0] = (byte) flag;
		putBE(h, 2, audio.length, 2);
		putBE(h, 4, meta.length, 2);
		putBE(h, 6, video.length, 4);
		out.write(h);
		out.write(audio);
		out.write(meta);
		out.write(video);
	}

	private void writeFrame(OutputStream out, int view, boolean key, long time, int seq, int flags, int videoType)
			throws IOException {
		byte[] title = String.format("CAM %02d", viewCamera[view] + 1).getBytes(StandardCharsets.UTF_16LE);
		byte[] payload = new byte[(videoType == 0 ? 4000 : 2000) + title.length];
		for (int i = 0; i < payload.length - title.length; i++) {
			payload[i] = (byte) (i * 7 + seq);
		}
		System.arraycopy(title, 0, payload, payload.length - title.length, title.length);
		byte[] header = new byte[32];
		header[0] = (byte) view;
		header[1] = (byte) (key ? 0 : 1);
		putBE(header, 4, time, 4);
		putBE(header, 8, seq, 4);
		putBE(header, 12, 48, 2);
		header[15] = 1;
		putBE(header, 16, videoType == 0 ? 704 : 352, 2);
		putBE(header, 18, videoType == 0 ? 576 : 288, 2);
		putBE(header, 20, payload.length, 4);
		putBE(header, 24, flags, 4);
		header[28] = (byte) title.length;
		packet(out, 0x80, new byte[0], new byte[0], header);
		packet(out, 0x40, new byte[0], new byte[0], payload);
	}

	private static void writeAudio(OutputStream out, int channel) throws IOException {
		byte[] audio = new byte[2 + 2560];
		audio[0] = (byte) channel;
		audio[1] = 0x30;
		for (int i = 0; i < 2560; i++) {
			audio[2 + i] = (byte) ulawEncode((int) Math.round(8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0)));
		}
		packet(out, 0x00, audio, new byte[0], new byte[0]);
	}

	private static void writePos(OutputStream out, int channel, String text) throws IOException {
		byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
		byte[] meta = new byte[2 + chars.length];
		meta[0] = 8;
		meta[1] = (byte) channel;
		System.arraycopy(chars, 0, meta, 2, chars.length);
		packet(out, 0x00, new byte[0], meta, new byte[0]);
	}

	private static void putBE(byte[] b, int off, long value, int size) {
		for (int i = size - 1; i >= 0; i--) {
			b[off + i] = (byte) value;
			value >>= 8;
		}
	}

	private static void putLE(byte[] b, int off, long value, int size) {
		for (int i = 0; i < size; i++) {
			b[off + i] = (byte) value;
			value >>= 8;
		}
	}

	// ------------------------------------------------------------------ archive

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	private static String digest(String algorithm, String text) throws Exception {
		return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private void archive(Map<String, String> q, OutputStream out) throws Exception {
		String cmd = String.valueOf(q.get("cmd"));
		if (cmd.equals("register_stream")) {
			String expected = Base64.getEncoder().encodeToString(digest("SHA-1", user + ":" + password).getBytes(StandardCharsets.US_ASCII));
			answer(out, "200 OK", "text/plain", expected.equals(q.get("auth")) ? newId(true) : "error", "");
			return;
		}
		long camera = Long.parseLong(q.getOrDefault("camera", "0"));
		long start = Long.parseLong(q.getOrDefault("start_time", "0"));
		long end = Long.parseLong(q.getOrDefault("end_time", "0"));
		if (cmd.equals("query")) {
			long bytes = end > start ? (end - start) * Long.bitCount(camera) * (32L + ARCHIVE_PAYLOAD) : 0;
			answer(out, "200 OK", "text/xml", "<?xml version=\"1.0\"?><response><Size>" + (bytes + (1 << 20) - 1) / (1 << 20)
					+ "</Size></response>", "");
		} else if (cmd.equals("header")) {
			byte[] header = new byte[512];
			putLE(header, 0, VFILE_MARKER, 4);
			putLE(header, 4, VFILE_VERSION, 4);
			putLE(header, 20, 16, 2);
			putLE(header, 22, 16, 2);
			putLE(header, 28, camera, 4);
			streamHeader(out);
			out.write(header);
		} else {
			Session s = sessions.get(String.valueOf(q.get("stream_id")));
			if (s == null || !s.archive) {
				result(out, 0);
			} else if ("cancel".equals(q.get("action"))) {
				s.cancelled = true;
				result(out, 1);
			} else {
				streamHeader(out);
				archiveFrames(s, camera, start, end, out);
			}
		}
	}

	/** One key frame a second for each channel in the mask, over [start, end). */
	private static void archiveFrames(Session s, long camera, long start, long end, OutputStream out) throws Exception {
		int total = (int) ((end - start) * Long.bitCount(camera));
		int count = 0;
		for (long sec = start; sec < end; sec++) {
			for (int ch = 0; ch < 32; ch++) {
				if (((camera >> ch) & 1) == 0) {
					continue;
				}
				if (s.cancelled) {
					return;
				}
				byte[] video = new byte[32 + ARCHIVE_PAYLOAD];
				putLE(video, 0, VDISK_FH_MARKER, 4);
				putLE(video, 4, sec, 4);
				putLE(video, 12, 0x8000, 2);
				putLE(video, 16, count, 4);
				putLE(video, 20, video.length / 32, 2);
				video[28] = (byte) ch;
				for (int i = 32; i < video.length; i++) {
					video[i] = (byte) (i + ch);
				}
				byte[] h = new byte[10];
				h[0] = (byte) 0xC0;
				h[1] = (byte) (count == 0 ? 1 : (count == total - 1 ? 2 : 0));
				putBE(h, 6, video.length, 4);
				out.write(h);
				out.write(video);
				out.flush();
				count++;
				Thread.sleep(10);
			}
		}
	}

	// ------------------------------------------------------------------ talk

	private void talk(Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
		String auth = headers.get("authorization");
		if (auth == null || !auth.startsWith("Digest ")) {
			String nonce = randomHex();
			nonces.add(nonce);
			out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
					+ "\", qop=\"auth\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		Map<String, String> f = new HashMap<String, String>();
		for (String part : auth.substring(7).split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
			}
		}
		String ha1 = digest("MD5", user + ":" + REALM + ":" + password);
		String ha2 = digest("MD5", "POST:/cgi-bin/Audio.cgi");
		String expected = digest("MD5", ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2);
		if (!user.equals(f.get("username")) || !nonces.contains(f.get("nonce")) || !expected.equals(f.get("response"))) {
			answer(out, "401 Unauthorized", "text/plain", "unauthorized", "");
			return;
		}
		byte[] header = new byte[10];
		while (readFully(in, header, 10)) {
			int length = (header[2] & 0xFF) | ((header[3] & 0xFF) << 8);
			byte[] rest = new byte[length];
			if (length < 6 || !readFully(in, rest, length)) {
				break;
			}
			byte[] pcm = decode(rest[1], rest, 6, length - 6);
			File speaker = speakerFile;
			if (speaker != null) {
				try (FileOutputStream file = new FileOutputStream(speaker, true)) {
					file.write(pcm);
				}
			}
		}
	}

	private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
		int got = 0;
		while (got < len) {
			int n = in.read(buf, got, len - got);
			if (n == -1) {
				return false;
			}
			got += n;
		}
		return true;
	}

	// ------------------------------------------------------------------ codecs

	private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
			449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
			13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	/** Decodes a talk payload into 16-bit little-endian PCM: codec 2 IMA ADPCM, 4 and 5 G.711 mu-law. */
	static byte[] decode(int codec, byte[] in, int off, int len) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		if (codec == 2) {
			for (int block = off; block + 164 <= off + len; block += 164) {
				int predictor = (short) ((in[block] & 0xFF) | ((in[block + 1] & 0xFF) << 8));
				int index = Math.min(88, in[block + 2] & 0xFF);
				writeSample(pcm, predictor);
				for (int i = 4; i < 164; i++) {
					for (int code : new int[] { in[block + i] & 0x0F, (in[block + i] >> 4) & 0x0F }) {
						int step = STEPS[index];
						int diff = (step >> 3) + ((code & 4) != 0 ? step : 0) + ((code & 2) != 0 ? step >> 1 : 0)
								+ ((code & 1) != 0 ? step >> 2 : 0);
						predictor = Math.max(-32768, Math.min(32767, (code & 8) != 0 ? predictor - diff : predictor + diff));
						index = Math.max(0, Math.min(88, index + INDEX[code]));
						writeSample(pcm, predictor);
					}
				}
			}
		} else if (codec == 4 || codec == 5) {
			for (int i = off; i < off + len; i++) {
				int u = ~in[i] & 0xFF;
				int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
				writeSample(pcm, (u & 0x80) != 0 ? 0x84 - t : t - 0x84);
			}
		}
		return pcm.toByteArray();
	}

	private static void writeSample(ByteArrayOutputStream out, int sample) {
		out.write(sample & 0xFF);
		out.write((sample >> 8) & 0xFF);
	}

	static int ulawEncode(int sample) {
		int sign = 0;
		if (sample < 0) {
			sample = -sample;
			sign = 0x80;
		}
		sample = Math.min(sample, 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		return ~(sign | (exponent << 4) | ((sample >> (exponent + 3)) & 0x0F)) & 0xFF;
	}
}

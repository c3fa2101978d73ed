import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.text.Normalizer;
import java.util.*;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Packs the readable game data of src/main/data into the resource files the
 * game opens. Run as: java -cp xz.jar PackData.java INPUT_DIR OUTPUT_DIR
 * The byte layouts are those read by GameScreen, SpriteDecoder and
 * SpriteRenderer; see shared/resources.md.
 */
public class PackData {
	static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-"
			+ "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc"
			+ "\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1";

	static Path in, out;

	public static void main(String[] args) throws Exception {
		in = Paths.get(args[0]);
		out = Paths.get(args[1]);
		Files.createDirectories(out);
		strings();
		font();
		config();
		sheets();
		levels();
		dialogues();
		sounds();
		images();
	}

	// ========== Containers ==========

	/** A big-endian byte buffer. */
	static class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	/** A pack: s16 count, the s32 end offset of each entry, then the entries. */
	static byte[] pack(List<byte[]> entries) throws IOException {
		Out o = new Out();
		o.writeShort(entries.size());
		int end = 0;
		for (byte[] e : entries)
			o.writeInt(end += e.length);
		for (byte[] e : entries)
			o.write(e);
		return o.bytes();
	}

	/** Writes an LZMA-alone file whose header holds the real size; the game reads at most 31000 bytes of it. */
	static void lzma(String name, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (LZMAOutputStream z = new LZMAOutputStream(b, new LZMA2Options(), data.length)) {
			z.write(data);
		}
		byte[] c = b.toByteArray();
		long size = 0;
		for (int i = 12; i >= 5; i--)
			size = size << 8 | c[i] & 0xff;
		if (size != data.length || c.length > 31000)
			throw new IOException(name + ": header size " + size + " of " + data.length + ", " + c.length + " bytes packed (max 31000)");
		write(name, c);
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(out.resolve(name), data);
		System.out.println(name + ": " + data.length + " bytes");
	}

	// ========== Text input ==========

	/** The lines of a data file as words, without blank lines and comments (from a # that starts a word). */
	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(in.resolve(file))) {
			line = line.replaceAll("(^|\\s)#.*", "").trim();
			if (!line.isEmpty())
				rows.add(line.split("\\s+"));
		}
		return rows;
	}

	/** The numbers of a row after its first word; "-" (transparent) is 0. */
	static int[] nums(String[] row) {
		int[] v = new int[row.length - 1];
		for (int i = 1; i < row.length; i++)
			v[i - 1] = row[i].equals("-") ? 0 : Integer.decode(row[i]);
		return v;
	}

	static int colour(String s) {
		return s.equals("-") ? 0 : 0xff000000 | Integer.decode(s);
	}

	// ========== Images ==========

	record Img(int w, int h, int[] px) {
		static Img flat(int w, int h, int argb) {
			int[] px = new int[w * h];
			Arrays.fill(px, argb);
			return new Img(w, h, px);
		}
	}

	/**
	 * A GLI image: one palette of 32-bit ARGB colours, run-length pixels
	 * (run - 1 in the high bits, palette index in the low bitDepth bits),
	 * the frame-size table, and an s16 data length per frame.
	 */
	static byte[] gli(List<Img> frames) throws IOException {
		List<Integer> pal = new ArrayList<>();
		for (Img f : frames)
			for (int p : f.px())
				if (!pal.contains(p))
					pal.add(p);
		if (pal.size() > 255)
			throw new IOException("more than 255 colours");
		int depth = 32 - Integer.numberOfLeadingZeros(pal.size() - 1), maxRun = 256 >> depth;
		Out data = new Out();
		List<Integer> lengths = new ArrayList<>();
		for (Img f : frames) {
			int start = data.size();
			int[] px = f.px();
			for (int i = 0; i < px.length; ) {
				int run = 1;
				while (run < maxRun && i + run < px.length && px[i + run] == px[i])
					run++;
				data.write((run - 1) << depth | pal.indexOf(px[i]));
				i += run;
			}
			lengths.add(data.size() - start);
		}
		Out o = new Out();
		o.writeInt(0x80000 | 0x200000 | 0x400000); // frame-size table, s16 frame lengths, 32-bit colours
		o.writeByte(depth);
		o.writeInt(data.size());
		o.writeByte(1);
		o.writeByte(pal.size());
		for (int c : pal)
			o.writeInt(c);
		o.write(data.bytes());
		o.writeShort(frames.size());
		for (Img f : frames) {
			o.writeByte(f.w());
			o.writeByte(f.h());
		}
		for (int n : lengths)
			o.writeShort(n);
		return o.bytes();
	}

	/** PNG placeholders, the tile set /l and the menu backdrop /splash.gli. */
	static void images() throws IOException {
		List<Img> tiles = new ArrayList<>(), splash = new ArrayList<>();
		for (String[] r : rows("images.txt")) {
			if (r[0].equals("png")) {
				int w = Integer.decode(r[2]), h = Integer.decode(r[3]);
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						img.setRGB(x, y, colour(r[4]));
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(img, "png", b);
				write(r[1], b.toByteArray());
			} else if (r[0].equals("tile"))
				tiles.add(Img.flat(20, 20, colour(r[1])));
			else if (r[0].equals("splash"))
				for (int t = 0; t < 192; t++)
					splash.add(Img.flat(20, 20, colour(r[1 + t / 12])));
		}
		lzma("l", pack(List.of(gli(tiles))));
		write("splash.gli", gli(splash));
	}

	// ========== Strings and font ==========

	/** /t: the string tables strings0.txt, strings1.txt, ... one string per line. */
	static void strings() throws IOException {
		List<byte[]> tables = new ArrayList<>();
		for (int k = 0; Files.exists(in.resolve("strings" + k + ".txt")); k++) {
			List<String> lines = Files.readAllLines(in.resolve("strings" + k + ".txt"));
			Out o = new Out();
			o.writeShort(lines.size());
			for (String s : lines)
				o.writeUTF(s);
			tables.add(o.bytes());
		}
		lzma("t", pack(tables));
	}

	/** /font.gli: the 3x5 glyphs of font.txt, doubled; style 0 yellow, style 1 white. */
	static void font() throws IOException {
		Map<Character, String[]> glyphs = new HashMap<>();
		List<String> lines = Files.readAllLines(in.resolve("font.txt"));
		for (int i = 0; i + 5 < lines.size(); i++) {
			if (!lines.get(i + 1).matches("[X.]{3}( [X.]{3})*"))
				continue;
			String head = lines.get(i);
			for (int c = 0; c < head.length(); c += 4) {
				String[] g = new String[5];
				for (int r = 0; r < 5; r++)
					g[r] = lines.get(i + 1 + r).substring(c, c + 3);
				glyphs.put(head.charAt(c), g);
			}
			i += 5;
		}
		String[] block = {"XXX", "XXX", "XXX", "XXX", "XXX"};
		List<Img> frames = new ArrayList<>();
		for (int style = 0; style < 2; style++) {
			int w = 8 - style, ink = style == 0 ? 0xffffe040 : 0xffffffff; // style 1 gets 1 more pixel of advance
			for (char ch : CHARSET.toCharArray()) {
				char base = Normalizer.normalize("" + ch, Normalizer.Form.NFD).toUpperCase().charAt(0);
				String[] g = glyphs.getOrDefault(ch, glyphs.getOrDefault(base, block));
				if (ch == ' ') {
					frames.add(new Img(w, 1, new int[w]));
					continue;
				}
				int[] px = new int[w * 10];
				for (int y = 0; y < 10; y++)
					for (int x = 0; x < 6; x++)
						if (g[y / 2].charAt(x / 2) == 'X')
							px[y * w + x] = ink;
				frames.add(new Img(w, 10, px));
			}
		}
		lzma("font.gli", gli(frames));
	}

	// ========== Configuration and sheets ==========

	/** /c: sheet counts, levels, kinds, then the atan, sin and cos tables (Q12, 1/256 turn). */
	static void config() throws IOException {
		int[] sheets = null;
		List<int[]> levels = new ArrayList<>(), kinds = new ArrayList<>();
		for (String[] r : rows("config.txt")) {
			int[] v = nums(r);
			switch (r[0]) {
				case "sheets" -> sheets = v;
				case "level" -> levels.add(v);
				case "kind" -> {
					if (v[0] != kinds.size())
						throw new IOException("kind " + v[0] + " out of order");
					kinds.add(v);
				}
			}
		}
		Out o = new Out();
		o.writeByte(sheets[0]);
		o.writeByte(sheets[1]);
		o.writeByte(levels.size());
		for (int[] l : levels)
			o.writeByte(l[0]);
		for (int[] l : levels)
			o.writeInt(l[1]);
		o.writeByte(kinds.size());
		for (int field = 1; field <= 3; field++)
			for (int[] k : kinds)
				o.writeByte(k[field]);
		for (int i = 0; i <= 32; i++)
			o.writeShort((int) Math.round(4096 * Math.tan(Math.PI * i / 128)));
		for (int i = 0; i <= 64; i++)
			o.writeShort((int) Math.round(4096 * Math.sin(Math.PI * i / 128)));
		for (int i = 0; i <= 64; i++)
			o.writeShort((int) Math.round(4096 * Math.cos(Math.PI * i / 128)));
		lzma("c", o.bytes());
	}

	/** /ia, /aa (shared sheets) and /ib, /ab (level sheets) from sheets.txt. */
	static void sheets() throws IOException {
		List<List<String[]>> blocks = new ArrayList<>();
		for (String[] r : rows("sheets.txt")) {
			if (r[0].equals("sheet"))
				blocks.add(new ArrayList<>());
			else
				blocks.get(blocks.size() - 1).add(r);
		}
		List<byte[]> images = new ArrayList<>(), sheets = new ArrayList<>();
		for (List<String[]> block : blocks) {
			List<Img> modules = new ArrayList<>();
			List<int[]> boxes = new ArrayList<>(), frames = new ArrayList<>(), vels = new ArrayList<>();
			TreeMap<Integer, int[]> groups = new TreeMap<>();
			for (String[] r : block) {
				int[] v = nums(r);
				switch (r[0]) {
					case "module" -> modules.add(Img.flat(v[0], v[1], colour(r[3])));
					case "box" -> boxes.add(v);
					case "frames" -> {
						for (int f = v[0]; f <= v[1]; f++)
							frames.add(new int[] {v[2], v[3], v[4]});
					}
					case "vel" -> vels.add(v);
					case "groups" -> {
						for (int g = v[0]; g <= v[1]; g++)
							groups.put(g, new int[] {v[2], v[3], v[4]});
					}
				}
			}
			Out image = new Out();
			image.writeByte(1); // a GLI, not a PNG
			image.write(gli(modules));
			images.add(image.bytes());

			Out o = new Out();
			o.writeShort(sheets.size()); // image id = the sheet's own index
			o.writeShort(modules.size());
			for (Img m : modules)
				o.write(new byte[] {0, 0, (byte) m.w(), (byte) m.h()});
			o.writeShort(frames.size());
			for (int[] f : frames) {
				o.writeByte(f[1]);
				o.writeByte(f[2]);
			}
			List<int[]> drawn = frames.stream().filter(f -> f[0] >= 0).toList();
			o.writeShort(drawn.size());
			for (int[] f : drawn) {
				Img m = modules.get(f[0]);
				o.write(new byte[] {(byte) f[0], 0, (byte) (-m.w() / 2), (byte) -m.h()});
			}
			for (int[] f : frames)
				o.writeByte(f[0] >= 0 ? 1 : 0);
			for (int table = 0; table < 2; table++) {
				o.writeShort(boxes.size());
				for (int[] b : boxes)
					for (int x : b)
						o.writeByte(x);
			}
			o.writeShort(groups.lastKey() + 1);
			for (int g = 0; g <= groups.lastKey(); g++) {
				int[] e = groups.get(g);
				o.writeByte(1);
				o.writeShort(e[0] << 6 | e[1]);
				o.writeByte(e[2]);
			}
			o.writeByte(vels.size());
			for (int[] v : vels)
				for (int x : v)
					o.writeShort(x);
			sheets.add(o.bytes());
		}
		int shared = nums(rows("config.txt").stream().filter(r -> r[0].equals("sheets")).findFirst().get())[1];
		lzma("ia", pack(images.subList(0, shared)));
		lzma("aa", pack(sheets.subList(0, shared)));
		// the level packs are always opened and need an entry: with no level sheets, one that no mask loads
		int from = Math.min(shared, images.size() - 1);
		lzma("ib", pack(images.subList(from, images.size())));
		lzma("ab", pack(sheets.subList(from, sheets.size())));
	}

	// ========== Levels ==========

	record Member(int object, List<int[]> keys) {}

	record Script(int length, List<Member> members) {}

	/** /m from map0.txt, ...: '=' floor (tile 0, solid), '.' wall behind (tile 1); /s from level0.txt, ... */
	static void levels() throws IOException {
		List<byte[]> maps = new ArrayList<>(), levels = new ArrayList<>();
		for (int k = 0; Files.exists(in.resolve("map" + k + ".txt")); k++) {
			List<String> grid = Files.readAllLines(in.resolve("map" + k + ".txt"));
			int w = grid.get(0).length(), h = grid.size();
			Out o = new Out();
			o.writeByte(0);
			o.writeByte(3);
			for (int layer = 0; layer < 3; layer++) { // drawn tiles, empty front layer, collision
				o.writeByte(layer == 2 ? -1 : 0);
				o.writeShort(w);
				o.writeShort(h);
				o.write(new byte[12]);
				for (String row : grid)
					for (char c : row.toCharArray())
						o.writeByte(layer == 0 ? (c == '=' ? 0 : 1) : layer == 2 && c == '=' ? 3 : 0xff);
			}
			maps.add(o.bytes());
		}
		for (int k = 0; Files.exists(in.resolve("level" + k + ".txt")); k++) {
			List<int[]> objects = new ArrayList<>();
			List<Script> scripts = new ArrayList<>();
			Map<String, int[]> fields = new HashMap<>();
			for (String[] r : rows("level" + k + ".txt")) {
				int[] v = nums(r);
				switch (r[0]) {
					case "obj" -> objects.add(v);
					case "script" -> scripts.add(new Script(v[0], new ArrayList<>()));
					case "member" -> scripts.get(scripts.size() - 1).members().add(new Member(v[0], new ArrayList<>()));
					case "key" -> {
						List<Member> m = scripts.get(scripts.size() - 1).members();
						m.get(m.size() - 1).keys().add(v);
					}
					default -> fields.put(r[0], v);
				}
			}
			Out o = new Out();
			o.writeInt(0); // map flags
			o.writeShort(fields.get("time")[0]);
			o.writeShort(fields.get("time")[1]);
			o.writeShort(objects.size());
			o.writeShort(objects.size() * 28); // memory: 14 words each
			for (int[] v : objects) {
				o.writeByte(4); // extras e0..e3
				o.writeShort(v[0]); // kind
				o.writeShort(v[1]); // flags
				o.writeShort(0);
				for (int i = 2; i < 13; i++) // state, x, y, rect, e0..e3
					o.writeShort(v[i]);
			}
			o.writeShort(fields.get("start")[0]);
			o.writeByte(scripts.size());
			for (Script s : scripts) {
				o.writeShort(s.length());
				o.writeByte(s.members().size());
				for (Member m : s.members()) {
					o.writeShort(m.object());
					o.writeByte(m.keys().size());
					for (int[] e : m.keys()) { // key, state, message, x, y, bits
						o.write(new byte[] {(byte) e[0], (byte) e[1], (byte) e[2]});
						o.writeShort(e[3]);
						o.writeShort(e[4]);
						o.writeByte(e[5]);
					}
				}
			}
			o.writeByte(fields.get("strings")[0]);
			o.writeByte(fields.get("dialogue")[0]);
			levels.add(o.bytes());
		}
		lzma("m", pack(maps));
		lzma("s", pack(levels));
	}

	/** /st: per dialogue the /t table, the page count and (style, string) per page. */
	static void dialogues() throws IOException {
		List<byte[]> entries = new ArrayList<>();
		for (String[] r : rows("dialogues.txt")) {
			Out o = new Out();
			o.writeByte(Integer.decode(r[0]));
			o.writeShort((r.length - 1) / 2);
			for (int i = 1; i < r.length; i++)
				o.writeByte(Integer.decode(r[i]));
			entries.add(o.bytes());
		}
		lzma("st", pack(entries));
	}

	// ========== Sounds ==========

	/** /sou entries (numbered lines) and plain .mid files: one-track MIDI tunes of eighth notes. */
	static void sounds() throws IOException {
		List<byte[]> pack = new ArrayList<>();
		for (String[] r : rows("sounds.txt")) {
			Out track = new Out();
			track.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20}); // 120 beats a minute
			int wait = 0;
			for (int i = 1; i < r.length; i++) {
				if (r[i].equals("R")) {
					wait += 48;
					continue;
				}
				int note = 12 * (r[i].charAt(r[i].length() - 1) - '0' + 1) + "C D EF G A B".indexOf(r[i].charAt(0))
						+ (r[i].contains("#") ? 1 : 0);
				vlq(track, wait);
				track.write(new byte[] {(byte) 0x90, (byte) note, 100});
				vlq(track, 48);
				track.write(new byte[] {(byte) 0x80, (byte) note, 0});
				wait = 0;
			}
			vlq(track, wait);
			track.write(new byte[] {(byte) 0xff, 0x2f, 0});
			Out midi = new Out();
			midi.writeBytes("MThd");
			midi.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}); // format 0, one track, 96 ticks a beat
			midi.writeBytes("MTrk");
			midi.writeInt(track.size());
			midi.write(track.bytes());
			if (r[0].matches("\\d+")) {
				if (Integer.parseInt(r[0]) != pack.size())
					throw new IOException("sound " + r[0] + " out of order");
				pack.add(midi.bytes());
			} else
				write(r[0], midi.bytes());
		}
		lzma("sou", pack(pack));
	}

	/** A MIDI variable-length number. */
	static void vlq(Out o, int v) throws IOException {
		for (int shift = 21; shift > 0; shift -= 7)
			if (v >> shift != 0)
				o.writeByte(0x80 | v >> shift & 0x7f);
		o.writeByte(v & 0x7f);
	}
}

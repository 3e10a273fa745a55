/*
 * Converts the text files of a data directory into one binary resource file plus solid-colour PNG
 * images. Each of the four input sections (sprites, strings, sounds, courses) fills the shared
 * records and flags arrays by id, so a later section silently overwrites an earlier one that used
 * the same id. Only after all sections run is the offset table computed and the file written. The
 * image sizes are collected while reading sprites and used only at the end.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: packs the readable data of src/main/data into the resource.bin that
 * GameScreen reads (a table of 16-bit offsets, then a flags byte and the data of each
 * id), and paints the placeholder images /cNNNN.png, one flat colour each.
 * Usage: java src/build/Pack.java DATA_DIR OUTPUT_DIR
 */
public class Pack {
  static final int IDS = 168;

  public static void main(String[] args) throws Exception {
    File data = new File(args[0]);
    File out = new File(args[1]);
    out.mkdirs();
    byte[][] records = new byte[IDS][];
    int[] flags = new int[IDS];
    TreeMap<Integer, int[]> images = new TreeMap<>();

    // sprites: "image N RRGGBB", "ID = OTHER" (the same as OTHER, or none),
    // "ID image frames divisor transform width height" (cut from /cNNNN.png at 0,0)
    for (String[] f : lines(new File(data, "sprites.txt"))) {
      if (f[0].equals("image")) {
        // The spec is colour, width, height; the size starts at 1x1 and only grows to fit the
        // sprites that use the image.
        images.put(Integer.parseInt(f[1]), new int[] {Integer.parseInt(f[2], 16), 1, 1});
        continue;
      }
      int id = Integer.parseInt(f[0]);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      if (f[1].equals("=")) {
        flags[id] = 0x80;
        // "none" becomes 65535, written as the little-endian bytes ff ff.
        int other = f[2].equals("none") ? 65535 : Integer.parseInt(f[2]);
        b.write(other);
        b.write(other >> 8);
      } else {
        int image = Integer.parseInt(f[1]);
        int width = Integer.parseInt(f[5]);
        int height = Integer.parseInt(f[6]);
        // The transform field sits in the flag bits above bit 1, so a transform of 3 gives 0x40 |
        // 12 = 0x4c.
        flags[id] = 0x40 | Integer.parseInt(f[4]) << 2;
        b.write(Integer.parseInt(f[2]));
        b.write(Integer.parseInt(f[3]));
        // Only the low byte of the image number is stored.
        b.write(image);
        for (int v : new int[] {0, 0, width, height}) {
          b.write(v);
          b.write(v >> 8);
        }
        // The "image N" line must come earlier in the file than any sprite that uses N, or size is
        // null here.
        int[] size = images.get(image);
        size[1] = Math.max(size[1], width);
        size[2] = Math.max(size[2], height);
      }
      records[id] = b.toByteArray();
    }

    // strings: "ID text", "\n" for a new line
    for (String line : Files.readAllLines(new File(data, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
      // Unlike lines(), only whole-line comments are skipped here, so a '#' later in the text is
      // kept. Characters outside ISO-8859-1 do not survive encoding.
      if (line.isEmpty() || line.startsWith("#")) continue;
      int space = line.indexOf(' ');
      records[Integer.parseInt(line.substring(0, space))] =
          line.substring(space + 1).replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    // sounds: "ID note note ...", each note an eighth at 120 beats a minute, as a MIDI file
    for (String[] f : lines(new File(data, "sounds.txt"))) {
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      for (int i = 1; i < f.length; i++) {
        int note = Integer.parseInt(f[i]);
        // Note on at delta 0 with velocity 100, then note off 48 ticks later; with 96 ticks per
        // quarter this is one eighth.
        track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
      }
      track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
      ByteArrayOutputStream midi = new ByteArrayOutputStream();
      midi.write("MThd".getBytes(StandardCharsets.US_ASCII));
      // Header length 6, format 0, one track, 96 ticks per quarter note.
      midi.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
      midi.write("MTrk".getBytes(StandardCharsets.US_ASCII));
      int n = track.size();
      // The track length is big-endian, as MIDI requires.
      midi.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
      track.writeTo(midi);
      records[Integer.parseInt(f[0])] = midi.toByteArray();
    }

    // courses 162 + level: "bends ...", "slopes ..." (positive downhill), "type lane gap" per obstacle
    for (int level = 0; level < 6; level++) {
      List<Integer> bends = new ArrayList<>(), slopes = new ArrayList<>(), obstacles = new ArrayList<>();
      for (String[] f : lines(new File(data, "course" + level + ".txt"))) {
        // Any first word other than "bends" or "slopes" marks an obstacle line, and that word is
        // kept as its first value.
        List<Integer> to = f[0].equals("bends") ? bends : f[0].equals("slopes") ? slopes : obstacles;
        for (int i = to == obstacles ? 0 : 1; i < f.length; i++) to.add(Integer.parseInt(f[i]));
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (List<Integer> list : List.of(bends, slopes)) {
        b.write(list.size());
        b.write(list.size() >> 8);
        // Each value keeps only its low byte, so a slope of -2 is stored as 0xfe.
        for (int v : list) b.write(v);
      }
      b.write(obstacles.size() / 3);
      b.write(obstacles.size() / 3 >> 8);
      for (int v : obstacles) b.write(v);
      records[162 + level] = b.toByteArray();
    }

    ByteArrayOutputStream bin = new ByteArrayOutputStream();
    // IDS + 1 little-endian offsets, the last marking the end of the data; id 0 thus starts at
    // 338, and a 5-byte record there puts id 1 at 344.
    int offset = (IDS + 1) * 2;
    for (int id = 0; id <= IDS; id++) {
      bin.write(offset);
      bin.write(offset >> 8);
      if (id < IDS) offset += 1 + (records[id] == null ? 0 : records[id].length);
    }
    for (int id = 0; id < IDS; id++) {
      // An id with no record gets flag 2 and no data bytes, matching the single byte counted for
      // it above.
      bin.write(records[id] == null ? 2 : flags[id]);
      if (records[id] != null) bin.write(records[id]);
    }
    if (offset > 65535) throw new IllegalStateException("resource.bin is past 64K: " + offset);
    Files.write(new File(out, "resource.bin").toPath(), bin.toByteArray());

    for (int image : images.keySet()) {
      int[] spec = images.get(image);
      BufferedImage picture = new BufferedImage(spec[1], spec[2], BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < spec[2]; y++) {
        for (int x = 0; x < spec[1]; x++) picture.setRGB(x, y, spec[0]);
      }
      // The image number is written in octal, padded to four digits.
      ImageIO.write(picture, "png", new File(out, String.format("c%04o.png", image)));
    }
  }

  static List<String[]> lines(File file) throws Exception {
    List<String[]> result = new ArrayList<>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      int hash = line.indexOf('#');
      // Everything from the first '#' is dropped, so a field cannot contain '#'.
      line = (hash >= 0 ? line.substring(0, hash) : line).trim();
      if (!line.isEmpty()) result.add(line.split("\\s+"));
    }
    return result;
  }
}

/*
 * Reads and writes version-4 PAK archives whose entries are keyed by 64-bit path hashes. hash
 * builds each key. write lays out a 16-byte header, then one 48-byte record per file, then the
 * files stored uncompressed. find scans the base chunk PAK and its numbered patches for wanted
 * hashes and returns Entry records, whose prefix method then reads or unpacks the start of that
 * entry. le is the little-endian view that both this code and the sound-bank code use for binary
 * fields.
 */
package io.github.lanberen.mhriseport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class RisePak {
  static final int MAGIC = 0x414b504b;

  /**
   * Where one file sits inside pak, read from its index record: offset is an absolute file
   * position, packed the stored byte count, size the unpacked byte count, and the low four bits of
   * flags select the compression method.
   */
  static final class Entry {
    File pak;
    long offset;
    long packed;
    long size;
    long flags;

    /**
     * Returns the first bytes bytes of the unpacked entry and overwrites temporary as scratch
     * space. An entry smaller than the request, or one with any flag bit in 0x00ff0070 set, is
     * refused before the PAK is opened.
     */
    byte[] prefix(int bytes, File temporary) throws IOException {
      if (size < bytes || (flags & 0x00ff_0070) != 0) throw new IOException("Unsupported base texture entry in " + pak.getName());
      try (RandomAccessFile file = new RandomAccessFile(pak, "r")) {
        file.seek(offset);
        byte[] output = new byte[bytes];
        long method = flags & 0xf;
        if (method == 0) {
          file.readFully(output);
          return output;
        }
        if (method != 1 && method != 2) throw new IOException("Unknown base PAK compression");
        // Methods 1 and 2 first copy exactly packed bytes out in 64 KiB blocks; readFully throws
        // if the PAK ends early.
        try (OutputStream sink = new FileOutputStream(temporary)) {
          byte[] block = new byte[65536];
          long remaining = packed;
          while (remaining > 0) {
            int count = (int) Math.min(remaining, block.length);
            file.readFully(block, 0, count);
            sink.write(block, 0, count);
            remaining -= count;
          }
        }
        if (method == 2) return ModArchive.zstdPrefix(temporary, bytes);
        // Method 1 is raw deflate: nowrap mode expects no zlib header, and end in the finally
        // frees native state even when inflating fails.
        Inflater inflater = new Inflater(true);
        try (DataInputStream input = new DataInputStream(new InflaterInputStream(new FileInputStream(temporary), inflater))) {
          input.readFully(output);
          return output;
        } finally {
          inflater.end();
        }
      }
    }
  }

  /**
   * Wraps the array without copying it, so writes through the buffer change bytes.
   */
  static ByteBuffer le(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  // MurmurHash3 (x86, 32-bit) with seed -1 over the UTF-16LE bytes.
  private static int murmur(String text) {
    // UTF-16LE yields two bytes per char, so after the 4-byte blocks the tail is either empty or
    // exactly one short.
    byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
    ByteBuffer input = le(bytes);
    int h = 0xffffffff;
    final int c1 = 0xcc9e2d51;
    final int c2 = 0x1b873593;
    while (input.remaining() >= 4) {
      int k = Integer.rotateLeft(input.getInt() * c1, 15) * c2;
      h = Integer.rotateLeft(h ^ k, 13) * 5 + 0xe6546b64;
    }
    if (input.hasRemaining()) h ^= Integer.rotateLeft(Short.toUnsignedInt(input.getShort()) * c1, 15) * c2;
    // The length is counted in bytes, not chars; for example "ab" contributes 4.
    h ^= bytes.length;
    h ^= h >>> 16; h *= 0x85ebca6b; h ^= h >>> 13; h *= 0xc2b2ae35;
    return h ^ (h >>> 16);
  }

  /**
   * The high 32 bits hash the upper-case path and the low 32 bits the lower-case path, so paths
   * that differ only in case share a key. toUnsignedLong stops a negative low half from
   * overwriting the high half.
   */
  static long hash(String path) {
    return ((long) murmur(path.toUpperCase(Locale.ROOT)) << 32)
        | Integer.toUnsignedLong(murmur(path.toLowerCase(Locale.ROOT)));
  }

  /**
   * Entries follow the iteration order of files, whose keys are archive paths. values() must
   * iterate in the same order as entrySet() so that each copied file lands at its recorded offset.
   */
  static void write(File output, Map<String, File> files) throws IOException {
    Set<Long> hashes = new HashSet<>();
    // For example, files of 100 and 50 bytes get offsets 112 and 212, and the archive ends at 262.
    long data = 16L + files.size() * 48L;
    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))) {
      ByteBuffer header = le(new byte[48]);
      header.putInt(MAGIC).putInt(4).putInt(files.size()).putInt(0);
      stream.write(header.array(), 0, 16);
      for (Map.Entry<String, File> item : files.entrySet()) {
        long fileHash = hash(item.getKey());
        long size = item.getValue().length();
        if (!hashes.add(fileHash)) throw new IOException("Conflicting PAK path: " + item.getKey());
        header.clear();
        // Fields are hash, offset, packed size, unpacked size (equal, because data is stored) and
        // two zero words, so flags is 0 and prefix reads the entry as method 0.
        header.putLong(fileHash).putLong(data).putLong(size).putLong(size).putLong(0).putLong(0);
        stream.write(header.array());
        data = Math.addExact(data, size);
      }
      for (File input : files.values()) Files.copy(input.toPath(), stream);
    }
    // Catches a source file whose length changed between indexing and copying.
    if (output.length() != data) throw new IOException("Incomplete PAK");
  }

  static Map<Long, Entry> find(File gameRoot, Set<Long> wanted) throws IOException {
    Map<Long, Entry> result = new HashMap<>();
    File[] paks = gameRoot.listFiles(file -> file.isFile()
        && (file.getName().equals("re_chunk_000.pak")
            || file.getName().matches("re_chunk_000\\.pak\\.patch_[0-9]{3}\\.pak")));
    if (paks == null || !new File(gameRoot, "re_chunk_000.pak").isFile()) {
      throw new IOException("Cannot locate the game's RomFS PAKs");
    }
    // Sorting by name puts the base file before its .patch_NNN files. put then overwrites earlier
    // hits, so the highest-numbered patch that holds a hash wins.
    Arrays.sort(paks);
    // The base PAK is checked even when nothing is wanted.
    if (wanted.isEmpty()) return result;
    for (File pak : paks) {
      try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(pak)))) {
        byte[] header = new byte[16];
        input.readFully(header);
        ByteBuffer buffer = le(header);
        if (buffer.getInt() != MAGIC || buffer.getInt() != 4) {
          throw new IOException("Unsupported Rise PAK index: " + pak.getName());
        }
        int count = buffer.getInt();
        long indexEnd = 16L + count * 48L;
        if (count < 0 || indexEnd > pak.length()) throw new IOException("Invalid PAK index: " + pak.getName());
        // Reads 1024 records at a time into one reused buffer; absolute getLong calls need no
        // position reset.
        byte[] raw = new byte[48 * 1024];
        for (int done = 0; done < count;) {
          int batch = Math.min(count - done, 1024);
          input.readFully(raw, 0, batch * 48);
          ByteBuffer entries = le(raw);
          for (int offset = 0; offset < batch * 48; offset += 48) {
            long candidate = entries.getLong(offset);
            if (wanted.contains(candidate)) {
              Entry entry = new Entry();
              entry.pak = pak;
              entry.offset = entries.getLong(offset + 8);
              entry.packed = entries.getLong(offset + 16);
              entry.size = entries.getLong(offset + 24);
              entry.flags = entries.getLong(offset + 32);
              // The data must start after the index and fit inside the file; comparing against
              // length minus packed avoids overflowing offset plus packed.
              if (entry.offset < indexEnd || entry.packed < 0 || entry.size < 0
                  || entry.offset > pak.length() - entry.packed) {
                throw new IOException("Invalid texture location in " + pak.getName());
              }
              result.put(candidate, entry);
            }
          }
          done += batch;
        }
      }
    }
    return result;
  }
}

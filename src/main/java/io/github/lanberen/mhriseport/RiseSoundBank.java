/*
 * Rebuilds a Wwise bank that holds only media. The loose bank and the bank from a base PAK entry
 * are each parsed into a header and their WEM files in DIDX order, checked to agree, and merged. A
 * WEM whose SHA-256 RiseStockMedia accepts is taken from the PAK bank. Any other WEM comes from
 * the loose bank, but only after its 16-bit field at offset 20 matches the PAK copy. The output
 * keeps the PAK bank's header and media order.
 */
package io.github.lanberen.mhriseport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class RiseSoundBank {
  private static final int BKHD = 0x44484b42;
  private static final int DIDX = 0x58444944;
  private static final int DATA = 0x41544144;

  private static final class Bank {
    byte[] header;
    Map<Integer, byte[]> media = new LinkedHashMap<>();

    /**
     * Needs exactly BKHD, DIDX and DATA in that order with no trailing bytes. Each DIDX record is
     * 12 bytes: ID, offset into DATA, and size.
     */
    Bank(byte[] bytes) throws IOException {
      ByteBuffer input = RisePak.le(bytes);
      header = chunk(input, BKHD);
      ByteBuffer index = RisePak.le(chunk(input, DIDX));
      byte[] storage = chunk(input, DATA);
      if (input.hasRemaining() || header.length < 16 || index.remaining() % 12 != 0) {
        throw new IOException("Unsupported Wwise bank structure");
      }
      while (index.hasRemaining()) {
        int id = index.getInt(), offset = index.getInt(), size = index.getInt();
        // The 22-byte minimum keeps the field at offset 20 readable in convert; comparing size
        // with length minus offset avoids int overflow.
        if (offset < 0 || size < 22 || size > storage.length - offset) {
          throw new IOException("Invalid WEM extent");
        }
        byte[] wem = Arrays.copyOfRange(storage, offset, offset + size);
        ByteBuffer riff = RisePak.le(wem);
        // Checks fixed words at 0, 8 and 12 and that the length at 4 equals size minus 8; a
        // non-null result from put means a duplicate ID.
        if (riff.getInt(0) != 0x46464952
            || riff.getInt(4) != size - 8
            || riff.getInt(8) != 0x45564157
            || riff.getInt(12) != 0x20746d66
            || media.put(id, wem) != null) {
          throw new IOException("Invalid Wwise RIFF media or duplicate ID");
        }
      }
    }
  }

  /**
   * Consumes an 8-byte header (ID, then length) and returns the chunk body.
   */
  private static byte[] chunk(ByteBuffer input, int expected) throws IOException {
    if (input.remaining() < 8 || input.getInt() != expected) {
      throw new IOException("Expected a media-only BKHD/DIDX/DATA sound bank");
    }
    int size = input.getInt();
    if (size < 0 || size > input.remaining()) throw new IOException("Incomplete Wwise chunk");
    byte[] result = new byte[size];
    input.get(result);
    return result;
  }

  private static void writeChunk(OutputStream output, int id, byte[] data) throws IOException {
    output.write(RisePak.le(new byte[8]).putInt(id).putInt(data.length).array());
    output.write(data);
  }

  static void convert(File loose, RisePak.Entry base, File temporary, File output)
      throws IOException {
    // The whole PAK bank is loaded into one array, so its size must fit an int.
    if (base == null || base.size > Integer.MAX_VALUE) throw new IOException("No matching NS sound bank");
    Bank desktop = new Bank(Files.readAllBytes(loose.toPath()));
    Bank switchBank = new Bank(base.prefix((int) base.size, temporary));
    // Equal ID sets also guarantee that desktop.media.get(id) below is never null.
    if (!Arrays.equals(Arrays.copyOf(desktop.header, 16), Arrays.copyOf(switchBank.header, 16))
        || !desktop.media.keySet().equals(switchBank.media.keySet())) {
      throw new IOException("Wwise bank identity, version or media IDs differ");
    }
    ByteArrayOutputStream storage = new ByteArrayOutputStream();
    ByteBuffer index = RisePak.le(new byte[switchBank.media.size() * 12]);
    MessageDigest sha256;
    try {
      sha256 = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
    for (Map.Entry<Integer, byte[]> item : switchBank.media.entrySet()) {
      int id = item.getKey();
      byte[] extractedNs = item.getValue();
      byte[] looseWem = desktop.media.get(id);
      // digest() resets the MessageDigest, so one instance serves every ID.
      String digest = Base64.getEncoder().encodeToString(sha256.digest(looseWem));
      boolean stock = RiseStockMedia.matches(id, digest);
      byte[] selected = stock ? extractedNs : looseWem;
      if (!stock) {
        int extractedCodec = Short.toUnsignedInt(RisePak.le(extractedNs).getShort(20));
        int looseCodec = Short.toUnsignedInt(RisePak.le(looseWem).getShort(20));
        // The message prints the loose value first and the PAK value second.
        if (extractedCodec != looseCodec) {
          throw new IOException(String.format(Locale.ROOT,
              "WEM %s needs codec conversion (%04x to %04x); re-encode this track in Wwise",
              Integer.toUnsignedString(id), looseCodec, extractedCodec));
        }
      }
      while (storage.size() % 16 != 0) storage.write(0);
      index.putInt(id).putInt(storage.size()).putInt(selected.length);
      storage.write(selected);
    }
    try (OutputStream built = new BufferedOutputStream(new FileOutputStream(output))) {
      writeChunk(built, BKHD, switchBank.header);
      writeChunk(built, DIDX, index.array());
      writeChunk(built, DATA, storage.toByteArray());
    }
  }
}

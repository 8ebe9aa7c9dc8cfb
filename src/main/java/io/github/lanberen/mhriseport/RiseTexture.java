/*
 * Rewrites a linear PC Rise TEX file as a tiled texture. The TEX header is validated and its mip
 * count read first. The range of PC mips to keep and the tiling logs are chosen either from an
 * optional NS header or from built-in defaults. Each kept mip of each slice is then cut into
 * 512-byte swizzled blocks and written with its trailing zeros trimmed. The mip table is filled in
 * last, once every offset and size is known.
 */
package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

// Converts a linear PC texture into the tiled NS layout.
final class RiseTexture {
    private static final int MAGIC = 0x584554;
    /**
     * Without an NS header, a 2D texture whose larger side exceeds the threshold starts at the
     * first mip whose sides are both no larger than the limit.
     */
    private static final int CUSTOM_TEXTURE_THRESHOLD = 4096;
    private static final int CUSTOM_TEXTURE_LIMIT = 512;
    private static final int HEADER = 0x28;

    private static int u16(ByteBuffer buffer, int offset) {
        return Short.toUnsignedInt(buffer.getShort(offset));
    }

    // Bytes per texel for uncompressed formats, per 4x4 block for block-compressed ones.
    private static int unit(int format) throws IOException {
        switch (format) {
            case 10, 80, 81:
                return 8;
            case 28, 29:
                return 4;
            case 71, 72:
                return 8;
            case 74, 75, 77, 78, 83, 84, 95, 96, 98, 99:
                return 16;
            default:
                throw new IOException("Unsupported PC texture format " + format);
        }
    }

    /**
     * Returns the log2 of the tile height in 8-row groups, capped at 4: 100 rows gives divCeil to
     * 13, and 32 - numberOfLeadingZeros(12) = 4; 8 rows gives 0.
     */
    private static int logHeight(int blocks) {
        return Math.min(4, 32 - Integer.numberOfLeadingZeros(divCeil(blocks, 8) - 1));
    }

    /**
     * Picks the lowest mip index whose clamped size fits; for example 8192x4096 with a 512x512
     * limit returns 4 (512x256). It throws if even the last mip is too large.
     */
    private static int firstFittingMip(int width, int height, int mips, int maxWidth, int maxHeight) throws IOException {
        for (int m = 0; m < mips; m++) {
            if (Math.max(1, width >> m) <= maxWidth && Math.max(1, height >> m) <= maxHeight) return m;
        }
        throw new IOException("No mip fits " + maxWidth + "x" + maxHeight + " in " + width + "x" + height + " PC texture; export the texture with a full mip chain");
    }

    /**
     * Rounds up, so divCeil(10, 4) is 3.
     */
    private static int divCeil(int value, int block) {
        return (value + block - 1) / block;
    }

    /**
     * Accepts only the expected magic, with version 28, or version 30 when depth exceeds 1. Depth,
     * slice count, width and height must be nonzero.
     */
    private static int mipCount(ByteBuffer header) throws IOException {
        // The byte at 0xf is the mip table size in bytes, at 16 bytes per mip, so it must be a
        // nonzero multiple of 16.
        int mipEntries = header.get(0xf) & 0xff;
        // Version 28, or version 30 for volume textures.
        if (header.getInt(0) != MAGIC || !(header.getInt(4) == 0x1C || (header.getInt(4) == 0x1E && u16(header, 0xc) > 1)) || u16(header, 0xc) == 0 || header.get(0xe) == 0
            || u16(header, 8) == 0 || u16(header, 0xa) == 0 || mipEntries == 0 || mipEntries % 16 != 0) {
            throw new IOException("Unsupported Rise TEX header");
        }
        return mipEntries / 16;
    }

    /**
     * Truncates and overwrites outFile. A given nsHeader must be a valid TEX header, and
     * keepNativeMips is only read when nsHeader is present.
     */
    static void convert(File pcFile, File outFile, byte[] nsHeader, boolean keepNativeMips) throws IOException {
        try (RandomAccessFile pc = new RandomAccessFile(pcFile, "r");
             RandomAccessFile out = new RandomAccessFile(outFile, "rw")) {
            byte[] head = new byte[HEADER];
            pc.readFully(head);
            ByteBuffer pcHeader = RisePak.le(head);
            int pcMips = mipCount(pcHeader);
            int pcWidth = u16(pcHeader, 8);
            int pcHeight = u16(pcHeader, 0xa);
            int format = pcHeader.getInt(0x10);
            int blockBytes = unit(format);
            // The PC layout field must be -1, meaning linear; the output sets it to 1.
            if (pcHeader.getInt(0x14) != -1) throw new IOException("Expected a linear PC texture");
            int slices = Byte.toUnsignedInt(head[0xe]);
            int pcDepth = u16(pcHeader, 0xc);
            // Sizes are counted in texels for these three formats and in 4x4 blocks for all
            // others, so rows and blocks below are block counts.
            int align = format == 28 || format == 29 || format == 10 ? 1 : 4;

            byte[] outHead = head.clone();
            ByteBuffer outHeader = RisePak.le(outHead);
            int widthLog;
            int depthLog;
            int heightLog = logHeight(divCeil(pcHeight, align));
            int firstMip, mipLevels;

            // Without an NS header only a 32x32x32 volume with a single mip is supported.
            if (pcDepth > 1 && nsHeader == null) {
                if (pcWidth != 32 || pcHeight != 32 || pcDepth != 32 || pcMips != 1 || slices != 1) {
                    throw new IOException("No matching NS volume texture layout");
                }
                // This fixed volume case uses 16-layer depth tiles and a height log of 0.
                heightLog = 0;
                depthLog = 4;
            } else {
                depthLog = 0;
            }

            if (nsHeader != null) {
                ByteBuffer ns = RisePak.le(nsHeader);
                int nsMips = mipCount(ns);
                // The NS header must be tiled, its three logs must be at most 5, and its depth and
                // slice count must match the PC file.
                if (ns.getInt(0x14) != 1 || (ns.get(0x20) & 0xf) > 5 || (ns.get(0x20) & 0xff) >> 4 > 5 || (ns.get(0x21) & 0xff) > 5
                    || u16(ns, 0xc) != pcDepth || ns.get(0xe) != head[0xe]) {
                    throw new IOException("Unsupported NS texture layout");
                }
                if (keepNativeMips) {
                    // Start at the PC mip matching the NS top mip size.
                    for (firstMip = 0; firstMip < pcMips; firstMip++) {
                        if (Math.max(1, pcWidth >> firstMip) == u16(ns, 8) && Math.max(1, pcHeight >> firstMip) == u16(ns, 0xa)) {
                            break;
                        }
                    }
                    if (firstMip + nsMips > pcMips) throw new IOException("PC mip chain does not cover the NS texture tier");
                } else {
                    // Start at the first PC mip that fits the NS size.
                    firstMip = pcDepth == 1 ? firstFittingMip(pcWidth, pcHeight, pcMips, u16(ns, 8), u16(ns, 0xa)) : 0;
                }
                mipLevels = keepNativeMips ? nsMips : pcMips - firstMip;
                // Copies header bytes 0x18 through 0x27 unchanged from the NS header.
                System.arraycopy(nsHeader, 0x18, outHead, 0x18, 16);
                heightLog = ns.get(0x20) & 0xf;
                depthLog = (ns.get(0x20) & 0xff) >> 4;
                widthLog = ns.get(0x21);
            } else {
                // Drop the top mips of oversized textures.
                if (pcDepth == 1 && Math.max(pcWidth, pcHeight) > CUSTOM_TEXTURE_THRESHOLD) {
                    firstMip = firstFittingMip(pcWidth, pcHeight, pcMips, CUSTOM_TEXTURE_LIMIT, CUSTOM_TEXTURE_LIMIT);
                    heightLog = logHeight(divCeil(Math.max(1, pcHeight >> firstMip), align));
                } else {
                    firstMip = 0;
                }
                mipLevels = pcMips - firstMip;
                outHeader.putShort(0x24, (short) 7);
                outHeader.putShort(0x26, (short) 1);
                widthLog = 0;
            }

            outHeader.putInt(0x14, 1);
            outHeader.putInt(0x4, 0x1c);
            // Packs the depth log into the high nibble and the height log into the low nibble of
            // byte 0x20.
            outHead[0x20] = (byte) (depthLog << 4 | heightLog);
            outHead[0x21] = (byte) widthLog;
            outHeader.putShort(0x8, (short) Math.max(1, pcWidth >> firstMip));
            outHeader.putShort(0xa, (short) Math.max(1, pcHeight >> firstMip));
            int entryBytes = mipLevels * 16;
            outHead[0xf] = (byte) entryBytes;

            // Each PC mip entry is 16 bytes: a long data offset, an int row stride and an int
            // slice size.
            int pcEntries = pcMips * 16 * slices;
            byte[] pcEntryBytes = new byte[pcEntries];
            pc.readFully(pcEntryBytes);
            ByteBuffer pcMipEntry = RisePak.le(pcEntryBytes);
            byte[] entriesBytes = new byte[entryBytes * slices];
            ByteBuffer outEntries = RisePak.le(entriesBytes);
            // Writes the header followed by an all-zero mip table, which is rewritten after the
            // data is placed.
            out.setLength(0);
            out.write(outHead);
            out.write(entriesBytes);

            byte[] block = new byte[512];
            byte[] buffer = new byte[65536];
            for (int slice = 0; slice < slices; slice++) {
              for (int mip = firstMip; mip < firstMip + mipLevels; mip++) {
                int rows = divCeil(Math.max(1, pcHeight >> mip), align);
                int blocks = divCeil(Math.max(1, pcWidth >> mip), align);
                int stride = Math.multiplyExact(blocks, blockBytes);
                int mipDepth = Math.max(1, pcDepth >> mip);
                int entry = (slice * pcMips + mip) * 16;
                long sliceSize = (long) stride * rows;
                long mipSize = sliceSize * mipDepth;
                long sourcePtr = pcMipEntry.getLong(entry);
                // The stored stride and slice size must match the computed ones, and the mip data
                // must lie between the end of the table and the end of the file.
                if (mipSize > Integer.MAX_VALUE || pcMipEntry.getInt(entry + 8) != stride || pcMipEntry.getInt(entry + 12) != sliceSize
                    || sourcePtr < HEADER + pcEntries || sourcePtr > pc.length() - mipSize) {
                    throw new IOException("Invalid PC texture mip " + mip);
                }
                // The source mip is read randomly while tiling, so map it directly.
                ByteBuffer source = pc.getChannel().map(FileChannel.MapMode.READ_ONLY, sourcePtr, mipSize);

                // Shrink the block height for short mips.
                int heightBlock = 1 << heightLog, h = heightBlock;
                while (h > 1 && rows <= h * 4) h >>= 1;
                // Each tile column is 64 bytes wide; a wide, tall mip is padded to a multiple of
                // 2^widthLog columns.
                int rowBlocks = divCeil(stride, 64);
                int widthAlign = 1 << widthLog;
                if (widthAlign > 1 && blocks > 64 / blockBytes * widthAlign && rows > heightBlock * 8) rowBlocks = divCeil(rowBlocks, widthAlign) * widthAlign;

                long dest = out.getFilePointer();
                int depthTileSize = 1 << depthLog;
                while (depthTileSize > 1 && mipDepth <= depthTileSize / 2) depthTileSize /= 2;
                // Starting at 1 means an all-zero mip still keeps one byte.
                long size = 1;
                long written = 0;
                int buf = 0;
                // Each 512-byte block holds 64 bytes by 8 rows, in swizzled 16-byte pieces.
                for (int tz = 0; tz < divCeil(mipDepth, depthTileSize); tz++)
                for (int ty = 0; ty < divCeil(rows, h * 8); ty++)
                for (int tx = 0; tx < rowBlocks; tx++)
                for (int dz = 0; dz < depthTileSize; dz++)
                for (int th = 0; th < h; th++) {
                    Arrays.fill(block, (byte) 0);
                    for (int fill = 0; fill < 512; fill += 16) {
                        // Offset bits pick the piece: for fill 304 (bits 8, 5 and 4 set), the
                        // piece sits 48 bytes right of the column start, one row below the group
                        // base.
                        int blockX = tx * 64 + ((fill >> 8) & 1) * 32 + ((fill >> 5) & 1) * 16;
                        int blockY = (ty * h + th) * 8 + ((fill >> 6) & 3) * 2 + ((fill >> 4) & 1);
                        int layer = tz * depthTileSize + dz;
                        // Pieces outside the mip stay zero as padding, and the last piece of a row
                        // copies only what remains of the stride.
                        if (layer < mipDepth && blockY < rows && blockX < stride) {
                            source.position((layer * rows + blockY) * stride + blockX);
                            source.get(block, fill, Math.min(16, stride - blockX));
                        }
                    }
                    // Records the end of the last nonzero byte seen so far, measured from the
                    // start of the mip.
                    for (int k = 511; k >= 0; k--) if (block[k] != 0) { size = written + k + 1; break; }
                    System.arraycopy(block, 0, buffer, buf, 512);
                    buf += 512;
                    written += 512;
                    // Flushes the 64 KiB buffer each time it fills, which happens after every 128
                    // blocks.
                    if (buf == buffer.length) {
                        out.write(buffer);
                        buf = 0;
                    }
                }
                if (buf != 0) out.write(buffer, 0, buf);
                if (written > Integer.MAX_VALUE) {
                    throw new IOException("Texture mip exceeds TEX.28 size");
                }
                // Trailing zero bytes of the mip are cut off.
                out.setLength(dest + size);
                out.seek(dest + size);
                // Each output entry holds the data offset, the trimmed size and the full tiled
                // size.
                outEntries.putLong(dest).putInt((int) size).putInt((int) written);
              }
            }
            // Rewrites the filled table over the placeholder written earlier.
            out.seek(HEADER);
            out.write(entriesBytes);
        }
    }
}

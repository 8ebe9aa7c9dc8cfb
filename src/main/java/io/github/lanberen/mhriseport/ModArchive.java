/*
 * Reads mod archives through libarchive handles. unpack accepts zip, 7z, rar, rar5 and tar with
 * any compression filter. It walks the headers, refuses entries that are encrypted, links, special
 * files or have unsafe paths, and streams each regular file into a numbered file in outDir,
 * returning archive path to file in archive order. zstdPrefix reads an archive in raw mode and
 * returns its first maxBytes decompressed bytes. Each call creates its own handle and frees it in
 * finally; format and filter support must be set before open.
 */
package io.github.lanberen.mhriseport;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;

final class ModArchive {
    private static void open(long handle, File archive) throws IOException {
        // entry names are read as UTF-8
        Archive.setCharset(handle, "UTF-8".getBytes(StandardCharsets.US_ASCII));
        Archive.readSupportFilterAll(handle);
        Archive.readOpenFileName(handle, archive.toString().getBytes(StandardCharsets.UTF_8),
            65536);
    }

    // extracts each regular file to outDir/entry-N, keyed by its path in the archive;
    // encrypted entries, links, special files and unsafe paths are refused
    static Map<String, File> unpack(File archive, File outDir) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        long handle = Archive.readNew();
        try {
            Archive.readSupportFormatZip(handle);
            Archive.readSupportFormat7zip(handle);
            Archive.readSupportFormatRar(handle);
            Archive.readSupportFormatRar5(handle);
            Archive.readSupportFormatTar(handle);
            open(handle, archive);
            // readData fills a direct ByteBuffer; its bytes are copied into a heap array of the
            // same size for the OutputStream.
            ByteBuffer data = ByteBuffer.allocateDirect(64 * 1024);
            byte[] copyBuffer = new byte[data.capacity()];

            long entry;
            while ((entry = Archive.readNextHeader(handle)) != 0) {
                // One encrypted entry fails the whole unpack.
                if (ArchiveEntry.isEncrypted(entry)) {
                    throw new IOException("Password-protected mod archive");
                }
                // 16384 is a directory, 32768 a regular file
                if (ArchiveEntry.filetype(entry) == 16384) {
                    continue;
                }
                if (ArchiveEntry.filetype(entry) != 32768
                        || ArchiveEntry.hardlinkIsSet(entry)) {
                    throw new IOException("Mod archive contains a link or special file");
                }

                String raw = ArchiveEntry.pathnameUtf8(entry);
                if (raw == null) {
                    byte[] bytes = ArchiveEntry.pathname(entry);
                    if (bytes == null) {
                        throw new IOException("Unreadable archive filename");
                    }
                    // A fresh decoder reports malformed input, so non-UTF-8 name bytes throw a
                    // CharacterCodingException, which is an IOException.
                    raw = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes))
                        .toString();
                }
                // Backslashes become '/' and any leading "./" is stripped, so ".\a\b" becomes
                // "a/b".
                String entryName = raw.replace('\\', '/');
                while (entryName.startsWith("./")) {
                    entryName = entryName.substring(2);
                }
                // Skips macOS metadata; a ".DS_Store" at the top level has no leading slash and is
                // not matched here.
                if (entryName.startsWith("__MACOSX/") || entryName.endsWith("/.DS_Store")) {
                    continue;
                }
                // The -1 limit keeps trailing empty parts, so "/abs", "a//b" and "dir/" are all
                // refused, and ':' refuses drive-letter paths such as "C:x".
                for (String part : entryName.split("/", -1)) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")
                            || part.indexOf(':') >= 0) {
                        throw new IOException("Invalid archive path: " + entryName);
                    }
                }

                // The file name comes from a counter, not the archive path, so entries land at
                // entry-0, entry-1 and so on.
                File target = new File(outDir, "entry-" + files.size());
                if (files.put(entryName, target) != null) {
                    throw new IOException("Duplicate archive path: " + entryName);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    while (true) {
                        data.clear();
                        // readData advances the buffer's position by the bytes it wrote, and a
                        // position of 0 marks the end of this entry.
                        Archive.readData(handle, data);
                        int read = data.position();
                        if (read == 0) {
                            break;
                        }
                        data.flip();
                        data.get(copyBuffer, 0, read);
                        out.write(copyBuffer, 0, read);
                    }
                }
                // Compares the declared size with what reached disk, when the header declares one.
                if (ArchiveEntry.sizeIsSet(entry)
                        && ArchiveEntry.size(entry) != target.length()) {
                    throw new IOException("Incomplete archive entry: " + entryName);
                }
            }
        } finally {
            Archive.free(handle);
        }
        // Reached when every entry was a directory or skipped metadata.
        if (files.isEmpty()) {
            throw new IOException("Empty or unsupported mod archive");
        }
        return files;
    }

    /**
     * Raw mode treats the whole file as one stream, so this returns its first maxBytes
     * decompressed bytes.
     */
    static byte[] zstdPrefix(File archive, int maxBytes) throws IOException {
        long handle = Archive.readNew();
        try {
            Archive.readSupportFormatRaw(handle);
            open(handle, archive);
            if (Archive.readNextHeader(handle) == 0) {
                throw new EOFException("Empty Zstandard frame");
            }
            ByteBuffer prefix = ByteBuffer.allocateDirect(maxBytes);
            while (prefix.hasRemaining()) {
                int before = prefix.position();
                Archive.readData(handle, prefix);
                // A read that adds nothing means the data ended before maxBytes, so short payloads
                // throw instead of returning a partial prefix.
                if (prefix.position() == before) {
                    throw new EOFException("Incomplete Zstandard payload");
                }
            }
            byte[] copy = new byte[maxBytes];
            prefix.flip();
            prefix.get(copy);
            return copy;
        } finally {
            Archive.free(handle);
        }
    }
}

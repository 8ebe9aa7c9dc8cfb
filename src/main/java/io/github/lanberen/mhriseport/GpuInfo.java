/*
 * Reads a device's gpu.txt, one space-separated key and value per line, into a fixed set of GPU
 * facts, using defaults when the folder is null, the file is missing or a value fails to parse.
 * read is the only way to build one. The three query methods treat a GPU with no parsed vendor
 * line as matching every case, so callers take the cautious path.
 */
package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

// What gpu.txt in the device dir says about the GPU: "key value" per line.
final class GpuInfo {
    /**
     * True only once a vendor line has decoded; the query methods key their fallback off this.
     */
    final boolean known;
    final int vendor;
    final boolean bc;
    final String name;
    final boolean eds;
    final boolean vids;
    final boolean qualcommStock;

    private GpuInfo(boolean known, int vendor, boolean bc, String name,
            boolean eds, boolean vids, boolean qualcommStock) {
        this.known = known;
        this.vendor = vendor;
        this.bc = bc;
        this.name = name;
        this.eds = eds;
        this.vids = vids;
        this.qualcommStock = qualcommStock;
    }

    /**
     * A value that fails to decode throws, and the catch below ends the whole loop there, so lines
     * before it are kept and lines after it are dropped.
     */
    static GpuInfo read(File dir) {
        boolean known = false;
        int vendor = 0;
        String name = "";
        boolean bc = true;
        boolean eds = false;
        boolean vids = false;
        boolean qualcommStock = false;

        if (dir != null) {
            try {
                for (String line : Files.readAllLines(new File(dir, "gpu.txt").toPath())) {
                    // Splits on the first space only, so "name Adreno 740" gives key "name" and
                    // value "Adreno 740"; a line with no space is skipped.
                    String[] parts = line.trim().split(" ", 2);
                    if (parts.length < 2) {
                        continue;
                    }

                    switch (parts[0]) {
                        case "vendor":
                            // Integer.decode takes "0x5143", "#5143" or plain decimal, so the file
                            // may use any of these forms.
                            vendor = Integer.decode(parts[1]);
                            known = true;
                            break;
                        case "bc":
                            // bc starts true and only an exact "0" clears it, while eds, vids and
                            // qualcomm_stock start false and only an exact "1" sets them.
                            bc = !parts[1].equals("0");
                            break;
                        case "name":
                            name = parts[1];
                            break;
                        case "eds":
                            eds = parts[1].equals("1");
                            break;
                        case "vids":
                            vids = parts[1].equals("1");
                            break;
                        case "qualcomm_stock":
                            qualcommStock = parts[1].equals("1");
                            break;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }

        return new GpuInfo(known, vendor, bc, name, eds, vids, qualcommStock);
    }

    // Qualcomm's vendor id
    boolean adreno() {
        return !this.known || this.vendor == 0x5143;
    }

    // ARM's vendor id
    boolean mali() {
        return !this.known || this.vendor == 0x13B5;
    }

    /**
     * True when nothing is known or the file said "bc 0".
     */
    boolean noBc() {
        return !this.known || !this.bc;
    }
}

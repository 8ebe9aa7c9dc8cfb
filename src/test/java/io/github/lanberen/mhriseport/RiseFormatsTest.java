package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RiseFormatsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(byte[] bytes) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private interface Job { void run(File out) throws IOException; }

    /** The job's output, or its error message prefixed with "!". */
    private String run(Job job) throws IOException {
        File out = tmp.newFile();
        try {
            job.run(out);
        } catch (IOException e) {
            return "!" + e.getMessage();
        }
        return Arrays.toString(Files.readAllBytes(out.toPath()));
    }

    /**
     * A MOTFSM2.43 whose eleven BHVT slots all name one RSZ block at 144. Its types: 1 a "bi"
     * type, 2 an unlisted type the instance table names, 3 the player flags ("bii", flag last,
     * schema crc), read from the data at 240.
     */
    private static byte[] fsm(int firstType, int flag, int crc) {
        ByteBuffer b = RisePak.le(new byte[260]);
        b.putInt(0, 43).putInt(4, 0x3273666d).putLong(16, 32).putInt(32, 0x54564842);
        for (int i = 0; i < 11; i++) b.putLong(48 + i * 8, 144 - 32);
        b.putInt(144, 0x5a5352).putInt(148, 0x10).putInt(156, 4).putInt(160, 1);
        b.putLong(168, 48).putLong(176, 96).putLong(184, 80);
        b.putInt(200, firstType).putInt(204, 0x5e7c43fb).putInt(208, 0xdeadbeef)
                .putInt(216, 0x320b4a45).putInt(220, crc).putInt(224, 2);
        b.put(240, (byte) 1).putInt(244, 5).put(248, (byte) 1).putInt(252, 6).putInt(256, flag);
        return b.array();
    }

    private String motion(byte[] fsm) throws IOException {
        return run(out -> RiseMotionFsm.convert(file(fsm), out));
    }

    @Test
    public void motionFsmRenumbersPlayerFlagsOnce() throws IOException {
        int pc = 0x1e8c1a7b, ns = 0x15902356;
        assertEquals(Arrays.toString(fsm(0x00f938c9, 34, ns)), motion(fsm(0x00f938c9, 35, pc)));
        assertEquals(Arrays.toString(fsm(0x00f938c9, 29, ns)), motion(fsm(0x00f938c9, 29, pc)));
        assertEquals("!Player flag has no Switch equivalent: 30", motion(fsm(0x00f938c9, 30, pc)));
        assertTrue(motion(fsm(0x00f938ca, 35, pc)).startsWith("!Motion RSZ schema 00f938ca/5e7c43fb differs"));
        assertTrue(motion(Arrays.copyOf(fsm(0x00f938c9, 35, pc), 258)).startsWith("!Invalid MOTFSM2.43 data"));
    }

    /** A RIFF/WAVE media item of 24 + extra bytes with this codec, filled with fill. */
    private static byte[] wem(int codec, int fill, int extra) {
        ByteBuffer b = RisePak.le(new byte[24 + extra]);
        for (int i = 22; i < b.capacity(); i++) b.put(i, (byte) fill);
        b.putInt(0x46464952).putInt(16 + extra).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) codec);
        return b.array();
    }

    /** A bank of BKHD (16 shared bytes, then tail), DIDX and DATA with ids 7 and 9, media 16-aligned. */
    private static byte[] bank(int tail, byte[] seven, byte[] nine) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer index = RisePak.le(new byte[24]);
        index.putInt(7).putInt(0).putInt(seven.length);
        data.write(seven);
        while (data.size() % 16 != 0) data.write(0);
        index.putInt(9).putInt(data.size()).putInt(nine.length);
        data.write(nine);
        ByteBuffer b = RisePak.le(new byte[8 + 20 + 8 + 24 + 8 + data.size()]);
        b.putInt(0x44484b42).putInt(20).putLong(0x1234).putLong(0x5678).putInt(tail);
        b.putInt(0x58444944).putInt(24).put(index.array());
        b.putInt(0x41544144).putInt(data.size()).put(data.toByteArray());
        return b.array();
    }

    @Test
    public void soundBankTakesReplacedMediaUnderTheSwitchHeader() throws IOException {
        File ns = file(bank(2, wem(0xffff, 3, 10), wem(0xffff, 4, 10)));
        RisePak.Entry base = new RisePak.Entry();
        base.pak = ns;
        base.size = base.packed = ns.length();
        File scratch = new File(tmp.getRoot(), "scratch");
        byte[] seven = wem(0xffff, 1, 30), nine = wem(0xffff, 2, 5);
        assertEquals(Arrays.toString(bank(2, seven, nine)),
                run(out -> RiseSoundBank.convert(file(bank(1, seven, nine)), base, scratch, out)));
        assertTrue(run(out -> RiseSoundBank.convert(file(bank(1, seven, wem(0xfffe, 2, 5))), base, scratch, out))
                .startsWith("!WEM 9 needs codec conversion (fffe to ffff)"));
        byte[] other = bank(1, seven, nine);
        RisePak.le(other).putInt(8, 0x1235);
        assertTrue(run(out -> RiseSoundBank.convert(file(other), base, scratch, out))
                .endsWith("bank identity, version or media IDs differ"));
    }

    /**
     * A linear 16x16 RGBA8 texture (format 28) with mips 16x16 and 8x8: header, two mip entries,
     * then 1024 + 256 bytes whose every byte is nonzero.
     */
    private static byte[] texture() {
        ByteBuffer b = RisePak.le(new byte[0x28 + 32 + 1024 + 256]);
        b.putInt(0x584554).putInt(0x1c).putShort((short) 16).putShort((short) 16).putShort((short) 1)
                .put((byte) 1).put((byte) 32).putInt(28).putInt(-1);
        b.putLong(0x28, 72).putInt(0x30, 64).putInt(0x34, 1024).putLong(0x38, 1096).putInt(0x40, 32).putInt(0x44, 256);
        for (int i = 72; i < b.capacity(); i++) b.put(i, (byte) (i % 251 + 1));
        return b.array();
    }

    @Test
    public void linearTextureIsTiledAndTrimmed() throws IOException {
        byte[] pc = texture();
        File out = tmp.newFile();
        RiseTexture.convert(file(pc), out, null, false);
        ByteBuffer tex = RisePak.le(Files.readAllBytes(out.toPath()));
        // Mip 0 is two blocks of 64 bytes by 8 rows (block height 2); mip 1 one block, half empty.
        assertEquals(72 + 1024 + 256, tex.capacity());
        assertEquals("28 1 32 1 72 1024 1024 1096 256 512", tex.getInt(4) + " " + tex.getInt(0x14) + " "
                + tex.get(0xf) + " " + tex.get(0x20) + " " + tex.getLong(0x28) + " " + tex.getInt(0x30) + " "
                + tex.getInt(0x34) + " " + tex.getLong(0x38) + " " + tex.getInt(0x40) + " " + tex.getInt(0x44));
        // Piece 304 of a block holds bytes 48..63 of its row 1; block 2 starts at row 8.
        assertArrayEquals(Arrays.copyOfRange(pc, 72 + 64 + 48, 72 + 64 + 64),
                Arrays.copyOfRange(tex.array(), 72 + 304, 72 + 320));
        assertArrayEquals(Arrays.copyOfRange(pc, 72 + 8 * 64, 72 + 8 * 64 + 16),
                Arrays.copyOfRange(tex.array(), 72 + 512, 72 + 528));

        // Against an 8x8 NS texture the PC top mip is dropped: mip 1 alone, where piece 32 holds
        // bytes 16..31 of row 0.
        ByteBuffer ns = RisePak.le(Arrays.copyOf(pc, 40));
        ns.putShort(8, (short) 8).putShort(0xa, (short) 8).put(0xf, (byte) 16).putInt(0x14, 1).putInt(0x20, 0);
        RiseTexture.convert(file(pc), out, ns.array(), false);
        tex = RisePak.le(Files.readAllBytes(out.toPath()));
        assertEquals("312 8 16 56", tex.capacity() + " " + tex.getShort(8) + " " + tex.get(0xf) + " " + tex.getLong(0x28));
        assertArrayEquals(Arrays.copyOfRange(pc, 1096 + 16, 1096 + 32), Arrays.copyOfRange(tex.array(), 56 + 32, 56 + 48));

        RisePak.le(pc).putInt(0x40, 31);
        assertEquals("!Invalid PC texture mip 1", run(o -> RiseTexture.convert(file(pc), o, null, false)));
    }
}

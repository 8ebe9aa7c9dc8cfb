/*
 * Rewrites a motion graph so that the player-flag field uses the Switch numbering, writing the
 * result to a second file. convert checks the header, follows eleven block offsets from the BHVT
 * section and passes each distinct block to convertBlock. convertBlock walks the block's object
 * data field by field, using the layouts from RiseFsmLayouts, until it has passed the flag
 * objects. Every object before the last flag object must be walked, so any unknown type there
 * aborts the whole conversion.
 */
package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RiseMotionFsm {
    private static final int FLAG_TYPE=839600709, NS_CRC=361767766, PC_CRC=512498299;
    private static final Map<Long,String> LAYOUT=new HashMap<>(); static { RiseFsmLayouts.fill(LAYOUT); }
    /**
     * Reads a 64-bit offset stored at field, relative to base, and requires base plus that offset
     * to stay within the buffer limit. As a result, the returned int cannot overflow.
     */
    private static int offset(ByteBuffer b, int base, int field) throws IOException {
        long v=b.getLong(field); if(v<0 || v>b.limit()-base) throw new IOException("Invalid MOTFSM section offset");
        return base+(int)v;
    }
    static void convert(File src, File dst) throws IOException {
        byte[] bytes=Files.readAllBytes(src.toPath()); ByteBuffer b=RisePak.le(bytes);
        try {
            if(b.getInt(0)!=43||b.getInt(4)!=846423661) throw new IOException("Expected Rise MOTFSM2.43");
            int bhvt=offset(b,0,16); if(b.getInt(bhvt)!=1414940738) throw new IOException("Missing BHVT");
            Set<Integer> done=new HashSet<>();
            for(int i=0;i<11;i++) {
                // A block reached through more than one slot is converted only once, since a
                // second pass would decrement the same flag again.
                int block=offset(b,bhvt,bhvt+16+i*8); if(done.add(block)) convertBlock(b,block);
            }
        } catch(IndexOutOfBoundsException | ArithmeticException e) { throw new IOException("Invalid MOTFSM2.43 data", e); }
        // Written only after every block succeeds, so any exception leaves dst unwritten.
        Files.write(dst.toPath(), bytes);
    }
    private static void convertBlock(ByteBuffer b, int p) throws IOException {
        if(b.getInt(p)!=5919570||b.getInt(p+4)!=0x10) throw new IOException("Unsupported motion RSZ");
        int typeCount=b.getInt(p+12), instCount=b.getInt(p+16);
        int typeTable=offset(b,p,p+24), data=offset(b,p,p+32), instTable=offset(b,p,p+40);
        // Type entries take 8 bytes and instance entries 16, and both tables must fit before the
        // data section.
        if(typeCount<0||typeCount>(data-typeTable)/8||instCount<0||instCount>(data-instTable)/16) throw new IOException("Invalid motion RSZ table");
        // Index 0 is skipped, and a later match replaces an earlier one, so playerType is the last
        // flag type and the walk below stops after it.
        int playerType=0; for(int t=1;t<typeCount;t++) if(b.getInt(typeTable+t*8)==FLAG_TYPE) playerType=t;
        if(playerType==0) return;
        // Type indices named by an instance entry's first int are skipped in the walk, as are
        // entries whose type word is 0.
        Set<Integer> reserved=new HashSet<>(); for(int i=0;i<instCount;i++) reserved.add(b.getInt(instTable+i*16));
        int cur=data;
        for(int t=1;t<=playerType;t++) {
            int tp=typeTable+t*8; int type=b.getInt(tp), crc=b.getInt(tp+4); if(type==0||reserved.contains(t)) continue;
            if(type==FLAG_TYPE && crc==-1816816987) throw new IOException("TU4-era motion graph: migrating its action IDs requires the source enum definitions or the matching original PC graph");
            // Example: type 0x0000abcd with checksum 0xffff0000 gives key 0x0000abcdffff0000. The
            // unsigned conversion keeps a negative checksum from filling the high word with ones.
            String layout=LAYOUT.get(((long)type<<32)|Integer.toUnsignedLong(crc));
            if(layout==null) throw new IOException(String.format(Locale.ROOT,"Motion RSZ schema %08x/%08x differs from Rise 16.0.1. A matching source schema is needed to migrate this action.",type,crc));
            for(int f=0;f<layout.length();f++){
                char k=layout.charAt(f); int a=k=='b'?1:k=='h'?2:k=='v'?16:4; cur=align(cur,a);
                if(type==FLAG_TYPE&&f==2) {
                    if(crc!=PC_CRC) throw new IOException("Unrecognized player flag schema");
                    // Flag 30 does not exist on Switch; later flags shift down by one
                    int flag=b.getInt(cur); if(flag<0||flag>39||flag==30) throw new IOException("Player flag has no Switch equivalent: "+flag);
                    // For example, 35 becomes 34 while 29 is kept. The checksum is switched to the
                    // Switch value even when the flag itself is unchanged.
                    if(flag>30) b.putInt(cur,flag-1); b.putInt(tp+4,NS_CRC);
                }
                if(k=='a'||k=='s'){int n=b.getInt(cur); if(n<0)throw new IOException("Negative motion RSZ field length"); cur=Math.addExact(cur,Math.addExact(4,Math.multiplyExact(n,k=='s'?2:4)));}
                else cur=Math.addExact(cur,k=='d'?8:k=='b'?1:k=='h'?2:k=='v'?16:4);
                // cur may end exactly at the limit after the last field.
                if(cur>b.limit()) throw new IOException("Truncated motion RSZ");
            }
        }
    }
    /**
     * Rounds p up to a multiple of a, which must be a power of two: p = 101 with a = 4 gives 104.
     */
    private static int align(int p, int a){return (p+a-1)&-a;}
}

/*
 * Supplies the table that tells the motion converter how the fields of each recognised object type
 * are laid out. fill stores one entry per id in the caller's map. The key is the unsigned 64-bit
 * value of a 16-digit hex id, and the value is a layout string. RiseMotionFsm builds its lookup
 * key from a type word in the high 32 bits and a checksum word in the low 32 bits, then walks the
 * object data one layout letter at a time. Letters b, h, i and d advance 1, 2, 4 and 8 bytes and v
 * advances 16; a and s are a 4-byte count followed by that many 4-byte or 2-byte elements.
 */
package io.github.lanberen.mhriseport;

import java.util.Map;

/**
 * Holds no state. Its only non-private member is fill, which RiseMotionFsm calls once from a
 * static initializer, so the table exists before any conversion runs.
 */
final class RiseFsmLayouts {
    /**
     * Adds entries to l without clearing it, so ids already in the map are replaced. If an id
     * appeared in two calls, the layout from the later call would win.
     */
    static void fill(Map<Long, String> l) {
        // Each call groups ids that share one layout, and how ids are split across calls has no
        // effect on the result. In "bi" starting at offset 100, b covers 100 and ends at 101. The
        // i is then aligned up to 104 and ends at 108. Padding between fields comes from the
        // converter's alignment rule, not from the layout string.
        add(l, "bi","00f938c95e7c43fb 0137a8ba4173368b 01a24512871d63dd 024732eb46606670 02d24b35f5ac8d37");
        add(l, "bi","0353df24fdfc05d4 06845b048dbfdab5 0717fa1229969d6f 09227dda264f5858 09346ce383e08547");
        add(l, "bi","0d2f63cbb09efa3f 1488596b45c5493f 15d84beaa15953c6 17167f5b0ac726d5 17396d3e9343bf7b");
        add(l, "bi","187a6ef13e68fd96 1cce723bcc4d4475 1d117ffab86ee520 1d152812963e419f 1d3e534be4a0070f");
        add(l, "bi","1d85050c100d968f 1d9a55120708f863 1eefb001c1f98577 21295c320b9b3474 22e12509f1efc8fa");
        add(l, "bi","230f1c5786dfb40a 231fbc8bf87647e1 251993089dfe6929 26433402fb73ebfd 2650958d3253aa4a");
        add(l, "bi","26e031d6ba240b56 280c421e3e1fee31 2869adcb299dd556 293dc3778e53dcb4 29679d059228d51b");
        add(l, "bi","29feb7c66efa79b7 2ac05c56873fe629 2b38b1c6863ef2e4 2ba60c228af27341 2daaf6c27a1ad6c1");
        add(l, "bi","2ec1f0a3d833046d 2ec2e033bbdce9f4 2f358f7e1d6b72f4 306a669bb02c837c 33dc780afee4d404");
        add(l, "bi","3868995a4f52b12e 3871f446ede0b8aa 395120f6d5107668 3acb492db31028b5 3b80c02556e0304f");
        add(l, "bi","3c0beef96f117ac7 3f14fcae556f034d 3fb73dbd8704d04d 40c78bffaa982fda 4132982af2c5e81b");
        add(l, "bi","418dbc4bede81860 421dfbb7119e6e00 43ab3a4828dfb8fe 44eaf2fb9915738a 450c6b76c644e5f4");
        add(l, "bi","47c18eae2f31d168 47db5d3d36f72085 4833546d1addd8d2 487277981de3171e 48bb7997d5f54e36");
        add(l, "bi","4a0e2d10e3f00a69 4d5f747acfd5e85e 4de6f4efd734e2b5 4e569f602a0e669d 4e8984f6fffd8f7b");
        add(l, "bi","500a1ec6cc1a56f9 51a8476ba5037503 5242f11636a8875a 525aa7d2ec3d8b2f 52b8e5c5ba6a1bec");
        add(l, "bi","56bc6c15cb7e20b2 573867752dc094e0 593aee4e9f5856b3 5a5975f35644b26a 5b3afef019980b66");
        add(l, "bi","5b9b596f5f8f89e8 5c61b3be76ac1a04 5f29956a59bb385a 5fba390f8457e452 5fe9ae4ef38ba394");
        add(l, "bi","60302abde4c23ea2 62666c87453963a4 62680783ea7097f2 62dba1f17856d558 63970a45daa7ffaa");
        add(l, "bi","6659bdce99525ad2 66a156e450150fb4 67cb96b69961009f 6866e3774dfb7e7e 6a84fe55a49ce3a0");
        add(l, "bi","6b047f7f796cc298 6b7514d3f6ca65c1 6c1cdabade6a4ea8 6c5ed7a72db906a4 6d663d0119630198");
        add(l, "bi","6df2fa8c6ea1ed50 6f53b1d1d87f6e63 6f5f80f089409c5f 6f800bf2e648f7d7 6ff7210bb6dd3d7b");
        add(l, "bi","7161ff05f72c35f2 719839d9bb1db2b4 73b36f1ce709e037 75d385dd024908b6 7606c7445fdafd9b");
        add(l, "bi","763d18043b3a5c92 76de431d7521295f 7819ea6288868565 793869790235db4c 7b8ec5453a2775e5");
        add(l, "bi","7c5ac2f889c135d0 7cad9e4e2b7029ea 7cba1cbe33e5ca8b 7cbe843268f3625e 815c9f4c3fe5d693");
        add(l, "bi","8299be4ae2b5d0e1 829f1b27de742768 861b13ada39e5484 88188d4aafe98b88 88332226e6bc638f");
        add(l, "bi","883f43c4861955a5 8871328973ad4b4e 8d6dc01f9acd0cf7 8da130ba09092aaf 90e2283dee6369d8");
        add(l, "bi","91e81f238892714a 92908e1faf4133eb 92b8caf2675138c9 93b0cc91f505c2bf 9441cb43c9cad1e6");
        add(l, "bi","94486f0a1f60c834 94af7cc64ac98b48 9760d33e253e4db0 98df154fa277b695 997feec64925a3c9");
        add(l, "bi","9987d4b9c7d6881e 9ba7e1d1b61c0cc2 9e7741dd96c4c069 9f6f6f874c2b5a3d 9fbea24efded41c3");
        add(l, "bi","9fe848a7c851ce64 a2aa89b6edec494c a412e85c6baea6f1 a5dc184f7b2f73d2 a7c105863740108f");
        add(l, "bi","a855bb402d34a554 a87d64452f476155 a964350667011ceb aa15031fb17a1436 aa52c698884db12a");
        add(l, "bi","ab0e5276be2dc3fc ac7a2965031cb251 acbf7810556e8342 adb264784a4f4319 ae7f0e2a7c98896e");
        add(l, "bi","afdd9826f45665fe b07b7a22086086ca b08545b707e081eb b0b5ff876bb135d4 b270b624b51ff3f7");
        add(l, "bi","b29469c9201e3799 b2b76ba024ebeedf b333fc38e5a5a6af b4e2cc0aa8ccad6b b52f30f07143e147");
        add(l, "bi","b557b03b7133e7a7 b646a142d26276a8 b755189da7f1c4a3 b76951e6d9ba7d01 b976fa01fbcc6cbb");
        add(l, "bi","bb54928e1c95f68a bd19e829ef73c855 bd4948cfd065c345 bd7c86cc4e265972 bd81290366efed4b");
        add(l, "bi","c2299e6eb3856814 c52e59994e3f4d74 c5746264265f1b7d c6cd4ce07d84f55e c79573a63efadbaf");
        add(l, "bi","c811f16ffeeb0c8b c99e5362b9b9df7f c9b5dc525ce1716d ca682ecce10a7a3e cc1c783e687e94c7");
        add(l, "bi","cdc86ddec9c48ce6 ce86c71f489875ed cf52e55b2d2fe378 d4d1242d677e3f23 d618e60965a969b7");
        add(l, "bi","d6493b1f00705bfc dafadaed449678a1 dc8b1039d8b0dd34 dcd279d2839673a8 dcf49ce1f2cc5783");
        add(l, "bi","e00bd52721284be7 e04309a7358ae30d e06eed8bbd9ebd9c e0bc0b14878a73db e0d985ce6e77a90a");
        add(l, "bi","e104cf354fe57fc5 e2b66d5b6d1316cb e2d6403c000c0290 e303de4c95e1fc13 e4745cc3a638edee");
        add(l, "bi","e5e4690f48166235 e6074f1a66ef5084 e6a51714c54eaf2b e7180be5a3d887e7 e798f91a55f08c02");
        add(l, "bi","e825b40f7b6c27f7 e8b23bde16474a5c e937f1dc33ff036b eae0ce73d59b5159 eb12c207de237711");
        add(l, "bi","ec3534c2de1262fb ecb1c300a03684ff eeff2cbef4930120 f137be61fc186748 f2e162c39a6aa051");
        add(l, "bi","f4770a1325583497 f4f45adcee1f37f6 f69c8cb2f776571e f76263040e41242a f79d93b676aaa75e");
        add(l, "bi","f83afd8d8ed0c275 fb53136c8fde437c fbe1b0ee20385ae4 ff86a4d17fd6f9aa ffba4812c299edab");
        // A b after an i needs no padding. So "bib" from offset 100 places its fields at 100, 104
        // and 108 and ends at 109, and the next object's first field is aligned on its own.
        add(l, "bib","11a4e8d7a780a968 321e1d0ddbad462a 44eb690b1f249068 5639c6a198cc856c 6e435b5d36559c40");
        add(l, "bib","713f553d907e108d 8202abeba19e598d 8df8e205ce024cb6 900a05ef7ce23bf3 a513085a34e34923");
        add(l, "bib","cd015b8096620069 d02aedd6a9642cf5 dddee80e6fdb1731 fe66b5f20b6a3431 fe77435953998fcd");
        // An h field is 2 bytes aligned to 2. So "bihha" from 0 places its fields at 0, 4, 8 and
        // 10, and the closing a starts at 12.
        add(l, "bibb","fc2bf1d3185616f2"); add(l, "bibi","29a071cb4d223756 311a0b3afed10614"); add(l, "bihha","47029fd1504e9ba6");
        add(l, "bii","02505a96b28aa239 02c13e1bfd0084a0 0354f63cf621fbed 08552515ad1fe080 0c4f9196ca856648");
        add(l, "bii","0d23571d4294ef93 10be79da4200af74 11f597f560db6308 12a570b03e664796 1bbf95a7323a7b4b");
        add(l, "bii","1ebdca8b69e8da8c 1f45333f69db75c2 2308527a1f584404 24c4d7314762b903 2b548ff0ad5901ac");
        add(l, "bii","2e79e4f2c0da50bc 2fff17baceb0a60b 30b5306c4f128fc0 320b4a451e8c1a7b 346a8a2b1c3d0d16");
        add(l, "bii","36a49da4073f360e 3da4993d81e11a4b 3eee8a21e6fc15c8 41c169bc879f2ca7 42141cfce3532e97");
        add(l, "bii","45fa6a46cf4e50f2 5058054218cb8313 52fb2b43c85d4fac 550514998f9378b4 5787416647d10aa1");
        add(l, "bii","5a81b41a9c0eec5e 5a8c61267178e353 5add6a183dcd5be2 611dea5e6e85de1d 62f27586526c7b27");
        add(l, "bii","644f2e0ee2a933f0 6487be1e536bc4f5 67c865ac422b86ba 6ad151ba34fab265 6faba7aa28a8d0a2");
        add(l, "bii","704744445b624d2c 72fc55b22ada7119 736c195e121ccb30 742203aad7b63fe4 77f392d78d23fdce");
        add(l, "bii","7efcf9c1917ddb80 7fa3d4170c74c24e 808a047df941cb0a 8384cecb9d825fca 8475cbda384e6a03");
        add(l, "bii","87689dcaf0da265b 8908996224b9b244 8c6d50b5d15405b6 8d1664f6b670c709 8efff7b98145017e");
        add(l, "bii","8f0701c441b3c090 926cad4370fd3f9a 93fb907f30a59be9 95f64484570ec7e9 9781d0fefcab5652");
        add(l, "bii","9ea23eb6ac314a9b a081272ae4da380d a9258a51f9efc59d aa5a21e8fe2d7872 af15c0620379e94f");
        add(l, "bii","b1491b1a7c9becb8 b4067c89c1edb1de bb559d1dfe3fc63c bdbbb2ccaa158f42 c0d81b548e128f0c");
        add(l, "bii","c0dd169a495e166a c5249e82b952dc3c c65ba6b02977b4ee cdfdbc8ff9bafbca d12afe47cf5258e7");
        add(l, "bii","d1436e8358d1f4c3 d4327b109ca5c0ea d62ad579b9509c78 d936eabe71e45668 d942720d84106f5f");
        add(l, "bii","da1d54d7ab290cc9 db62f3c88043940c dd79c9b4e393e43a de635c8b2a3c6b0d e2b9234c173e2242");
        add(l, "bii","e375ccf3ae999ca6 e4f76afaa02957a9 e6664e689eab2e41 eda45c917b6aa116 eda777431218831a");
        add(l, "bii","f2b7929df9a0e967 f80c7d5e60098db9 fa0cce243ad3bfae fad3f1871558e671 ff52696daf7a13b0");
        add(l, "bii","ff552e739a4f8c56"); add(l, "biia","dc35bf4955da12de");
        add(l, "biib","503a454f7bcfd489 7b1bcffa90ff5e47 a0e39a01c1fc7062 a9b54dd7dd31fa24 acbd4061cb81da65");
        add(l, "biib","adca1d7a24b4d812 be2b6ecfdac5ce1e cf3eb257725b86e9 dec9def71348dd2d f0af38f28ee63cc5");
        add(l, "biib","fcaaf8cd4270cba5"); add(l, "biibb","0eb4b4bb296c0abb adc16a813bf73e7b");
        add(l, "biibbi","ada3931a1045b39d"); add(l, "biibbiib","42f8d753ce7f4a41"); add(l, "biibi","7191ce22622d5372");
        // A v field is aligned to 16 and is 16 bytes long. So "biibvii" from 0 places its fields
        // at 0, 4, 8, 12, 16, 32 and 36.
        add(l, "biibvii","5beed64b8b51fd37 f7189781dabb7103");
        add(l, "biii","05294c6559d7a10b 064e2dd62da123a8 0a1996acfe239068 0a56ee3865176d53 0af315ce1359bb6b");
        add(l, "biii","113c987e1c8d8a6a 1d0d2f8bd6f208d8 267fd56a88c60193 2a378026d7cfda19 2b1afeede92bfb24");
        add(l, "biii","2b68d251b9b9bbef 2bd7fd09eaa06a3c 32d2025c43d0a66c 36b21c6e8f1225be 371715fdb2b2761e");
        add(l, "biii","3878311a72285ee4 3c029d309f9b7517 3c3a82b6701dde1f 4c41617d467de78b 5685ff271d6d832a");
        add(l, "biii","5df26ca701aad410 5e7cfc9c88dc451d 659c527d8bd95faf 65a58b3298d414d9 65a6432936238754");
        add(l, "biii","6da06900bf6de108 7120434ffe4c6f04 7235473d1fec7a46 7ee6f9e158ac1d8a 8138fc844adee57a");
        add(l, "biii","8565db7682af5581 99b1b2bc8627fcaf a1a8435d637c00f0 b41e20c464cfaca0 bb870ee5850cd0da");
        add(l, "biii","c03bb68b1e1dbe79 c9a3f9d414a9872d cbb3cae5f6cf1b4f d0fedb73199fcccb dcd6441b450ccfc6");
        add(l, "biii","ed9a56b8b1f841b7 edd53231233ff7a4 f740303ef937f054");
        // An a field starts on a 4-byte boundary with a count n followed by n 4-byte elements, so
        // its size is read from the data. With n = 2 it spans 12 bytes and every later field moves
        // with it. A negative count stops the conversion.
        add(l, "biiiabi","a68408df655077d2"); add(l, "biiib","5d4cdaf1ad566e9c"); add(l, "biiibb","cba27743d2a2e699");
        add(l, "biiibiii","ada3cec105e7d0b1");
        add(l, "biiii","1f01999f386f296a 29ba22cf8398e38c 36d312e309e03765 50295c9c0bdb00cd 5399ee3812dab142");
        add(l, "biiii","57af2102917a6b8c 7570d92a892c536c 9acb84da99dac4b2 9cb7c5191cb88223 a5fa5d4daab6e7a0");
        add(l, "biiii","d8f0294d243f714a f47b8b748fb85937");
        add(l, "biiiib","5f50071c7f22c453 6a07cd9b3948772f f9755ab2faaa48b6 fa9f9db4913a5cf1");
        add(l, "biiiibb","3b1fed4e8177c06f");
        add(l, "biiiii","0b54bd2d2a2f2944 212c209e099f2068 6ad02000072a2350 7d2c5f059f684d9a b319fd26fdf1b94c");
        // A d field is 8 bytes long but is aligned only to 4. So a d starting at offset 28 stays
        // at 28 and ends at 36 rather than moving to 32.
        add(l, "biiiii","b8d1fa0484e6481e f05c2de4cebc15a6"); add(l, "biiiiidii","bb958f1bf8c12e59");
        add(l, "biiiiii","2e8d8adff34ce2c3 30baf09eff26abaf 7c145ef4a746ede7 9bfa7dd6e8ba2dce c862666ae3e5f676");
        add(l, "biiiiii","d38dd2e0dd89188e"); add(l, "biiiv","926ea3665df36142"); add(l, "biiv","0055d910ac69044d 068d1a1ace23675e");
        // An s field is a 4-byte count followed by that many 2-byte elements. In "bisii" from 0
        // the s starts at 8, and a count of 3 makes it end at 18, so the next i is padded to 20.
        add(l, "biivbib","d6e544797e8d77b3"); add(l, "biivii","42a38c5d28acf3b0"); add(l, "bisii","3a37d9832114b599");
        add(l, "bisiiiibibbbiii","25887c4bbd5e7b0a a975136d115c73b6"); add(l, "bisiiiibibbbiiiib","f5974f2d7c863807");
        add(l, "bisvvviii","8fd6f58de1dc5e83"); add(l, "biviiii","f6975669d5fcefc8"); add(l, "bivv","b425810c80dc7cd2");
        add(l, "bivviii","7591b0c1293e3a91 e4cecaf7c3dcdb66"); add(l, "bivviiib","a8740b75ff9bd966");
        add(l, "bivviiibbbib","3e66ffa7b2fb40af"); add(l, "bivviiibi","83d39013297dce15");
        add(l, "bivviiiiibb","7a42f5636af51362 bb6a0baaa38a2755");
        add(l, "bivviiiiibbv","080c0d99d0cfc613 73817160703bf44d"); add(l, "bivvvi","41d7a80eb820247e");
        // Every layout above begins with b. These begin with i, so the object's first field is
        // aligned to 4 instead of starting exactly where the previous object ended.
        add(l, "iiii","33cf060e40ae9f26 a7a72a7be2c58f4c"); add(l, "iiiiibibii","a01bc1f41ccfc026");
        add(l, "iiiiibibiv","439eb3ff744d7f70"); add(l, "iiiiiiiiiiiiii","b121000e3e6979e0");
    }
    /**
     * Splits ids on single spaces and parses each as unsigned hex. Ids whose first digit is 8 to f
     * therefore become negative longs instead of being rejected. Pieces must be separated by
     * exactly one space, because an empty piece would make parsing throw NumberFormatException.
     */
    private static void add(Map<Long, String> l, String layout, String ids) {
        for (String id : ids.split(" ")) l.put(Long.parseUnsignedLong(id, 16), layout);
    }
}

/*
 * Joins byte chunks into one array with a decoded string appended, and holds a table-driven string
 * decoder with a per-slot cache plus two exception helpers. concatBytes writes the chunks in
 * iteration order into a ByteArrayOutputStream, then calls decodeString and appends the UTF-8
 * bytes of its result. decodeString maps its three int arguments to a slot in encodedChunks,
 * decodes that entry once with a rolling two-byte XOR key, and stores the result in decodedCache
 * so later calls for the same slot return it directly. Both arrays are shared static state, and
 * decodedCache must be at least as long as encodedChunks.
 */
package com.jetbrains.codeWithMe.certpath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertPathValidator {
  /**
   * A compile-time constant, so classes that reference it embed its value when they are compiled
   * rather than reading it at run time.
   */
  public static final String version = "";

  /**
   * The result length is the sum of all chunk lengths plus the UTF-8 byte length of the decoded
   * string, with chunk bytes first in the collection's iteration order.
   */
  private static byte[] concatBytes(Collection<byte[]> chunks) {
    // Only the low 32 bits reach decodeString, through the (int) cast below, where it acts as the
    // seed.
    long salt = 69857632007394L;
    try {
      var baos = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        baos.write(chunk);
      }
      // The decoded text is appended after every chunk, so it always forms the tail of the
      // returned array.
      byte[] encodedKey = decodeString(-11009880 + -(char) -18570, -11009880 + -(char) -29667, (int) salt).getBytes(StandardCharsets.UTF_8);
      baos.write(encodedKey);
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged and has no other effect.
   */
  private static Exception passThrough(Exception e) {
    return e;
  }

  private static final String encodedKeyX = "";

  /**
   * Each entry must be non-empty, because decoding reads its first char to pick the key;
   * decodedCache is indexed by the same slot numbers.
   */
  private static final String[] encodedChunks = {};
  private static final String[] decodedCache = {};
  /**
   * Results are memoised per slot, and decoding is deterministic, so a slot decoded twice stores
   * equal, interned strings.
   */
  private static String decodeString(int index, int xorMask, int seed) {
      // Masking keeps idx in 0..65535. A slot past the end of the table yields an empty string.
      int idx = (index ^ seed ^ 0x7DC1) & 0xFFFF;
      // An out-of-range slot returns before decodedCache is read, so the cache is never indexed
      // past the table.
      if (idx >= encodedChunks.length) return "";
      // Only the first request for a slot pays for decoding; later requests skip straight to the
      // return.
      if (decodedCache[idx] == null) {

          // toCharArray gives a fresh copy, so decoding in place leaves the stored entry
          // untouched.
          char[] chars = encodedChunks[idx].toCharArray();

          // The low 8 bits of the first char select the base key; the first char is itself XORed
          // later in the loop.
          int key = switch (chars[0] & 0xFF) {
              case 0 -> 30;
              case 1 -> 235;
              case 2 -> 141;
              case 3 -> 74;
              case 4 -> 100;
              case 5 -> 69;
              case 6 -> 31;
              case 7 -> 142;
              case 8 -> 225;
              case 9 -> 248;
              case 10 -> 151;
              case 11 -> 123;
              case 12 -> 36;
              case 13 -> 144;
              case 14 -> 170;
              case 15 -> 205;
              case 16 -> 149;
              case 17 -> 197;
              case 18 -> 112;
              case 19 -> 59;
              case 20 -> 154;
              case 21 -> 138;
              case 22 -> 252;
              case 23 -> 82;
              case 24 -> 250;
              case 25 -> 11;
              case 26 -> 115;
              case 27 -> 60;
              case 28 -> 132;
              case 29 -> 203;
              case 30 -> 242;
              case 31 -> 207;
              case 32 -> 249;
              case 33 -> 53;
              case 34 -> 78;
              case 35 -> 81;
              case 36 -> 219;
              case 37 -> 107;
              case 38 -> 12;
              case 39 -> 33;
              case 40 -> 67;
              case 41 -> 175;
              case 42 -> 204;
              case 43 -> 181;
              case 44 -> 16;
              case 45 -> 4;
              case 46 -> 97;
              case 47 -> 152;
              case 48 -> 25;
              case 49 -> 193;
              case 50 -> 131;
              case 51 -> 45;
              case 52 -> 218;
              case 53 -> 56;
              case 54 -> 182;
              case 55 -> 21;
              case 56 -> 88;
              case 57 -> 210;
              case 58 -> 223;
              case 59 -> 215;
              case 60 -> 46;
              case 61 -> 220;
              case 62 -> 192;
              case 63 -> 148;
              case 64 -> 195;
              case 65 -> 208;
              case 66 -> 200;
              case 67 -> 28;
              case 68 -> 161;
              case 69 -> 227;
              case 70 -> 253;
              case 71 -> 194;
              case 72 -> 51;
              case 73 -> 183;
              case 74 -> 187;
              case 75 -> 76;
              case 76 -> 114;
              case 77 -> 135;
              case 78 -> 119;
              case 79 -> 117;
              case 80 -> 165;
              case 81 -> 62;
              case 82 -> 214;
              case 83 -> 38;
              case 84 -> 65;
              case 85 -> 188;
              case 86 -> 155;
              case 87 -> 121;
              case 88 -> 26;
              case 89 -> 167;
              case 90 -> 22;
              case 91 -> 246;
              case 92 -> 222;
              case 93 -> 40;
              case 94 -> 6;
              case 95 -> 92;
              case 96 -> 147;
              case 97 -> 89;
              case 98 -> 236;
              case 99 -> 136;
              case 100 -> 189;
              case 101 -> 172;
              case 102 -> 48;
              case 103 -> 164;
              case 104 -> 0;
              case 105 -> 245;
              case 106 -> 8;
              case 107 -> 23;
              case 108 -> 44;
              case 109 -> 159;
              case 110 -> 108;
              case 111 -> 24;
              case 112 -> 84;
              case 113 -> 176;
              case 114 -> 10;
              case 115 -> 79;
              case 116 -> 68;
              case 117 -> 127;
              case 118 -> 178;
              case 119 -> 216;
              case 120 -> 209;
              case 121 -> 239;
              case 122 -> 2;
              case 123 -> 224;
              case 124 -> 241;
              case 125 -> 128;
              case 126 -> 85;
              case 127 -> 211;
              case 128 -> 32;
              case 129 -> 145;
              case 130 -> 50;
              case 131 -> 80;
              case 132 -> 255;
              case 133 -> 130;
              case 134 -> 5;
              case 135 -> 233;
              case 136 -> 3;
              case 137 -> 95;
              case 138 -> 15;
              case 139 -> 230;
              case 140 -> 106;
              case 141 -> 169;
              case 142 -> 90;
              case 143 -> 237;
              case 144 -> 118;
              case 145 -> 55;
              case 146 -> 129;
              case 147 -> 104;
              case 148 -> 234;
              case 149 -> 71;
              case 150 -> 190;
              case 151 -> 228;
              case 152 -> 125;
              case 153 -> 87;
              case 154 -> 158;
              case 155 -> 17;
              case 156 -> 64;
              case 157 -> 83;
              case 158 -> 39;
              case 159 -> 34;
              case 160 -> 1;
              case 161 -> 238;
              case 162 -> 113;
              case 163 -> 139;
              case 164 -> 13;
              case 165 -> 180;
              case 166 -> 213;
              case 167 -> 110;
              case 168 -> 93;
              case 169 -> 232;
              case 170 -> 177;
              case 171 -> 63;
              case 172 -> 143;
              case 173 -> 42;
              case 174 -> 137;
              case 175 -> 58;
              case 176 -> 77;
              case 177 -> 91;
              case 178 -> 103;
              case 179 -> 212;
              case 180 -> 206;
              case 181 -> 231;
              case 182 -> 254;
              case 183 -> 160;
              case 184 -> 41;
              case 185 -> 72;
              case 186 -> 243;
              case 187 -> 102;
              case 188 -> 251;
              case 189 -> 7;
              case 190 -> 162;
              case 191 -> 18;
              case 192 -> 196;
              case 193 -> 217;
              case 194 -> 150;
              case 195 -> 9;
              case 196 -> 166;
              case 197 -> 202;
              case 198 -> 199;
              case 199 -> 120;
              case 200 -> 98;
              case 201 -> 94;
              case 202 -> 29;
              case 203 -> 163;
              case 204 -> 101;
              case 205 -> 157;
              case 206 -> 226;
              case 207 -> 49;
              case 208 -> 19;
              case 209 -> 184;
              case 210 -> 105;
              case 211 -> 37;
              case 212 -> 240;
              case 213 -> 122;
              case 214 -> 191;
              case 215 -> 229;
              case 216 -> 153;
              case 217 -> 185;
              case 218 -> 43;
              case 219 -> 70;
              case 220 -> 20;
              case 221 -> 66;
              case 222 -> 52;
              case 223 -> 27;
              case 224 -> 140;
              case 225 -> 75;
              case 226 -> 244;
              case 227 -> 168;
              case 228 -> 171;
              case 229 -> 198;
              case 230 -> 247;
              case 231 -> 126;
              case 232 -> 99;
              case 233 -> 124;
              case 234 -> 173;
              case 235 -> 179;
              case 236 -> 96;
              case 237 -> 54;
              case 238 -> 174;
              case 239 -> 86;
              case 240 -> 116;
              case 241 -> 61;
              case 242 -> 134;
              case 243 -> 221;
              case 244 -> 156;
              case 245 -> 111;
              case 246 -> 201;
              case 247 -> 133;
              case 248 -> 47;
              case 249 -> 146;
              case 250 -> 57;
              case 251 -> 14;
              case 252 -> 73;
              case 253 -> 109;
              case 254 -> 186;
              // Reached only when the low byte is 255, the one value with no explicit case.
              default -> 35;
          };
          // Bits 0 to 7 of this value seed the even-position key and bits 8 to 15 the odd-position
          // key.
          int mixed = xorMask ^ seed;
          // Subtraction wraps into 0..255; for example, a low byte of 10 with key 30 gives -20,
          // which becomes 236.
          int keyLow = (mixed & 0xFF) - key;
          if (keyLow < 0) {
              keyLow += 256;
          }
          int keyHigh = ((mixed & 0xFFFF) >>> 8) - key;
          if (keyHigh < 0) {
              keyHigh += 256;
          }
          // Every char, including the first, is XORed with one of two independent running keys
          // that alternate by position.
          for (int i = 0; i < chars.length; i++) {
              if (i % 2 == 0) { // even positions use the low key byte

                  char charKey = (char)keyLow;
                  chars[i] = (char)(chars[i] ^ charKey);
                  // The key is rotated right by 3 within 8 bits and mixed with the just-decoded
                  // char, so each step depends on earlier output and chars must be decoded in
                  // order; for example, keyLow 1 rotates to 32, and XOR with 'A' (65) gives 97.
                  keyLow = (((keyLow >>> 3) | (keyLow << 5)) ^ chars[i]) & 0xFF;
              }
              else { // odd positions use the high key byte

                  char charKey = (char)keyHigh;
                  chars[i] = (char)(chars[i] ^ charKey);
                  // Same rotate-and-mix step as the even branch, kept separate so each key only
                  // advances on its own positions.
                  keyHigh = (((keyHigh >>> 3) | (keyHigh << 5)) ^ chars[i]) & 0xFF;
              }
          }
          // Interning makes repeated decodes of equal text share one String instance.
          decodedCache[idx] = new String(chars).intern();
      }

      return decodedCache[idx];
  }

  /**
   * Lets a checked Throwable escape a method that does not declare it; the RuntimeException return
   * type lets callers write throw rethrow$(e), and the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable cause) throws T {
    // T is erased at run time, so the cast performs no check and cause is thrown exactly as
    // passed, without wrapping; a null cause makes throw raise NullPointerException.
    throw (T)cause;
  }
}

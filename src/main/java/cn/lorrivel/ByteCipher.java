/*
 * Encrypts bytes into a framed record and decrypts such records in place with a 16-int key: the
 * first 8 ints seed a rolling key state and the last 8 are its per-round steps. A record holds 3
 * marker bytes, a mode flag, 4 random bytes, the XORed bytes and 2 check bytes built from the XOR
 * of all plain bytes. Both methods must advance the key state identically.
 */
package cn.lorrivel;

import java.security.SecureRandom;

public class ByteCipher {

    public static final byte[] encrypt(int modeFlag, byte[] src, int[] privateKey) {
        int[] keyState = new int[8];
        // privateKey must hold at least 16 ints, or arraycopy throws.
        System.arraycopy(privateKey, 0, keyState, 0, 8);
        int[] keyStep = new int[8];
        System.arraycopy(privateKey, 8, keyStep, 0, 8);
        byte[] srand = new byte[8];
        int ri = new SecureRandom().nextInt();
        srand[0] = (byte) (ri >> 24 & 0xFF);
        srand[1] = (byte) (ri >> 16 & 0xFF);
        srand[2] = (byte) (ri >> 8 & 0xFF);
        srand[3] = (byte) (ri & 0xFF);
        // The last four bytes are derived from the first four, so only four are stored and decrypt
        // can rebuild the rest.
        srand[4] = (byte) ((srand[0] + 87) % 256);
        srand[5] = (byte) ((srand[1] + 29) % 256);
        srand[6] = (byte) ((srand[2] + 171) % 256);
        srand[7] = (byte) ((srand[3] + 148) % 256);
        int length = src.length;
        int checksum = 0;
        // The output is 10 bytes longer than the input, e.g. 3 input bytes give 13, with
        // ciphertext at 8..10 and check bytes at 11 and 12.
        byte[] newArr = new byte[length + 10];
        newArr[0] = (byte) 109;
        newArr[1] = (byte) 57;
        newArr[2] = (byte) 48;
        newArr[3] = (byte) modeFlag;
        newArr[4] = srand[0];
        newArr[5] = srand[1];
        newArr[6] = srand[2];
        newArr[7] = srand[3];
        int pos = 0;
        while (pos < length) {
            int slot = pos % 8;
            // All 8 key-state entries advance once per 8 input bytes, so a 9-byte input advances
            // them at positions 0 and 8.
            if (slot == 0) {
                keyState[0] = (keyState[0] + keyStep[0] + srand[0]) % 256;
                keyState[1] = (keyState[1] + keyStep[1] + srand[1]) % 256;
                keyState[2] = (keyState[2] + keyStep[2] + srand[2]) % 256;
                keyState[3] = (keyState[3] + keyStep[3] + srand[3]) % 256;
                keyState[4] = (keyState[4] + keyStep[4] + srand[4]) % 256;
                keyState[5] = (keyState[5] + keyStep[5] + srand[5]) % 256;
                keyState[6] = (keyState[6] + keyStep[6] + srand[6]) % 256;
                keyState[7] = (keyState[7] + keyStep[7] + srand[7]) % 256;
            }
            int plain = src[pos] & 0xFF;
            newArr[pos + 8] = (byte) ((keyState[slot] ^ plain) & 0xFF);
            checksum ^= plain;
            pos++;
        }
        // For empty input the loop never runs, so the check bytes are just the low bytes of the
        // unadvanced keyState[0] and keyState[1].
        newArr[length + 8] = (byte) ((keyState[0] ^ checksum) & 0xFF);
        newArr[length + 8 + 1] = (byte) ((checksum ^ keyState[1]) & 0xFF);
        return newArr;
    }

    public static final int decrypt(byte[] target, int[] privateKey) {
        byte[] data = target;
        // The method returns -1 for null, -2 for a record that is too short or lacks the markers,
        // -3 for mismatched check bytes and 0 on success; the mode byte is not read.
        if (data == null) {
            return -1;
        }
        int length = data.length;
        if (length < 10 || data[0] != 109 || data[1] != 57 || data[2] != 48) {
            return -2;
        }
        int[] keyState = new int[8];
        System.arraycopy(privateKey, 0, keyState, 0, 8);
        int[] keyStep = new int[8];
        System.arraycopy(privateKey, 8, keyStep, 0, 8);
        byte[] sRand = new byte[8];
        sRand[0] = data[4];
        sRand[1] = data[5];
        sRand[2] = data[6];
        sRand[3] = data[7];
        sRand[4] = (byte) ((sRand[0] + 87) % 256);
        sRand[5] = (byte) ((sRand[1] + 29) % 256);
        sRand[6] = (byte) ((sRand[2] + 171) % 256);
        sRand[7] = (byte) ((sRand[3] + 148) % 256);
        int checksum = 0;
        for (int i = 8; i < length - 2; i++) {
            // Because the ciphertext starts at index 8, i % 8 equals encrypt's pos % 8, so slots
            // and advances line up.
            int slot = i % 8;
            if (slot == 0) {
                keyState[0] = (keyState[0] + keyStep[0] + sRand[0]) % 256;
                keyState[1] = (keyState[1] + keyStep[1] + sRand[1]) % 256;
                keyState[2] = (keyState[2] + keyStep[2] + sRand[2]) % 256;
                keyState[3] = (keyState[3] + keyStep[3] + sRand[3]) % 256;
                keyState[4] = (keyState[4] + keyStep[4] + sRand[4]) % 256;
                keyState[5] = (keyState[5] + keyStep[5] + sRand[5]) % 256;
                keyState[6] = (keyState[6] + keyStep[6] + sRand[6]) % 256;
                keyState[7] = (keyState[7] + keyStep[7] + sRand[7]) % 256;
            }
            int value = data[i] ^ keyState[i % 8];
            // The plain bytes overwrite target even when -3 is returned later.
            data[i] = (byte) (value & 0xFF);
            checksum ^= value;
        }
        int index = length - 2;
        if (data[index] == ((byte) ((keyState[0] ^ checksum) & 0xFF)) && data[index + 1] == ((byte) ((checksum ^ keyState[1]) & 0xFF))) {
            return 0;
        }
        return -3;
    }
}

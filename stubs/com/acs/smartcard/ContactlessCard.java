// Stand-in for the device: a MIFARE Classic 1K contactless card that the host's part (the example, the tests) puts
// into the ACS reader attached as a given USB device. It answers the reader's contactless commands.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ContactlessCard {
    private static final Map<String, ContactlessCard> inserted = new HashMap<>();

    /** The ATR of a MIFARE Classic 1K, as PC/SC part 3 builds it. */
    private static final byte[] ATR = toBytes(0x3B, 0x8F, 0x80, 0x01, 0x80, 0x4F, 0x0C, 0xA0, 0x00, 0x00,
            0x03, 0x06, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x6A);

    /** 64 blocks of 16 bytes; block 4n+3 is the trailer of sector n, with key A in bytes 0 to 5. */
    private final byte[][] blocks = new byte[64][16];
    private final byte[][] keys = new byte[2][];
    private int authenticatedSector = -1;

    /** A blank card: every sector trailer holds the factory keys, FF FF FF FF FF FF. */
    public ContactlessCard() {
        for (int sector = 0; sector < 16; sector++) {
            // The whole trailer becomes FF, access bytes 6 to 9 included, where a factory MIFARE
            // Classic card holds FF 07 80 69 there.
            Arrays.fill(blocks[sector * 4 + 3], (byte) 0xFF);
        }
    }

    /** What the issuer's writer does: puts the data at the start of the block. */
    public void write(int block, byte[] data) {
        System.arraycopy(data, 0, blocks[block], 0, data.length);
    }

    public static void insert(UsbDevice reader, ContactlessCard card) {
        inserted.put(reader.getDeviceName(), card);
        tellReaders(reader);
    }

    static ContactlessCard in(UsbDevice reader) {
        return inserted.get(reader.getDeviceName());
    }

    private static void tellReaders(UsbDevice reader) {
        for (Reader open : new ArrayList<>(Reader.openReaders)) {
            if (reader.equals(open.getDevice())) {
                open.cardMoved();
            }
        }
    }

    byte[] getAtr() {
        return ATR.clone();
    }

    /** Answers a command: Load Authentication Keys, Authenticate, Read Binary; anything else 6A 81. */
    byte[] transmit(byte[] command) {
        int[] c = new int[command.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = command[i] & 0xFF;
        }
        if (c.length == 11 && starts(c, 0xFF, 0x82, 0x00) && c[3] < keys.length && c[4] == 6) {
            keys[c[3]] = Arrays.copyOfRange(command, 5, 11);
            return toBytes(0x90, 0x00);
        }
        if (c.length == 10 && starts(c, 0xFF, 0x86, 0x00, 0x00, 0x05, 0x01, 0x00) && c[7] < 64
                && (c[8] == 0x60 || c[8] == 0x61) && c[9] < keys.length) {
            int from = c[8] == 0x60 ? 0 : 10;
            byte[] trailer = blocks[c[7] / 4 * 4 + 3];
            boolean match = keys[c[9]] != null && Arrays.equals(keys[c[9]], 0, 6, trailer, from, from + 6);
            authenticatedSector = match ? c[7] / 4 : -1;
            return match ? toBytes(0x90, 0x00) : toBytes(0x63, 0x00);
        }
        if (c.length == 5 && starts(c, 0xFF, 0xB0, 0x00) && c[3] < 64 && c[4] <= 16) {
            if (authenticatedSector != c[3] / 4) {
                return toBytes(0x69, 0x82);
            }
            // A read of a trailer gives key A as written, where a real MIFARE Classic card always
            // reads key A as zeros; access bits are never checked either.
            byte[] response = Arrays.copyOf(blocks[c[3]], c[4] + 2);
            response[c[4]] = (byte) 0x90;
            response[c[4] + 1] = 0x00;
            return response;
        }
        return toBytes(0x6A, 0x81);
    }

    private static boolean starts(int[] command, int... head) {
        return Arrays.equals(command, 0, head.length, head, 0, head.length);
    }

    private static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}

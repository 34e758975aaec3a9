// Replacement of the ACS smart-card library's Reader (no registry serves it), written from its callers: it opens
// the ACS reader attached as a USB device through the UsbManager and hands commands to the card in its one slot,
// a ContactlessCard (the device's stand-in). Misuse, such as a command to a reader that is not open, throws.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final int ACS_VENDOR_ID = 0x072F;

    /** The readers that are open, told by ContactlessCard when a card goes in. */
    static final List<Reader> openReaders = new ArrayList<>();

    private final UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private int state = CARD_UNKNOWN;
    private OnStateChangeListener listener;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == ACS_VENDOR_ID;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("Not an ACS reader: " + device.getDeviceName());
        }
        close();
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IllegalArgumentException("Cannot open " + device.getDeviceName());
        }
        this.device = device;
        openReaders.add(this);
        cardMoved();
    }

    public void close() {
        if (device != null) {
            openReaders.remove(this);
            connection.close();
            connection = null;
            device = null;
            state = CARD_UNKNOWN;
        }
    }

    /** The device of the open reader, null when it is closed. */
    public UsbDevice getDevice() {
        return device;
    }

    public int getNumSlots() {
        checkOpen();
        return 1;
    }

    public String getReaderName() {
        checkOpen();
        return device.getProductName();
    }

    /** Powers the card in the slot and answers its ATR, or null when no card is in the slot. */
    public byte[] power(int slot, int action) {
        // The action is ignored in this stub, so a warm reset acts like a first power-up, where
        // the ACS library's Reader resets the card as the action asks.
        ContactlessCard card = card(slot);
        if (card == null) {
            return null;
        }
        setState(CARD_POWERED);
        return card.getAtr();
    }

    /** Answers the protocol chosen among the preferred ones: a contactless card speaks T=1. */
    public int setProtocol(int slot, int preferredProtocols) {
        poweredCard(slot);
        if ((preferredProtocols & PROTOCOL_T1) == 0) {
            throw new IllegalArgumentException("The card does not speak the protocols " + preferredProtocols);
        }
        return PROTOCOL_T1;
    }

    /** Hands the command to the card, copies its response (data, then SW1 SW2) and answers the response's length. */
    public int transmit(int slot, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) {
        byte[] response = poweredCard(slot).transmit(Arrays.copyOf(sendBuffer, sendBufferLength));
        if (response.length > recvBufferLength) {
            throw new IllegalArgumentException("The receive buffer is too small");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    /** Called when the reader opens and when a card goes in. */
    void cardMoved() {
        setState(ContactlessCard.in(device) == null ? CARD_ABSENT : CARD_PRESENT);
    }

    private void setState(int newState) {
        int previousState = state;
        state = newState;
        if (listener != null && previousState != newState) {
            listener.onStateChange(0, previousState, newState);
        }
    }

    private void checkOpen() {
        if (device == null) {
            throw new IllegalStateException("The reader is not open");
        }
    }

    private ContactlessCard card(int slot) {
        checkOpen();
        if (slot != 0) {
            throw new IllegalArgumentException("No slot " + slot);
        }
        return ContactlessCard.in(device);
    }

    private ContactlessCard poweredCard(int slot) {
        ContactlessCard card = card(slot);
        if (card == null || state != CARD_POWERED) {
            throw new IllegalStateException("No powered card in slot " + slot);
        }
        return card;
    }
}

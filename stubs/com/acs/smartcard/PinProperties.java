// Part of the replacement of the ACS smart-card library (no registry serves it): what PinVerify and PinModify both
// hold, the fields of a PC/SC PIN verification or modification data structure, as set.
package com.acs.smartcard;

import java.util.Arrays;

abstract class PinProperties {
    int timeOut;
    int timeOut2;
    int formatString;
    int pinBlockString;
    int pinLengthFormat;
    int pinMaxExtraDigit;
    int entryValidationCondition;
    int numberMessage;
    int langId;
    final int[] teoPrologue = new int[3];
    byte[] data = new byte[0];

    public void setTimeOut(int timeOut) { this.timeOut = timeOut; }

    public void setTimeOut2(int timeOut2) { this.timeOut2 = timeOut2; }

    public void setFormatString(int formatString) { this.formatString = formatString; }

    public void setPinBlockString(int pinBlockString) { this.pinBlockString = pinBlockString; }

    public void setPinLengthFormat(int pinLengthFormat) { this.pinLengthFormat = pinLengthFormat; }

    public void setPinMaxExtraDigit(int pinMaxExtraDigit) { this.pinMaxExtraDigit = pinMaxExtraDigit; }

    public void setEntryValidationCondition(int condition) { this.entryValidationCondition = condition; }

    public void setNumberMessage(int numberMessage) { this.numberMessage = numberMessage; }

    public void setLangId(int langId) { this.langId = langId; }

    public void setTeoPrologue(int index, int value) { teoPrologue[index] = value; }

    /** The APDU to send, dataLength bytes of data (zero-padded). */
    public void setData(byte[] data, int dataLength) { this.data = Arrays.copyOf(data, dataLength); }
}

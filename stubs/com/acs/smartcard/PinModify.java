// Replacement of the ACS smart-card library's PinModify (no registry serves it): a PIN modification data structure.
package com.acs.smartcard;

public class PinModify extends PinProperties {
    int insertionOffsetOld;
    int insertionOffsetNew;
    int confirmPin;
    final int[] msgIndex = new int[3];

    public void setInsertionOffsetOld(int offset) { this.insertionOffsetOld = offset; }

    public void setInsertionOffsetNew(int offset) { this.insertionOffsetNew = offset; }

    public void setConfirmPin(int confirmPin) { this.confirmPin = confirmPin; }

    public void setMsgIndex1(int msgIndex) { this.msgIndex[0] = msgIndex; }

    public void setMsgIndex2(int msgIndex) { this.msgIndex[1] = msgIndex; }

    public void setMsgIndex3(int msgIndex) { this.msgIndex[2] = msgIndex; }
}

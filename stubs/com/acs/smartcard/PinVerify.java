// Replacement of the ACS smart-card library's PinVerify (no registry serves it): a PIN verification data structure.
package com.acs.smartcard;

public class PinVerify extends PinProperties {
    int msgIndex;

    public void setMsgIndex(int msgIndex) { this.msgIndex = msgIndex; }
}

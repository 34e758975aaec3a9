// Replacement of the ACS smart-card library's ReadKeyOption (no registry serves it): how a reader with a keypad reads
// a key, as set.
package com.acs.smartcard;

public class ReadKeyOption {
    int timeOut;
    int pinMaxExtraDigit;
    int keyReturnCondition;
    int echoLcdStartPosition;
    int echoLcdMode;

    public void setTimeOut(int timeOut) { this.timeOut = timeOut; }

    public void setPinMaxExtraDigit(int pinMaxExtraDigit) { this.pinMaxExtraDigit = pinMaxExtraDigit; }

    public void setKeyReturnCondition(int condition) { this.keyReturnCondition = condition; }

    public void setEchoLcdStartPosition(int position) { this.echoLcdStartPosition = position; }

    public void setEchoLcdMode(int echoLcdMode) { this.echoLcdMode = echoLcdMode; }
}

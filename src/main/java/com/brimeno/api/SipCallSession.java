package com.brimeno.api;

/** State of one SIP call. */
public class SipCallSession {

    public static final int NULL = 0;
    public static final int CALLING = 1;
    public static final int INCOMING = 2;
    public static final int EARLY = 3;
    public static final int CONNECTING = 4;
    public static final int CONFIRMED = 5;
    public static final int DISCONNECTED = 6;

    private int callState = NULL;

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }
}

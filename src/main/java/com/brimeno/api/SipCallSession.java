package com.brimeno.api;

/**
 * State of one SIP call: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected
 * (CallsUtils.getStringCallState names them).
 */
public class SipCallSession {

    private int callState;

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }
}

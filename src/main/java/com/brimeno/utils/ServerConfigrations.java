package com.brimeno.utils;

/**
 * Server addresses and the token cipher parameters.
 * The system property "hiapp.server" points every server address at one host (the start and the tests set it
 * to this machine); without it each address is the one the app was built for.
 */
public final class ServerConfigrations {

    private static final String SERVER_SETTING = System.getProperty("hiapp.server");

    /** Authentication, file, SOAP and XMPP server. */
    public static final String MAIN_SERVER = SERVER_SETTING != null ? SERVER_SETTING : "203.0.113.10";
    /** Payment gateway. */
    public static final String PAYMENT_SERVER = SERVER_SETTING != null ? SERVER_SETTING : "203.0.113.140";
    /** Scratch-card credit server. */
    public static final String CREDIT_SERVER = SERVER_SETTING != null ? SERVER_SETTING : "203.0.113.143";

    /** AES key and IV of the token that verifyCode returns (AES/CBC/PKCS7Padding, Base64). */
    public static final byte[] DEFAULT_KEY = "hiapp-token-key!".getBytes();
    public static final byte[] INIT_PARM = "hiapp-token-iv-!".getBytes();

    private ServerConfigrations() {
    }
}

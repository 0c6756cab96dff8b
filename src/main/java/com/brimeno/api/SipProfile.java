package com.brimeno.api;

/** A SIP account, as the account wizards fill it in. */
public class SipProfile {

    public static final long INVALID_ID = -1;

    public long id = INVALID_ID;
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String realm;
    public String scheme;
    public String username;
    /** The password when datatype is 0 (plain text). */
    public String data;
    public int datatype;
    public int transport;
    public int rtp_port = -1;
    public int use_srtp = -1;
    public String[] proxies;
}

package info.briletia.otr.app.im.engine;

/** An IM address (user@host/resource). */
public abstract class Address {

    /** @return the user part of an address ("user@host/res" gives "user"); a string without '@' is returned as is. */
    public static String getBareUserName(String address) {
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }
}

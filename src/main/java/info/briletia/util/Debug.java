package info.briletia.util;

/** Global debug switch: OTR debug logging runs only when it is on. */
public class Debug {
    public static boolean DEBUG_ENABLED = false;
}

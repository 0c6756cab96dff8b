/*
 * Stand-in for org.ksoap2.HeaderProperty of the ksoap2-android library, which no package registry serves here.
 * brimeNoSoapService only names it as the element type of an HTTP header list; this keeps the key/value pair.
 */
package org.ksoap2;

public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Holds one nested enum that names SOAP protocol versions, including Default.
 */
package com.brimeno.soap;

/** Web-service enumerations. */
public class WS_Enums {
    public enum SoapProtocolVersion {
        Default, Soap11, Soap12
    }
}

/*
 * Stand-in for org.ksoap2.HeaderProperty of the ksoap2-android library, which no package registry serves here.
 * brimeNoSoapService only names it as the element type of an HTTP header list and never makes one, so it has
 * no members.
 */
package org.ksoap2;

public class HeaderProperty {
}

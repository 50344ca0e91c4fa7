// Stand-in for ksoap2's org.ksoap2.serialization.AttributeContainer: common base of parsed SOAP values and generated types.
package org.ksoap2.serialization;

/**
 * No attributes are kept here, unlike ksoap2's class, which stores and lists them.
 */
public class AttributeContainer {

    public AttributeContainer() {
    }
}

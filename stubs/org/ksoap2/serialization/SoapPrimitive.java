// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive: a text-only element of an answer; toString() is its text.
// NullSkip and NullNilElement are the markers the generated code puts in place of a value: omit the element / write xsi:nil.
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {

    public static final Object NullSkip = new Object();
    public static final Object NullNilElement = new Object();

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}

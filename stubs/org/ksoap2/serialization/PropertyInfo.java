// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo: name, namespace, type and value of one element.
package org.ksoap2.serialization;

import java.util.Vector;

/**
 * ksoap2's PropertyInfo also has flags, elementType and more constants.
 */
public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;
    public static final Class VECTOR_CLASS = Vector.class;

    public String name;
    public String namespace;
    public Object type;
    private Object value;

    public PropertyInfo() {
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

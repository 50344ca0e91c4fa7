// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: an element with child elements, kept in order as
// PropertyInfo entries (a request being built, or a complex element of an answer).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject extends AttributeContainer {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? PropertyInfo.STRING_CLASS : value.getClass();
        info.setValue(value);
        return addProperty(info);
    }

    public boolean hasProperty(String name) {
        return indexOf(name) >= 0;
    }

    /**
     * A name with no matching property gives null here, while ksoap2 throws a RuntimeException for
     * an unknown property name.
     */
    public Object getProperty(String name) {
        int index = indexOf(name);
        return index < 0 ? null : properties.get(index).getValue();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    private int indexOf(String name) {
        for (int i = 0; i < properties.size(); i++) {
            if (name.equals(properties.get(i).name)) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Holds one reading, its text value plus six optional descriptors typed from Enums, and converts
 * them to and from ksoap2 SoapObject form. loadFromSoap hands each child property to loadProperty,
 * which matches on the element name and converts text through each enum's fromString. On output
 * the layout is fixed at seven indexes: value first, then context, format, measurand, phase,
 * location and unit. getPropertyInfo declares every one as a string because getProperty writes the
 * enums through toString. getPropertyCount, getPropertyInfo and getProperty must keep the same
 * order.
 */
package com.obdafen.soap.android;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SampledValue extends AttributeContainer implements KvmSerializable {

    /**
     * The object last passed to loadFromSoap, returned by getOriginalXmlSource; it is transient,
     * so Java serialization leaves it out.
     */
    private transient Object __source;

    /**
     * Kept as raw text with no numeric parsing; it is taken directly from the element's text.
     */
    public String value;
    /**
     * Each descriptor stays null until it is loaded or assigned; null descriptors are left out on
     * output through NullSkip.
     */
    public Enums.ReadingContext context;
    public Enums.ValueFormat format;
    public Enums.Measurand measurand;
    public Enums.Phase phase;
    public Enums.Location location;
    public Enums.UnitOfMeasure unit;

    public SampledValue() {
    }

    @SuppressWarnings("unchecked")
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelop) {
        if (soapObject == null) {
            return;
        }
        // Any argument that is not an AttributeContainer fails this cast; an AttributeContainer
        // that is not a SoapObject is stored but sets no fields.
        __source = (AttributeContainer) soapObject;
        AttributeContainer container = (AttributeContainer) soapObject;

        if (container instanceof SoapObject) {
            SoapObject soapObj = (SoapObject) container;

            int length = soapObj.getPropertyCount();

            // Children are read in document order; when a name repeats, the later child overwrites
            // the earlier value.
            for (int i = 0; i < length; i++) {
                PropertyInfo pi = soapObj.getPropertyInfo(i);
                loadProperty(pi, soapObj, envelop);
            }
        }
    }

    /**
     * Returns true for each of the seven known names, even when the value is null and nothing
     * changes; loadFromSoap ignores the result, so other names are skipped.
     */
    protected boolean loadProperty(PropertyInfo pi, SoapObject soapObj, ExtendedSoapSerializationEnvelope envelop) {

        java.lang.Object source = pi.getValue();

        if (pi.name.equals("value")) {
            if (source != null) {
                // This is an exact class test, so only a plain SoapPrimitive is read as text; a
                // String already decoded by the envelope takes the instanceof branch.
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.value = soapPrimitive.toString();
                    }
                } else if (source instanceof String) {
                    this.value = (java.lang.String) source;
                }
            }
            // Matching the name returns true even if the value was neither a SoapPrimitive nor a
            // String, leaving value unchanged.
            return true;
        }
        else if (pi.name.equals("context")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        // Conversion of the text is left to fromString; the same pattern repeats
                        // for every descriptor below.
                        this.context = Enums.ReadingContext.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.ReadingContext) {
                    this.context = (Enums.ReadingContext) source;
                }
            }
            return true;
        }
        else if (pi.name.equals("format")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.format = Enums.ValueFormat.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.ValueFormat) {
                    this.format = (Enums.ValueFormat) source;
                }
            }
            return true;
        }
        else if (pi.name.equals("measurand")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.measurand = Enums.Measurand.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.Measurand) {
                    this.measurand = (Enums.Measurand) source;
                }
            }
            return true;
        }
        else if (pi.name.equals("phase")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.phase = Enums.Phase.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.Phase) {
                    this.phase = (Enums.Phase) source;
                }
            }
            return true;
        }
        else if (pi.name.equals("location")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.location = Enums.Location.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.Location) {
                    this.location = (Enums.Location) source;
                }
            }
            return true;
        }
        else if (pi.name.equals("unit")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.unit = Enums.UnitOfMeasure.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.UnitOfMeasure) {
                    this.unit = (Enums.UnitOfMeasure) source;
                }
            }
            return true;
        }
        return false;
    }

    public Object getOriginalXmlSource() {
        return __source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public java.lang.Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            // Returned as is with no NullSkip marker, so a null value reaches the serializer as
            // null, unlike the descriptors that follow.
            return this.value;
        } else if (propertyIndex == 1) {
            // Example: a null context gives NullSkip; a set context gives its toString text,
            // matching the string type at index 1 in getPropertyInfo.
            return (this.context != null) ? this.context.toString() : SoapPrimitive.NullSkip;
        } else if (propertyIndex == 2) {
            return (this.format != null) ? this.format.toString() : SoapPrimitive.NullSkip;
        } else if (propertyIndex == 3) {
            return (this.measurand != null) ? this.measurand.toString() : SoapPrimitive.NullSkip;
        } else if (propertyIndex == 4) {
            return (this.phase != null) ? this.phase.toString() : SoapPrimitive.NullSkip;
        } else if (propertyIndex == 5) {
            return (this.location != null) ? this.location.toString() : SoapPrimitive.NullSkip;
        } else if (propertyIndex == 6) {
            return (this.unit != null) ? this.unit.toString() : SoapPrimitive.NullSkip;
        }
        // Any index outside 0 to 6 returns null.
        return null;
    }

    @Override
    public int getPropertyCount() {
        // The count is fixed because there are no repeating children; it must equal the number of
        // branches in getProperty and getPropertyInfo.
        return 7;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "value";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "context";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "format";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 3) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "measurand";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 4) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "phase";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 5) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "location";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 6) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "unit";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
    }

    @Override
    public void setProperty(int arg0, java.lang.Object arg1) {
    }
}

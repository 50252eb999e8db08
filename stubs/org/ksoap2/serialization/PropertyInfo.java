// Stand-in for ksoap2's PropertyInfo (ksoap2 is not served by Maven Central): one named property
// of a SoapObject, as SoapObject.getPropertyInfo copies it out. Only the members the app calls.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public String namespace;
    public Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

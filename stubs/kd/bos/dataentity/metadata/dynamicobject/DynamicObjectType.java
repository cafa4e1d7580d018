/*
 * Stand-in for the host platform: the type of a data entity, learned from the values set on it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity type: its number and the properties it has had a value under.
 */
public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Collection<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /**
     * Learns a property the first time a value is set under its name.
     */
    public void addProperty(String propertyName) {
        properties.computeIfAbsent(propertyName, DynamicProperty::new);
    }
}

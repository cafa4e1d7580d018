/*
 * Stand-in for the host platform: a property of an entity type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A named property.
 */
public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

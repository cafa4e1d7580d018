/*
 * Stand-in for the host platform: the fields an operation loads. The stand-in loads whole bills.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Field keys to load.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

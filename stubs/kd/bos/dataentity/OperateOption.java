/*
 * Stand-in for the host platform: the variables handed to an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Operation variables by name.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * This stub has no setter, so this always gives the default value, whereas the platform's
     * OperateOption can have variables set on it.
     */
    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }
}

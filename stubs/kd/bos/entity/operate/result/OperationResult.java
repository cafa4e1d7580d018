/*
 * Stand-in for the host platform: the outcome of an operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Success, and the messages of what failed.
 */
public class OperationResult {

    private final List<String> messages = new ArrayList<>();

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Records a failure.
     */
    public void addErrorMessage(String message) {
        messages.add(message);
    }
}

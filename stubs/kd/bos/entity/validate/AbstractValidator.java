/*
 * Stand-in for the host platform: a validator that an operation runs before its transaction.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Checks the bills of an operation; a bill given an error drops out of it.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private final List<ExtendedDataEntity> failed = new ArrayList<>();
    private OperationResult result;

    public abstract void validate();

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        result.addErrorMessage(message);
        failed.add(dataEntity);
    }

    /**
     * Runs the validator for the host and gives the bills that passed.
     */
    public List<ExtendedDataEntity> validate(String entityKey, List<ExtendedDataEntity> dataEntities,
            OperationResult result) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities.toArray(new ExtendedDataEntity[0]);
        this.result = result;
        validate();
        List<ExtendedDataEntity> passed = new ArrayList<>(Arrays.asList(this.dataEntities));
        passed.removeAll(failed);
        return passed;
    }
}

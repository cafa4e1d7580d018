/*
 * Stand-in for the host platform: a bill as an operation's validators see it.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill in an operation.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}

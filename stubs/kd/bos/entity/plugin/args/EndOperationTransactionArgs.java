/*
 * Stand-in for the host platform: the event at the end of an operation's transaction.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The operation's bills and key.
 */
public class EndOperationTransactionArgs extends AfterOperationArgs {

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}

/*
 * Stand-in for the host platform: runs an operation on stored bills with the plug-ins that the
 * host metadata (metadata.properties) binds to entity.operation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Operations on bills.
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * Loads the bills, then raises the plug-in events in the host's order: prepare fields, add
     * validators, validate (a bill with an error drops out), before the transaction (a cancel
     * fails the operation), the transaction (begin, the operation's own work, end; a cancel or an
     * exception restores the store) and after it.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : InMemoryStore.plugIns(entity + "." + opKey)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugIn.initialize(entity, opKey, option == null ? OperateOption.create() : option, result);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + className, e);
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (bill != null) {
                valid.add(new ExtendedDataEntity(bill));
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            valid = validator.validate(entity, valid, result);
        }
        if (valid.isEmpty()) {
            if (result.isSuccess()) {
                result.addErrorMessage("No bill to " + opKey + ".");
            }
            return result;
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(valid);
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
        if (beforeArgs.isCancel()) {
            result.addErrorMessage(beforeArgs.getCancelMessage());
            return result;
        }
        DynamicObject[] bills = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Map<String, Map<Long, DynamicObject>> before = InMemoryStore.snapshot();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(opKey, bills);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            if (beginArgs.isCancelOperation()) {
                InMemoryStore.restore(before);
                result.addErrorMessage("The operation " + opKey + " was cancelled.");
                return result;
            }
            doOperation(opKey, bills);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(opKey, bills);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
        } catch (RuntimeException e) {
            InMemoryStore.restore(before);
            result.addErrorMessage(String.valueOf(e));
            return result;
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(opKey, bills);
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
        return result;
    }

    /**
     * The operation's own work: the status of submit, unsubmit, audit and unaudit, then the save.
     */
    private static void doOperation(String opKey, DynamicObject[] bills) {
        Date now = TimeServiceHelper.now();
        // Only submit, unsubmit, audit and unaudit change fields here. Any other operation key,
        // such as delete, only saves the bills in this stub, whereas the host runs that
        // operation's own work, so a delete there removes the bills.
        for (DynamicObject bill : bills) {
            if ("submit".equals(opKey)) {
                bill.set("billstatus", "B");
            } else if ("unsubmit".equals(opKey)) {
                bill.set("billstatus", "A");
            } else if ("audit".equals(opKey)) {
                bill.set("billstatus", "C");
                bill.set("auditor", RequestContext.get().getCurrUserId());
                bill.set("auditdate", now);
            } else if ("unaudit".equals(opKey)) {
                bill.set("billstatus", "A");
                bill.set("auditor", null);
                bill.set("auditdate", null);
            }
        }
        SaveServiceHelper.save(bills);
    }
}

/*
 * Runs the validators and handlers registered under "entity.operation" for the current operation.
 * The platform calls onPreparePropertys to add the fields they need, onAddValidators to attach a
 * runner that checks each bill, and beginOperationTransaction to run the handlers on each bill.
 * Each of these looks the plug-ins up again, so validators and handlers are new instances in every
 * step and cannot keep state from one step to the next.
 */
package kd.scm.pds.common.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 执行单据操作（实体.操作）上注册的校验器（ISrcValidator）和扩展插件（IExtPluginHandler）
 */
public class PdsExtPluginOp extends AbstractOperationServicePlugIn {

    /**
     * 当前单据操作上注册的校验器和扩展插件
     */
    private List<Object> getExtPlugins() {
        // For example, entity tnd_quotebill with operation key audit looks up
        // "tnd_quotebill.audit".
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(getEntityKey() + "." + getOperateKey(), null);
    }

    /**
     * 加载校验器和扩展插件需要的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        for (Object plugin : getExtPlugins()) {
            if (plugin instanceof ISrcValidator) {
                args.getFieldKeys().addAll(((ISrcValidator) plugin).getOnPreparePropertys());
            } else if (plugin instanceof IExtPluginHandler) {
                args.getFieldKeys().addAll(((IExtPluginHandler) plugin).getOnPreparePropertys());
            }
        }
    }

    /**
     * 添加执行校验器的校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SrcValidatorRunner(getExtPlugins(), getOperateKey()));
    }

    /**
     * 事务开始时执行扩展插件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        List<Object> plugins = getExtPlugins();
        for (DynamicObject billObj : args.getDataEntities()) {
            for (Object plugin : plugins) {
                // An exception from a handler is not caught here and passes to the caller.
                if (plugin instanceof IExtPluginHandler) {
                    // A fresh context is made per bill and handler, so handlers do not share
                    // paramMap. Only the bill and the operation key are set, and projectId stays
                    // 0.
                    ExtPluginContext context = new ExtPluginContext();
                    context.setBillObj(billObj);
                    context.setOperationKey(args.getOperationKey());
                    ((IExtPluginHandler) plugin).process(context);
                }
            }
        }
    }

    /**
     * 逐张单据依次执行校验器，第一个不通过的校验器的提示作为该单据的错误
     */
    private static class SrcValidatorRunner extends AbstractValidator {

        private final List<Object> plugins;
        private final String operateKey;

        SrcValidatorRunner(List<Object> plugins, String operateKey) {
            this.plugins = plugins;
            this.operateKey = operateKey;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                for (Object plugin : plugins) {
                    if (!(plugin instanceof ISrcValidator)) {
                        continue;
                    }
                    SrcValidatorData data = new SrcValidatorData();
                    data.setBillObj(dataEntity.getDataEntity());
                    data.setOperation(operateKey);
                    data.setBizObject(entityKey);
                    ((ISrcValidator) plugin).validate(data);
                    // Stops at the first failing validator, so a bill carries at most one error
                    // from this runner and later validators are not run for it.
                    if (!data.isSucced()) {
                        addMessage(dataEntity, data.getMessage(), ErrorLevel.Error);
                        break;
                    }
                }
            }
        }
    }
}

/*
 * On the confirm operation, sets the confirmation date on each win notice at transaction end and
 * saves the bills. Any other operation key does nothing.
 */
package kd.scm.tnd.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TndWinnoticeOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // cfmdate is loaded so that endOperationTransaction can write it.
        fieldKeys.add("cfmdate");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // 获取操作的数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取操作标识
        String operationKey = e.getOperationKey();

        switch (operationKey) {
            case "confirm":
                // 判断是否操作成功
                boolean success = this.getOperationResult().isSuccess();
                if (!success) {
                    return;
                }
                for (DynamicObject dynamicObject : dataEntities) {
                    dynamicObject.set("cfmdate", new Date());
                }
                // The bills are saved explicitly here so that the new cfmdate values are stored.
                SaveServiceHelper.save(dataEntities);
                break;
            default:
                break;
        }
    }
}

/*
 * Commits attachments for each bill inside the transaction, in two steps. First, the
 * purlistentry_supfj attachment of each entry row is copied onto the src_purlistf7 record whose id
 * matches the row's srcentryid, and those records are saved. Then the bill is wrapped in a
 * PdsEnrollContext and passed to the PdsDetailBidDocUploadHandler extension plugin, if the factory
 * returns one.
 */
package kd.scm.tnd.opplugin;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 提交附件：将分录附件回写采购清单，并调用附件上传处理插件
 *
 */
public class TndVieAttachmentCommitOp extends AbstractOperationServicePlugIn {

    /**
     * 事务开始时提交分录附件和分类附件
     *
     * @param args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        for (DynamicObject billObj : args.getDataEntities()) {
            // 表体附件拿出来再保存
            commitEntryAttachment(billObj);
            // 调用扩展插件处理
            commitClassAttachment(billObj);
        }
    }

    /**
     * 保存采购清单表体附件
     *
     * @param billObj
     */
    private void commitEntryAttachment(DynamicObject billObj) {
        // 表体附件拿出来再保存
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // An empty or missing entry skips the load and save, leaving the purchase list untouched,
        // and the class attachment step still runs.
        if (null == rows || rows.size() == 0) {
            return;
        }
        // 按来源分录id分组成map，取每组第一行
        Map<Long, DynamicObject> entryMap = rows.stream().collect(
                Collectors.groupingBy(e -> e.getLong("srcentryid"),
                        Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        // The load keys are the distinct srcentryid values. If rows A and B share srcentryid 5,
        // entryMap is {5: A}, so only A's attachment is written to record 5.
        Set<Long> idSet = rows.stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
        QFilter qfilters = new QFilter("id", "in", idSet);
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", "purlistentry_supfj",
                qfilters.toArray());
        for (DynamicObject purlistObj : purlistObjs) {
            DynamicObject attachObj = entryMap.get(purlistObj.getLong("id"));
            purlistObj.set("purlistentry_supfj", attachObj.get("purlistentry_supfj"));
        }
        PdsCommonUtils.saveDynamicObjects(purlistObjs);
    }

    /**
     * 调用扩展插件处理附件
     *
     * @param billObj
     */
    private void commitClassAttachment(DynamicObject billObj) {
        PdsEnrollContext context = new PdsEnrollContext();
        context.setBillObj(billObj);
        IPdsEnrollHandler handler = (IPdsEnrollHandler) ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle("kd.scm.pds.formplugin.edit.PdsDetailBidDocUploadHandler");
        // When no handler is found this step is skipped, and the entry attachments saved above
        // still stand.
        if (null != handler) {
            handler.process(context);
        }
    }

}

/*
 * During enrollment handling, loads the bill's bid-document component and converts each row's
 * temporary attachments to permanent ones, saving the component when every row succeeds. The first
 * row that fails marks the context failed, appends a message and stops. The component is then not
 * saved by this handler.
 */
package kd.scm.pds.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 提交附件时，将单据投标文件组件（src_biddoc_tnd）各行的临时附件转为正式附件
 */
public class PdsDetailBidDocUploadHandler implements IPdsEnrollHandler {

    /**
     * Needed because the handler type is serialised.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Without a bid-document component record the handler does nothing and the context keeps its
     * current state.
     */
    @Override
    public void process(PdsEnrollContext context) {
        // The component is found by the bill's primary key as a string, under the src_biddoc_tnd
        // entity.
        DynamicObject bidDocObj = TemplateUtil.getComponentData(
                String.valueOf(SrmCommonUtil.getPkValue(context.getBillObj())), "src_biddoc_tnd");
        if (null == bidDocObj) {
            return;
        }
        for (DynamicObject row : bidDocObj.getDynamicObjectCollection("entryentity")) {
            // Rows are handled in order, and a false result from the conversion means this row's
            // attachments were not all converted.
            if (!AttachmentUtils.convertTempAttachments(row.getDynamicObjectCollection("bidattach"))) {
                // Failure is recorded on the shared context, so later handlers and the caller can
                // see it.
                context.setSucced(false);
                context.getMessage().append(ResManager.loadKDString("临时附件没有转为正式附件，请重新上传或者联系管理员。",
                        "PdsDetailBidDocUploadHandler_0", "scm-pds-formplugin"));
                // Returning here skips the remaining rows and the save below.
                return;
            }
        }
        // Saving only after every row converted writes the component once.
        PdsCommonUtils.saveDynamicObjects(bidDocObj);
    }
}

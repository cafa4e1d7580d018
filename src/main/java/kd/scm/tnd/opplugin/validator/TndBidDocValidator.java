/*
 * When the bill requires a bid document, checks that each active row of its src_biddoc_tnd
 * component data has at least one attachment. Rows whose entry status is INVALID are skipped. Each
 * row without attachments adds a numbered sentence to a single message, and any such sentence
 * makes the validation fail. Missing component data, or data with no rows, lets the bill pass.
 */
package kd.scm.tnd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 当前登入供应商用户，进行确认报名操作时，标书内容校验
 * 
 * @subject 当前登入供应商用户，进行【确认报名】<br>
 *          操作时，标书内容校验
 */
public class TndBidDocValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject billObj = srcValidatorData.getBillObj();

        if (!billObj.getBoolean("isneedbiddoc")) {
            return;
        }

        long billId = SrmCommonUtil.getPkValue(billObj);

        // The component data is looked up by the bill's primary key, passed as a string.
        DynamicObject supBidDocObj = TemplateUtil.getComponentData(String.valueOf(billId),
                "src_biddoc_tnd");

        if (null == supBidDocObj) {
            return;
        }

        DynamicObjectCollection docRows = supBidDocObj.getDynamicObjectCollection("entryentity");

        if (null == docRows || docRows.size() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        // The counter advances only for rows that are not INVALID. For example, with rows valid,
        // invalid and valid-without-attachment, the message names row 2.
        int i = 1;
        for (DynamicObject docRow : docRows) {
            String entryStatus = docRow.getString("entrystatus");
            
            if (ProjectStatusEnums.INVALID.getValue().equals(entryStatus)) {
                continue;
            }

            DynamicObjectCollection bidattachs = docRow.getDynamicObjectCollection("bidattach");

            if (bidattachs.size() == 0) {
                sb.append(String.format(ResManager.loadKDString(
                        "供应商投标文件第%1$s行，附件未上传。", "TndBidDocValidator_1",
                        "scm-tnd-opplugin"), i));
            }
            i = i + 1;
        }

        // Sentences are appended with no separator. A bill whose active rows all have attachments
        // leaves the context unchanged.
        if (sb.length() > 0) {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(sb.toString());
        }
    }
}

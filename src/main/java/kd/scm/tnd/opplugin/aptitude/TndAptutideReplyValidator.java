/*
 * Checks that the aptitude reply bill may still be replied to or withdrawn. Both checks append any
 * message to one builder, and validation fails when the builder is not empty.
 */
package kd.scm.tnd.opplugin.aptitude;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 招标资审函回复单插件校验类
 */
public class TndAptutideReplyValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("project");
		propertys.add("supplier");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {
		StringBuilder sb = new StringBuilder();
		// Both checks run before the result is decided, so the two messages can be reported
		// together, appended with no separator.
		validAptOpenStatus(validatorData, sb);
		validAptitudeDate(validatorData, sb);
		if (sb.length() > 0) {
			validatorData.setSucced(false);  
			validatorData.setMessage(sb.toString());  
		}
	}
	
	public void validAptOpenStatus(SrcValidatorData validatorData, StringBuilder sb) {
		if (PdsAptitudeUtils.isOpenApt(validatorData.getBillObj().getDynamicObject("project"), "isaptopen")) {
			sb.append(ResManager.loadKDString("本项目已开资审标，请勿再回复或撤销回复。",
					"TndAptutideReplyValidator_0", "scm-tnd-opplugin"));
		}
	}
	
	public void validAptitudeDate(SrcValidatorData validatorData, StringBuilder sb) {
		// 资审截止时间
		Date aptitudedate = validatorData.getBillObj().getDynamicObject("project").getDate("aptitudedate");
		// A project without an aptitude deadline skips the time check.
		if (null == aptitudedate) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Only a deadline strictly earlier than the current server time fails; the formatted
		// deadline is inserted into the message.
		if (aptitudedate.before(TimeServiceHelper.now())) {
			sb.append(String.format(
					ResManager.loadKDString("资审截止时间%1$s已过，请勿再回复或撤销回复。",
					"TndAptutideReplyValidator_1", "scm-tnd-opplugin"),
					sdf.format(aptitudedate)));
		}
	}
}

/*
 * Limits the cost dimension name filter on the contract cost list to cost dimensions visible to
 * organisations where the current user holds the pmbs cost-dimension permission item.
 */
package kd.pmgt.pmco.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoListPlugin;

public class ContractCostListPlugin extends AbstractPmcoListPlugin {

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// startsWith matches the cost dimension name filter key and any longer key that begins
		// with it.
		if (fieldName.startsWith("costdimension.name")) {
			long currUserId = RequestContext.get().getCurrUserId();
			List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
					String.valueOf(currUserId), "pmbs", "pmbs_cost_dimension", "47150e89000000ac");
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("pmbs_cost_dimension", allPermOrgList, true);
			args.getQfilters().add(qFilter);
		}
	}

}

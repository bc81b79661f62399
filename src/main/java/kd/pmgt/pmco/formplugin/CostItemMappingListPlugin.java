/*
 * Intercepts hyperlink clicks in the cost item mapping bill list. A click in the project_name
 * column loads the clicked mapping bill, looks up an audited project approval for that bill's
 * project, and opens the project kanban form for it in a new main tab. Clicks in other columns get
 * only the base class handling.
 */
package kd.pmgt.pmco.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoListPlugin;

public class CostItemMappingListPlugin extends AbstractPmcoListPlugin {

    @Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object mappingId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId();
        String fieldName = args.getFieldName();
        if ("project_name".equals(fieldName)) {
            // The default link action is cancelled before the lookup, so if no audited approval
            // exists the click does nothing at all.
            args.setCancel(true);
            DynamicObject mappingBill = BusinessDataServiceHelper.loadSingle(mappingId, billFormId);
            QFilter qFilter = new QFilter("pro", "=", mappingBill.getDynamicObject("project").getPkValue());
            qFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
            // Only the id field is loaded, because the approval's primary key is the only value
            // passed on, as proAppId in the kanban's custom parameters.
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval","id",new QFilter[]{qFilter});
            if(null!=projectApproval){
                Map<Object, Object> customParams = new HashMap<>();
                customParams.put("proAppId", projectApproval.getPkValue());
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", customParams);
                FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }
}

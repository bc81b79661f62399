/*
 * Narrows the pickers and the row set of a list of pay-application cost-split results to the
 * organizations the current user may use. Before a cost-dimension picker in the filter panel
 * opens, it adds a base-data filter built from the orgs where the user holds a given permission
 * item. Project pickers are limited to one system type. When the list filter is set, each
 * organization chosen in the main org filter is checked against the orgs the user may view this
 * bill in. The first org outside that set shows an error and empties the list.
 */
package kd.pmgt.pmco.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoListPlugin;

/**
 * @Description 付款申请单 费用分摊结果 列表插件
 */
public class PayApplyCostSplitListPlugin extends AbstractPmcoListPlugin {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Runs the base handling first, then appends at most one more filter to the same list.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Prefix match, so any field key beginning with this path is covered, not only an exact
        // name.
        if (fieldName.startsWith("costdimension.name")) {
            long currUserId = RequestContext.get().getCurrUserId();
            // Orgs where the current user holds the given permission item on the cost dimension
            // entity; these decide whose base data the picker may show.
            List<Long> allPermOrgList = ProjectPermissionHelper
                    .getAllPermOrgsByPermItem(
                            "15",
                            String.valueOf(currUserId),
                            "pmbs",
                            "pmbs_cost_dimension",
                            "47150e89000000ac"
                    );
            QFilter qFilter = BaseDataServiceHelper
                    .getBaseDataFilter("pmbs_cost_dimension",
                            allPermOrgList,
                            true);
            args.getQfilters().add(qFilter);
        } else if (fieldName.startsWith("project.id")) {
            // 过滤和系统类型有关的项目
            QFilter qFilter = new QFilter("systemtype", "=", "PMGT");
            args.getQfilters().add(qFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 增加权限过滤
        List<Long> allPermOrgIds = getAllPermOrgIds();
        // 获取默认过滤条件
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // The check runs only when the main org filter is on the org property; otherwise the list
        // keeps its default rows.
        if (mainOrgQFilter != null && "org".equals(mainOrgQFilter.getProperty())) {
            // 获取组织
            Object value = mainOrgQFilter.getValue();
            // An empty permission list skips the check entirely, so no error is shown here.
            if (allPermOrgIds.size() > 0 && value instanceof List) {
                List<Long> selectedIdList = (List<Long>) value;
                for (Long selectedId : selectedIdList) {
                    // 选中组织里面有无权限的组织
                    if (!allPermOrgIds.contains(selectedId)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDStringExt("当前选中组织无“%s”查看权限，请重新选择组织或授权。",
                                "PayApplyCostSplitListPlugin_1", "pmgt-pmco-formplugin", new Object[0]), this.getView().getFormShowParameter().getFormName()));
                        // Filtering on id = 0 empties the list for this selection; break makes the
                        // notice appear once even if several orgs lack permission.
                        e.getQFilters().add(new QFilter("id", "=", 0L));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取当前用户对本列表单据有查看权限的组织list
     */
    private List<Long> getAllPermOrgIds() {
        // This empty default is what the method returns when the permission service gives no
        // result.
        List<Long> permOrgList = new ArrayList<>(16);
        String formId = ((ListView) this.getView()).getBillFormId();
        // The bill form id comes from the list view, so permission is checked against the bill
        // behind this list rather than against the list form itself.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15",
                this.getView().getFormShowParameter().getAppId(), formId, "47150e89000000ac");
        if (result != null) {
            permOrgList = result.getHasPermOrgs();
        }
        return permOrgList;
    }
}

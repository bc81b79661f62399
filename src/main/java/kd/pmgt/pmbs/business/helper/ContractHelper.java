package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;

public class ContractHelper {

    /**
     * Limits a form's contract picker to contracts in force: any stored status but draft and in
     * audit (no filter when there is no such status), plus the given filter when not null. Every
     * form here shares this rule.
     */
    public static void getContractByStatus(String formId, ListShowParameter parameter, QFilter filter) {
        // Statuses are matched by their number, so the enum values must equal the numbers stored
        // in pmct_contractstatus.
        QFilter statusFilter = new QFilter("number", "not in",
                Arrays.asList(ContractStatusEnum.INDRAFT.getValue(), ContractStatusEnum.INAUDIT.getValue()));
        DynamicObject[] statuses = BusinessDataServiceHelper.load("pmct_contractstatus", "id", new QFilter[]{statusFilter});
        // With no other status stored, the picker gets no status filter at all rather than one
        // that matches nothing.
        if (statuses.length > 0) {
            Set<Object> statusIds = Arrays.stream(statuses).map(DynamicObject::getPkValue).collect(Collectors.toSet());
            parameter.getListFilterParameter().getQFilters().add(new QFilter("contractstatus", "in", statusIds));
        }
        // A null filter adds nothing.
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
    }
}

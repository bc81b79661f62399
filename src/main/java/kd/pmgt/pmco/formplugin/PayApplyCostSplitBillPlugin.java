/*
 * Collects payment amounts per contract for one project and splits them across project budgets and
 * cost items. The autogetdata operation or the selectcontract list builds one cost detail row per
 * qualifying contract. getConPayData supplies the amounts from approved payment applications and
 * payment records, without prepayments. getConHisSplitAmtByDimension supplies what earlier
 * approved bills of the same cost dimension already split, and getProBudgetByContract supplies the
 * budget and cost item sub rows. Split amount edits flow back into the row's current split amount
 * through sumSplitAmount, and updateControlMetadata then recolors each remaining amount. Project,
 * cost dimension and, when isperiod is checked, period must be filled before either data
 * operation, because the queries read them from the model.
 */
package kd.pmgt.pmco.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

/**
 * description: 付款申请成本归集与分摊单表单插件
 */
public class PayApplyCostSplitBillPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener {


    /**
     * Written to only by propertyChanged, when deleting entries throws a NullPointerException.
     */
    private static final Log logger = LogFactory.getLog(PayApplyCostSplitBillPlugin.class);


    /**
     * Operation keys compared with getOperateKey(): autogetdata and newsubentry are handled before
     * and after the operation, selectcontract only before it, deletesubentry only after it.
     */
    public static final String AUTO_GET_DATA = "autogetdata";
    public static final String SELECTCON = "selectcontract";
    public static final String NEWSUBENTRY = "newsubentry";
    public static final String DELETESUBENTRY = "deletesubentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getView().getControl("project");
        if (project != null) {
            //绑定项目F7点击事件
            project.addBeforeF7SelectListener(this);
            project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                // Cancelling suppresses the default detail handling; the project detail form built
                // by ProjectHelper is shown instead.
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
            });
        }

        BasedataEdit costDimension = this.getView().getControl("costdimension");
        if (costDimension != null) {
            //绑定成本维度F7事件
            costDimension.addBeforeF7SelectListener(this);
        }

        // No case in beforeF7Select handles contract, so this plugin adds no filter to the
        // contract lookup.
        BasedataEdit contract = this.getView().getControl("contract");
        if (contract != null) {
            //绑定合同F7事件
            contract.addBeforeF7SelectListener(this);
            //绑定合同F7点击事件
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                // Contract details open as a pmct_outcontract bill page built by OpenPageUtils
                // instead of the lookup's default detail.
                this.getView().showForm(OpenPageUtils.buildBillShowParam(beforeF7ViewDetailEvent.getPkId(), "pmct_outcontract"));
            });
        }

        // probudget and costitem are columns of the costsplitdetails sub rows; beforeF7Select
        // filters their lookups by the header project and cost dimension.
        BasedataEdit proBudget = this.getView().getControl("probudget");
        //绑定分摊项目预算F7点击事件
        proBudget.addBeforeF7SelectListener(this);

        BasedataEdit costItem = this.getView().getControl("costitem");
        //绑定成本项目F7点击事件
        costItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isPeriod = (boolean)this.getModel().getValue("isperiod");
        FieldEdit isPeriodCtr = this.getControl("period");
        isPeriodCtr.setMustInput(isPeriod);

        Object parameter = SystemParamHelper.getSystemParameter("mustinputcostitem", "pmbs",OrgUnitServiceHelper.getRootOrgId());
        // A missing parameter counts as true, so both fields are mandatory unless the parameter is
        // explicitly false.
        boolean mustInput = parameter == null || (boolean)parameter;
        FieldEdit costDimension = this.getControl("costdimension");
        if (costDimension != null) {
            costDimension.setMustInput(mustInput);
        }
        // Applies the same flag to the costitem column of the sub entry grid; skipped when the
        // grid is absent.
        SubEntryGrid costSplitDetails = this.getView().getControl("costsplitdetails");
        if (costSplitDetails != null){
            costSplitDetails.setMustInput("costitem",mustInput);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        //界面状态为暂存的情况下，重新获取合同可进付款申请单金额和剩余待分摊金额
        String billStatus = (String)this.getModel().getValue("billstatus");
        // Bills in any status other than temp save keep their stored amounts untouched.
        if (!StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), billStatus)) {
            return;
        }
        DynamicObjectCollection costDetails = this.getModel().getEntryEntity("costdetails");
        if (costDetails.size() == 0) {
            return;
        }
        // Ids of rows that carry a contract, so getConPayData aggregates only those. getConPayData
        // reads project and period from the header, so project must be set.
        List<Long> contracts = costDetails.stream()
                .filter(o -> o.getDynamicObject("contract") != null)
                .map(o -> Long.parseLong(o.getDynamicObject("contract").getPkValue().toString()))
                .collect(Collectors.toList());
        Map<Long, Map<String, Object>> conPayData = getConPayData(contracts);
        for (int i = 0; i < costDetails.size(); i++) {
            DynamicObject costDetail = costDetails.get(i);
            DynamicObject contract = costDetail.getDynamicObject("contract");
            // A row without a contract, or whose contract has no approved non-prepayment payment
            // data, keeps its stored amounts.
            if (conPayData.isEmpty() || contract == null) {
                continue;
            }
            long contractId = Long.parseLong(contract.getPkValue().toString());
            Map<String, Object> conPay = conPayData.get(contractId);
            if (conPay == null) {
                continue;
            }
            BigDecimal applyAmt = (BigDecimal) conPay.get("applyAmt");
            this.getModel().setValue("sumpayappamt", applyAmt, i);
            BigDecimal hisSplitAmt = costDetail.getBigDecimal("hissplitamt");
            BigDecimal curSplitAmt = costDetail.getBigDecimal("cursplitamt");
            // Remaining equals applied minus (history split plus current split). For example,
            // applied 1000, history 300 and current 500 give 200, while current 800 gives −100,
            // which updateControlMetadata shows in red.
            this.getModel().setValue("residueamt", applyAmt.subtract(hisSplitAmt.add(curSplitAmt)), i);

        }
        // Recolors after the loop because rewritten remaining amounts may have changed sign.
        updateControlMetadata();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        switch (name){
            case "costdimension":
                //F7过滤，按有权限的业务组织过滤
                Object orgObj = this.getModel().getValue("org");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。",
                            "PayApplyCostSplitBillPlugin_5", "pmgt-pmco-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                long currUserId = RequestContext.get().getCurrUserId();
                // Orgs where the current user holds the given permission item on the
                // pmbs_cost_dimension form; the fixed ids are passed as they stand.
                List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(currUserId),
                        "pmbs", "pmbs_cost_dimension", "47150e89000000ac");
                // Restricts cost dimensions to the base data visible to those permitted orgs.
                QFilter qFilter =  BaseDataServiceHelper.getBaseDataFilter("pmbs_cost_dimension",allPermOrgList,true);
                param.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "probudget":
                //F7过滤选择当前项目下分摊类型为外部的项目预算，且分摊项目预算为末级
                DynamicObject project = (DynamicObject)this.getModel().getValue("project");
                if (project != null) {
                    // qFilter was declared in the costdimension case. All cases share one switch
                    // scope, so this is a plain assignment, and the costdimension case must stay
                    // above the cases that reuse it.
                    qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("leaf", "=", true);
                    qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    param.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            case "costitem":
                //需要根据选择的成本维度过滤
                DynamicObject costDimension = (DynamicObject)this.getModel().getValue("costdimension");
                if (costDimension == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本维度。",
                            "PayApplyCostSplitBillPlugin_6", "pmgt-pmco-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Only leaf cost items that belong to the header cost dimension can be picked.
                qFilter = new QFilter("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
                qFilter.and("isleaf", "=", true);
                param.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "project":
                // The project lookup lists only projects whose systemtype is PMGT.
                qFilter = new QFilter("systemtype","=","PMGT");
                param.getListFilterParameter().getQFilters().add(qFilter);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (propName) {
            case "project":
                // A new project invalidates every row, so the cost detail rows and their split sub
                // rows are removed, and costamount is reset to zero below. A NullPointerException
                // from the deletes is logged with its full stack trace instead of propagating, so
                // the reset and the budget-control check still run.
                try{
                    this.getModel().deleteEntryData("costdetails");
                    this.getModel().deleteEntryData("costsplitdetails");
                } catch (NullPointerException ex) {
                    StackTraceElement[] stackTraces = ex.getStackTrace();
                    StringBuilder sb = new StringBuilder();
                    for (StackTraceElement stackTrace : stackTraces) {
                        sb.append(stackTrace.toString()).append("\r\n");
                    }
                    logger.error(String.format("PayApplyCostSplitBillPlugin.propertyChanged,%s", sb.toString()));
                }
                this.getModel().setValue("costamount", BigDecimal.ZERO);
                DynamicObject pro = (DynamicObject) changeData.getNewValue();
                if (pro != null) {
                    // Rejects projects already under the newer budget control logic: the tip names
                    // the project and the project field is set back to null.
                    boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(pro.getPkValue().toString()));
                    if (isNew) {
                        String tipMsg = String.format(ResManager.loadKDString("%s项目已经按最新预算控制逻辑进行预算控制，无需进行合同结算成本归集与分摊。",
                                "PayApplyCostSplitBillPlugin_10", "pmgt-pmco-formplugin", new Object[0]), pro.getString("name"));
                        this.getView().showTipNotification(tipMsg);
                        this.getModel().setValue("project", null);
                    }
                }

                break;
            case "isperiod":
                // Unchecking isperiod also clears period. This matters because getConPayData
                // filters by period whenever one is set, whatever isperiod says.
                boolean isPeriod = (boolean)this.getModel().getValue("isperiod");
                FieldEdit isPeriodCtr = this.getControl("period");
                isPeriodCtr.setMustInput(isPeriod);
                if (!isPeriod) {
                    this.getModel().setValue("period", null);
                }

                break;
            case "splitamount":
                // A split amount edit in a sub row sets cursplitamt of the current cost detail row
                // to the sum of its sub rows; for example, 400 and 600 give 1000.
                int costDetailsCurRowIndex = this.getModel().getEntryCurrentRowIndex("costdetails");
                DynamicObject costDetail = this.getModel().getEntryRowEntity("costdetails", costDetailsCurRowIndex);
                if (costDetail != null) {
                    this.getModel().setValue("cursplitamt", sumSplitAmount(costDetail), costDetailsCurRowIndex);
                    updateControlMetadata();
                }
                break;
            case "cursplitamt":
                // A changed current split amount triggers a recolor of the remaining amounts.
                updateControlMetadata();
                break;
            default:
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case AUTO_GET_DATA:
                // autogetdata and selectcontract share three checks: project, cost dimension, and
                // period when isperiod is checked. The first missing value cancels the operation
                // with a tip.
                Object projectObj = this.getModel().getValue("project");
                if (projectObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。",
                            "PayApplyCostSplitBillPlugin_7", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object costDimensionObj = this.getModel().getValue("costdimension");
                if (costDimensionObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本维度。",
                            "PayApplyCostSplitBillPlugin_6", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                boolean isPeriod = (boolean)this.getModel().getValue("isperiod");
                if (isPeriod) {
                    Object period = this.getModel().getValue("period");
                    if (period == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择期间。",
                                "PayApplyCostSplitBillPlugin_8", "pmgt-pmco-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // Replaces all cost detail rows with every qualifying contract of the project.
                doAutoGetData();
                break;
            case SELECTCON:
                //控制显示合同
                projectObj = this.getModel().getValue("project");
                if (projectObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。",
                            "PayApplyCostSplitBillPlugin_7", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                costDimensionObj = this.getModel().getValue("costdimension");
                if (costDimensionObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本维度。",
                            "PayApplyCostSplitBillPlugin_6", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                isPeriod = (boolean) this.getModel().getValue("isperiod");
                if (isPeriod) {
                    Object period = this.getModel().getValue("period");
                    if (period == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择期间。",
                                "PayApplyCostSplitBillPlugin_8", "pmgt-pmco-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // Opens the pmct_outcontractf7 list. closedCallBack receives the picked rows under
                // action id pmct_outcontract.
                ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_outcontractf7", true, 2);
                parameter.setShowUsed(true);
                parameter.setShowApproved(true);

                // Contracts must be counted in cost (isincost) and have contractpaycontrol equal
                // to paycontrol.
                QFilter qFilter = new QFilter("isincost", "=", true);
                qFilter.and("contractpaycontrol", "=", "paycontrol");
                Set<String> contStatusNumSet = new HashSet<>(4);
                contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
                contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
                contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
                contStatusNumSet.add(ContractStatusEnum.CLOSED.getValue());
                // Loads the ids of every contract status whose number is not draft, in audit,
                // approved or closed, and limits contracts to those statuses. If no such status
                // exists, no status condition is added.
                QFilter contStatusFilter = new QFilter("number","not in", contStatusNumSet);
                DynamicObject[] contStatus = BusinessDataServiceHelper.load("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                if (contStatus.length > 0) {
                    Set<Long> contStatusIdSet = Arrays.stream(contStatus)
                            .map(o -> Long.parseLong(o.getPkValue().toString()))
                            .collect(Collectors.toSet());
                    qFilter.and("contractstatus", "in", contStatusIdSet);
                }
                // Further limited to contracts with approved non-prepayment payment data for the
                // current project and period. Contracts already on a cost detail row are excluded,
                // so the same contract cannot be added twice.
                qFilter.and("id", "in", getContractsByPay());
                DynamicObjectCollection costDetails = this.getModel().getEntryEntity("costdetails");
                if (costDetails.size() > 0) {
                    Set<Long> selectCons = costDetails.stream()
                            .filter(o -> o.getDynamicObject("contract") != null)
                            .map(o -> Long.parseLong(o.getDynamicObject("contract").getPkValue().toString()))
                            .collect(Collectors.toSet());
                    if (selectCons.size() > 0) {
                        qFilter.and("id","not in", selectCons);
                    }
                }
                parameter.getListFilterParameter().getQFilters().add(qFilter);
                CloseCallBack callBack = new CloseCallBack(this,"pmct_outcontract");
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            case NEWSUBENTRY:
                //校验选择的合同分录有且只能选择一个
                EntryGrid grid = this.getView().getControl("costdetails");
                // Exactly one cost detail row must be selected; zero or two selected rows cancel
                // the operation with a tip.
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个合同。",
                            "PayApplyCostSplitBillPlugin_9", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case AUTO_GET_DATA:
                updateControlMetadata();
                break;
            case NEWSUBENTRY:
                // Current row of the costsplitdetails sub entry, which is the sub row just added.
                int costDetailsCurRowIndex = this.getModel().getEntryCurrentRowIndex("costsplitdetails");
                DynamicObject costDetail = this.getModel().getEntryRowEntity("costsplitdetails", costDetailsCurRowIndex);
                if (costDetail != null) {
                    DynamicObject costDimension = (DynamicObject)this.getModel().getValue("costdimension");
                    this.getModel().setValue("subcostdimension",costDimension,costDetailsCurRowIndex);
                }
                updateControlMetadata();
            case DELETESUBENTRY:
                // The parent cost detail row whose sub rows just changed.
                costDetailsCurRowIndex = this.getModel().getEntryCurrentRowIndex("costdetails");
                costDetail = this.getModel().getEntryRowEntity("costdetails", costDetailsCurRowIndex);
                if (costDetail != null) {
                    this.getModel().setValue("cursplitamt", sumSplitAmount(costDetail), costDetailsCurRowIndex);
                }
                updateControlMetadata();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (!StringUtils.equals("pmct_outcontract", actionId) || e.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
        List<Long> contractIds = returnData.stream()
                .map(o -> Long.parseLong(o.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        DynamicObjectCollection costDetails = this.getModel().getEntryEntity("costdetails");
        updateCostDetails(costDetails,contractIds);
        this.getView().updateView("costdetails");
        EntryGrid grid = this.getView().getControl("costdetails");
        // Selects the last row, which is the last appended contract when at least one was added.
        grid.selectRows(costDetails.size()-1, true);
        updateControlMetadata();
    }



    /**
     * 根据剩余待分摊金额设置合同分录行字段文本颜色
     */
    private void updateControlMetadata() {
        // Builds one cell style per cost detail row for the residueamt column: red when the
        // remaining amount is below zero, black otherwise. For example, −50 is red, while 0 and
        // 120 are black. Every row gets a style, so colors set by earlier calls are overwritten.
        DynamicObject payApplyCost = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = payApplyCost.getDynamicObjectCollection("costdetails");
        if (entries.size() > 0) {
            List<CellStyle> cellStyles = new ArrayList<>(10);
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject costDetail = entries.get(i);
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setFieldKey("residueamt");
                BigDecimal residueAmt = costDetail.getBigDecimal("residueamt");
                String foreColor = (residueAmt.compareTo(BigDecimal.ZERO) < 0 ? "#FF0000" : "#000000");
                cellStyle.setForeColor(foreColor);
                cellStyles.add(cellStyle);
            }
            if (cellStyles.size() > 0) {
                EntryGrid entryGrid = this.getControl("costdetails");
                entryGrid.setCellStyle(cellStyles);
            }
        }
    }

    /**
     * 返回存在付款申请数据的合同集合
     * @return Set<Long>合同id
     */
    private Set<Long> getContractsByPay() {
        // Keys of getConPayData with no id filter: every contract with approved non-prepayment
        // payment data for the current project, and period if set. When there are none the set is
        // empty, and selectcontract passes it as an empty in-list.
        Set<Long> contractSet = new HashSet<>();
        Map<Long, Map<String, Object>> conPayData = getConPayData(null);
        if (!conPayData.isEmpty()) {
            Set<Map.Entry<Long, Map<String, Object>>> entries = conPayData.entrySet();
            contractSet = entries.stream()
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        }
        return contractSet;
    }

    /**
     * 自动获取分录行数据处理
     */
    private void doAutoGetData() {
        // Clears all rows, including ones added by hand, then rebuilds from every qualifying
        // contract and selects row 0.
        DynamicObjectCollection costDetails = this.getModel().getEntryEntity("costdetails");
        if (costDetails.size() > 0) {
            costDetails.clear();
        }
        updateCostDetails(costDetails, null);
        this.getView().updateView("costdetails");
        EntryGrid grid = this.getView().getControl("costdetails");
        grid.selectRows(0, true);
    }

    /**
     * 新增行/补充数据处理
     * @param costDetails 单据体集合
     * @param contracts 新增合同费用发生行合同集合
     */
    private void updateCostDetails(DynamicObjectCollection costDetails,List<Long> contracts) {
        //增加合同分录行
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Appends one cost detail row per contract returned by getConPayData(contracts); null
        // means all qualifying contracts. The org must be set because its currency goes on both
        // the row and its sub rows.
        DynamicObject currency = CurrencyHelper.getCurrency(Long.parseLong(org.getPkValue().toString()));
        DynamicObject costDimension = (DynamicObject)this.getModel().getValue("costdimension");
        DynamicObjectType dt = costDetails.getDynamicObjectType();
        Map<Long, Map<String, Object>> conPayData = getConPayData(contracts);
        if (!conPayData.isEmpty()) {
            Set<Map.Entry<Long, Map<String, Object>>> conPays = conPayData.entrySet();
            for (Map.Entry<Long, Map<String, Object>> conPay : conPays) {
                DynamicObject conPayDetail = new DynamicObject(dt);
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(conPay.getKey(), "pmct_outcontract");
                conPayDetail.set("contract", contract);
                Map<String, Object> payData = conPay.getValue();
                Object contCurrency = payData.get("contCurrency");
                // The contract currency in the payment data is only tested for presence; the row's
                // costcurrency is the org currency.
                if (contCurrency != null) {
                    conPayDetail.set("costcurrency", currency);
                }
                Object contAmt = payData.get("contAmt");
                if (contAmt != null) {
                    conPayDetail.set("conamount", contAmt);
                }
                Object applyAmt = payData.get("applyAmt");
                if (applyAmt != null) {
                    conPayDetail.set("sumpayappamt", applyAmt);
                }
                // Amount already split for this contract on approved bills of the same cost
                // dimension.
                BigDecimal conHisSplitAmt = getConHisSplitAmtByDimension(conPay.getKey());
                conPayDetail.set("hissplitamt", conHisSplitAmt);
                // Current split equals applied minus history; for example, applied 1000 and
                // history 300 give 700. sumpayappamt is always set here, because every entry from
                // getConPayData carries applyAmt.
                BigDecimal curSplitAmt = conPayDetail.getBigDecimal("sumpayappamt").subtract(conPayDetail.getBigDecimal("hissplitamt"));
                conPayDetail.set("cursplitamt", curSplitAmt);
                DynamicObjectCollection costSplits = conPayDetail.getDynamicObjectCollection("costsplitdetails");
                DynamicObjectType subDt = costSplits.getDynamicObjectType();
                // A budget with no cost items gives one sub row holding only the budget; otherwise
                // each cost item gets its own sub row with that budget. For example, budget A with
                // items x and y plus budget B with none gives three sub rows. Each sub row gets
                // the org currency and the header cost dimension.
                Map<Long, Set<Long>> proBudgets = getProBudgetByContract(conPay.getKey());
                if (!proBudgets.isEmpty()) {
                    for (Map.Entry<Long, Set<Long>> proBudget : proBudgets.entrySet()) {
                        Set<Long> costItems = proBudget.getValue();
                        if (costItems == null || costItems.size() == 0) {
                            DynamicObject subDetail = new DynamicObject(subDt);
                            if (proBudget.getKey() != null) {
                                DynamicObject proBudgetObj = BusinessDataServiceHelper
                                        .loadSingle(proBudget.getKey(), "pmas_projectbudget");
                                subDetail.set("probudget", proBudgetObj);
                                subDetail.set("subcurrency", currency);
                                subDetail.set("subcostdimension", costDimension);
                                costSplits.add(subDetail);
                            }
                        } else {
                            for (Long costItem : costItems) {
                                DynamicObject subDetail = new DynamicObject(subDt);
                                if (proBudget.getKey() != null) {
                                    DynamicObject proBudgetObj = BusinessDataServiceHelper.loadSingle(proBudget.getKey(), "pmas_projectbudget");
                                    subDetail.set("probudget", proBudgetObj);
                                }
                                DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem, "pmbs_costitem");
                                subDetail.set("costitem", costItemObj);
                                subDetail.set("subcurrency", currency);
                                subDetail.set("subcostdimension", costDimension);
                                costSplits.add(subDetail);
                            }
                        }
                    }
                    if (costSplits.size() > 0) {
                        // The full current split amount goes on the first sub row (700 in the
                        // example above); the other sub rows' split amounts are left unset.
                        costSplits.get(0).set("splitamount", curSplitAmt);
                    }
                }
                // A contract with no budgets still gets a row, just without sub rows.
                costDetails.add(conPayDetail);
            }
        }
        // Pushes the directly modified collection into the model's entry cache; callers then
        // refresh the costdetails view.
        this.getModel().updateEntryCache(costDetails);
    }

    /**
     * 返回合同及合同清单中所有分摊预算与对应成本项目的关系
     * @param contractId 合同Id
     * @return Map<Long, Set<Long>>分摊预算与对应成本项目的关系
     */
    private Map<Long, Set<Long>> getProBudgetByContract(Long contractId) {
        // Maps each budget linked to the contract to its cost item ids. The contract's own
        // budgetitem is added first, then budgets from this contract's pmct_contractlist rows that
        // differ from it. A budget on several list rows ends up as one key, but its cost items are
        // recomputed for each repeat.
        Map<Long, Set<Long>> proBudgetMap = new HashMap<>(16);
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,"pmct_outcontract");
        DynamicObject budgetItem = contract.getDynamicObject("budgetitem");
        if (budgetItem != null) {
            long budgetItemId = Long.parseLong(budgetItem.getPkValue().toString());
            proBudgetMap.put(budgetItemId, getCostItemsByProBudget(budgetItemId));
        }
        //获取合同清单行中的分摊预算，且不为合同本身关联的分摊预算
        QFilter qFilter = new QFilter("contractid","=",String.valueOf(contractId));
        // contractid is matched against the id as a string.
        if (budgetItem != null){
            qFilter.and("listingbudgetitem", "!=", Long.parseLong(budgetItem.getPkValue().toString()));
        }
        DynamicObject[] contractList = BusinessDataServiceHelper.load("pmct_contractlist", "listingbudgetitem", new QFilter[]{qFilter});
        if (contractList.length > 0) {
            for (DynamicObject list : contractList) {
                DynamicObject listBudgetItem = list.getDynamicObject("listingbudgetitem");
                if (listBudgetItem != null) {
                    long budgetItemId = Long.parseLong(listBudgetItem.getPkValue().toString());
                    proBudgetMap.put(budgetItemId,getCostItemsByProBudget(budgetItemId));
                }
            }
        }
        return proBudgetMap;
    }

    /**
     * 返回分摊预算对应明细的成本项目
     * @param proBudgetId 分摊预算Id
     * @return Set<Long>分摊预算对应明细的成本项目
     */
    private Set<Long> getCostItemsByProBudget(Long proBudgetId) {
        // Chooses cost item ids for one budget in three steps. First, items mapped to this budget
        // on an approved pmco_budgetmapcost bill of the current project. If there are none, the
        // cost items of the budget's own budget item. Finally, the result is narrowed to the
        // header cost dimension.
        Set<Long> costItems = new HashSet<>();
        // Without a project, the mapping bill lookup is restricted only by approved status.
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        Object projectObj = this.getModel().getValue("project");
        if (projectObj != null) {
            DynamicObject project = (DynamicObject) projectObj;
            qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
        }
        //获取成本归集与分摊配置单
        DynamicObject budgetMappingCost = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost","id",new QFilter[]{qFilter});
        if (budgetMappingCost != null) {
            // The first load reads only the id; the bill is loaded again in full to read its
            // costsplitdetails rows.
            budgetMappingCost = BusinessDataServiceHelper.loadSingle(budgetMappingCost.getPkValue(),"pmco_budgetmapcost");
            DynamicObjectCollection costDetails = budgetMappingCost.getDynamicObjectCollection("costsplitdetails");
            if (costDetails.size() > 0) {
                // Keeps cost items of rows whose probudget equals proBudgetId; proBudgetId is
                // unboxed, so the comparison is numeric.
                costItems = costDetails.stream()
                        .filter(o -> Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == proBudgetId)
                        .map(o -> Long.parseLong(o.getDynamicObject("costitem").getPkValue().toString()))
                        .collect(Collectors.toSet());
            }
        }
        //获取分摊预算关联的预算项目对应的成本项目
        if ((costItems == null || costItems.size() == 0) && QueryServiceHelper.exists("pmas_projectbudget", proBudgetId)) {
            // Fallback when no mapping matched and the budget record exists: the cost items in the
            // costitem multi-value field (fbasedataid) of the budget item linked to the budget.
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget");
            DynamicObject budgetItem = proBudget.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
                DynamicObjectCollection costItemCol = budgetItem.getDynamicObjectCollection("costitem");
                costItems = costItemCol.stream()
                        .map(o -> Long.parseLong(o.getDynamicObject("fbasedataid").getPkValue().toString()))
                        .collect(Collectors.toSet());
            }
        }
        //获取当前成本维度下被归属的成本项目
        Object costDimensionObj = this.getModel().getValue("costdimension");
        // When a cost dimension is set, only items belonging to it are kept, but if none belong
        // the unnarrowed set is returned. For example, {a, b, c} with only b in the dimension
        // gives {b}; with none in it, the result stays {a, b, c}.
        if (costDimensionObj != null && costItems.size() > 0) {
            DynamicObject costDimension = (DynamicObject)costDimensionObj;
            qFilter = new QFilter("id", "in", costItems);
            qFilter.and("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
            DynamicObject[] costItemObj = BusinessDataServiceHelper
                    .load("pmbs_costitem","id", new QFilter[]{qFilter});
            if (costItemObj.length > 0) {
                costItems = Arrays.stream(costItemObj)
                        .map(o -> Long.parseLong(o.getPkValue().toString()))
                        .collect(Collectors.toSet());
            }
        }
        return costItems;
    }

    /**
     * 返回合同历史分摊金额
     * @param contractId 合同Id
     * @return BigDecimal 合同历史分摊金额
     */
    private BigDecimal getConHisSplitAmtByDimension(Long contractId) {
        // Sums cursplitamt of this contract's rows on approved pmco_payapplycostsplit bills with
        // the header cost dimension, with no project or period condition. For example, two bills
        // carrying 300 and 200 for the contract give 500. The header cost dimension must be set.
        BigDecimal conHisSplitAmt = BigDecimal.ZERO;

        //查询本维度、本合同的历史分摊状态为审核通过的成本分摊单据
        DynamicObject costDimension = (DynamicObject)this.getModel().getValue("costdimension");
        QFilter qFilter = new QFilter("billstatus",
                "=", StatusEnum.CHECKED.getValue());
        qFilter.and("costdimension",
                "=", Long.parseLong(costDimension.getPkValue().toString()));
        qFilter.and("costdetails.contract",
                "=", contractId);
        DynamicObject[] payApplyCostSplits = BusinessDataServiceHelper
                .load("pmco_payapplycostsplit",
                        String.join(",","cursplitamt","contract"),
                        new QFilter[]{qFilter});
        if (payApplyCostSplits.length > 0) {
            for (DynamicObject payApplyCostSplit : payApplyCostSplits) {
                DynamicObjectCollection costDetails = payApplyCostSplit.getDynamicObjectCollection("costdetails");
                if (costDetails.size() > 0) {
                    // A bill may hold rows for several contracts; only rows of this contract are
                    // summed.
                    BigDecimal curSplitAmt = costDetails.stream().filter(o -> Long.parseLong(o.getDynamicObject("contract").getPkValue().toString()) == contractId)
                            .map(o -> o.getBigDecimal("cursplitamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    conHisSplitAmt = conHisSplitAmt.add(curSplitAmt);
                }
            }
        }
        return conHisSplitAmt;
    }

    /**
     * 返回合同下的付款申请可申请金额
     * @param contractIds 合同Ids
     * @return Map<Long,Map<String,Object>>合同下的付款申请可申请金额
     */
    private Map<Long, Map<String,Object>> getConPayData(List<Long> contractIds) {
        // 汇总当前项目（及期间）下已审核单据中非预付款、计入成本且非结算控制合同的币别、合同金额与申请金额
        Map<Long, Map<String,Object>> contractMap = new HashMap<>(16);
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        QFilter qFilter = new QFilter("billstatus",
                "=", StatusEnum.CHECKED.getValue());
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        if (period != null) {
            qFilter.and("period",
                    "=", Long.parseLong(period.getPkValue().toString()));
        }
        qFilter.and("project",
                "=", Long.parseLong(project.getPkValue().toString()));
        DynamicObject[] paymentApplies = BusinessDataServiceHelper.load("pmct_paymentapply",
                String.join(",","paymenttype","contcurrency","entrycontract","totaloftaxamount","applyamount"),
                new QFilter[]{qFilter});
        if (paymentApplies.length > 0) {
            for (DynamicObject paymentApply : paymentApplies) {
                // Each payment application contributes its entries that have a contract and are
                // not prepayments.
                DynamicObjectCollection entryEntity = paymentApply.getDynamicObjectCollection("entryentity");
                if (entryEntity.size() > 0) {
                    List<DynamicObject> conPayments = entryEntity.stream()
                            .filter(o -> o.getDynamicObject("entrycontract") != null)
                            .filter(o -> !StringUtils.equals(o.getString("paymenttype"),
                                    ContractPayTypeEnum.PREPAYMENT.getValue()))
                            .collect(Collectors.toList());
                    for (DynamicObject conPayment : conPayments) {
                        DynamicObject contract = conPayment.getDynamicObject("entrycontract");
                        Long contractId = Long.parseLong(contract.getPkValue().toString());
                        if (contractIds == null || contractIds.contains(contractId)) {
                            // The full contract is loaded per entry to read isincost,
                            // contractpaycontrol and totalamount. Only cost-counted contracts not
                            // under settle control are kept.
                            contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract");
                            if (contract.getBoolean("isincost") && !"settlecontrol"
                                    .equals(contract.getString("contractpaycontrol"))) {
                                Map<String, Object> conDataMap = contractMap.get(contractId);
                                if (conDataMap == null) {
                                    conDataMap = new HashMap<>(16);
                                }
                                // The currency of the latest entry seen overwrites earlier ones;
                                // contAmt is rewritten with the same total each time.
                                if (conPayment.getDynamicObject("contcurrency") != null) {
                                    conDataMap.put("contCurrency", conPayment.getDynamicObject("contcurrency").getPkValue().toString());
                                }
                                conDataMap.put("contAmt", contract.getBigDecimal("totalamount"));
                                BigDecimal sumApplyAmt = BigDecimal.ZERO;
                                Object applyAmtObj = conDataMap.get("applyAmt");
                                if (applyAmtObj instanceof BigDecimal) {
                                    sumApplyAmt = (BigDecimal) applyAmtObj;
                                }
                                // applyamount accumulates per contract; for example, entries of
                                // 400 and 100 give applyAmt 500.
                                sumApplyAmt = sumApplyAmt.add(conPayment.getBigDecimal("applyamount"));
                                conDataMap.put("applyAmt", sumApplyAmt);
                                contractMap.put(contractId, conDataMap);
                            }
                        }
                    }
                }
            }
        }
        // Second source: approved pmct_applymentpay records of the same project and period, added
        // onto the totals built above.
        qFilter = new QFilter("billstatus",
                "=", StatusEnum.CHECKED.getValue());
        qFilter.and("project",
                "=", Long.parseLong(project.getPkValue().toString()));
        // A null or empty list adds no contract condition here, whereas in the first source an
        // empty list admitted no entries.
        if (contractIds != null && contractIds.size() > 0) {
            qFilter.and("contract",
                    "in", contractIds);
        }
        if (period != null) {
            qFilter.and("period",
                    "=", Long.parseLong(period.getPkValue().toString()));
        }
        DynamicObject[] applyPays = BusinessDataServiceHelper.load("pmct_applymentpay",
                String.join(",","contractcurrency",
                        "contractamount",
                        "contract",
                        "paytype",
                        "curpayamt"),
                new QFilter[]{qFilter});
        if (applyPays.length > 0) {
            List<DynamicObject> applyPayList = Arrays.stream(applyPays)
                    .filter(o -> o.getDynamicObject("contract") != null)
                    .collect(Collectors.toList());
            for (DynamicObject applyPay : applyPayList) {
                DynamicObject contract = applyPay.getDynamicObject("contract");
                long contractId = Long.parseLong(contract.getPkValue().toString());
                contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract");
                // Same contract checks as the first source.
                if (!contract.getBoolean("isincost") || "settlecontrol".equals(contract.getString("contractpaycontrol"))) {
                    continue;
                }
                Map<String, Object> conDataMap = contractMap.get(contractId);
                if (conDataMap == null) {
                    conDataMap = new HashMap<>(16);
                }
                if (applyPay.getDynamicObject("contractcurrency") != null) {
                    conDataMap.put("contCurrency", applyPay.getDynamicObject("contractcurrency").getPkValue().toString());
                }
                conDataMap.put("contAmt", contract.getBigDecimal("totalamount"));
                BigDecimal sumApplyAmt = BigDecimal.ZERO;
                Object applyAmtObj = conDataMap.get("applyAmt");
                if (applyAmtObj instanceof BigDecimal) {
                    sumApplyAmt = (BigDecimal)applyAmtObj;
                }
                DynamicObjectCollection payDetails =
                        applyPay.getDynamicObjectCollection("paydetailentry");
                if (payDetails.size() > 0) {
                    // Adds curpayamt of non-prepayment pay details. Continuing the example,
                    // details of 300 and a 200 prepayment raise applyAmt from 500 to 800.
                    BigDecimal curPayAmt = payDetails.stream()
                            .filter(o -> !StringUtils.equals(o.getString("paytype"),
                                    ContractPayTypeEnum.PREPAYMENT.getValue()))
                            .map(o -> o.getBigDecimal("curpayamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    sumApplyAmt = sumApplyAmt.add(curPayAmt);
                }
                conDataMap.put("applyAmt", sumApplyAmt);
                contractMap.put(contractId, conDataMap);
            }
        }
        return contractMap;
    }

    /**
     * 汇总分摊明细的分摊金额
     * @param costDetail 分录数据实体
     * @return BigDecimal 分摊金额合计
     */
    private BigDecimal sumSplitAmount(DynamicObject costDetail) {
        // Sum of splitamount over the row's costsplitdetails sub rows, zero when there are none.
        // It sets cursplitamt after a split amount edit and after the sub row operations.
        BigDecimal totalSplitAmt = BigDecimal.ZERO;
        DynamicObjectCollection costDetails = costDetail.getDynamicObjectCollection("costsplitdetails");
        if (costDetails.size() > 0) {
            totalSplitAmt = costDetails.stream()
                    .map(o -> o.getBigDecimal("splitamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return totalSplitAmt;
    }
}

/*
 * Drives the edit form of a project cost split bill. It sets a current period on new bills and
 * switches between a single header project and per-row organisation and project columns. It
 * narrows the F7 lists for fund items and budget items, and keeps each split row's cost equal to
 * the sum of its cost-source sub rows. Auto fetch clears the split rows, collects candidate
 * projects, reads checked OTHER execution records from their project budgets and turns each record
 * that still has an unsplit amount into a sub row. Cost and fund item edits and row deletes
 * recompute a header total netted by pay direction, and an export operation writes the split rows
 * to an xlsx download. The multi-project flag, isdeductbudget and each row's needupdatebudget flag
 * decide which controls are visible, mandatory or locked.
 */
package kd.pmgt.pmco.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 项目综合成本分摊编辑插件
 */
public class ProCostSplitEditPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(ProCostSplitEditPlugin.class);

    /**
     * Property key of the pay direction on fund item base data, used both in the fund item F7
     * filter and when netting the header total in calculateTotalCostAmt.
     */
    private static final String PAY_DIRECTION = "paydirection";
    /**
     * Callback id of the confirm dialog raised when leaving multi-project mode with rows that do
     * not share one organisation and project; confirmCallBack matches on it.
     */
    private static final String CHANGE_ORG = "changeOrg";
    /**
     * Serves twice: as the operation key handled in beforeDoOperation and as the callback id of
     * the confirm dialog that guards clearing existing rows before autoFetch.
     */
    private static final String BTN_AUTO_FETCH = "autofetch";

    /**
     * New bills default to the current period; when EcPeriodUtils returns none the period field
     * stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        // 查询当前期间
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if (period != null) {
            getModel().setValue("period", period.getPkValue());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Cost amount is forced to mandatory before binding, whatever the form metadata says.
        AmountEdit costAmt = this.getControl("costamt");
        costAmt.setMustInput(true);
    }

    /**
     * After loading, aligns the page with the multi-project flag, trims temporarily saved rows,
     * fills row projects in single-project mode, locks rows that do not update the budget and
     * enables the row add and delete buttons only when isdeductbudget is set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 是否是多项目单据
        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");

        // 根据是否多项目 ，动态设置页面显示
        updateMetaDataByEnableMultiPro(enableMultiPro);
        // 获取单据状态
        String billStatus = (String) getModel().getValue("billstatus");
        // Whether the entity was read from the database; together with the bill status it decides
        // the trimming below and the sub row rebuild in entryRowClick.
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();

        // 综合成本分摊单据从暂存状态下加载数据
        DynamicObjectCollection proCostSplitEntities = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry");
        // Only bills in temporary-save status whose data did not come from the database are
        // trimmed: rows with needupdatebudget false are dropped and the header total is rebuilt
        // from the rest.
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()) && !fromDatabase) {
            // 只保留需要更新预算的明细行
            DynamicObjectCollection copyProCostSplitEntries = new DynamicObjectCollection();
            for (DynamicObject proCostSplitEntity : proCostSplitEntities) {
                boolean needUpdateBudget = proCostSplitEntity.getBoolean("needupdatebudget");
                if (needUpdateBudget) {
                    copyProCostSplitEntries.add(proCostSplitEntity);
                }
            }

            // The live collection is cleared and refilled in place, so the model keeps the same
            // entry object while holding only the kept rows.
            proCostSplitEntities.clear();
            proCostSplitEntities.addAll(copyProCostSplitEntries);

            // 设置上部单据头的总成本金额
            BigDecimal totalCostAmt = proCostSplitEntities.stream().map(it -> it.getBigDecimal("costamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // The rebuilt collection is pushed into the model cache before the header total is
            // set. That total is a plain sum of costamt without the in/out netting of
            // calculateTotalCostAmt; kept rows of 200 and 300 give 500.
            getModel().updateEntryCache(proCostSplitEntities);
            this.getModel().setValue("totalcostamt", totalCostAmt);


            // 更新分录项
            this.getView().updateView("procostsplitentry");


            // 更新子分录项
            this.getView().updateView("costsourceentity");
        }

        // In single-project mode rows without a project receive the header project; rows that
        // already hold one keep it.
        if (!enableMultiPro) {
            // 遍历明细数据，给项目字段赋值
            for (DynamicObject proCostSplitEntity : proCostSplitEntities) {
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                DynamicObject entryProject = proCostSplitEntity.getDynamicObject("entryproject");
                if (entryProject == null) {
                    proCostSplitEntity.set("entryproject", project);
                }
            }
        }

        // 判断费用明细是否需要可编辑
        enableCostEntry();

        // isdeductbudget is set true by changeProject and by autoFetch only when nothing was
        // fetched; the row add and delete buttons follow it.
        boolean isDeductBudget = getModel().getDataEntity().getBoolean("isdeductbudget");

        getView().setEnable(isDeductBudget, "newentry");
        getView().setEnable(isDeductBudget, "deleteentry");
        getView().updateView("newentry");
        getView().updateView("deleteentry");
    }

    /**
     * Receives F7 events for the five base data fields registered in registerListener, but only
     * fund item and budget item lists are narrowed here; entryorg, project and entryproject get
     * only the base class handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        // 获取当前单击的字段名称
        String propName = event.getProperty().getName();
        // 获取列表界面参数
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (propName) {
            case "funditem":
                beforeFundItemF7(showParameter);
                break;
            case "budgetitem":
                beforeBudgetItemF7(event, showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 实现加载资金项F7字段前事件
     *
     * @param showParameter
     */
    private void beforeFundItemF7(ListShowParameter showParameter) {
        // 付款方向，必须是支出
        QFilter filter = new QFilter(PAY_DIRECTION, QCP.equals, PayDirectionEnum.OUT.getValue().toUpperCase());
        // The fund item list is narrowed to records whose pay direction equals the upper-cased OUT
        // value of PayDirectionEnum.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 实现加载预算项F7字段前事件
     *
     * @param event
     * @param showParameter
     */
    private void beforeBudgetItemF7(BeforeF7SelectEvent event, ListShowParameter showParameter) {
        // The project comes from the current split row in multi-project mode and from the header
        // otherwise.
        DynamicObject project;

        // 是否是多项目
        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");

        if (enableMultiPro) {
            // 子分录中的项目
            project = (DynamicObject) getModel().getValue("entryproject");
        } else {
            // 单据头中的项目
            project = (DynamicObject) this.getModel().getValue("project");
        }

        // 如果项目为空，则提醒
        if (project == null) {
            // Without a project the list cannot be narrowed, so the user is asked to pick one and
            // the F7 dialog is cancelled.
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProCostSplitEditPlugin_36", "pmgt-pmco-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // 排除来源类型为 IN 的预算项
        QFilter filter = new QFilter("project", QCP.equals, project.getPkValue()).and("sourcetype", QCP.not_equals, BudgetSourceTypeEnum.IN.getValue());
        // Budget items are limited to the chosen project and exclude those whose source type is
        // the IN value.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Returns the primary keys of the header org field, which may hold one base data object or a
     * multi-select collection whose rows carry the base data under fbasedataid. An unset org
     * yields an empty list, and each key is cast to Long.
     */
    @NotNull
    private List<Long> getOrgList() {
        List<Long> orgList = new ArrayList<>();
        Object org = this.getModel().getValue("org");

        if (org != null) {
            if (org instanceof DynamicObject) {
                orgList.add((Long) ((DynamicObject) org).getPkValue());
            } else if (org instanceof DynamicObjectCollection) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) org;
                for (DynamicObject orgEntry : orgs) {
                    DynamicObject baseOrg = orgEntry.getDynamicObject("fbasedataid");
                    orgList.add((Long) baseOrg.getPkValue());
                }
            }
        }
        return orgList;
    }

    /**
     * Returns the projects of the given organisations that the current user may view under
     * pmas_pro_approval, leaving out projects in the financial-close status. Both the organisation
     * list and the resulting project keys are logged at info level.
     */
    private List<DynamicObject> getProjectByOrg(List<Long> orgList) {
        List<String> excludeStatusIds = new ArrayList<>();
        // 剔除财务结算的项目
        excludeStatusIds.add(ProjectStatusEnum.FINANCIAL_CLOSE.getId());

        logger.info("ProCostSplitEditPlugin#orgList: {}", orgList);
        DynamicObject[] filterProjects = ProjectPermissionHelper.getPermProjectByStatus(orgList, true, "pmas_pro_approval", "view", excludeStatusIds.toArray(new String[]{}));
        logger.info("ProCostSplitEditPlugin#filterProjects: {}", Arrays.stream(filterProjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
        return Arrays.stream(filterProjects).collect(Collectors.toList());
    }

    /**
     * Wires this plugin into the F7 select of five base data fields and makes source numbers in
     * the sub grid clickable. It also listens for row clicks on the split grid. Each control is
     * null-checked, so a layout without it is tolerated.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit entryOrgEdit = getView().getControl("entryorg");
        if (entryOrgEdit != null) {
            entryOrgEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit projectEdit = getView().getControl("project");
        if (projectEdit != null) {
            projectEdit.addBeforeF7SelectListener(this);
            // Cancelling the default detail event and showing ProjectHelper's parameter opens the
            // project's own detail page instead of the standard base data card; the row project
            // field is handled the same way below.
            projectEdit.addBeforeF7ViewDetailListener( beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
            });
        }

        BasedataEdit entryProjectEdit = getView().getControl("entryproject");
        if (entryProjectEdit != null) {
            entryProjectEdit.addBeforeF7SelectListener(this);
            entryProjectEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                        beforeF7ViewDetailEvent.setCancel(true);
                        getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
            });
        }

        BasedataEdit budgetItemEdit = getView().getControl("budgetitem");
        if (budgetItemEdit != null) {
            budgetItemEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit fundItemEdit = getView().getControl("funditem");
        if (fundItemEdit != null) {
            fundItemEdit.addBeforeF7SelectListener(this);
        }

        // Hyperlink clicks arrive in hyperLinkClick, which acts only on the sourcenumber field.
        EntryGrid costSourceEntityGrid = getView().getControl("costsourceentity");
        if (costSourceEntityGrid != null) {
            costSourceEntityGrid.addHyperClickListener(this);
        }

        EntryGrid proCostSplitGrid = getView().getControl("procostsplitentry");
        if (proCostSplitGrid != null) {
            proCostSplitGrid.addRowClickListener(this);
        }
    }

    /**
     * 明细导出
     */
    private void exportDetail() {
        // 判断当前分录是否有值
        int rowCount = getModel().getEntryRowCount("procostsplitentry");
        // Nothing is exported when the split grid has no rows; the user sees a tip instead.
        if (rowCount <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分录无数据。", "ProCostSplitEditPlugin_37", "pmgt-pmco-formplugin", new Object[0]));
            return;
        }

        XSSFWorkbook wb = new XSSFWorkbook();

        // 分摊明细分录的列
        EntryGrid grid = getView().getControl("procostsplitentry");
        // Columns come from the grid's controls in display order. Each one is cast to FieldEdit
        // below, so every column must be a field editor or the cast throws ClassCastException.
        List<Control> items = grid.getItems();

        // 是否是多项目
        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");

        // The needupdatebudget column is never exported; single-project mode also drops the row
        // organisation and project columns.
        if (!enableMultiPro) {
            items = items.stream().filter(item -> {
                FieldEdit column = (FieldEdit) item;
                String propertyName = column.getProperty().getName();
                return !StringUtils.equals(propertyName, "entryorg") && !StringUtils.equals(propertyName, "entryproject");
            }).filter(item -> !StringUtils.equals(item.getKey(), "needupdatebudget")).collect(Collectors.toList());
        } else {
            items = items.stream().filter(item -> !StringUtils.equals(item.getKey(), "needupdatebudget")).collect(Collectors.toList());
        }

        int size = items.size();


        // title and numbers are parallel arrays: position i holds the header text and the field
        // key of column i.
        String[] title = new String[size];
        String[] numbers = new String[size];

        int index = 0;
        for (Control item : items) {
            FieldEdit column = (FieldEdit) item;
            numbers[index] = column.getKey();
            // A missing localised caption becomes an empty header cell instead of null.
            String titleStr = column.getProperty().getDisplayName().getLocaleValue();
            if (titleStr == null) {
                titleStr = "";
            }
            title[index] = titleStr;
            index++;
        }

        // The sheet name and, below, the file name both use the mode-dependent caption from
        // getTitleName.
        String titleName = getTitleName();

        // 创建sheet页
        XSSFSheet sheet = wb.createSheet(titleName);

        // Header cells get a solid yellow fill centred across the selection; data cells use only
        // right alignment, applied to amount values.
        XSSFCellStyle style = wb.createCellStyle();
        //设置背景色
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        //水平布局：居中
        style.setAlignment(HorizontalAlignment.CENTER_SELECTION);

        XSSFCellStyle dataStyle = wb.createCellStyle();
        //水平布局：居右
        dataStyle.setAlignment(HorizontalAlignment.RIGHT);


        // 创建表头
        XSSFRow row = sheet.createRow(0);

        for (int i = 0; i < size; i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(title[i]);
            cell.setCellStyle(style);
            // POI measures column width in 1/256 of a character, so 4024 gives each column about
            // 15.7 characters.
            sheet.setColumnWidth(i, 4024);
        }

        //设置内容数据
        for (int i = 0; i < rowCount; i++) {
            // Data rows start at sheet row 1 because row 0 holds the header; model row i is read
            // by field key for every exported column.
            XSSFRow cur = sheet.createRow(i + 1);
            int count = 0;
            for (String number : numbers) {
                XSSFCell dataCell = cur.createCell(count++);
                // 设置单元格数据值
                Object value = getModel().getValue(number, i);

                String cellValue;
                if (value != null) {
                    // Base data values are written as their name, taking the current locale's text
                    // of a LocaleString and an empty string when that text is missing.
                    if (value instanceof DynamicObject) {
                        Object name = ((DynamicObject) value).get("name");
                        if (name instanceof LocaleString) {
                            cellValue = ((LocaleString) name).getLocaleValue();
                            if (cellValue == null) {
                                cellValue = "";
                            }
                        } else {
                            cellValue = name.toString();
                        }
                    } else {
                        if (value instanceof BigDecimal) {
                            // Amounts are rounded half up to two places and written as plain text,
                            // so 1234.5 becomes 1234.50 and 0.005 becomes 0.01. The cell is right
                            // aligned but stays a text cell.
                            cellValue = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                            // 0E-10 显示为 0.00
                            if ("0E-10".equals(cellValue)) {
                                cellValue = "0.00";
                            }
                            dataCell.setCellStyle(dataStyle);
                        } else {
                            cellValue = value.toString();
                        }
                    }
                } else {
                    // Null values become empty cells; other non-base-data values are written by
                    // toString.
                    cellValue = "";
                }

                dataCell.setCellValue(cellValue);
            }
        }

        // 将excel导出
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A write failure is only logged; the bytes collected so far are still saved and
            // offered for download.
            wb.write(os);
        } catch (IOException e) {
            logger.error(e);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);
        // The workbook bytes are stored in the temporary file cache, which returns the URL that is
        // checked and downloaded below.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getFileName(titleName), in, 5000);

        // 检查表单权限 报表导出
        PermCheckParam permCheckParam = new PermCheckParam(url, this.getView().getEntityId(),
                this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);

        getView().download(url);
        // The workbook is closed only after its bytes were copied out; a close failure is logged
        // and ignored.
        try {
            wb.close();
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * The caption depends on the multi-project flag. It is used as the sheet name, as part of the
     * file name and, after a mode switch, as the form caption.
     */
    @NotNull
    private String getTitleName() {
        // 是否是多项目
        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");

        final String titleName;
        if (!enableMultiPro) {
            titleName = ResManager.loadKDString("项目综合成本分摊明细", "ProCostSplitEditPlugin_2", "pmgt-pmco-formplugin", new Object[0]);
        } else {
            titleName = ResManager.loadKDString("多项目综合成本分摊明细", "ProCostSplitEditPlugin_9", "pmgt-pmco-formplugin", new Object[0]);
        }
        return titleName;
    }

    /**
     * The file name is the bill number followed by the caption and .xlsx. For example, bill number
     * PCS001 in single-project mode gives PCS001项目综合成本分摊明细.xlsx; without a bill number only the
     * caption is used.
     */
    private String getFileName(String titleName) {
        Object billNumber = getModel().getValue("billno");
        if (billNumber != null) {
            return billNumber.toString() + titleName + ".xlsx";
        }
        return titleName + ".xlsx";
    }

    /**
     * Dispatches field changes by property name. Only the first entry of the change set is read,
     * so row, parent row and old value describe the first changed row when several change at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        int rowCount = getModel().getEntryRowCount("procostsplitentry");
        // rowIndex is the changed row inside its own entry; for a sub grid field parentRowIndex is
        // the split row that owns it.
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        Object oldValue = valueSet[0].getOldValue();

        // 判断当前改变的字段，给其他字段赋值
        switch (propertyName) {
            case "project":
                // 如果项目发生变化时
                changeProject();
                break;
            case "enablemultipro":
                // 是否是多项目改变，更新界面和分录数据
                changeEnableMultiPro(rowCount);


                buildSourceRowByProCostSplitEntities();
                // 选中第一行
                this.selectFirstRow("procostsplitentry");
                break;
            case "entryproject":
                // 清空预算项
                this.getModel().setValue("budgetitem", null);
                break;
            case "budgetitem":
                // 只允许明细节点的预算项
                allowLeafBudgetItem();
                break;
            case "funditem":
            // Fund item changes count because the fund item's pay direction decides whether the
            // row adds to or subtracts from the total.
            case "costamt":
                // 重新计算合计成本金额
                calculateTotalCostAmt();
                break;
            case "sourcesplitcost":
                // A negative remaining cost rejects the edit. The old split value is written back,
                // which raises this event once more with the restored value, and the parent row is
                // not re-summed.
                BigDecimal sourceRemindCost = (BigDecimal) getModel().getValue("sourceremindcost", rowIndex);
                if (sourceRemindCost.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("剩余金额不能为负数。", "ProCostSplitEditPlugin_14", "pmgt-pmco-formplugin", new Object[0]));
                    getModel().setValue("sourcesplitcost", oldValue, rowIndex);
                    return;
                }
                // Accepted edits flow upward: the owning split row's costamt becomes the sum of
                // its sub rows, and that change in turn recomputes the header total.
                sumToParentEntry(parentRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds sub rows for every split row in order; buildRowSourceEntryByIndex only touches rows
     * without needupdatebudget that have no sub rows yet.
     */
    private void buildSourceRowByProCostSplitEntities() {

        DynamicObjectCollection proCostSplitEntities = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry");
        for (int i = 0; i < proCostSplitEntities.size(); i++) {
            buildRowSourceEntryByIndex(i);
        }


    }

    /**
     * Sums sourcesplitcost over the split row's sub rows and writes the result to its costamt; sub
     * rows of 200 and 300 give 500, and a row without sub rows sums to zero. The value is set only
     * when it differs, which avoids a redundant change event. When it is set, the costamt branch
     * of propertyChanged recomputes the header total. An index with no row changes nothing.
     */
    private void sumToParentEntry(int parentRowIndex) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        DynamicObject parentRowEntity = getModel().getEntryRowEntity("procostsplitentry", parentRowIndex);
        if (parentRowEntity != null) {
            // 获取子分录
            DynamicObjectCollection childCollection = parentRowEntity.getDynamicObjectCollection("costsourceentity");
            if (childCollection != null && !childCollection.isEmpty()) {
                for (DynamicObject entry : childCollection) {
                    totalAmount = totalAmount.add(entry.getBigDecimal("sourcesplitcost"));
                }
            }

            // 判断父节点金额与获取的子节点的总额若不相等，则更新父节点的金额
            BigDecimal costAmt = parentRowEntity.getBigDecimal("costamt");
            if (costAmt.compareTo(totalAmount) != 0) {
                getModel().setValue("costamt", totalAmount, parentRowIndex);
            }
        }
    }

    /**
     * 是否是多项目发生变化后处理
     *
     * @param rowCount
     */
    private void changeEnableMultiPro(int rowCount) {
        // Records in the page cache, under changeType, that the current change came from a mode
        // switch.
        getPageCache().put("changeType", "fromMultiPro");


        // 是否是多项目
        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");

        // 动态设置界面元素：如果多项目，显示项目组织和项目，隐藏主表项目；如果非多项目，显示主表项目，隐藏项目组织和子分录的项目
        updateMetaDataByEnableMultiPro(enableMultiPro);

        String titleName = getTitleName();
        // The form caption follows the new mode so the title matches the grid layout.
        getView().getFormShowParameter().setCaption(titleName);



        // Snapshot of the rows as they are now, taken before any row is replaced below.
        List<DynamicObject> proCostSplitEntry = IntStream.range(0, rowCount).boxed().map(i -> getModel().getEntryRowEntity("procostsplitentry", i)).collect(Collectors.toList());
        DynamicObjectCollection entries = new DynamicObjectCollection();
        // Single to multi: every existing row receives the header org and project, and an empty
        // bill gets one fresh row with those values. When either header value is missing no row is
        // collected, so the later isEmpty check returns and the rows stay unchanged. The header
        // project is cleared in either case.
        if (enableMultiPro) {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            DynamicObject project = getModel().getDataEntity().getDynamicObject("project");
            if (org != null && project != null) {

                proCostSplitEntry.forEach(entry -> {
                    // Existing row values other than org and project are kept; those two are
                    // overwritten even when already set.
                    entry.set("entryorg",  org);
                    entry.set("entryproject", project);
                    entries.add(entry);
                });

                if (proCostSplitEntry.isEmpty()) {
                    // 如果非多项目转多项目，且多项目分录为空时，新增一行，并赋值
                    DynamicObjectType dynamicObjectType = getModel().getDataEntity().getDynamicObjectCollection("procostsplitentry").getDynamicObjectType();
                    DynamicObject entry = new DynamicObject(dynamicObjectType);
                    entry.set("entryorg", org);
                    entry.set("entryproject", project);
                    // The fresh row is flagged to update the budget, like rows added by hand in
                    // afterAddRow.
                    entry.set("needupdatebudget", Boolean.TRUE);
                    entries.add(entry);
                }
            }

            // 清空主表的项目
            getModel().beginInit();
            // The clear runs between beginInit and endInit, so no property change fires and
            // changeProject does not wipe the rows just prepared.
            getModel().setValue("project", null);
            this.getView().updateView("project");
            getModel().endInit();
        } else {
            // Multi to single with no rows has nothing to reconcile.
            if (rowCount <= 0) {
                return;
            }

            // 分录中组织和项目去重，若不等于1，则提示是否清空原来的数据
            int orgProjectCount = proCostSplitEntry.stream().filter(entry -> {
                return (entry.getDynamicObject("entryorg") != null && entry.getDynamicObject("entryproject") != null);
            }).map(entry -> String.format("%s#%s", entry.getDynamicObject("entryorg").getPkValue(), entry.getDynamicObject("entryproject").getPkValue())).collect(Collectors.toSet()).size();
            // Rows lacking an org or project are ignored, and the rest are reduced to distinct
            // org#project keys; for example, (O1,P1) and (O1,P2) give two keys. Exactly one key
            // lets the rows move under one header. Zero or several keys ask whether to clear the
            // rows, and confirmCallBack handles the answer under CHANGE_ORG.
            if (orgProjectCount != 1) {
                getView().showConfirm(ResManager.loadKDString("该操作将清空已录入的分摊明细数据，是否继续？", "ProCostSplitEditPlugin_38", "pmgt-pmco-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_ORG));
                return;
            }

            // The first row supplies the header org and project. The org is set normally so its
            // own change handling runs, while the project is set inside beginInit so changeProject
            // does not clear the rows.
            DynamicObject entry = proCostSplitEntry.get(0);
            // 更改主表
            getModel().setValue("org", entry.getDynamicObject("entryorg"));
            getModel().beginInit();
            getModel().setValue("project", entry.getDynamicObject("entryproject"));
            getModel().endInit();

            // 重建分录，并赋值
            proCostSplitEntry.forEach(it -> {
                // Rows are rebuilt as new objects carrying only fund item, budget item, cost,
                // comment and needupdatebudget, so row org, row project and sub rows are left
                // behind.
                DynamicObject addNewObj = new DynamicObject(entry.getDynamicObjectType());
                addNewObj.set("funditem", it.getDynamicObject("funditem"));
                addNewObj.set("budgetitem", it.getDynamicObject("budgetitem"));
                addNewObj.set("costamt", it.getBigDecimal("costamt"));
                addNewObj.set("entrycomment", it.getString("entrycomment"));
                addNewObj.set("needupdatebudget", it.getBoolean("needupdatebudget"));
                entries.add(addNewObj);
            });
        }
        // Nothing collected means nothing to replace, for example multi mode without a header org
        // or project.
        if (entries.isEmpty()) {
            return;
        }
        // 更新分录项
        getModel().updateEntryCache(entries);
        getView().updateView("procostsplitentry");

        // 判断费用明细是否需要可编辑
        enableCostEntry();
    }

    /**
     * 项目发生变化时，清空分摊明细并重置相关字段
     */
    private void changeProject() {

        // The rows are cleared first, so rows tied to the old project's budget items never survive
        // a project change.
        DynamicObjectCollection proCostSplitEntries = getModel().getEntryEntity("procostsplitentry");

        // 删除原有数据
        if (proCostSplitEntries != null && !proCostSplitEntries.isEmpty()) {
            proCostSplitEntries.clear();
            // The emptied collection is pushed back into the model cache before the grid refresh.
            getModel().updateEntryCache(proCostSplitEntries);

            // 更新分录项
            this.getView().updateView("procostsplitentry");
        }

        // 是否是多项目
        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");

        if(!enableMultiPro && !CollectionUtils.isEmpty(proCostSplitEntries) ){
            // 遍历明细数据，给项目字段赋值
            for (DynamicObject proCostSplitEntity : proCostSplitEntries) {
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                proCostSplitEntity.set("entryproject", project);
            }
        }

        // The header total is emptied and isdeductbudget is reset to true, which re-enables row
        // add and delete for manual entry.
        getModel().setValue("totalcostamt", null);
        this.getModel().setValue("isdeductbudget", true);

        getView().setEnable(true, "newentry");
        getView().setEnable(true, "deleteentry");
        getView().updateView("isdeductbudget");
        getView().updateView("newentry");
        getView().updateView("deleteentry");
    }

    /**
     * 只允许选择明细节点的预算项
     */
    private void allowLeafBudgetItem() {
        // Reads the budget item on the current split row and loads budget records whose parent is
        // that item; any child means the item is not a leaf.
        DynamicObject row = getEntryRowEntity("procostsplitentry");
        DynamicObject budgetItem = row.getDynamicObject("budgetitem");
        if (budgetItem == null) {
            return;
        }
        Object budgetItemPk = budgetItem.getPkValue();
        QFilter parentFilter = new QFilter("parent", QCP.equals, budgetItemPk);
        // Only the id is loaded, since the check needs nothing more than whether children exist.
        DynamicObject[] entries = BusinessDataServiceHelper.load("pmas_projectbudget", "id", new QFilter[]{parentFilter});
        boolean isLeaf = entries == null || entries.length == 0;
        if (!isLeaf) {
            // A non-leaf item is removed from the row and the user is asked to pick a detail node.
            row.set("budgetitem", null);
            this.getView().showTipNotification(ResManager.loadKDString("请选择支出预算项的明细节点数据。", "ProCostSplitEditPlugin_39", "pmgt-pmco-formplugin", new Object[0]));
        }
    }

    /**
     * 获取当前行数据
     *
     * @return
     */
    private DynamicObject getEntryRowEntity(String entryName) {
        // Returns the row at the entry's current focus index.
        int curIndex = getModel().getEntryCurrentRowIndex(entryName);
        return getModel().getEntryRowEntity(entryName, curIndex);
    }

    /**
     * 计算合计成本金额
     */
    private void calculateTotalCostAmt() {
        // 更新总金额
        DynamicObjectCollection proCostSplitEntryCol = this.getModel().getEntryEntity("procostsplitentry");
        // Rows with no fund item, or whose fund item pay direction differs from
        // BudgetSourceTypeEnum's IN value, count as outgoing cost.
        BigDecimal outCostAmt = proCostSplitEntryCol.stream()
                .filter(entry -> entry.getDynamicObject("funditem") == null || !StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), entry.getDynamicObject("funditem").getString(PAY_DIRECTION)))
                .map(entry -> entry.getBigDecimal("costamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rows whose fund item pay direction equals the literal IN count as incoming cost and are
        // subtracted.
        BigDecimal inCostAmt = proCostSplitEntryCol.stream()
                .filter(entry -> entry.getDynamicObject("funditem") != null)
                .filter(entry -> StringUtils.equals("IN", entry.getDynamicObject("funditem").getString(PAY_DIRECTION)))
                .map(entry -> entry.getBigDecimal("costamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The total is outgoing minus incoming; outgoing rows of 500 and 300 and a row of 200
        // counted only as incoming give 600.
        this.getModel().setValue("totalcostamt", outCostAmt.subtract(inCostAmt));
    }

    /**
     * Handles both confirm dialogs. For CHANGE_ORG, a Yes answer empties the rows and the total
     * while the form stays in single-project mode. Any other answer turns multi-project mode back
     * on, which runs changeEnableMultiPro again. For the auto fetch dialog only Yes starts
     * autoFetch.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // 获取回调信息
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (callBackId.equals(CHANGE_ORG)) {
            if (MessageBoxResult.Yes.equals(result)) {
                getModel().deleteEntryData("procostsplitentry");
                getModel().setValue("totalcostamt", null);
            } else {
                getModel().setValue("enablemultipro", true);
            }
        }
        if (StringUtils.equals(callBackId, BTN_AUTO_FETCH)) {
            // 确认是否清空已经录入的明细数据
            if (MessageBoxResult.Yes.equals(result)) {
                autoFetch();
            }
        }
    }

    /**
     * 根据是否多项目，动态更新元素属性
     *
     * @param enableMultiPro
     */
    private void updateMetaDataByEnableMultiPro(boolean enableMultiPro) {
        // Multi-project mode shows the row org and project columns and makes them mandatory, while
        // the header project is hidden and optional; single-project mode inverts this.
        if (enableMultiPro) {
            getView().setVisible(Boolean.TRUE, new String[]{"entryorg", "entryproject"});
            getView().setVisible(Boolean.FALSE, new String[]{"project"});

            // 主表的项目不是必填
            BasedataEdit projectColumn = this.getControl("project");
            projectColumn.setMustInput(false);

            // 多项目，分表的项目和项目组织是必填
            BasedataEdit entryOrgColumn = this.getControl("entryorg");
            entryOrgColumn.setMustInput(true);
            BasedataEdit entryProjectColumn = this.getControl("entryproject");
            entryProjectColumn.setMustInput(true);
        } else {
            // The header project is hidden together with the row columns and then shown again,
            // leaving it visible while the two row columns stay hidden.
            getView().setVisible(Boolean.FALSE, new String[]{"project", "entryorg", "entryproject"});
            getView().setVisible(Boolean.TRUE, new String[]{"project"});

            // 主表的项目是必填
            BasedataEdit projectColumn = this.getControl("project");
            projectColumn.setMustInput(true);

            // 非多项目，分表的项目和项目组织不是必填
            BasedataEdit entryOrgColumn = this.getControl("entryorg");
            entryOrgColumn.setMustInput(false);
            BasedataEdit entryProjectColumn = this.getControl("entryproject");
            entryProjectColumn.setMustInput(false);
        }
    }

    /**
     * Runs permission checks before save and submit, performs the detail export and starts auto
     * fetch; setting cancel on args stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        // 获取当前操作的执行代码
        String key = formOperate.getOperateKey();
        // 获取当前的单据数据
        DynamicObject bill = getModel().getDataEntity(true);

        boolean enableMultiPro = bill.getBoolean("enablemultipro");

        switch (key) {
            case "save":
            case "submit":
                // 判断系统是否启动团队和权限功能
                boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
                // Per-row permission checks apply only to multi-project bills and only when the
                // team permission system parameter is on.
                if (enableMultiPro && isTeamPerm) {
                    long userId = RequestContext.get().getCurrUserId();
                    String billFormId = getView().getEntityId();
                    // 遍历分摊明细
                    DynamicObjectCollection splitEntries = bill.getDynamicObjectCollection("procostsplitentry");
                    if (splitEntries.size() > 0) {
                        boolean hasPerm = true;
                        for (DynamicObject splitEntry : splitEntries) {
                            DynamicObject entryProject = splitEntry.getDynamicObject("entryproject");
                            // Rows without a project are skipped. Every row is checked even after
                            // a failure, so each missing permission shows its own tip before the
                            // operation is cancelled.
                            if(entryProject == null) continue;
                            // 判断是否有项目操作权限
                            Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(Long.parseLong(entryProject.getPkValue().toString()), billFormId, key, userId);
                            if (permMap.get("noHasPerm") != null) {
                                getView().showTipNotification(permMap.get("noHasPerm"));
                                hasPerm = false;
                            }
                        }
                        if (!hasPerm) {
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "exportdetail":
                // 明细导出
                exportDetail();
                break;
            case BTN_AUTO_FETCH:
                // Single-project bills need a header project before fetching; multi-project bills
                // fetch by the header organisations instead.
                if (!enableMultiPro) {
                    DynamicObject project = (DynamicObject) getModel().getValue("project");
                    if (project == null) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ProCostSplitEditPlugin_16", "pmgt-pmco-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                DynamicObjectCollection proCostSplitEntries = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry");
                // Existing rows would be replaced, so the fetch waits for the user's answer in
                // confirmCallBack; otherwise it runs at once behind a loading mask.
                if (CollectionUtils.isNotEmpty(proCostSplitEntries)) {
                    // 确认是否清空已经录入的明细数据
                    getView().showConfirm(ResManager.loadKDString("本操作将清空已录入的综合成本分摊明细数据，请确认是否继续？", "ProCostSplitEditPlugin_41", "pmgt-pmco-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_AUTO_FETCH));
                } else {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("加载中，请稍候。", "ProCostSplitEditPlugin_42", "pmgt-pmco-formplugin", new Object[0])));
                    autoFetch();
                    getView().hideLoading();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After submit, unsubmit, audit or unaudit the first row is selected again, which rebuilds
        // its sub rows when they are missing.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":


                this.selectFirstRow("procostsplitentry");
                break;
        }
    }

    /**
     * 自动抓取数据
     */
    private void autoFetch() {
        // The rows are cleared first, so the fetch result replaces whatever was entered.
        DynamicObjectCollection proCostSplitEntries = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry");
        proCostSplitEntries.clear();

        boolean enableMultiPro = getModel().getDataEntity().getBoolean("enablemultipro");
        List<DynamicObject> projects;
        // Multi-project mode fetches every viewable project of the header organisations that is
        // not financially closed; single-project mode fetches only the header project.
        if (enableMultiPro) {
            List<Long> orgList = getOrgList();
            projects = getProjectByOrg(orgList);
        } else {
            // 根据项目抓取支出明细数据
            DynamicObject project = (DynamicObject) getModel().getValue("project");
            projects = Collections.singletonList(project);
        }

        for (DynamicObject project : projects) {

            // 加载完整的项目数据
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");

            // The project was reloaded in full so buildCostEntryByProjectBudget can read its
            // creating organisation. Budgets are limited to OUT source items with checked
            // execution records of the OTHER amount type, and buildSubCostSourceEntities applies
            // the same conditions again to each record.
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
            QFilter performTypeFilter = new QFilter("performentry.performamttype", QCP.equals, PerformAmountTypeEnum.OTHER.getValue());
            QFilter performStatusFilter = new QFilter("performentry.billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
            String selectedProperties = "id, performentry.billid, performentry.billno, performentry.billname, " +
                    "performentry.billamt, performentry.performamttype, performentry.billstatus, performentry.billtype";
            DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", selectedProperties,
                    new QFilter[]{projectFilter, performTypeFilter, sourceTypeFilter, performStatusFilter});

            // Budget items that produce no sub rows are dropped inside buildCostEntryByProject, so
            // a budget can match here yet add no row.
            if (projectBudgets != null && projectBudgets.length > 0) {


                // 构造成本分摊明细
                List<DynamicObject> proCostSplitEntities = buildCostEntryByProject(project, projectBudgets);

                // Rows of each project are appended to the same collection, so a multi-project
                // fetch accumulates across projects.
                proCostSplitEntries.addAll(proCostSplitEntities);

                // 更新分录项
                this.getView().updateView("procostsplitentry");
            }

            // The id set is rebuilt for each project, while the loop below walks all rows gathered
            // so far, including rows of earlier projects.
            Set<Long> proBudgetIdSet = new HashSet<>(16);

            for (int i = 0; i < proCostSplitEntries.size(); i++) {
                DynamicObject rowEntity = getModel().getEntryRowEntity("procostsplitentry", i);

                DynamicObject budgetItem = rowEntity.getDynamicObject("budgetitem");
                if (budgetItem != null) {
                    long budgetItemId = Long.parseLong(budgetItem.getPkValue().toString());
                    // For a repeated budget item, each sub row gets a current split cost of zero
                    // and a remaining cost of amount minus already split; amount 1000 with 400
                    // split gives 0 and 600.
                    if (proBudgetIdSet.contains(budgetItemId)) {
                        // 可能存在多个项目一样的预算项，对应到界面显示重新计算剩余金额值
                        DynamicObjectCollection costSourceEntity = rowEntity.getDynamicObjectCollection("costsourceentity");
                        for (DynamicObject costSource : costSourceEntity) {
                            costSource.set("sourcesplitcost", BigDecimal.ZERO);
                            BigDecimal amount = costSource.getBigDecimal("sourceamount");
                            BigDecimal splitedAmt = costSource.getBigDecimal("sourcesplitedcost");
                            costSource.set("sourceremindcost", amount.subtract(splitedAmt));
                        }
                    } else {
                        proBudgetIdSet.add(budgetItemId);
                        sumToParentEntry(i);
                    }
                }
                // Every row is re-summed whether or not it has a budget item, so costamt ends up
                // as the sum of its sub rows; a repeated budget item's row therefore sums to zero.
                sumToParentEntry(i);
            }

            // 自动选中第一行数据，并构造费用明细数据
            this.selectFirstRow("procostsplitentry");
        }


        // The tip or success message reflects the rows collected over all projects.
        if (proCostSplitEntries.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联数据。", "ProCostSplitEditPlugin_43", "pmgt-pmco-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("自动取数成功。", "ProCostSplitEditPlugin_25", "pmgt-pmco-formplugin", new Object[0]));
        }

        // 判断费用明细是否需要可编辑
        enableCostEntry();

        // 更新分录项
        this.getView().updateView("procostsplitentry");

        proCostSplitEntries = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry");
        // isdeductbudget and the row add and delete buttons are enabled only when nothing was
        // fetched; after a successful fetch, rows cannot be added or removed by hand.
        getModel().setValue("isdeductbudget", proCostSplitEntries.isEmpty());
        getView().updateView("isdeductbudget");

        getView().setEnable(proCostSplitEntries.isEmpty(), "newentry");
        getView().setEnable(proCostSplitEntries.isEmpty(), "deleteentry");
        getView().updateView("newentry");
        getView().updateView("deleteentry");
    }

    /**
     * Selects row 0 of the given entry and builds its sub rows; an empty entry is left alone.
     * buildRowSourceEntryByIndex always works on the split entry, whatever entryFormId names.
     */
    private void selectFirstRow(String entryFormId) {
        DynamicObjectCollection entities = getModel().getDataEntity(true).getDynamicObjectCollection(entryFormId);

        EntryGrid proCostSplitEntryControl = this.getView().getControl(entryFormId);
        if (!entities.isEmpty()) {
            // 自动选中第一行数据，并构造费用明细数据
            proCostSplitEntryControl.selectRows(0);
            buildRowSourceEntryByIndex(0);
        }
    }

    /**
     * Locks org, project, fund item, budget item and cost on each row whose needupdatebudget is
     * false; rows with the flag set are not re-enabled here.
     */
    protected void enableCostEntry() {
        DynamicObjectCollection proCostSplitEntries = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry");
        for (int i = 0; i < proCostSplitEntries.size(); i++) {
            DynamicObject proCostSplitEntry = proCostSplitEntries.get(i);
            boolean needUpdateBudget = proCostSplitEntry.getBoolean("needupdatebudget");
            if (!needUpdateBudget) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"entryorg", "entryproject", "funditem", "budgetitem", "costamt"});
            }
        }
    }

    /**
     * 构建项目综合成本分摊单明细
     *
     * @param project
     * @param projectBudgets
     */
    private List<DynamicObject> buildCostEntryByProject(DynamicObject project, DynamicObject[] projectBudgets) {
        // Keeps only rows with at least one surviving sub row, so budgets whose records are all
        // cited by other open split bills or fully split add nothing.
        List<DynamicObject> proCostSplitEntities = new ArrayList<>(16);

        for(DynamicObject projectBudget : projectBudgets) {
            List<DynamicObject> proCostSplitEntry = buildCostEntryByProjectBudget(project, projectBudget);
            for(DynamicObject proCostSplit : proCostSplitEntry) {
                DynamicObjectCollection costSourceEntities = proCostSplit.getDynamicObjectCollection("costsourceentity");
                if(CollectionUtils.isEmpty(costSourceEntities)) {
                    continue;
                }
                proCostSplitEntities.add(proCostSplit);
            }
        }
        return proCostSplitEntities;
    }

    /**
     * 构建单个项目的明细
     *
     * @param project
     * @param projectBudget
     */
    private List<DynamicObject> buildCostEntryByProjectBudget(DynamicObject project, DynamicObject projectBudget) {
        // Builds one split row per budget item, holding the org from the project's pmascreateorg,
        // the project, the budget item and then its sub rows; the returned list holds that single
        // row.
        List<DynamicObject> proCostSplitEntries = new ArrayList<>();
        DynamicObjectType entryType = this.getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry").getDynamicObjectType();
        DynamicObject proCostSplitEntry = new DynamicObject(entryType);

        // 赋值明细字段-项目组织
        proCostSplitEntry.set("entryorg", project.getDynamicObject("pmascreateorg"));
        // 赋值明细字段-项目
        proCostSplitEntry.set("entryproject", project);
        // 赋值明细字段-预算项
        proCostSplitEntry.set("budgetitem", projectBudget);

        // 拉取分摊来源明细数据
        if (projectBudget != null) {
            buildSubCostSourceEntities(projectBudget, proCostSplitEntry);
        }

        proCostSplitEntries.add(proCostSplitEntry);
        return proCostSplitEntries;
    }

    /**
     * 根据单个项目预算信息拉取来源明细数据
     *
     * @param projectBudget
     * @param proCostSplitEntry
     */
    private void buildSubCostSourceEntities(DynamicObject projectBudget, DynamicObject proCostSplitEntry) {

        // 获取预算项的执行明细
        DynamicObjectCollection performEntries = projectBudget.getDynamicObjectCollection("performentry");

        // The row's sub rows are cleared before rebuilding, so repeated calls never pile up
        // duplicates.
        DynamicObjectCollection subCostSourceEntities = proCostSplitEntry.getDynamicObjectCollection("costsourceentity");
        subCostSourceEntities.clear();

        // 遍历单个项目多个来源明细数据
        for (DynamicObject performEntry : performEntries) {
            // Only checked records of the OTHER amount type are used, and records whose bill type
            // is the split bill itself are skipped.
            if (!StringUtils.equals(performEntry.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                continue;
            }

            if (!StringUtils.equals(performEntry.getString("performamttype"), PerformAmountTypeEnum.OTHER.getValue())) {
                continue;
            }

            // 跳过来源为综合成本分摊单的执行明细
            if (StringUtils.equals(performEntry.getDynamicObject("billtype").getPkValue().toString(), "pmco_procostsplit")) {
                continue;
            }

            // 构造成本分摊明细-子分录
            DynamicObject subCostSourceEntity = subCostSourceEntities.addNew();

            // 构造子分摊明细属性值
            buildSubCostSourceEntity(projectBudget, performEntry, subCostSourceEntity);

            // 剩余可分摊的金额为0，则此明细不展示
            BigDecimal sourceSplitCost = subCostSourceEntity.getBigDecimal("sourcesplitcost");
            // The new sub row is removed again when its current split cost equals zero.
            // buildSubCostSourceEntity returns before setting this value when the record is cited
            // by another split bill not in status 'C', or is already fully split.
            if (sourceSplitCost.compareTo(BigDecimal.ZERO) == 0) {
                subCostSourceEntities.remove(subCostSourceEntity);
            }
        }
    }

    /**
     * 构造子分摊明细数据
     *
     * @param projectBudget
     * @param performEntry
     * @param subCostSourceEntity
     */
    private void buildSubCostSourceEntity(DynamicObject projectBudget, DynamicObject performEntry, DynamicObject subCostSourceEntity) {
        // 来源执行明细ID
        long sourceBillId = Long.parseLong(performEntry.getPkValue().toString());

        // 查询其他未审核分摊单中对该来源明细的引用
        long currentBillId = Long.parseLong(this.getModel().getDataEntity().getPkValue().toString());
        // Looks up other split bills, excluding this one, whose status is not 'C' and whose sub
        // rows already cite this execution record; their bill numbers feed the tip below.
        String sql =
                "select tpp.fbillno billno from t_pmco_procostsplit tpp, t_pmco_procostsplitentry tppe, t_pmco_costsplitsubentry sub " +
                        "where tpp.fid = tppe.fid and tppe.fentryid = sub.fentryid " +
                        "and sub.fsourceid = " + sourceBillId + " and tpp.fid != " + currentBillId + " and tpp.fbillstatus != 'C'";

        // The query runs on the database route of the split bill entity and collects every
        // matching bill number, with duplicates when one bill cites the record in several rows.
        List<String> referenceBillNoList = DB.query(
                new DBRoute(EntityMetadataCache.getDataEntityType("pmco_procostsplit").getDBRouteKey()),
                sql,
                rs -> {
                    List<String> result = new ArrayList<>(16);
                    while (rs.next()) {
                        result.add(rs.getObject("billno").toString());
                    }
                    return result;
                });
        StringBuilder tipMessageBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(referenceBillNoList)) {
            String referenceBillNos = String.join("\n", referenceBillNoList);
            tipMessageBuilder.append(String.format(ResManager.loadKDString("费用明细【%1$s】，正在单据：%2$s的分摊流转中，本次不自动导入费用来源明细。", "ProCostSplitEditPlugin_44", "pmgt-pmco-formplugin", new Object[0]), performEntry.getString("billno"), referenceBillNos));
        }

        // Any reference stops the build for this record: the user sees the record number and the
        // citing bills, one per line, and the sub row keeps no values.
        if (StringUtils.isNotEmpty(tipMessageBuilder.toString())) {
            this.getView().showTipNotification(tipMessageBuilder.toString());
            return;
        }

        // From here the record is free to split: the sub row stores the execution record id, its
        // number, its name and the budget item.
        subCostSourceEntity.set("sourceid", sourceBillId);

        // 赋值子分录-来源明细编号
        subCostSourceEntity.set("sourcenumber", performEntry.getString("billno"));
        // 赋值子分录-来源明细名称
        subCostSourceEntity.set("sourcename", performEntry.getString("billname"));
        // 赋值子分录-来源预算项
        subCostSourceEntity.set("sourcebudget", projectBudget);

        // 来源金额
        BigDecimal amount = performEntry.getBigDecimal("billamt");
        // 汇总已审核分摊单中该来源明细的已分摊成本
        QFilter budgetItemFilter = new QFilter("procostsplitentry.budgetitem", QCP.equals, projectBudget.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        String selectedProperties = "id";
        // The already split amount sums, over checked split bills that name this budget item in a
        // row, the split costs of sub rows whose source id is this record. Each bill is loaded in
        // full because only its id was read; two checked bills splitting 300 and 200 give 500.
        DynamicObject[] splitedCostArray = BusinessDataServiceHelper.load("pmco_procostsplit", selectedProperties, new QFilter[]{budgetItemFilter, billStatusFilter});
        BigDecimal splitedAmt = Arrays.stream(splitedCostArray)
                .map(it -> BusinessDataServiceHelper.loadSingle(it.getPkValue(), "pmco_procostsplit"))
                .map(it -> it.getDynamicObjectCollection("procostsplitentry"))
                .flatMap(Collection::stream)
                .map(it -> it.getDynamicObjectCollection("costsourceentity"))
                .flatMap(Collection::stream)
                .filter(it -> it.getLong("sourceid") == sourceBillId)
                .map(it -> it.getBigDecimal("sourcesplitcost"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 如果可分摊的成本为0，则此明细不展示
        if (splitedAmt.compareTo(amount) >= 0) {
            return;
        }

        // 赋值子分录-来源金额
        subCostSourceEntity.set("sourceamount", amount);
        // 赋值子分录-累计已分摊的成本
        subCostSourceEntity.set("sourcesplitedcost", splitedAmt);

        // 赋值子分录-本期可分摊成本
        BigDecimal sourceRemindCost = amount.subtract(splitedAmt);
        // The whole unsplit amount becomes this bill's split cost, for example 1000 − 500 = 500.
        // The remaining cost set next then works out to 1000 − 500 − 500 = 0.
        subCostSourceEntity.set("sourcesplitcost", sourceRemindCost);
        // 赋值子分录-剩余可分摊成本
        subCostSourceEntity.set("sourceremindcost", amount.subtract(splitedAmt).subtract(sourceRemindCost));
    }

    /**
     * Deleting a split row recomputes the header total from the remaining rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (StringUtils.equals(e.getEntryProp().getName(), "procostsplitentry")) {
            calculateTotalCostAmt();
        }
    }

    /**
     * Uses only the first added row's index. A new split row is marked as updating the budget and
     * receives the header project, which may be empty in multi-project mode. The project is set
     * inside beginInit, so the entryproject change handler does not run.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int insertRow = e.getRowDataEntities()[0].getRowIndex();
        String entryName = e.getEntryProp().getName();

        // 新增分摊明细行时，默认需要更新预算，并带出主表项目
        if (StringUtils.equals(entryName, "procostsplitentry")) {
            this.getModel().setValue("needupdatebudget", true, insertRow);
            // 获取项目
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            this.getModel().beginInit();
            this.getModel().setValue("entryproject", project, insertRow);
            this.getModel().endInit();
        }
    }

    /**
     * Only clicks on sourcenumber open the source bill; other hyperlink fields are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String name = event.getFieldName();
        int rowIndex = event.getRowIndex();
        if (StringUtils.equals(name, "sourcenumber")) {
            // 跳转至单据查看页面
            openOtherView(rowIndex);
        }
    }

    /**
     * Finds the project budget holding the execution record cited by the clicked sub row. That
     * record's bill type becomes the form id and its bill id the key of the bill to open. The
     * method returns quietly when the budget or record is missing, the form id is empty or the
     * bill id is zero.
     */
    private void openOtherView(int index) {

        String formId = null;
        long billId = 0L;

        DynamicObject row = this.getModel().getEntryRowEntity("costsourceentity", index);
        long sourceId = row.getLong("sourceid");

        QFilter performEntryIdFilter = new QFilter("performentry.id", QCP.equals, sourceId);
        DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget",
                "performentry.billtype, performentry.billid",
                performEntryIdFilter.toArray());
        if (projectBudget == null) {
            return;
        }

        DynamicObjectCollection performEntries = projectBudget.getDynamicObjectCollection("performentry");
        for (DynamicObject performEntry : performEntries) {
            // Matches by parsed primary key because one budget can hold many execution records.
            if (Long.parseLong(performEntry.getPkValue().toString()) == sourceId) {
                formId = performEntry.getDynamicObject("billtype").getPkValue().toString();
                billId = performEntry.getLong("billid");
                break;
            }
        }

        if (StringUtils.isEmpty(formId) || billId == 0L) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The target bill opens in a new main tab in view status, with an empty custom parameter
        // map and a blank inline style.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(billId);
        parameter.setStatus(OperationStatus.VIEW);
        StyleCss css = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCustomParams(map);
        getView().showForm(parameter);
    }

    /**
     * Clicks on split rows rebuild sub rows only for temporarily saved bills not loaded from the
     * database; other bills keep their stored sub rows.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int clickRowIndex = evt.getRow();

        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), "procostsplitentry")) {
            String billStatus = (String) this.getModel().getValue("billstatus");
            boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()) && !fromDatabase) {
                buildRowSourceEntryByIndex(clickRowIndex);
            }
        }
    }

    /**
     * Sub rows are rebuilt only for rows whose needupdatebudget is false and that have no sub rows
     * yet, after checking that the budget item still exists and reloading it in full. The sub grid
     * is then refreshed and the row cost is set to the sub row sum. That sum is zero when the
     * budget item is gone or yields no sub rows.
     */
    private void buildRowSourceEntryByIndex(int currentRowIndex) {
        DynamicObject currentEntryRowEntity = getModel().getDataEntity(true).getDynamicObjectCollection("procostsplitentry").get(currentRowIndex);

        boolean needUpdateBudget = currentEntryRowEntity.getBoolean("needupdatebudget");
        if (!needUpdateBudget) {
            // 来源明细为空时，根据预算项重新构造
            DynamicObjectCollection costSourceEntities = currentEntryRowEntity.getDynamicObjectCollection("costsourceentity");
            if (CollectionUtils.isEmpty(costSourceEntities)) {
                DynamicObject projectBudget = currentEntryRowEntity.getDynamicObject("budgetitem");
                if (projectBudget != null) {
                    boolean exists = QueryServiceHelper.exists("pmas_projectbudget", projectBudget.getPkValue());
                    if (exists) {
                        // 获取加载后明细数据
                        projectBudget = BusinessDataServiceHelper.loadSingle(projectBudget.getPkValue(), "pmas_projectbudget");
                        buildSubCostSourceEntities(projectBudget, currentEntryRowEntity);
                    }
                }
                // 更新分录项
                this.getView().updateView("costsourceentity");
                sumToParentEntry(currentRowIndex);
            }
        }
    }
}

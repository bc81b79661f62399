/*
 * Drives the contract cost allocation bill form. It filters or redirects the lookups for contract,
 * project, budget item, cost dimension and cost item, defaults the period, and uses a system
 * parameter to decide whether cost dimension and cost item are required. Toolbar operations load
 * settlement data, guard sub-entry creation, keep a parent row's split amount in step when a
 * sub-entry is deleted, and export the settlement grid as an xlsx download. Field edits cascade: a
 * new project or period clears both entry grids and recalculates cost, while split-amount and
 * sub-entry amount edits feed the row's unsplit amount and the cost totals through
 * ContractCostHelper.
 */
package kd.pmgt.pmco.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmco.business.helper.ContractCostHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 合同成本分摊表单插件
 */
public class ContractCostBillPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(ContractCostBillPlugin.class);

	/**
	 * 自动获取数据
	 */
	public static final String AUTO_GET_DATA = "autogetdata";
	/**
	 * 新增子分录
	 */
	public static final String NEWSUBENTRY = "newsubentry";
	/**
	 * 删除子分录
	 */
	public static final String DELETESUBENTRY = "deletesubentry";
	/**
	 * 导出合同结算明细
	 */
	private static final String EXPORTSETTLEDETAIL = "exportsettledetail";

	/**
	 * Registers this plugin as the lookup-select listener for contract, budget item, cost
	 * dimension and cost item, so beforeF7Select below can filter those lists. A control the view
	 * returns as null is simply skipped.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit contract = this.getView().getControl("contract");
		if (contract != null) {
			contract.addBeforeF7SelectListener(this);
			// Cancels the default detail view and opens the pmct_outcontract bill for the selected
			// key instead.
			contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
				beforeF7ViewDetailEvent.setCancel(true);
				this.getView().showForm(
						DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
			});
		}

		BasedataEdit project = this.getView().getControl("project");
		if (project != null) {
			// Applies the same redirect to project, using the project helper's detail parameters.
			project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
				beforeF7ViewDetailEvent.setCancel(true);
				this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
			});

		}
		BasedataEdit budgetItem = this.getView().getControl("budgetitem");
		if (budgetItem != null) {
			budgetItem.addBeforeF7SelectListener(this);
		}

		// 成本维度&&成本项目添加过滤监听
		BasedataEdit costDimension = this.getView().getControl("costdimension");
		if (costDimension != null) {
			costDimension.addBeforeF7SelectListener(this);
		}
		BasedataEdit costItem = this.getView().getControl("costitem");
		if (costItem != null) {
			costItem.addBeforeF7SelectListener(this);
		}

	}

	/**
	 * Defaults the period to the bd_period record whose period year and period number equal
	 * today's calendar year and month. When several records match, the first loaded one is used;
	 * when none match, the period stays empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取当前会计期间
		LocalDate now = LocalDate.now();
		int year = now.getYear();
		int month = now.getMonthValue();
		QFilter yearFilter = new QFilter("periodyear", "=", year);
		QFilter monthFilter = new QFilter("periodnumber", "=", month);
		DynamicObject[] periodArr = BusinessDataServiceHelper.load("bd_period",
				"number,name,periodyear,periodnumber", new QFilter[] { yearFilter, monthFilter });
		if (periodArr != null && periodArr.length > 0) {
			DynamicObject period = periodArr[0];
			this.getModel().setValue("period", period);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object parameter = SystemParamHelper.getSystemParameter("mustinputcostitem", "pmbs",
				OrgUnitServiceHelper.getRootOrgId());
		// A missing parameter counts as required, so only an explicit false makes cost dimension
		// and the sub-entry cost item optional.
		boolean mustInput = parameter == null || (Boolean) parameter;
		FieldEdit costDimension = this.getControl("costdimension");
		if (costDimension != null) {
			costDimension.setMustInput(mustInput);
		}
		SubEntryGrid costSplitDetails = this.getView().getControl("subentryentity");
		if (costSplitDetails != null) {
			costSplitDetails.setMustInput("costitem", mustInput);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key) {
		case AUTO_GET_DATA:
			// Settlement info is loaded and cost is recalculated only when the helper's condition
			// check on the view passes; otherwise the operation does nothing here.
			if (ContractCostHelper.judgeCondition(this.getView())) {
				ContractCostHelper.loadSettleInfo(this.getView());
				ContractCostHelper.setCostAmt(this.getModel());
			}
			break;
		case NEWSUBENTRY:
			// 判断是否选中结算分录行
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			int rowCount = this.getModel().getEntryRowCount("entryentity");
			// A sub-entry needs a parent settlement row, so the add is cancelled when the grid is
			// empty or has no current row.
			if (rowCount <= 0 || rowIndex < 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行合同结算明细。",
						"ContractCostBillPlugin_12", "pmgt-pmco-formplugin", new Object[0]));
				args.setCancel(true);
			}
			break;
		case DELETESUBENTRY:
			// 重新计算拆分金额
			int subEntryIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
			if (subEntryIndex >= 0) {
				int parentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
				// The sum still includes the row about to be deleted, so its amount is subtracted
				// before it is written to the parent's split amount. For example, amounts of 100
				// and 40 with the 40 row selected give 140 - 40 = 100.
				BigDecimal totalAmt = ContractCostHelper.sumAmount("subentryentity", "amount", this.getModel());
				BigDecimal deleteAmt = (BigDecimal) this.getModel().getValue("amount", subEntryIndex);
				totalAmt = totalAmt.subtract(deleteAmt);
				this.getModel().setValue("splitamount", totalAmt, parentRowIndex);
			}
			break;
		case EXPORTSETTLEDETAIL:
			exportSettleDetail();
			break;
		default:
			break;
		}
	}

	/**
	 * 导出合同结算明细
	 */
	private void exportSettleDetail() {
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		if (rowCount <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("当前分录无数据。", "ContractCostBillPlugin_13",
					"pmgt-pmco-formplugin", new Object[0]));
			return;
		}
		XSSFWorkbook wb = new XSSFWorkbook();
		EntryGrid grid = this.getView().getControl("entryentity");
		List<Control> items = grid.getItems();
		// The arrays are one slot shorter than the grid's column list because the settleid column
		// is skipped in the loop. numbers keeps the field keys in column order for reading cell
		// values later.
		int size = items.size() - 1;
		String[] title = new String[size];
		String[] numbers = new String[size];
		int index = 0;
		for (Control item : items) {
			FieldEdit column = (FieldEdit) item;
			if (StringUtils.equals(column.getKey(), "settleid")) {
				continue;
			}
			numbers[index] = column.getKey();
			String titleStr = column.getProperty().getDisplayName().getLocaleValue();
			if (titleStr == null) {
				titleStr = "";
			}
			title[index] = titleStr;
			index += 1;
		}
		// 创建单元页
		XSSFSheet sheet = wb.createSheet(ResManager.loadKDString("合同结算明细", "ContractCostBillPlugin_2",
				"pmgt-pmco-formplugin", new Object[0]));

		// 标题样式
		XSSFCellStyle style = wb.createCellStyle();
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		style.setAlignment(HorizontalAlignment.CENTER_SELECTION);

		// 金额样式
		XSSFCellStyle dataStyle = wb.createCellStyle();
		dataStyle.setAlignment(HorizontalAlignment.RIGHT);

		XSSFRow row = sheet.createRow(0);
		for (int i = 0; i < size; i++) {
			XSSFCell cell = row.createCell(i);
			cell.setCellValue(title[i]);
			cell.setCellStyle(style);
			// POI measures width in 1/256 of a character, so 4024 gives about 15.7 characters per
			// column.
			sheet.setColumnWidth(i, 4024);
		}

		for (int i = 0; i < rowCount; i++) {
			XSSFRow cur = sheet.createRow(i + 1);
			String cellValue;
			for (int count = 0; count < numbers.length; count++) {
				String number = numbers[count];
				XSSFCell dataCell = cur.createCell(count);
				Object value = this.getModel().getValue(number, i);
				if (value != null) {
					// Base data cells show a name. The pmct_contractf7 type keeps it in billname
					// and other types keep it in name; a localized name is rendered in the current
					// locale, with null shown as empty.
					if (value instanceof DynamicObject) {
						Object name;
						if ("pmct_contractf7".equals(((DynamicObject) value).getDynamicObjectType().getName())) {
							name = ((DynamicObject) value).get("billname");
						} else {
							name = ((DynamicObject) value).get("name");
						}
						if (name instanceof LocaleString) {
							String localeName = ((LocaleString) name).getLocaleValue();
							if (localeName == null) {
								localeName = "";
							}
							cellValue = localeName;
						} else {
							cellValue = name.toString();
						}
					} else if (value instanceof BigDecimal) {
						// Amounts on amount fields are rounded half-up to the bill currency's
						// amtprecision; for example, 12.345 with precision 2 becomes 12.35. Other
						// decimals, or any decimal when no currency is set, keep their full
						// plain-string value.
						DynamicObject currency = (DynamicObject) this.getModel().getValue(getCurrency());
						Control control = getControl(number);
						if (currency != null && control instanceof AmountEdit) {
							int precision = currency.getInt("amtprecision");
							cellValue = ((BigDecimal) value).setScale(precision, BigDecimal.ROUND_HALF_UP)
									.toPlainString();
						} else {
							cellValue = ((BigDecimal) value).toPlainString();
						}
						// A zero stored at scale 10 and left unrounded prints as 0.0000000000, so it
						// is replaced with a readable zero.
						if ("0.0000000000".equals(cellValue)) {
							cellValue = "0.00";
						}
						// Only decimal cells get the right-aligned style; text and name cells keep
						// the default.
						dataCell.setCellStyle(dataStyle);
					} else {
						cellValue = value.toString();
					}
				} else {
					cellValue = "";
				}
				dataCell.setCellValue(cellValue);
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// A write failure is only logged, and the download continues with whatever bytes
			// reached the stream.
			wb.write(os);
		} catch (IOException e) {
			LOGGER.error(e);
		}
		byte[] content = os.toByteArray();
		InputStream in = new ByteArrayInputStream(content);
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getFileName(), in, 5000);
		this.getView().download(url);

		try {
			// The workbook is closed only after the download URL has been issued; a failure on
			// close is logged.
			wb.close();
		} catch (IOException e) {
			LOGGER.error(e);
		}

	}

	/**
	 * Prefixes the file name with the bill number when one is set, so billno X gives
	 * "X合同成本分摊-合同结算明细.xlsx"; otherwise the plain name is used.
	 */
	private String getFileName() {
		String fileName;
		Object billNumber = this.getModel().getValue("billno");
		if (billNumber != null) {
			fileName = String.format(ResManager.loadKDString("%s合同成本分摊-合同结算明细.xlsx", "ContractCostBillPlugin_3",
					"pmgt-pmco-formplugin", new Object[0]), billNumber.toString());
		} else {
			fileName = ResManager.loadKDString("合同成本分摊-合同结算明细.xlsx", "ContractCostBillPlugin_4",
					"pmgt-pmco-formplugin", new Object[0]);
		}
		return fileName;
	}

	/**
	 * Clears both entry grids and recalculates the cost amount. A NullPointerException raised
	 * while clearing is logged with its full stack trace, and the recalculation still runs.
	 */
	private void onDataChange() {
		try {
			this.getModel().deleteEntryData("entryentity");
			this.getModel().deleteEntryData("subentryentity");
		} catch (NullPointerException e) {
			StackTraceElement[] stackTraces = e.getStackTrace();
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement stackTrace : stackTraces) {
				sb.append(stackTrace.toString()).append("\r\n");
			}
			// 根据堆栈信息记录日志
			LOGGER.error(String.format("ContractCostBillPlugin.onDataChange,%s", sb.toString()));
		}
		// 重新计算成本金额
		ContractCostHelper.setCostAmt(this.getModel());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change in the set is read; it supplies the row index, or the parent row
		// index for sub-entry edits.
		ChangeData changeData = e.getChangeSet()[0];
		if (StringUtils.equals(key, "project")) {
			// A new project makes the loaded settlement rows stale, so they are cleared before the
			// project is checked.
			onDataChange();
			DynamicObject pro = (DynamicObject) changeData.getNewValue();
			if (pro != null) {
				// Projects already under the new budget control logic are rejected: a tip names
				// the project and the field is set back to empty.
				boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(pro.getPkValue().toString()));
				if (isNew) {
					String tipMsg = String.format(ResManager.loadKDString("%s项目已经按最新预算控制逻辑进行预算控制，无需进行合同结算成本归集与分摊。","ContractCostBillPlugin_20","pmgt-pmco-formplugin", new Object[0]), pro.getString("name"));
					this.getView().showTipNotification(tipMsg);
					this.getModel().setValue("project", null);
				}
			}
		} else if (StringUtils.equals(key, "period")) {
			onDataChange();
		} else if (StringUtils.equals(key, "splitamount")) {
			// The changed settlement row's unsplit amount is recalculated first, then the
			// bill-level cost amount.
			int index = changeData.getRowIndex();
			// 重新计算待拆分金额
			ContractCostHelper.calUnSplitAmt(index,this.getModel());
			// 计算成本金额
			ContractCostHelper.setCostAmt(this.getModel());
		} else if (StringUtils.equals(key, "amount")) {
			// Editing a sub-entry amount writes the sub-entry total into the parent settlement
			// row's split amount.
			BigDecimal totalAmt = ContractCostHelper.sumAmount("subentryentity", "amount", this.getModel());
			this.getModel().setValue("splitamount", totalAmt, changeData.getParentRowIndex());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);

		String key = e.getProperty().getName();
		switch (key) {
		case "contract":
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// The contract list is narrowed by the helper for the pmco_contractcost bill type.
			ContractHelper.getContractByStatus("pmco_contractcost",showParameter,null);
			break;
		case "budgetitem":
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			if (project != null) {
				// Budget items are limited to the chosen project and exclude source type IN; with
				// no project chosen, the list is left unfiltered.
				QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
				// 排除来源类型为IN的预算项
				projectFilter.and(new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.IN.getValue()));
				ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
				parameter.getListFilterParameter().getQFilters().add(projectFilter);
			}
			break;
		case "costdimension": // 成本维度,根据权限过滤
			Object orgObj = this.getModel().getValue("org");
			if (orgObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。",
						"ContractCostBillPlugin_18", "pmgt-pmco-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Cost dimensions are limited by a base-data filter built from the organisations on
			// which the current user holds the given pmbs cost-dimension permission item.
			long currUserId = RequestContext.get().getCurrUserId();
			List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
					String.valueOf(currUserId), "pmbs", "pmbs_cost_dimension", "47150e89000000ac");
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("pmbs_cost_dimension", allPermOrgList, true);
			ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
			parameter.getListFilterParameter().getQFilters().add(qFilter);
			break;
		case "costitem": // 成本项目
			// 根据成本维度进行过滤
			DynamicObject costDimension = (DynamicObject) this.getModel().getValue("costdimension");
			if (costDimension == null) { // 未选择成本维度
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本维度。",
						"ContractCostBillPlugin_19", "pmgt-pmco-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Cost items are limited to the chosen dimension, and only leaf items can be picked.
			qFilter = new QFilter("costdimension", "=",
					Long.parseLong(costDimension.getPkValue().toString()));
			qFilter.and("isleaf", "=", true);
			parameter = (ListShowParameter) e.getFormShowParameter();
			parameter.getListFilterParameter().getQFilters().add(qFilter);
			break;
		default:
			break;
		}

	}

}

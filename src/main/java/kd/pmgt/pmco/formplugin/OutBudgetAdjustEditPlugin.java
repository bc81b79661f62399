/*
 * Drives the external budget adjustment bill form. Choosing a project loads its financial-close
 * status record, copies that record's apply date and split type to the header, and puts the summed
 * performamt of the project's top-level external budget records into totalamount. It then rebuilds
 * the adjustdetailentry rows from the record's budget split rows. On save, and on submit once the
 * bill is saved and unchanged, a valid external budget in CONTROLANDOCCUPY mode triggers
 * setRealBudgetEntry, which regenerates realbudgetentry from the detail rows. The same instance
 * also narrows two F7 pick lists and blocks deleting detail rows that were filled from the close
 * record.
 */
package kd.pmgt.pmco.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

/**
 * One listener instance serves the project, adjustbudgetitem and undertakeorg pickers, and
 * beforeF7Select tells them apart by property name.
 */
public class OutBudgetAdjustEditPlugin extends AbstractPmcoBillPlugin implements BeforeF7SelectListener {
	
	
	
	/**
	 * Returns the project's external budget with isvalid 1 and source type OUT, or null when no
	 * project is chosen (project_id 0) or none matches. Of the loaded fields, only
	 * budgetcontrolmode and splittype are read in this class.
	 */
	private DynamicObject getValidOutBudget() {
		long projectId = this.getModel().getDataEntity().getLong("project_id");
		if (projectId == 0L) {
			return null;
		}
		QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		QFilter projectFilter = new QFilter("project","=",projectId);
		QFilter isValidFilter = new QFilter("isvalid", "=", "1");
		return BusinessDataServiceHelper.loadSingle("pmas_outbudget",
				"budgetcontrolmode, splittype,projectapplydate,ctrlbudgetitem,entryproid,entrypronumber,entryproname,ctrlbudgetitemname,ctrlprobudgetitem,undertakeorg,undertakeperiod,currentratio,currentamt,controlinfocommon", new QFilter[] { isValidFilter,projectFilter,outBudgetItemFilter });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit project = this.getControl("project");
		// Project matches neither branch in beforeF7Select, so it gets only whatever filtering the
		// base class adds.
		project.addBeforeF7SelectListener(this);
		
		BasedataEdit adjustBudgetItem = this.getControl("adjustbudgetitem");
		adjustBudgetItem.addBeforeF7SelectListener(this);
		
		BasedataEdit undertakeOrg = this.getControl("undertakeorg");
		undertakeOrg.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		// 保存、提交时，校验登记处存在有效外部预算，且控制模式为时间&金额控制，则自动生成实际分解
		if (StringUtils.equals("save", operateKey)) {
			// The save gates run in order: a valid budget exists, its mode is CONTROLANDOCCUPY,
			// and then the real entry is rebuilt. A failed gate only returns without cancelling,
			// so the save goes ahead either way.
			DynamicObject validBudget = this.getValidOutBudget();
			if(validBudget == null) { //无有效外部预算时，直接跳过
				return;
			}
			
			String budgetControlMode = validBudget.getString("budgetcontrolmode");
			if(!StringUtils.equals(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue(), budgetControlMode)) { //当前外部预算控制模式是否为时间&金额控制已占，否则跳过
				return;
			}
			
			// 控制分解，设置到实际控制分解
			if(!this.setRealBudgetEntry(model, validBudget)) {
				return;		
			}	
		} else if (StringUtils.equals("submit", operateKey)) {
			// 和保存的逻辑一致，存在有效外部预算，且控制模式为时间&金额控制，则自动生成实际分解
			// 提交前，需要判断当前表单数据是否发生改动，已发生改动，提示先保存，不允许提交，保存成功之后，可以直接提交
			DynamicObject validBudget = this.getValidOutBudget();
			if(validBudget == null) { //无有效外部预算时，直接跳过
				return;
			}
			
			String budgetControlMode = validBudget.getString("budgetcontrolmode");
			if(!StringUtils.equals(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue(), budgetControlMode)) { //当前外部预算控制模式是否为时间&金额控制已占，否则跳过
				return;
			}
			// 按单据id查询判断是否已保存，并校验数据是否发生变更
			QFilter idFilter = new QFilter("id","=",model.getDataEntity().getPkValue());
			DynamicObject outbudgetAdjust = BusinessDataServiceHelper.loadSingle("pmco_outbudgetadjust", "", new QFilter[]{idFilter});
			// Submit is cancelled with a tip if the bill is unsaved or has edits since the last
			// save. Only a saved, unchanged bill reaches the rebuild below.
			boolean dataChanged = model.getDataChanged();
			if(outbudgetAdjust == null) { // 单据未保存，提示先保存，再提交
				getView().showTipNotification(ResManager.loadKDString("请先保存，再提交。",OutBudgetAdjustEditPlugin.class.getSimpleName()+"_0","pmgt-pmco-formplugin"));
				args.setCancel(true);
				return;
			} else if(dataChanged){//数据已发生变化，提示先保存，再提交
				getView().showTipNotification(ResManager.loadKDString("数据已发生变更，请先保存，再提交。",OutBudgetAdjustEditPlugin.class.getSimpleName()+"_1","pmgt-pmco-formplugin"));
				args.setCancel(true);
				return;
			}

			// 控制分解，设置到实际控制分解
			if(!this.setRealBudgetEntry(model, validBudget)) {
				return;		
			}
		} else if (StringUtils.equals("deladjustdetailentry", operateKey)) { // 删除分录时
			EntryGrid controlInfoEntryGrid = this.getControl("adjustdetailentry");
			// A single selected row with thisnew false cancels the whole delete, even when the
			// other selected rows are new.
			int[] selectRows = controlInfoEntryGrid.getSelectRows();
			// 仅允许删除手动新增的明细行
			for (int i : selectRows) {
				Boolean thisNew = (Boolean) model.getValue("thisnew", i);
				if(!thisNew) {
					getView().showTipNotification(ResManager.loadKDString("自动带入的行不可删除，仅可删除新增的行。",OutBudgetAdjustEditPlugin.class.getSimpleName()+"_3","pmgt-pmco-formplugin"));
					args.setCancel(true);
					return;
				}
			}
		}  
	}
	
	/**
	 * Clears realbudgetentry and refills it from the detail rows. It returns false only in the
	 * total-amount split when no rows would be created, and both callers return right after it
	 * whatever the result.
	 */
	private boolean setRealBudgetEntry(IDataModel model, DynamicObject validBudget) {
		// 先删除实际分解分录数据
		model.deleteEntryData("realbudgetentry");
		model.updateCache();
		String splitType = validBudget.getString("splittype");
		Object projectId = model.getValue("project_id");
		// 项目下外部预算的顶级项目预算,含执行信息
		DynamicObject[] validProBudgetItemArr = getValidProBudgetItemArr(projectId);
		// 单据上原控制分解,即所有被调整项目预算
		DynamicObjectCollection adjustDetailEntryCol = model.getEntryEntity("adjustdetailentry");
		// 项目总预算金额
		Map<String, BigDecimal> projectTotalAmtMap = this.getProjectTotalAmtMap(projectId);
		// This sums performamt over the same top-level budget records loaded above, so for one
		// detail row the prorated shares across all budgets add back to that row's amounts, apart
		// from rounding.
		BigDecimal proTotalPerformAmt = projectTotalAmtMap.get("performAmt");		
	
		int beginRowIndex;
		// Every top-level budget is crossed with every detail row, with budgets in the outer loop.
		// With 2 budgets and 3 detail rows, 6 rows are created: budget 1 paired with details 1 to
		// 3, then budget 2 paired with details 1 to 3.
		if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),splitType)) {
			// 总账分解，调整单分录数 * 项目预算数 = 需创建的行
			int parentBudgetEntrySize = validProBudgetItemArr.length;
			int controlInfoSize = adjustDetailEntryCol.size();
			int totalRowSize = parentBudgetEntrySize * controlInfoSize;
			// Zero budgets or zero detail rows leave realbudgetentry empty, since it was already
			// cleared above.
			if(totalRowSize <= 0) { //无需创建行时直接返回
				return false;
			}
			int[] realRowIndexArr = model.batchCreateNewEntryRow("realbudgetentry", totalRowSize);
			// Only the first returned index is used. Each later row is addressed by adding one per
			// budget and detail pair.
			beginRowIndex = realRowIndexArr[0];
			for (DynamicObject validProBudgetItem : validProBudgetItemArr) {
				BigDecimal performAmt = validProBudgetItem.getBigDecimal("performamt");
				for (DynamicObject adjustDetail : adjustDetailEntryCol) {
					// 承接组织、承接期间直接取当前调整单控制分解分录的承接组织、承接期间
					DynamicObject undertakeOrg = adjustDetail.getDynamicObject("undertakeorg");
					Date undertakePeriod = adjustDetail.getDate("undertakeperiod");
					model.setValue("realundertakeorg", undertakeOrg,beginRowIndex);
					model.setValue("realundertakeperiod", undertakePeriod, beginRowIndex);
					
					// 调整预算项目，直接取项目预算
					model.setValue("realbudgetitem", validProBudgetItem.get("budgetitem") , beginRowIndex);
					model.setValue("realprobudgetname", validProBudgetItem.getString("name"), beginRowIndex);
					// 明细项目，明细项目编码，取原控制分解的控制明细项目
					model.setValue("realproname", adjustDetail.get("entryproname"), beginRowIndex);
					model.setValue("realpronumber", adjustDetail.get("entrypronumber"), beginRowIndex);
					model.setValue("realproid", adjustDetail.get("entryproid"), beginRowIndex);
					
					// 控制前金额，该金额按实际分解明细预算总执行金额同比例拆分
					BigDecimal beforeAmt = adjustDetail.getBigDecimal("beforeamt");
					BigDecimal currentAmt = adjustDetail.getBigDecimal("currentamt");
					// Example: beforeamt 300, currentamt 400, this budget's performamt 25 and a
					// total of 100 give realbeforeamt 75, realundertakeamt 100 and a difference of
					// 25, all at scale 10 with HALF_UP. When the total is 0, the three amount
					// fields are left unset on the row.
					if(proTotalPerformAmt.compareTo(BigDecimal.ZERO) != 0) { //项目总执行金额不为0时，防止除数为0报错
						// 控制前金额 = 控制前金额 * 明细执行金额/项目总执行金额
						BigDecimal afterBeforeAmt = beforeAmt.multiply(performAmt).divide(proTotalPerformAmt, 10, RoundingMode.HALF_UP);
						// 控制后金额 = 控制后金额 * 明细执行金额/项目总执行金额
						BigDecimal afterCurrentAmt = currentAmt.multiply(performAmt).divide(proTotalPerformAmt, 10, RoundingMode.HALF_UP);
						model.setValue("realbeforeamt", afterBeforeAmt, beginRowIndex);
						model.setValue("realundertakeamt", afterCurrentAmt, beginRowIndex);
						// 差异金额 = 控制后金额 - 控制前金额
						model.setValue("realdifferenceamt", afterCurrentAmt.subtract(afterBeforeAmt), beginRowIndex);
					}
					beginRowIndex++;
				}
			}
		} else { // 其他分解类型，基于调整单分录信息创建实际分录
			// Other split types copy each detail row one to one and in the same order, including
			// its own differenceamt, with no proration.
			int size = adjustDetailEntryCol.size();
			int[] realRowIndexArr = model.batchCreateNewEntryRow("realbudgetentry", size);
			int i = 0;
			for (int rowIndex : realRowIndexArr) {
				DynamicObject adjustDetailEntry = adjustDetailEntryCol.get(i++);
				// 基于调整单控制分录进行赋值
				DynamicObject undertakeOrg = adjustDetailEntry.getDynamicObject("undertakeorg");
				Date undertakePeriod = adjustDetailEntry.getDate("undertakeperiod");
				model.setValue("realundertakeorg", undertakeOrg, rowIndex);
				model.setValue("realundertakeperiod", undertakePeriod, rowIndex);
				model.setValue("realbudgetitem", adjustDetailEntry.get("adjustbudgetitem"), rowIndex);
				model.setValue("realproname", adjustDetailEntry.get("entryproname"), rowIndex);
				model.setValue("realpronumber", adjustDetailEntry.get("entrypronumber"), rowIndex);
				model.setValue("realproid", adjustDetailEntry.get("entryproid"), rowIndex);
				model.setValue("realprobudgetname", adjustDetailEntry.get("adjustbudgetitemname"), rowIndex);
				model.setValue("realbeforeamt", adjustDetailEntry.get("beforeamt"), rowIndex);
				model.setValue("realundertakeamt", adjustDetailEntry.get("currentamt"), rowIndex);
				model.setValue("realdifferenceamt", adjustDetailEntry.get("differenceamt"), rowIndex);
			}
		}
		return true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}

	public void afterCopyData(EventObject e) {
	}

	/**
	 * Rows added to the detail entry start with a before-ratio and before-amount of 0. Rows filled
	 * from the close record have both set afterwards in propertyChanged.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		int rowIndex = e.getInsertRow();
		String entryName = e.getEntryProp().getName();
		if (StringUtils.equals("adjustdetailentry", entryName)) { // 控制信息录入明细
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				rowIndex = rowDataEntity.getRowIndex();
				this.getModel().setValue("beforeratio", 0, rowIndex);
				this.getModel().setValue("beforeamt", 0, rowIndex);
			}
		} 
	}
	
	/**
	 * Sums performamt and budgetamount over the project's top-level external budget records under
	 * the keys performAmt and budgetAmt. With no records both stay 0, which makes both callers
	 * skip their divisions. Only performAmt is read in this class.
	 */
	protected Map<String, BigDecimal> getProjectTotalAmtMap(Object projectId) {
		Map<String, BigDecimal> projectTotalAmtMap = new HashMap<String, BigDecimal>(16);
		// 获取项目下外部预算的项目预算，汇总执行金额及预算金额
		DynamicObject[] outBudgetItemArr = getValidProBudgetItemArr(projectId);
		BigDecimal proTotalPerformAmt = BigDecimal.ZERO;
		BigDecimal proTotalBudgetAmt = BigDecimal.ZERO;
		for (DynamicObject outBudgetItem : outBudgetItemArr) {
			proTotalPerformAmt = proTotalPerformAmt.add(outBudgetItem.getBigDecimal("performamt"));
			proTotalBudgetAmt = proTotalBudgetAmt.add(outBudgetItem.getBigDecimal("budgetamount"));
		}
		projectTotalAmtMap.put("performAmt", proTotalPerformAmt);
		projectTotalAmtMap.put("budgetAmt", proTotalBudgetAmt);
		return projectTotalAmtMap;
	}

	/**
	 * Top level means parent equals 0. The same filter set feeds both the total and the per-budget
	 * proration, which keeps the two consistent.
	 */
	private DynamicObject[] getValidProBudgetItemArr(Object projectId) {
		// 查询条件-所属项目、外部预算、顶级预算
		QFilter topLevelFilter = new QFilter("parent", "=", 0);
		QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		QFilter projectFilter = new QFilter("project","=",projectId);
		return BusinessDataServiceHelper.load("pmas_projectbudgetperform",
				"parent,budgetitem,name,budgetamount,performamt,remainamt,remainrate", new QFilter[] { projectFilter, outBudgetItemFilter,topLevelFilter });
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Only a project change is handled. With no project or no financial-close record it
		// returns before the delete, so the existing detail rows and header values stay as they
		// were.
		if (StringUtils.equals("project", propName)) {
			// 单据上项目变化处理明细信息
			// 获取项目财务结项状态单的预算分解信息
			DynamicObject proCloseBill = this.getProCloseBill();
			// 查询结果失败,直接终止
			if(proCloseBill == null) {
				return;
			}
			//自动带出项目启用日期、项目总预算金额(项目总执行金额)、控制类型
			getModel().setValue("projectapplydate", proCloseBill.get("projectapplydate"));
			//控制类型
			getModel().setValue("splittype", proCloseBill.getString("splittype"));
			//删除分录
			this.getModel().deleteEntryData("adjustdetailentry");
			//项目总预算金额(项目总执行金额)
			Object projectId = this.getModel().getValue("project_id");
			Map<String, BigDecimal> projectTotalAmtMap = this.getProjectTotalAmtMap(projectId);
			BigDecimal proTotalPerformAmt = projectTotalAmtMap.get("performAmt");
			// The header total holds the summed execution amount, not the budget amount, and it is
			// the divisor for the ratios below.
			getModel().setValue("totalamount", proTotalPerformAmt);
			// 获取预算分解信息
			DynamicObjectCollection budgetSplitEntryCol = proCloseBill.getDynamicObjectCollection("budgetsplitentry");
			// 预算分解信息长度
			int size = budgetSplitEntryCol.size();
			// With no split rows, the detail entry stays empty after the delete above.
			if(size == 0) {
				return;
			}
			// 创建分录
			int[] newEntryRowArr = this.getModel().batchCreateNewEntryRow("adjustdetailentry", size);
			int i = 0;
			IDataModel dataModel = this.getModel();
			for (int rowIndex : newEntryRowArr) {
				// Split rows and new detail rows are matched by position, so the detail rows
				// follow the split entry's order.
				DynamicObject budgetSplitEntry = budgetSplitEntryCol.get(i++);
				DynamicObject undertakeOrg = budgetSplitEntry.getDynamicObject("splitundertakeorg");
				Date undertakePeriod = budgetSplitEntry.getDate("splitundertakeperiod");
				BigDecimal currentAmt = budgetSplitEntry.getBigDecimal("splitusedamt");
				dataModel.setValue("undertakeorg", undertakeOrg, rowIndex);
				
				dataModel.setValue("adjustbudgetitem", budgetSplitEntry.get("splitoutitem"), rowIndex);
				dataModel.setValue("adjustbudgetitemname", budgetSplitEntry.get("splitoutitemname"), rowIndex);
				
				dataModel.setValue("adjustprobudgetitem", budgetSplitEntry.get("splitprobudgetitem"), rowIndex);
				dataModel.setValue("undertakeperiod", undertakePeriod, rowIndex);
				// 明细项目名称、明细项目编码、明细项目id
				dataModel.setValue("entryproname", budgetSplitEntry.get("splitproname"), rowIndex);
				dataModel.setValue("entrypronumber", budgetSplitEntry.get("splitpronumber"), rowIndex);
				dataModel.setValue("entryproid", budgetSplitEntry.get("splitproid"), rowIndex);
				
				dataModel.setValue("adjustcommon", budgetSplitEntry.get("splitcommon"), rowIndex);
				// 自动带入调整前控制金额、调整后控制金额、金额均等于
				// 预算分解的使用金额
				dataModel.setValue("beforeamt", currentAmt, rowIndex);
				dataModel.setValue("currentamt", currentAmt, rowIndex);
				// 调整前控制比例=调整前金额 / 项目总执行金额，调整后控制比例 = 调整前控制比例
				BigDecimal ratio = BigDecimal.ZERO;
				if (proTotalPerformAmt.compareTo(BigDecimal.ZERO) != 0) {
					ratio = currentAmt.divide(proTotalPerformAmt, 4, RoundingMode.HALF_UP);
				}
				dataModel.setValue("beforeratio", ratio.multiply(new BigDecimal(100)), rowIndex);
				dataModel.setValue("currentratio", ratio.multiply(new BigDecimal(100)), rowIndex); //调整后控制比例
				// 默认赋值为0-原有数据
				dataModel.setValue("thisnew", "0", rowIndex);
			}
		}
	}
	
	/**
	 * 获取项目下财务结项状态的预算分解信息
	 * @return
	 */
	private DynamicObject getProCloseBill() {
		// The status id string is parsed with Long.parseLong, so it must hold a number. The loaded
		// fields include the budgetsplitentry columns that propertyChanged copies into the detail
		// rows.
		long projectId = this.getModel().getDataEntity().getLong("project_id");
		if (projectId == 0L) { 
			return null;
		}
		// 项目过滤
		QFilter projectFilter = new QFilter("project", "=", projectId);
		// 状态过滤
		QFilter statusFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
		return BusinessDataServiceHelper.loadSingle("pmsc_projectexecstatus",
				"budgetsplitentry,splittype,projectapplydate,splitoutitem,splitoutitemname,"
				+ "splitprobudgetitem,splitundertakeorg,splitundertakeperiod,splitproname,"
				+ "splitpronumber,splitproid,splitundertakeamt,splitusedamt,splitremindamt,"
				+ "splitcommon", new QFilter[] {statusFilter ,projectFilter});
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
		// Budget item picks are limited to the items already present in the detail rows, collected
		// from their _id values. With no rows the id set is empty.
		if(StringUtils.equals("adjustbudgetitem", key)) { //被调整项目过滤
			DynamicObjectCollection adjustDetailEntryCol = this.getModel().getEntryEntity("adjustdetailentry");
			Set<Object> adjustBudgetItemIdSet = adjustDetailEntryCol.stream().map(row -> row.get("adjustbudgetitem_id")).collect(Collectors.toSet());
			QFilter budgetItemIdFilter = new QFilter("id", "in", adjustBudgetItemIdSet);
			param.getListFilterParameter().getQFilters().add(budgetItemIdFilter);
		} else if (StringUtils.equals("undertakeorg", key)) {
			// 当前用户拥有pmco_outbudgetadjust查看权限的组织ID集合
			long currUserId = RequestContext.get().getCurrUserId();
			List<Long> allPermOrgs = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(currUserId),
					this.getView().getFormShowParameter().getAppId(), "pmco_outbudgetadjust", "view");
			if (allPermOrgs.size() > 0) {
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allPermOrgs));
			} else {
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", 0L));
			}
		}
	}
}

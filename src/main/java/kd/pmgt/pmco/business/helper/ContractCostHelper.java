package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同成本分摊帮助类: settlement rows (entryentity) are loaded from the stored contract settlements
 * (pmct_contractsettle) of the project's contracts in the period; each row splits its settled
 * amount over cost items (subentryentity).
 */
public class ContractCostHelper {

    private static final String ENTRY = "entryentity";

    /**
     * Project and period are needed before settlements can be fetched; the first missing one is
     * tipped.
     */
    public static boolean judgeCondition(IFormView view) {
        IDataModel model = view.getModel();
        String tip = null;
        if (model.getValue("project") == null) {
            tip = ResManager.loadKDString("请选择项目。", "ContractCostHelper_0", "pmgt-pmco-business", new Object[0]);
        } else if (model.getValue("period") == null) {
            tip = ResManager.loadKDString("请选择期间。", "ContractCostHelper_1", "pmgt-pmco-business", new Object[0]);
        }
        if (tip != null) {
            view.showTipNotification(tip);
            return false;
        }
        return true;
    }

    /**
     * Replaces the settlement rows (and their splits) by one row per stored settlement whose
     * contract belongs to the project and whose period is the bill's. Nothing is split yet, so the
     * unsplit amount is the settled amount.
     */
    public static void loadSettleInfo(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject period = (DynamicObject) model.getValue("period");
        // project and period are dereferenced without a check, so judgeCondition must have passed
        // first; a null value here throws NullPointerException.
        QFilter filter = new QFilter("contract.project", "=", project.getPkValue());
        filter.and(new QFilter("period", "=", period.getPkValue()));
        // Only settlements whose contract's project and whose period both match are loaded; there
        // is no status filter here.
        DynamicObject[] settles = BusinessDataServiceHelper.load("pmct_contractsettle",
                "billno,contract,period,settleamount", new QFilter[]{filter});
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        rows.clear();
        for (DynamicObject settle : settles) {
            DynamicObject row = rows.addNew();
            row.set("contract", settle.getDynamicObject("contract"));
            row.set("settleid", settle.getPkValue());
            row.set("settleno", settle.getString("billno"));
            // A stored settlement with no amount is taken as zero, so the row still adds up and
            // unsplit equals settled.
            BigDecimal settleAmt = nvl(settle.getBigDecimal("settleamount"));
            row.set("settleamount", settleAmt);
            row.set("splitamount", BigDecimal.ZERO);
            row.set("unsplitamount", settleAmt);
        }
        // Rows were added on the collection itself, not through setValue, so the entry cache and
        // the grid are refreshed explicitly.
        model.updateEntryCache(rows);
        view.updateView(ENTRY);
        // The tip comes after the refresh so that an emptied grid is also shown when nothing
        // matched.
        if (settles.length == 0) {
            view.showTipNotification(ResManager.loadKDString("当前项目在该期间暂无合同结算数据。", "ContractCostHelper_2",
                    "pmgt-pmco-business", new Object[0]));
        }
    }

    /**
     * 成本金额 = the split amounts of every settlement row.
     */
    public static void setCostAmt(IDataModel model) {
        // Sums the split amount of every settlement row into the header; a missing split counts as
        // zero.
        model.setValue("costamt", sumAmount(ENTRY, "splitamount", model));
    }

    /**
     * Sums a column over the entry's rows; a sub entry's rows are those of the current parent row.
     */
    public static BigDecimal sumAmount(String entryKey, String field, IDataModel model) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            total = total.add(nvl(row.getBigDecimal(field)));
        }
        return total;
    }

    /**
     * 待拆分金额 of a settlement row = settled amount - split amount.
     */
    public static void calUnSplitAmt(int index, IDataModel model) {
        // Both amounts are read from the row at index; null counts as zero.
        BigDecimal settleAmt = nvl((BigDecimal) model.getValue("settleamount", index));
        BigDecimal splitAmt = nvl((BigDecimal) model.getValue("splitamount", index));
        // Nothing stops a negative result when more is split than settled. For example, 2000
        // settled with 400 split gives 1600.
        model.setValue("unsplitamount", settleAmt.subtract(splitAmt), index);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

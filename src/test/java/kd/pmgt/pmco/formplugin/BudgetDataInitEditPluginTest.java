/*
 * Tests the budget data initialisation form. Choosing a project loads its budgets as tree rows,
 * and a project with no budgets, or one already initialised in another bill, is refused. A project
 * change over edited rows asks for confirmation first, and leaf amounts roll up into parent rows
 * and header totals.
 */
package kd.pmgt.pmco.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;

class BudgetDataInitEditPluginTest {
    private static final String FORM = "pmco_budgetdatainit";
    private static final String ENTRY = "treeentryentity";
    /**
     * The confirm record shown when the project changes while rows exist; the whole string is kept
     * so record lists compare exactly.
     */
    private static final String CONFIRM = "confirm: \u5207\u6362\u9879\u76ee\u5c06\u6e05\u9664\u6240\u6709\u5df2\u7f16\u8f91\u7684\u6570\u636e\uff0c\u662f\u5426\u7ee7\u7eed\uff1f";

    @BeforeEach
    void load() {
        Demo.load();
    }

    private static long project(IDataModel m) {
        return m.getDataEntity().getLong("project");
    }

    /**
     * Budget ids of the tree rows, in entry order.
     */
    private static List<Object> budgets(IDataModel m) {
        return m.getEntryEntity(ENTRY).stream().map(r -> r.getDynamicObject("probudget").getPkValue()).toList();
    }

    @Test
    void projectWithoutBudgetsOrInitialisedElsewhereIsRefusedElseLoaded() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        // 6002 has no budgets and 6003 already has an init bill, so both are refused and the field
        // stays empty.
        m.setValue("project", 6002L);
        m.setValue("project", 6003L);
        assertNull(m.getValue("project"));
        assertEquals(List.of("tip: 项目【无预算项目】没有预算数据，请重新选择。",
                "tip: 项目【已初始化项目】已存在预算数据初始化单据，请在已有单据上编辑。"), v.getRecords());
        m.setValue("project", 6001L);
        assertEquals(List.of(6011L, 6012L, 6013L), budgets(m));
        List<DynamicObject> rows = m.getEntryEntity(ENTRY);
        // Row 0 is the root with pid 0, and row 2 hangs under it through pid, so the rows form a
        // tree.
        assertEquals(0L, rows.get(0).getLong("pid"));
        assertEquals(rows.get(0).getLong("id"), rows.get(2).getLong("pid"));
    }

    @Test
    void projectChangeWithRowsAsksFirst() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        m.setValue("project", 6001L);
        // An entered amount makes the next project change ask first; Cancel keeps project 6001 and
        // the 7 in row 1.
        m.setValue("entryinitoccupyamt", 7, 1);
        m.setValue("project", 6004L);
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(6001L, project(m));
        assertEquals("7", m.getValue("entryinitoccupyamt", 1).toString());
        assertEquals(List.of(CONFIRM), v.getRecords());
        // Yes replaces the rows with those of 6004, and the header occupy total drops to zero.
        m.setValue("project", 6004L);
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(6015L), budgets(m));
        assertEquals(0, m.getDataEntity().getBigDecimal("initoccupyamt").signum());
    }

    /** Refused after Yes: the old project comes back, and with it a fresh load of its rows. */
    @Test
    void refusedChangeRestoresOldProject() {
        // Stored bill 6500 belongs to project 6003. After Yes, 6002 is refused for having no
        // budgets, so 6003 comes back with freshly loaded rows: the edit of 3 is lost and the
        // total is zero.
        BillView v = BillView.open(FORM, 6500L);
        IDataModel m = v.getModel();
        m.setValue("entryinitoccupyamt", 3, 0);
        m.setValue("project", 6002L);
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(6003L, project(m));
        assertEquals(List.of(6014L), budgets(m));
        assertEquals(0, m.getDataEntity().getBigDecimal("initoccupyamt").signum());
        assertEquals(List.of(CONFIRM, "tip: 项目【无预算项目】没有预算数据，请重新选择。"), v.getRecords());
    }

    @Test
    void leafAmountsRollUpToParentsAndTotals() {
        BillView v = BillView.open(FORM, null);
        IDataModel m = v.getModel();
        m.setValue("project", 6001L);
        // Rows 1 and 2 are leaves under row 0. Occupy amounts 100 + 50.5 = 150.5 and the use
        // amount 20 reach both row 0 and the header totals.
        m.setValue("entryinitoccupyamt", 100, 1);
        m.setValue("entryinitoccupyamt", "50.5", 2);
        m.setValue("entryinituseamt", 20, 2);
        assertEquals("150.5", m.getValue("entryinitoccupyamt", 0).toString());
        assertEquals("20", m.getValue("entryinituseamt", 0).toString());
        assertEquals("150.5", m.getValue("initoccupyamt").toString());
        assertEquals("20", m.getValue("inituseamt").toString());
    }
}

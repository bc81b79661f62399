/*
 * Drives the budget control setting form through BillView and checks what its edit plugin does.
 * The tests cover the default currency taken from the organisation, the pickers for project and
 * organisation budget items, refusal of a project budget item already used in another row,
 * enabling the org field by control type, and the enable operation. Each test reads the view's
 * records, which are strings prefixed with tip, enable and similar, to see what the plugin showed.
 */
package kd.pmgt.pmco.formplugin;

import static kd.pmgt.pmco.formplugin.Demo.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;

class BudgetControlSettingEditPluginTest {
    private static final String FORM = "pmco_budgetctrlsetting";

    @BeforeEach
    void load() {
        Demo.load();
    }

    @Test
    void newBillTakesOrgCurrencyWhenOrgHasOne() {
        DynamicObject bill = BillView.open(FORM, null).getModel().getDataEntity();
        assertEquals(5091L, bill.getLong("currency"));
        assertEquals(5091L, bill.getLong("stdcurrency"));
        // Reloading org 100 with only a name makes a fresh bill leave both currency fields empty,
        // so the 5091 above comes from the organisation's data.
        ORM.loadDataFile(new ByteArrayInputStream("<data><bos_org id='100' name='总部'/></data>".getBytes(StandardCharsets.UTF_8)));
        bill = BillView.open(FORM, null).getModel().getDataEntity();
        assertNull(bill.getDynamicObject("currency"));
        assertNull(bill.getDynamicObject("stdcurrency"));
    }

    @Test
    void budgetItemPickersHideUsedItems() {
        BillView v = BillView.open(FORM, null);
        // With no project the project budget item picker opens nothing, and only a tip is
        // recorded.
        assertNull(v.f7("probudgetitem", 0));
        assertEquals(List.of("tip: \u8bf7\u9009\u62e9\u9879\u76ee\u3002"), v.getRecords());
        // Stored bill 5500 has a project, so row 1 may pick only 5012, and the organisation picker
        // shows 5022 but hides 5021.
        v = BillView.open(FORM, 5500L);
        assertEquals(List.of(5012L), ids(v.f7("probudgetitem", 1)));
        List<Object> org = ids(v.f7("orgbudgetitem", 1));
        assertTrue(org.contains(5022L) && !org.contains(5021L));
    }

    @Test
    void projectBudgetItemOfAnotherRowIsRefused() {
        BillView v = BillView.open(FORM, 5500L);
        IDataModel m = v.getModel();
        // 5011 is already on another row, so it is cleared. A later try over 5012 leaves 5012 in
        // place, and each refusal records the same tip naming the item.
        m.setValue("probudgetitem", 5011L, 1);
        assertNull(m.getValue("probudgetitem", 1));
        m.setValue("probudgetitem", 5012L, 1);
        m.setValue("probudgetitem", 5011L, 1);
        assertEquals(5012L, ((DynamicObject) m.getValue("probudgetitem", 1)).getPkValue());
        String tip = String.format("tip: \u9879\u76ee\u9884\u7b97\u9879\u5df2\u5b58\u5728\uff1a%s\u3002", "建安费");
        assertEquals(List.of(tip, tip), v.getRecords());
    }

    @Test
    void controlTypeZeroEnablesOrg() {
        BillView v = BillView.open(FORM, null);
        // Control type 1 records nothing, while 0 records that the org field was enabled.
        v.getModel().setValue("controltype", "1");
        assertTrue(v.getRecords().isEmpty());
        v.getModel().setValue("controltype", "0");
        assertEquals(List.of("enable: org=true"), v.getRecords());
    }

    @Test
    void enableStoresRowsAndPutsProjectUnderNewControl() {
        // Project 5001 comes under the new control only once enable stores bill 5500 with enable
        // set to 1 and the edited row 1.
        assertFalse(ProBudgetControlHelper.checkIsNewProBudgetCtrl(5001L));
        BillView v = BillView.open(FORM, 5500L);
        v.getModel().setValue("probudgetitem", 5012L, 1);
        assertTrue(v.invokeOperation("enable").isSuccess());
        DynamicObject stored = ORM.load(FORM, 5500L);
        assertEquals("1", stored.getString("enable"));
        assertEquals(5012L, stored.getDynamicObjectCollection("budgetcontrolentry").get(1).getLong("probudgetitem"));
        assertTrue(ProBudgetControlHelper.checkIsNewProBudgetCtrl(5001L));
        // After that, both cost forms refuse project 5001: the value is cleared and a tip is
        // recorded.
        for (String form : List.of("pmco_contractcost", "pmco_payapplycostsplit")) {
            BillView cost = BillView.open(form, null);
            cost.getModel().setValue("project", 5001L);
            assertNull(cost.getModel().getValue("project"));
            assertTrue(cost.getRecords().stream().anyMatch(r -> r.startsWith("tip: 预算控制项目项目已经按最新预算控制逻辑")), form);
        }
    }
}

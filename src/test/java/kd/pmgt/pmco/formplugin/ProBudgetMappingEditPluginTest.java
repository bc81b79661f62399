/*
 * Tests the pmco_probudgetmapping bill, whose entryentity maps values of the chosen mapping
 * dimension to project budget items. Changing the dimension or project while rows exist asks for
 * confirmation, answered through answerConfirm: Cancel restores the old values and Yes clears the
 * rows. A project already mapped in another bill is refused with the MAPPED tip. Other tests cover
 * the value picker filling rows, the budget picker, name lookup on stored bills, and when closing
 * prompts.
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
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

class ProBudgetMappingEditPluginTest {
    private static final String FORM = "pmco_probudgetmapping";
    private static final String MAPPED = "tip: 此项目已存在项目预算项的映射数据，请在已有记录上编辑。";

    @BeforeEach
    void load() {
        Demo.load();
    }

    /**
     * Returns the key of a base-data value and any other value unchanged; the tests pass -1 as the
     * row for header fields.
     */
    private static Object id(IDataModel m, String key, int row) {
        Object v = m.getValue(key, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    void dimensionSetsTypeAndConfirmsWithRows() {
        BillView v = BillView.open(FORM, null);
        // On a new bill without rows, the dimension change sets mappingdimtype at once and records
        // nothing.
        v.getModel().setValue("mappingdim", "bd_costcenter");
        assertEquals("bd_costcenter", v.getModel().getValue("mappingdimtype"));
        assertTrue(v.getRecords().isEmpty());
        v = BillView.open(FORM, 12501L);
        IDataModel m = v.getModel();
        // On stored bill 12501 the same change asks first. Cancel keeps bd_expenseitem and row
        // value 12101, and Yes applies bd_costcenter and empties entryentity.
        m.setValue("mappingdim", "bd_costcenter");
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("bd_expenseitem", id(m, "mappingdim", -1));
        assertEquals(12101L, id(m, "mappingvalue", 0));
        m.setValue("mappingdim", "bd_costcenter");
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals("bd_costcenter", m.getValue("mappingdimtype"));
        assertEquals(0, m.getEntryRowCount("entryentity"));
        // Two confirm records mean one prompt for each attempt.
        assertEquals(2, v.getRecords().stream().filter(r -> r.startsWith("confirm: 切换维度映射")).count());
    }

    @Test
    void mappingValuePickerFillsCurrentAndNewRowsBelow() {
        BillView v = BillView.open(FORM, 12501L);
        IDataModel m = v.getModel();
        v.invokeOperation("newentry");
        // The row 0 picker offers 12102 and 12103.
        assertEquals(List.of(12102L, 12103L), ids(v.f7("mappingvalue", 0)));
        // Picking both fills row 0 and inserts a row below it for the second value, each with its
        // name and budget 12011, which pushes the empty added row to index 2.
        v.pick(12102L, 12103L);
        assertEquals(3, m.getEntryRowCount("entryentity"));
        assertEquals(List.of(12102L, "办公费", 12011L), List.of(id(m, "mappingvalue", 0), m.getValue("mappingname", 0), id(m, "probudget", 0)));
        assertEquals(List.of(12103L, "会议费", 12011L), List.of(id(m, "mappingvalue", 1), m.getValue("mappingname", 1), id(m, "probudget", 1)));
        assertNull(m.getValue("mappingvalue", 2));
        // Setting a value fills mappingname from it, and clearing the value clears the name.
        m.setValue("mappingvalue", 12101L, 2);
        assertEquals("差旅费", m.getValue("mappingname", 2));
        m.setValue("mappingvalue", null, 2);
        assertNull(m.getValue("mappingname", 2));
    }

    @Test
    void budgetPickerNeedsProjectAndListsBudgetsWithoutItem() {
        BillView v = BillView.open(FORM, null);
        v.invokeOperation("newentry");
        // Without a project the budget picker returns null and records only the project tip.
        assertNull(v.f7("probudget", 0));
        assertEquals(List.of("tip: 请先选择项目。"), v.getRecords());
        // With bill 12501's project set, the picker lists only 12011.
        assertEquals(List.of(12011L), ids(BillView.open(FORM, 12501L).f7("probudget", 0)));
    }

    @Test
    void projectMappedInAnotherBillIsRefused() {
        BillView v = BillView.open(FORM, null);
        v.invokeOperation("newentry");
        // Project 12001 on a new bill is refused: the value is cleared and only MAPPED is
        // recorded.
        v.getModel().setValue("project", 12001L);
        assertNull(v.getModel().getValue("project"));
        assertEquals(List.of(MAPPED), v.getRecords());
        // Bill 12500 accepts 12003 after its project is cleared.
        v = BillView.open(FORM, 12500L);
        v.getModel().setValue("project", null);
        v.getModel().setValue("project", 12003L);
        assertEquals(12003L, id(v.getModel(), "project", -1));
        v = BillView.open(FORM, 12501L);
        v.getModel().setValue("project", 12003L);
        // On bill 12501, which has rows, choosing 12003 and confirming still ends with 12001 and
        // its one row, and MAPPED is the second record.
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(12001L, id(v.getModel(), "project", -1));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(MAPPED, v.getRecords().get(1));
    }

    @Test
    void projectSwitchWithRowsConfirms() {
        BillView v = BillView.open(FORM, 12501L);
        IDataModel m = v.getModel();
        // Org is changed to 12201 before the project switch.
        m.setValue("org", 12201L);
        m.setValue("project", 12002L);
        // Cancel restores project 12001, org 100 and the one row, and leaves org disabled.
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(List.of(12001L, 100L, 1), List.of(id(m, "project", -1), id(m, "org", -1), m.getEntryRowCount("entryentity")));
        assertFalse(v.isEnabled("org"));
        // Yes applies 12002 and clears the rows.
        m.setValue("project", 12002L);
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(12002L, id(m, "project", -1));
        assertEquals(0, m.getEntryRowCount("entryentity"));
    }

    @Test
    void storedBillResolvesValuesAndNames() {
        // Stored bill 12501 resolves mappingdimtype to bd_expenseitem and row 0's name from its
        // value.
        IDataModel m = BillView.open(FORM, 12501L).getModel();
        assertEquals("bd_expenseitem", m.getValue("mappingdimtype"));
        assertEquals("差旅费", m.getValue("mappingname", 0));
        ORM.loadDataFile(new ByteArrayInputStream(("<data><pmco_mappingdim id='12190' number='bd_expenseitem' name='旧维度'/>"
                + "<pmco_probudgetmapping id='12502' org='100' project='12002' mappingdim='12190'>"
                + "<entryentity id='12512' mappingvalue='12102'/></pmco_probudgetmapping></data>").getBytes(StandardCharsets.UTF_8)));
        // Bill 12502's dimension row 12190 has number bd_expenseitem, yet mappingdimtype reads
        // "12190", its id as text. The row value still resolves.
        m = BillView.open(FORM, 12502L).getModel();
        assertEquals("12190", m.getValue("mappingdimtype"));
        assertEquals(12102L, id(m, "mappingvalue", 0));
    }

    @Test
    void closeAsksNothingInSubmitOrAuditStatus() {
        BillView v = BillView.open(FORM, 12501L);
        v.invokeOperation("newentry");
        // On the saved bill with a newly added row, close reports false.
        assertFalse(v.close());
        v.invokeOperation("submit");
        v.invokeOperation("newentry");
        // After submit, a further new row still lets close report true.
        assertTrue(v.close());
        // Bill 12500 also closes after a dimension edit.
        v = BillView.open(FORM, 12500L);
        v.getModel().setValue("mappingdim", "bd_expenseitem");
        assertTrue(v.close());
    }
}

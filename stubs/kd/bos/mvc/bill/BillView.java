// Stand-in for the platform class kd.bos.mvc.bill.BillView: the host of a bill form: opens it through its lifecycle, runs its operations and the user's actions.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

public class BillView extends FormView {
    private final BillModel model;

    private BillView(MainEntityType type, DynamicObject data, BillShowParameter parameter) {
        super(type, parameter, type.getPluginClasses());
        model = new BillModel(this, type, data);
    }

    /**
     * Opens formId as a new bill (pk null: the main org field takes the current org) or as the stored bill pk:
     * registerListener, afterCreateNewData or afterLoadData, beforeBindData, afterBindData; then nothing counts as changed.
     */
    public static BillView open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the bill a show parameter names (its pk, else new), the plug-ins seeing that parameter and its custom params. */
    public static BillView open(BillShowParameter p) {
        String formId = p.getFormId();
        Object pk = p.getPkId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DynamicObject data = pk == null ? new DynamicObject(type) : ORM.load(formId, pk);
        if (data == null) {
            throw new IllegalArgumentException("no stored " + formId + " " + pk);
        }
        BillView view = new BillView(type, data, p);
        view.billStatusChanged();
        EventObject e = new EventObject(view);
        view.fire(pl -> pl.registerListener(e));
        String org = type.getMainOrgProperty();
        if (pk == null && org != null) {
            data.set(org, RequestContext.get().getOrgId());
        }
        view.fire(pk == null ? pl -> pl.afterCreateNewData(e) : pl -> pl.afterLoadData(e));
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        view.model.setDataChanged(false);
        return view;
    }

    private void billStatusChanged() {
        String status = type.findProperty("billstatus") == null ? null : model.getDataEntity().getString("billstatus");
        getFormShowParameter().setBillStatus(!model.getDataEntity().getDataEntityState().getFromDatabase() ? BillOperationStatus.ADDNEW
                : "B".equals(status) ? BillOperationStatus.SUBMIT : "C".equals(status) ? BillOperationStatus.AUDIT : BillOperationStatus.EDIT);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public BillShowParameter getFormShowParameter() {
        return (BillShowParameter) parameter;
    }

    /**
     * Save, submit, audit, unsubmit, unaudit store the bill (all but save set billstatus: B, C, A, A); refresh reloads it
     * (afterLoadData); newentry / deleteentry add a row to / delete the selected rows of the declared entry; enable sets
     * enable to "1" and stores. An undeclared key does nothing here.
     */
    @Override
    protected boolean doOperation(String key) {
        Map<String, String> op = type.getOperations().get(key);
        if (op == null || op.get("type") == null) {
            return true;
        }
        String entry = op.get("entry");
        DynamicObject data = model.getDataEntity();
        switch (op.get("type")) {
            case "submit": case "audit": case "unsubmit": case "unaudit":
                data.set("billstatus", "submit".equals(op.get("type")) ? "B" : "audit".equals(op.get("type")) ? "C" : "A");
                store();
                break;
            // Here, save and the status operations only write the bill. The platform's operations
            // also run their validators, such as required fields, and their operation plug-ins
            // before storing.
            case "save":
                store();
                break;
            case "enable":
                data.set("enable", model.prop("enable").convertValue("1"));
                store();
                break;
            case "refresh":
                DynamicObject stored = ORM.load(type.getName(), data.getPkValue());
                if (stored == null) {
                    return false;
                }
                model.setData(stored);
                fire(pl -> pl.afterLoadData(new EventObject(this)));
                model.setDataChanged(false);
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                int[] rows = this.<EntryGrid>getControl(entry).getSelectRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, rows[i]);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown operation type " + op.get("type"));
        }
        return true;
    }

    private void store() {
        getFormShowParameter().setPkId(ORM.store(model.getDataEntity()));
        model.setDataChanged(false);
        billStatusChanged();
    }

    /** Opens the picker (F7) of a field (on an entry, of the row): its listeners' beforeF7Select, then the rows it lists; null when cancelled. */
    public List<DynamicObject> f7(String key, int row) {
        DynamicProperty p = model.prop(key);
        focus(p, row);
        ListShowParameter lp = new ListShowParameter();
        String entity = "itemclass".equals(p.getFieldType()) ? String.valueOf(model.getValue(p.getTypeField(), row)) : p.getRefEntityId();
        lp.setFormId(entity);
        lp.setBillFormId(entity);
        lp.setMultiSelect("mulbasedata".equals(p.getFieldType()));
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, lp, row);
        run(() -> edit.getF7Listeners().forEach(l -> l.beforeF7Select(e)));
        if (e.isCancel()) {
            closePicker();
            return null;
        }
        return openPicker(lp, chosen -> model.setValue(key, lp.isMultiSelect() ? chosen : chosen.get(0), row));
    }

    private void focus(DynamicProperty p, int row) {
        String entry = model.entryOf(p);
        if (entry != null && row >= 0) {
            this.<EntryGrid>getControl(entry).selectRows(row);
        }
    }

    /** Clicks the hyperlink of an entry field in a row: the row becomes current, the grid's listeners get hyperLinkClick. */
    public void clickHyperlink(String key, int row) {
        DynamicProperty p = model.prop(key);
        focus(p, row);
        EntryGrid grid = getControl(model.entryOf(p));
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, key, row);
        run(() -> grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(e)));
    }

    /** Clicks a row of an entry: it becomes the current and selected row, the grid's listeners get entryRowClick. */
    public void clickRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        RowClickEvent e = new RowClickEvent(grid, row);
        run(() -> grid.getRowClickListeners().forEach(l -> l.entryRowClick(e)));
    }

    /** Clicks a control: its listeners' beforeClick, then (not cancelled) click and, when the key is a declared operation, the operation. */
    public void clickControl(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + type.getName());
        }
        BeforeClickEvent e = new BeforeClickEvent(c);
        run(() -> c.getClickListeners().forEach(l -> l.beforeClick(e)));
        if (!e.isCancel()) {
            run(() -> c.getClickListeners().forEach(l -> l.click(new EventObject(c))));
            if (type.getOperations().containsKey(key)) {
                invokeOperation(key);
            }
        }
    }

    /** "View detail" of the object a picker field holds (entry field: current row): its listeners, else the host shows it in view status. */
    public void viewDetail(String key) {
        Object value = model.getValue(key);
        if (!(value instanceof DynamicObject)) {
            return;
        }
        BasedataEdit edit = getControl(key);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, ((DynamicObject) value).getPkValue());
        run(() -> edit.getViewDetailListeners().forEach(l -> l.beforeF7ViewDetail(e)));
        if (!e.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(((DynamicObject) value).getDynamicObjectType().getName());
            p.setPkId(e.getPkId());
            p.setStatus(OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** Closes the form: beforeClosed; with unsaved changes still checked, records "prompt: unsaved changes" and stays open. */
    public boolean close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(pl -> pl.beforeClosed(e));
        if (e.isCheckDataChange() && model.getDataChanged()) {
            record("prompt: unsaved changes");
            return false;
        }
        record("closed");
        return true;
    }
}

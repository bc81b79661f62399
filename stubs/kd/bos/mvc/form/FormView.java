// Stand-in for the platform class kd.bos.mvc.form.FormView: the host of one form: creates its plug-ins and controls, fires events, runs pickers and confirms, records what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;

public abstract class FormView implements IFormView {
    protected final MainEntityType type;
    protected final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Object> states = new HashMap<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private Picker picker;
    private int depth;

    private record Picker(ListShowParameter parameter, List<DynamicObject> rows, Consumer<List<DynamicObject>> onPick) {
    }

    protected FormView(MainEntityType type, FormShowParameter parameter, List<String> pluginClasses) {
        this.type = type;
        this.parameter = parameter;
        parameter.setCaption(type.getDisplayName().getLocaleValue());
        parameter.setAppId(type.getAppId());
        for (String c : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(c).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + c, e);
            }
        }
    }

    /** Host: runs plug-in code; model calls made meanwhile are the plug-ins', not the user's. */
    protected void run(Runnable code) {
        depth++;
        try {
            code.run();
        } finally {
            depth--;
        }
    }

    /** Host: fires an event on every plug-in, in the order the metadata names them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        run(() -> plugins.forEach(event));
    }

    /** Host: whether a call comes from the user (a test or the example), not from a plug-in's event. */
    public boolean isUserAction() {
        return depth == 0;
    }

    /** Host: the entity type of the form (of a list: of its bill). */
    public MainEntityType getEntityType() {
        return type;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    /**
     * Gives null in this stub unless a subclass overrides it, while the platform view returns its
     * form's data model.
     */
    @Override
    public IDataModel getModel() {
        return null;
    }

    /** The control of a key: a grid for an entry, an edit for a field, a plain control for a declared control; else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        DynamicProperty p = type.findPropertyDeep(key);
        String kind = p instanceof EntryProp ? ((EntryProp) p).getGrid() : p != null ? p.getFieldType() : "";
        switch (kind) {
            case "entry": return new EntryGrid(key, this);
            case "subentry": return new SubEntryGrid(key, this);
            case "tree": return new TreeEntryGrid(key, this);
            case "basedata": case "mulbasedata": return new BasedataEdit(key, this);
            case "itemclass": return new ItemClassEdit(key, this);
            case "itemclasstype": return new ItemClassTypeEdit(key, this);
            case "amount": return new AmountEdit(key, this);
            case "text": case "muilang": return new TextEdit(key, this);
            case "": return type.getControlKeys().contains(key) ? new Control(key, this) : null;
            default: return new FieldEdit(key, this);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public void put(String key, String value) {
                cache.put(key, value);
            }

            public String get(String key) {
                return cache.get(key);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** Host: adds a line to what the view has shown. */
    public void record(String line) {
        records.add(line);
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    /** Shows the confirm; it waits for answerConfirm. */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm: " + msg);
        confirms.add(listener);
    }

    /**
     * The confirm type is ignored here, and so are the options in both overloads, since only the
     * message is recorded. The platform uses them to choose the kind of box and its buttons.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /** Answers the oldest open confirm (OK is Yes): confirmCallBack on its listener's plug-in, or on every plug-in when it names none. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm is open");
        }
        ConfirmCallBackListener l = confirms.remove(0);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() != null) {
            run(() -> l.getPlugin().confirmCallBack(e));
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /** Records the shown form; a list becomes the open picker. */
    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        record("form: " + p);
        if (p instanceof ListShowParameter) {
            openPicker((ListShowParameter) p, null);
        }
    }

    /** Host: opens a picker listing the stored rows that pass the parameter's filters; onPick takes the choice when there is no close callback. */
    protected List<DynamicObject> openPicker(ListShowParameter p, Consumer<List<DynamicObject>> onPick) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject o : ORM.loadAll(p.getBillFormId() != null ? p.getBillFormId() : p.getFormId())) {
            if (p.getListFilterParameter().getQFilters().stream().allMatch(f -> f == null || f.test(o))) {
                rows.add(o);
            }
        }
        picker = new Picker(p, rows, onPick);
        return rows;
    }

    /** Host: no picker is open any more (a cancelled F7). */
    protected void closePicker() {
        picker = null;
    }

    /** The rows the open picker (or shown list) lists; null when none is open. */
    public List<DynamicObject> getPickerRows() {
        return picker == null ? null : picker.rows();
    }

    /** Chooses listed rows by id in the open picker: its close callback's plug-in gets them, else its field (or list filter) takes them. */
    public void pick(Object... ids) {
        Picker open = picker;
        if (open == null) {
            throw new IllegalStateException("no picker is open");
        }
        List<DynamicObject> chosen = new ArrayList<>();
        for (Object id : ids) {
            chosen.add(open.rows().stream().filter(o -> String.valueOf(o.getPkValue()).equals(String.valueOf(id))).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("the picker does not list " + id)));
        }
        picker = null;
        CloseCallBack cb = open.parameter().getCloseCallBack();
        if (cb != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            chosen.forEach(o -> rows.add(new ListSelectedRow(o.getPkValue(), nameOf(o))));
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), rows);
            run(() -> cb.getPlugin().closedCallBack(e));
        } else if (open.onPick() != null) {
            open.onPick().accept(chosen);
        }
    }

    /** The name an object is listed by: its name, else billname, billno or number. */
    public static String nameOf(DynamicObject o) {
        for (String k : new String[]{"name", "billname", "billno", "number"}) {
            String v = o.getString(k);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    @Override
    public void download(String url) {
        downloads.add(url);
        record("download: " + url);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            state("enable", k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            state("enable", k + "@" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            state("visible", k, show);
        }
    }

    /** Host: a field's (or column's) must-input state, set by its control. */
    public void setMustInput(String key, boolean must) {
        state("mustinput", key, must);
    }

    /** Host: the background colour of an entry row, set by its grid. */
    public void setRowColor(String entryKey, int row, String color) {
        state("rowcolor", entryKey + "@" + row, color);
    }

    private void state(String what, String key, Object value) {
        states.put(what + ": " + key, value);
        record(what + ": " + key + "=" + value);
    }

    /** The stand-in has no screen: what is shown is read from the model. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Shows nothing in this stub, while the platform covers the form with a loading mask that
     * carries the message.
     */
    @Override
    public void showLoading(LocaleString msg) {
    }

    @Override
    public void hideLoading() {
    }

    /** Runs an operation: beforeDoOperation (stops there when cancelled), the host's work, afterDoOperation with the result. */
    @Override
    public OperationResult invokeOperation(String key) {
        FormOperate op = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (!before.isCancel()) {
            result.setSuccess(doOperation(key));
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        }
        return result;
    }

    /** Host: the work of an operation; true when it went through. */
    protected boolean doOperation(String key) {
        return true;
    }

    /** What the view showed, in order: lines "tip: ", "error: ", "success: ", "confirm: ", "form: ", "download: ", "enable: k=b", "visible: k=b", "mustinput: k=b", "rowcolor: entry@row=c", "cellstyle: ", "prompt: ", "closed". */
    public List<String> getRecords() {
        return records;
    }

    /** The parameters of the forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The urls downloaded, in order. */
    public List<String> getDownloads() {
        return downloads;
    }

    /** Whether "key" (or a row's cell, "key@row") is enabled: the last setEnable of it (a cell: else of its field), else true. */
    public boolean isEnabled(String key) {
        Object v = states.getOrDefault("enable: " + key, states.get("enable: " + key.split("@")[0]));
        return v == null || (Boolean) v;
    }

    /** Whether the key is visible: the last setVisible, else true. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(states.get("visible: " + key));
    }

    /** Whether the field or column must be input: the last setMustInput, else false. */
    public boolean isMustInput(String key) {
        return Boolean.TRUE.equals(states.get("mustinput: " + key));
    }

    /** The background colour last set on an entry row, or null. */
    public String getRowColor(String entryKey, int row) {
        return (String) states.get("rowcolor: " + entryKey + "@" + row);
    }
}

// Stand-in for the platform class kd.bos.mvc.bill.BillModel: the bill's data model: converts and sets values, keeps entry current rows, fires model events to the plug-ins.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;

public class BillModel implements IDataModel {
    private final BillView view;
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;
    private boolean changed;

    BillModel(BillView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    /** Host: shows another (reloaded) bill. */
    void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** Host: the field or entry of a key, anywhere in the bill. */
    DynamicProperty prop(String key) {
        DynamicProperty p = type.findPropertyDeep(key);
        if (p == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        return p;
    }

    /** Host: the entry whose rows hold the field, or null for a header field. */
    String entryOf(DynamicProperty p) {
        return p.getParent().getParentType() == null ? null : p.getParent().getName();
    }

    private DynamicObject owner(DynamicProperty p, int row) {
        String entry = entryOf(p);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    /** A field's value; on an entry, of the row (-1: the current row); "key_id" gives a reference's id. */
    @Override
    public Object getValue(String key, int row) {
        boolean idKey = type.findPropertyDeep(key) == null && key.endsWith("_id");
        DynamicObject o = owner(prop(idKey ? key.substring(0, key.length() - 3) : key), row);
        return o == null ? null : o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /**
     * Converts and sets a value (entry field: of the row, -1 the current row; no row, nothing) and, outside
     * beginInit/endInit, fires propertyChanged when it changed. A user's edit of a row makes that row current.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty p = prop(key);
        String entry = entryOf(p);
        if (entry != null && row >= 0 && view.isUserAction()) {
            view.<EntryGrid>getControl(entry).selectRows(row);
        }
        DynamicObject o = owner(p, row);
        if (o == null) {
            return;
        }
        Object old = o.get(key);
        Object nv = p.convertValue(value);
        if ("itemclass".equals(p.getFieldType()) && nv != null && !(nv instanceof DynamicObject)) {
            Object entity = getValue(p.getTypeField(), row);
            DynamicObject loaded = entity == null || entity.toString().isEmpty() ? null : ORM.load(entity.toString(), nv);
            nv = loaded != null ? loaded : nv;
        }
        if (same(old, nv)) {
            return;
        }
        o.set(key, nv);
        formulas(o, key);
        changed = true;
        if (init == 0) {
            String parent = entry == null ? null : entryOf(prop(entry));
            ChangeData change = new ChangeData(entry == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entry),
                    parent == null ? -1 : getEntryCurrentRowIndex(parent), old, o.get(key));
            view.fire(pl -> pl.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{change})));
        }
    }

    /** Recomputes the row's formula fields ("a-b+c") that name the changed field. */
    private static void formulas(DynamicObject o, String key) {
        for (DynamicProperty f : o.getDynamicObjectType().getProperties()) {
            String formula = f.getFormula();
            if (formula != null && Arrays.asList(formula.split("[-+]")).contains(key)) {
                BigDecimal sum = BigDecimal.ZERO;
                Matcher m = Pattern.compile("([-+]?)(\\w+)").matcher(formula);
                while (m.find()) {
                    BigDecimal v = o.getBigDecimal(m.group(2));
                    sum = "-".equals(m.group(1)) ? sum.subtract(v) : sum.add(v);
                }
                o.set(f.getName(), sum);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return x instanceof BigDecimal && y instanceof BigDecimal ? ((BigDecimal) x).compareTo((BigDecimal) y) == 0 : Objects.equals(x, y);
    }

    /** An entry's rows; a sub-entry's are those of its parent entry's current row (none: an empty collection). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp ep = (EntryProp) prop(entryKey);
        String parentEntry = entryOf(ep);
        DynamicObject parent = parentEntry == null ? data : getEntryRowEntity(parentEntry, -1);
        return parent == null ? new DynamicObjectCollection(ep.getItemType(), null) : parent.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int i = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        return i < 0 || i >= rows.size() ? null : rows.get(i);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row last made current (0 at first), at most the last row; -1 without rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return Math.min(currentRows.getOrDefault(entryKey, 0), getEntryRowCount(entryKey) - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Adds a row at the end, makes it current, fires afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    /** Inserts a row at the index, makes it current, fires afterAddRow. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(row, added);
        currentRows.put(entryKey, row);
        added(entryKey, row, 1);
        return row;
    }

    /** Adds count rows at the end and fires one afterAddRow for them. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        if (count > 0) {
            added(entryKey, indexes[0], count);
        }
        return indexes;
    }

    private void added(String entryKey, int first, int count) {
        changed = true;
        RowDataEntity[] rows = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            rows[i] = new RowDataEntity(first + i);
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) prop(entryKey), rows);
        view.fire(p -> p.afterAddRow(e));
    }

    /** Deletes the row, fires afterDeleteRow. */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        deleted(entryKey);
    }

    /** Deletes every row of the entry, fires afterDeleteRow when there were any. */
    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            deleted(entryKey);
        }
    }

    private void deleted(String entryKey) {
        changed = true;
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs((EntryProp) prop(entryKey));
        view.fire(p -> p.afterDeleteRow(e));
    }

    /** Makes the entry named by the rows' type (a sub-entry: under its parent's current row) hold these rows. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObjectType t = rows.getDynamicObjectType();
        DynamicObjectCollection target = t == null ? null : getEntryEntity(t.getName());
        if (target != null && target != rows) {
            ArrayList<DynamicObject> copy = new ArrayList<>(rows);
            target.clear();
            target.addAll(copy);
        }
        changed = true;
    }

    /** The model is the cache here: nothing to refresh. */
    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}

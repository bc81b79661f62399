// Stand-in for the platform class kd.bos.mvc.list.ListView: the host of a bill's list: filter panel, search, new bill, filter pickers, hyperlinks.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final ControlFilters filters = new ControlFilters();
    private final BillList billList = new BillList(this);
    private List<DynamicObject> rows = new ArrayList<>();

    private ListView(String formId, ListShowParameter parameter) {
        super(EntityMetadataCache.getDataEntityType(formId), parameter, EntityMetadataCache.getDataEntityType(formId).getListPluginClasses());
    }

    /** Opens the list of formId's bills with its list plug-ins (registerListener fired). */
    public static ListView open(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        ListView view = new ListView(formId, p);
        view.fire(pl -> pl.registerListener(new java.util.EventObject(view)));
        return view;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> event.accept((AbstractListPlugin) p));
    }

    public String getBillFormId() {
        return type.getName();
    }

    public ControlFilters getControlFilters() {
        return filters;
    }

    /** Sets a filter-panel field ("org.id", "project.id", "billstatus"...) to the values. */
    public void setFilter(String key, Object... values) {
        filters.setFilter(key, Arrays.asList(values));
    }

    /**
     * Searches: setFilter gets the panel's filters (key in values) and the main org filter (org in the org filter's
     * ids, else the current org); lists the stored bills that pass what the plug-ins left.
     */
    public List<DynamicObject> search() {
        String org = type.getMainOrgProperty();
        List<QFilter> qFilters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : filters.getFilters().entrySet()) {
            if (!f.getValue().isEmpty() && !f.getKey().equals(org + ".id")) {
                qFilters.add(new QFilter(f.getKey(), "in", f.getValue()));
            }
        }
        QFilter mainOrg = null;
        if (org != null) {
            List<Long> ids = new ArrayList<>();
            filters.getFilter(org + ".id").forEach(v -> ids.add(Long.valueOf(v.toString())));
            if (ids.isEmpty()) {
                ids.add(RequestContext.get().getOrgId());
            }
            mainOrg = new QFilter(org, "in", ids);
        }
        SetFilterEvent e = new SetFilterEvent(qFilters, mainOrg);
        fireList(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.add(e.getMainOrgQFilter());
        rows = new ArrayList<>();
        for (DynamicObject o : ORM.loadAll(type.getName())) {
            if (all.stream().allMatch(f -> f == null || f.test(o))) {
                rows.add(o);
            }
        }
        return rows;
    }

    /** New bill: beforeShowBill gets its show parameter, then it is shown (recorded) and opened with it; returns the opened bill. */
    public BillView newBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(type.getName());
        p.setStatus(OperationStatus.ADDNEW);
        p.setBillStatus(BillOperationStatus.ADDNEW);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(p);
        fireList(pl -> pl.beforeShowBill(e));
        showForm(p);
        return BillView.open(p);
    }

    /** Opens the filter panel's picker of a field path ("costdimension.name"): filterContainerBeforeF7Select, then the rows listed. */
    public List<DynamicObject> f7(String key) {
        String field = key.split("\\.")[0];
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(key);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(type.findProperty(field).getRefEntityId());
        lp.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        return openPicker(lp, chosen -> {
            List<Object> ids = new ArrayList<>();
            chosen.forEach(o -> ids.add(String.valueOf(o.getPkValue())));
            filters.setFilter(field + ".id", ids);
        });
    }

    /** Clicks the hyperlink of a field in a row of the last search: billListHyperLinkClick, then (not cancelled) the bill is shown. */
    public void clickHyperlink(String key, int row) {
        DynamicObject bill = rows.get(row);
        billList.setCurrentSelectedRowInfo(new ListSelectedRow(bill.getPkValue(), nameOf(bill)));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, key, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(type.getName());
            p.setPkId(bill.getPkValue());
            p.setStatus(OperationStatus.EDIT);
            showForm(p);
        }
    }
}

// The example that plays the user (not a platform class): loads a data file, opens a bill or list in the stand-in host, runs the actions, prints what the view shows.
package example;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/**
 * Arguments: DATA FORM ACTION..., FORM being formId (new bill), formId:pk (stored bill) or list:formId. Actions:
 * key=value, key@row=value, op:KEY, f7:KEY[@row], pick:ID[,ID], yes, no, link:KEY@row, row:ENTRY@row, click:KEY,
 * view:KEY, close; on a list filter:KEY=V[,V], search, new, f7:KEY, link:KEY@row, pick:ID[,ID], op:KEY, yes, no. After new the
 * actions run on the new bill, which is printed at the end.
 */
public class Main {
    private static FormView view;
    private static String form;
    private static int printed;
    private static List<DynamicObject> picker;

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: DATA FORM ACTION...   (FORM: formId, formId:pk or list:formId)");
            System.exit(2);
        }
        ORM.loadDataFile(Path.of(args[0]));
        form = args[1];
        int colon = form.indexOf(':');
        view = form.startsWith("list:") ? ListView.open(form.substring(5))
                : BillView.open(colon < 0 ? form : form.substring(0, colon), colon < 0 ? null : form.substring(colon + 1));
        System.out.println("open " + form);
        flush();
        for (int i = 2; i < args.length; i++) {
            System.out.println("> " + args[i]);
            act(args[i]);
            flush();
        }
        if (view instanceof BillView) {
            System.out.println("bill " + form);
            print(view.getModel().getDataEntity(), "  ", true);
        }
    }

    private static void act(String a) {
        int colon = a.indexOf(':');
        int eq = a.indexOf('=');
        String arg = a.substring(colon + 1);
        String key = arg.contains("@") ? arg.substring(0, arg.indexOf('@')) : arg;
        String cmd = colon < 0 || eq > 0 && eq < colon ? a : a.substring(0, colon);
        ListView list = view instanceof ListView ? (ListView) view : null;
        BillView bill = view instanceof BillView ? (BillView) view : null;
        if (eq > 0 && cmd.equals(a)) {
            String field = a.substring(0, eq);
            bill.getModel().setValue(field.split("@")[0], eq + 1 == a.length() ? null : a.substring(eq + 1), row(field));
            return;
        }
        switch (cmd) {
            case "yes": case "no": view.answerConfirm(a.equals("yes") ? MessageBoxResult.Yes : MessageBoxResult.Cancel); break;
            case "pick": view.pick((Object[]) arg.split(",")); break;
            case "op":
                boolean done = view.invokeOperation(arg).isSuccess();
                flush();
                System.out.println(done ? "  done" : "  not done (cancelled)");
                break;
            case "f7":
                boolean cancelled = (list != null ? list.f7(arg) : bill.f7(key, row(arg))) == null;
                flush();
                System.out.print(cancelled ? "  (picker cancelled)\n" : "");
                break;
            case "link":
                if (list != null) {
                    list.clickHyperlink(key, row(arg));
                } else {
                    bill.clickHyperlink(key, row(arg));
                }
                break;
            case "filter": list.setFilter(arg.substring(0, arg.indexOf('=')), (Object[]) arg.substring(arg.indexOf('=') + 1).split(",")); break;
            case "search":
                List<DynamicObject> rows = list.search();
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println("  [" + i + "]" + line(rows.get(i)));
                }
                break;
            case "new":
                BillView opened = list.newBill();
                flush();
                view = opened;
                form = opened.getEntityId();
                printed = 0;
                System.out.println("open " + form);
                break;
            case "row": bill.clickRow(key, row(arg)); break;
            case "click": bill.clickControl(arg); break;
            case "view": bill.viewDetail(arg); break;
            case "close": bill.close(); break;
            default: throw new IllegalArgumentException("unknown action " + a);
        }
    }

    /** The row of "key@row", -1 without one. */
    private static int row(String keyAtRow) {
        int at = keyAtRow.indexOf('@');
        return at < 0 ? -1 : Integer.parseInt(keyAtRow.substring(at + 1));
    }

    /** Prints the records added since the last call, and the rows of a newly opened picker or list. */
    private static void flush() {
        List<String> records = view.getRecords();
        for (; printed < records.size(); printed++) {
            System.out.println("  " + records.get(printed));
        }
        List<DynamicObject> rows = view.getPickerRows();
        if (rows != null && rows != picker) {
            System.out.println("  picker lists " + rows.size() + " rows:");
            rows.forEach(o -> System.out.println("    " + format(o)));
        }
        picker = rows;
    }

    /** The bill's header fields one a line, then each entry's rows, sub-entry rows below their row. */
    private static void print(DynamicObject o, String indent, boolean header) {
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (header && !"entry".equals(p.getFieldType())) {
                System.out.println(indent + p.getName() + " = " + format(o.get(p.getName())));
            }
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getFieldType())) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                System.out.println(indent + p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println(indent + "  [" + i + "]" + line(rows.get(i)));
                    print(rows.get(i), indent + "    ", false);
                }
            }
        }
    }

    /** The non-empty fields of an object on one line. */
    private static String line(DynamicObject o) {
        StringBuilder s = new StringBuilder();
        for (DynamicProperty f : o.getDynamicObjectType().getProperties()) {
            String v = "entry".equals(f.getFieldType()) ? "" : format(o.get(f.getName()));
            s.append(v.isEmpty() ? "" : " " + f.getName() + "=" + v);
        }
        return s.toString();
    }

    /** A value as printed: references as id:name, numbers plain, dates yyyy-MM-dd, mulbasedata as its ids:names. */
    private static String format(Object v) {
        if (v instanceof DynamicObject) {
            String name = FormView.nameOf((DynamicObject) v);
            return ((DynamicObject) v).getPkValue() + (name != null ? ":" + name : "");
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> items.add(format(r.get("fbasedataid"))));
            return String.join(",", items);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        Object plain = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
        return plain == null ? "" : plain.toString();
    }
}

// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectEvent: a picker about to list, with its list parameter; cancelling shows nothing.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter parameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object control, IDataEntityProperty property, FormShowParameter parameter, int row) {
        super(control);
        this.property = property;
        this.parameter = parameter;
        this.row = row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

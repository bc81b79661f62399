// Stand-in for the platform class kd.bos.form.events.AfterDoOperationEventArgs: an operation that ran, with its result (source: its FormOperate).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private final OperationResult result;

    public AfterDoOperationEventArgs(FormOperate operate, OperationResult result) {
        super(operate);
        this.result = result;
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return result;
    }
}

// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult: whether an operation ran through.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

// Stand-in for the platform class kd.bos.form.MessageBoxResult: the user's answer to a confirm (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;

    public int getValue() {
        return ordinal();
    }
}

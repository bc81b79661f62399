// Stand-in for the platform class kd.bos.form.ConfirmTypes: the look of a confirm (no effect here).
package kd.bos.form;

public enum ConfirmTypes {
    Wait
}

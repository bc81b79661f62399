// Stand-in for the platform class kd.bos.form.ShowType: where a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}

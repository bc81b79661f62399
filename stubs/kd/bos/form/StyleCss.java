// Stand-in for the platform class kd.bos.form.StyleCss: the inline style of an opened form (none is set here).
package kd.bos.form;

public class StyleCss {
}

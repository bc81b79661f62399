// Stand-in for the platform class kd.bos.orm.query.QCP: the compare operators of a QFilter.
package kd.bos.orm.query;

/**
 * The platform QCP also names in, like and comparisons.
 */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
}

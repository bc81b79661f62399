// Stand-in for the platform class kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language (muilang) field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}

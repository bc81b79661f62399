// Stand-in for the platform class kd.bos.form.IPageCache: text values a form keeps between its events.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}

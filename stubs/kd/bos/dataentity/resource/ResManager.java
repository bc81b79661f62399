// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: resource texts; one locale here, so the given text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String key, String project, Object... args) {
        return text;
    }
}

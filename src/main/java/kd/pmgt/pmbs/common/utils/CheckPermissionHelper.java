package kd.pmgt.pmbs.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.pmgt.pmbs.common.param.PermCheckParam;

/**
 * Registers the permission a temp file url asks of whoever downloads it.
 */
public class CheckPermissionHelper {

    private static final Map<String, PermCheckParam> FILE_URL_PARAMS = new ConcurrentHashMap<>();

    public static void setFileUrlPermCheckParam(PermCheckParam param) {
        // Keyed by url: a second registration of a url replaces the first, and a null url throws.
        FILE_URL_PARAMS.put(param.url(), param);
    }
}

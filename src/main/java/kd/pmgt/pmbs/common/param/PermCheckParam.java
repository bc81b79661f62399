package kd.pmgt.pmbs.common.param;

/**
 * What a temp file url needs to be downloaded: the form, its app and the permission item held on it.
 */
public record PermCheckParam(String url, String entityId, String appId, String permItemId) {
}

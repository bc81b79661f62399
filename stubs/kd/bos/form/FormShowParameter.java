// Stand-in for the platform class kd.bos.form.FormShowParameter: which form to show, how, with which custom params and close callback.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private OperationStatus status;
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    /** A parameter from a map with "formId" and "customParams". */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) map.get("formId"));
        Map<Object, Object> custom = (Map<Object, Object>) map.get("customParams");
        if (custom != null) {
            custom.forEach((k, v) -> p.setCustomParam(String.valueOf(k), v));
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @Override
    public String toString() {
        return formId + (status != null ? " " + status : "") + (openStyle.getShowType() != null ? " " + openStyle.getShowType() : "")
                + (customParams.isEmpty() ? "" : " " + customParams);
    }
}

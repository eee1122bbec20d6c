package me.papa.api;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import me.papa.service.CustomObjectMapper;
import me.papa.utils.NumberUtils;

/**
 * The outcome of one API call: the HTTP status (0 when no answer came), the envelope fields
 * ("status", "msg" or "error_description", "error"), the body as a JSON tree for the read methods
 * (mapped with CustomObjectMapper), and the object a request made of it (getSuccessObject).
 * ApiResponse is its typed form.
 */
public class ObjectMappedApiResponse {

    private int statusCode;

    private int status;

    private String errorDescription;

    private String error;

    private JsonNode root;

    private Object successObject;

    private boolean networkResponse;

    /**
     * Null when there is no response. A body that is not JSON leaves the tree empty.
     */
    public static ObjectMappedApiResponse parseResponse(Context context, HttpResponse httpResponse) throws IOException {
        if (httpResponse == null) {
            return null;
        }
        ObjectMappedApiResponse response = new ObjectMappedApiResponse();
        response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        String body = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        if (body != null && body.trim().length() > 0) {
            try {
                response.setRoot(CustomObjectMapper.getInstance(context).readTree(body));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    public static ObjectMappedApiResponse createWithError(String errorDescription) {
        ObjectMappedApiResponse response = new ObjectMappedApiResponse();
        response.setErrorDescription(errorDescription);
        return response;
    }

    /**
     * Keeps the body tree and reads the envelope fields from it: "status", "error", "msg" and
     * "error_description" at the top or in its "meta" object ("error_description" wins over "msg").
     */
    public void setRoot(JsonNode root) {
        this.root = root;
        readEnvelope(root == null ? null : root.get("meta"));
        readEnvelope(root);
    }

    private void readEnvelope(JsonNode node) {
        if (node == null || !node.isObject()) {
            return;
        }
        if (isText(node.get("status"))) {
            status = NumberUtils.toInt(node.get("status").asText());
        }
        if (isText(node.get("error"))) {
            error = node.get("error").asText();
        }
        if (isText(node.get("msg"))) {
            errorDescription = node.get("msg").asText();
        }
        if (isText(node.get("error_description"))) {
            errorDescription = node.get("error_description").asText();
        }
    }

    private static boolean isText(JsonNode value) {
        return value != null && value.isValueNode() && !value.isNull();
    }

    public JsonNode getRoot() {
        return root;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The envelope status when the body has one, else the HTTP status.
     */
    public int getStatus() {
        return status != 0 ? status : statusCode;
    }

    /**
     * HTTP 200 with no envelope status or an envelope status of 200.
     */
    public boolean isOk() {
        return statusCode == HttpResponseCode.OK && (status == 0 || status == HttpResponseCode.OK);
    }

    public boolean isNotModified() {
        return statusCode == HttpResponseCode.STATUS_CODE_NOT_MODIFIED || status == HttpResponseCode.STATUS_CODE_NOT_MODIFIED;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorMessage() {
        return errorDescription;
    }

    public String getError() {
        return error;
    }

    public Object getSuccessObject() {
        return successObject;
    }

    public void setSuccessObject(Object successObject) {
        this.successObject = successObject;
    }

    public boolean isNetworkResponse() {
        return networkResponse;
    }

    public void setIsNetworkResponse(boolean networkResponse) {
        this.networkResponse = networkResponse;
    }

    /**
     * The whole body mapped to type; null when there is no body or it does not map.
     */
    public <V> V readRootValue(Class<V> type) {
        return map(root, type);
    }

    /**
     * One top-level field of the body mapped to type; null when it is missing or does not map.
     */
    public <V> V readRootValue(String name, Class<V> type) {
        return map(root == null ? null : root.get(name), type);
    }

    private static <V> V map(JsonNode node, Class<V> type) {
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return CustomObjectMapper.getInstance().treeToValue(node, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

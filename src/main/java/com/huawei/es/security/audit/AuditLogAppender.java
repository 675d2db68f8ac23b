/*
 * Formats audit records as key=value text and writes them through one log4j logger, picking the
 * level from the outcome. For HTTP requests, auditLog starts from the remote address, user and
 * request line of an AuditLogInfo, adds the status, and logs 5xx at ERROR, 4xx at WARN, and
 * otherwise at a level chosen by method and URL, inspecting _bulk responses for failed items. The
 * auditRpcLog* methods format transport events with createRpcLog and differ only in the level they
 * write at. Any field whose value is null is left out of the line.
 */
package com.huawei.es.security.audit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.es.security.auth.common.HttpHelper;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuditLogAppender {

    private static final Logger LOGGER = LogManager.getLogger(AuditLogAppender.class);

    public static void auditLog(AuditLogInfo auditLogInfo, int httpStatus, String responseBody) {
        StringBuilder message = createBaseInfo(auditLogInfo);

        add("httpStatus", Integer.toString(httpStatus), message);

        // Error statuses are checked before the method-based path, so a failed GET is still logged
        // at ERROR or WARN with the response body as its result.
        if (HttpHelper.error5xx(httpStatus)) {
            add("result", responseBody, message);
            auditLogError(message.toString());
        } else if (HttpHelper.error4xx(httpStatus)) {
            add("result", responseBody, message);
            auditLogWarn(message.toString());
        } else {
            logInfoOrDebug(auditLogInfo, responseBody, message);
        }
    }

    /**
     * Reads (GET, HEAD) go to DEBUG; PUT, POST and DELETE go to INFO, except searches (DEBUG) and
     * bulk requests (DEBUG if every item succeeded, WARN otherwise); any other method goes to
     * DEBUG with no result field.
     */
    private static void logInfoOrDebug(AuditLogInfo auditLogInfo, String responseBody, StringBuilder message) {
        // Locale.ENGLISH keeps upper-casing independent of the JVM's default locale, where some
        // locales map the letter i differently.
        String method = auditLogInfo.getMethod().toUpperCase(Locale.ENGLISH);

        switch (method) {
            case "GET":
            case "HEAD":
                add("result", "success", message);
                auditLogDebug(message.toString());
                break;
            case "PUT":
            case "POST":
            case "DELETE":
                // httpUrl holds "METHOD uri", for example "POST /logs/_search", so a substring
                // match on the whole string finds the endpoint.
                if (auditLogInfo.getHttpUrl().contains("_search")) {
                    add("result", "success", message);
                    auditLogDebug(message.toString());
                    return;
                }
                if (auditLogInfo.getHttpUrl().contains("_bulk")) {
                    String errorItemMessage = getErrorItemsFromBulkResponse(responseBody);
                    add("result", errorItemMessage, message);

                    if ("success".equals(errorItemMessage)) {
                        auditLogDebug(message.toString());
                    } else {
                        auditLogWarn(message.toString());
                    }
                    return;
                }
                add("result", "success", message);
                auditLogInfo(message.toString());
                break;
            default :
                auditLogDebug(message.toString());
                break;
        }
    }

    /**
     * Returns "success" when the response says errors is false or has no items; otherwise joins
     * the JSON of every item whose status is 4xx or 5xx, one per line. Example: items
     * [{"index":{"status":201}},{"delete":{"status":404}}] yield only the delete item. A parse
     * failure is logged and whatever was collected so far is returned.
     */
    private static String getErrorItemsFromBulkResponse(String responseBody) {
        StringBuilder errorMessage = new StringBuilder();
        try {
            JsonObject jsonObject = new JsonParser().parse(responseBody).getAsJsonObject();
            JsonElement hasError = jsonObject.get("errors");
            // A missing errors field is not taken as success; the items are scanned instead.
            if (hasError != null && !hasError.getAsBoolean()) {
                return "success";
            }

            JsonArray items = jsonObject.getAsJsonArray("items");
            if (items == null || items.size() == 0) {
                return "success";
            }
            for (JsonElement element : items) {
                JsonObject subResult = element.getAsJsonObject();
                int status = subResult.get(getOpType(subResult)).getAsJsonObject().get("status").getAsInt();
                if (HttpHelper.error5xx(status) || HttpHelper.error4xx(status)) {
                    errorMessage.append(element.toString()).append(System.lineSeparator());
                }
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            LOGGER.error("parse bulk response occur error: {}, responseBody :{}", e.getCause(), responseBody);
        }

        return errorMessage.toString();
    }

    /**
     * Each bulk item is an object keyed by its operation name; the keys are tried in the order
     * index, create, delete, update.
     */
    private static String getOpType(JsonObject subResult) {
        if (subResult.has("index")) {
            return "index";
        }
        if (subResult.has("create")) {
            return "create";
        }
        if (subResult.has("delete")) {
            return "delete";
        }
        if (subResult.has("update")) {
            return "update";
        }
        return "";
    }

    private static void auditLogDebug(String message) {
        LOGGER.debug(message);
    }

    private static void auditLogInfo(String message) {
        LOGGER.info(message);
    }

    private static void auditLogWarn(String message) {
        LOGGER.warn(message);
    }

    private static void auditLogError(String message) {
        LOGGER.error(message);
    }

    public static void auditRpcLogError(String info, String remoteAddr, String user, String action, String requestBody, String result) {
        LOGGER.error(createRpcLog(info, remoteAddr, user, action, requestBody, result));
    }

    public static void auditRpcLogInfo(String info, String remoteAddr, String user, String action, String requestBody, String result) {
        LOGGER.info(createRpcLog(info, remoteAddr, user, action, requestBody, result));
    }

    public static void auditRpcLogTrace(String info, String remoteAddr, String user, String action, String requestBody, String result) {
        LOGGER.trace(createRpcLog(info, remoteAddr, user, action, requestBody, result));
    }

    public static void auditRpcLogWarn(String info, String remoteAddr, String user, String action, String requestBody, String result) {
        LOGGER.warn(createRpcLog(info, remoteAddr, user, action, requestBody, result));
    }

    public static void auditRpcLogDebug(String info, String remoteAddr, String user, String action, String requestBody, String result) {
        LOGGER.debug(createRpcLog(info, remoteAddr, user, action, requestBody, result));
    }

    /**
     * Passes an empty info prefix and a null request body, so the RequestInfo field is omitted.
     */
    public static void auditRpcLogDebug(String remoteAddr, String user, String action, String result) {
        LOGGER.debug(createRpcLog("", remoteAddr, user, action, null, result));
    }
    /**
     * Produces the info text, two spaces, then each present field. Example: info "Create index",
     * user "bob", null action, result "success" gives "Create index    RemoteAddr=...
     * UserName=bob  RequestInfo=...  Result=success".
     */
    private static String createRpcLog(String info, String remoteAddr, String user, String action, String requestBody, String result) {
        StringBuilder stringBuilder = new StringBuilder(info).append("  ");

        add("RemoteAddr", remoteAddr, stringBuilder);

        add("UserName", user, stringBuilder);

        if (action != null) {
            add("Action", action, stringBuilder);
        }

        add("RequestInfo", requestBody, stringBuilder);

        if (result != null) {
            add("Result", result, stringBuilder);
        }

        return stringBuilder.toString();
    }

    /**
     * A null value drops the key as well, so readers of the log must not expect a fixed set of
     * fields.
     */
    private static void add(String logKey, String logValue, StringBuilder stringBuilder) {
        if (logValue != null) {
            stringBuilder.append("  ").append(logKey).append("=").append(logValue);
        }
    }

    /**
     * Returns the builder, not a string, so auditLog can append httpStatus and result after these
     * three fields.
     */
    private static StringBuilder createBaseInfo(AuditLogInfo auditLogInfo) {
        StringBuilder builder = new StringBuilder();

        add("RemoteAddr", auditLogInfo.getRemoteAddress(), builder);

        add("UserName", auditLogInfo.getUserName(), builder);

        add("RequestURL", auditLogInfo.getHttpUrl(), builder);

        return builder;
    }
}

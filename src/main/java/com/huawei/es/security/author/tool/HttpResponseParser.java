/*
 * Records, in a response header, which operation was applied to each named index, template,
 * pipeline or rollup job, and reads those records back into name-to-OpType maps.
 * addIndexOpTypeResultForFuture picks one of four headers by operation kind and hands off to
 * addOpType2HttpHeader, which appends a "name=TYPE&&" entry. Each parse method reads one of those
 * headers, splits it on "&&" and then on "=", and keeps only entries whose value maps to an OpType
 * of its own kind. The response object is the only shared state, so a write must happen before the
 * matching parse can see its entry.
 */
package com.huawei.es.security.author.tool;

import com.huawei.es.security.author.bean.OpType;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class HttpResponseParser {
    private static final Logger LOGGER = Loggers.getLogger(HttpResponseParser.class, "HttpResponseParser");

    /**
     * Routes by operation kind: index create and delete go to "index2type", the four template and
     * template-script kinds to "template2type", pipeline kinds to "pipeline2type" and rollup kinds
     * to "rollup2type". Any other OpType writes nothing and only logs at debug level.
     */
    public static void addIndexOpTypeResultForFuture(FullHttpResponse response, String indexName, OpType type) {
        switch (type) {
            case CREATE:
            case DELETE:
                addOpType2HttpHeader(response, indexName, type, "index2type");
                break;
            case CREATE_TEMPLATE:
            case DELETE_TEMPLATE:
            case CREATE_TEMPLATE_SCRIPTS:
            case DELETE_TEMPLATE_SCRIPTS:
                addOpType2HttpHeader(response, indexName, type, "template2type");
                break;
            case CREATE_PIPELINE:
            case DELETE_PIPELINE:
                addOpType2HttpHeader(response, indexName, type, "pipeline2type");
                break;
            case SUBMIT_ROLLUP:
            case DELETE_ROLLUP:
                addOpType2HttpHeader(response, indexName, type, "rollup2type");
                break;
            default:
                LOGGER.debug("do nothing.");
                break;
        }
    }

    /**
     * Appends rather than replaces, so repeated calls build up entries in one header, and every
     * entry, including the last, ends with "&&". The value text is the OpType's string form. For
     * example, after calls for "a" CREATE and "b" DELETE on "index2type", the header holds
     * "a=CREATE&&b=DELETE&&". The same name may be appended more than once.
     */
    public static void addOpType2HttpHeader(FullHttpResponse response, String indexName, OpType type,
                                             String headerName) {
        String headerValue = response.headers().get(headerName);
        if (headerValue == null) {
            headerValue = indexName + "=" + type + "&&";
        } else {
            headerValue += indexName + "=" + type + "&&";
        }
        response.headers().set(headerName, headerValue);
    }

    public static Map<String, OpType> parseTemplate2TypeFromHttpResponse(FullHttpResponse response) {
        Map<String, OpType> result = new LinkedHashMap<>();
        // An absent header gives an empty map, not null, so callers can iterate the result without
        // a null check.
        String template2Types = response.headers().get("template2type");
        if (null == template2Types) {
            return result;
        }
        // String.split drops trailing empty strings, so the closing "&&" yields no empty entry:
        // "t1=CREATE_TEMPLATE&&" splits to just ["t1=CREATE_TEMPLATE"].
        String[] templates2TypesParts = template2Types.split("&&");
        int keyLength = 2;
        for (String template2Type : templates2TypesParts) {
            String[] template2TypeParts = template2Type.split("=");
            // An entry counts only if it splits into exactly two parts. A name or value containing
            // "=", or an entry with nothing after "=", gives a different length and is skipped
            // silently.
            if (template2TypeParts.length == keyLength) {
                // Only the all-lower and all-upper spellings are accepted; other casings, and
                // non-template values such as "CREATE", fall to default and are dropped. Because
                // the result is a LinkedHashMap, a repeated name keeps its first position but
                // takes the last value seen.
                switch (template2TypeParts[1]) {
                    case "create_template":
                    case "CREATE_TEMPLATE":
                        result.put(template2TypeParts[0], OpType.CREATE_TEMPLATE);
                        break;
                    case "delete_template":
                    case "DELETE_TEMPLATE":
                        result.put(template2TypeParts[0], OpType.DELETE_TEMPLATE);
                        break;
                    case "create_template_scripts":
                    case "CREATE_TEMPLATE_SCRIPTS":
                        result.put(template2TypeParts[0], OpType.CREATE_TEMPLATE_SCRIPTS);
                        break;
                    case "delete_template_scripts":
                    case "DELETE_TEMPLATE_SCRIPTS":
                        result.put(template2TypeParts[0], OpType.DELETE_TEMPLATE_SCRIPTS);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    public static Map<String, OpType> parseIndex2TypeFromHttpResponse(FullHttpResponse response) {
        Map<String, OpType> result = new LinkedHashMap<>();
        String indexes2Types = response.headers().get("index2type");
        if (null == indexes2Types) {
            return result;
        }
        String[] indexes2TypesParts = indexes2Types.split("&&");
        int keyLength = 2;
        for (String index2Type : indexes2TypesParts) {
            String[] index2TypeParts = index2Type.split("=");
            if (index2TypeParts.length == keyLength) {
                // Only CREATE and DELETE, in all-lower or all-upper case, are kept; any other
                // value found in this header is ignored.
                switch (index2TypeParts[1]) {
                    case "create":
                    case "CREATE":
                        result.put(index2TypeParts[0], OpType.CREATE);
                        break;
                    case "delete":
                    case "DELETE":
                        result.put(index2TypeParts[0], OpType.DELETE);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    public static Map<String, OpType> parsePipeline2TypeFromHttpResponse(FullHttpResponse response) {
        Map<String, OpType> result = new LinkedHashMap<>();
        String pipelines2Types = response.headers().get("pipeline2type");
        if (null == pipelines2Types) {
            return result;
        }
        String[] pipelines2TypesParts = pipelines2Types.split("&&");
        int keyLength = 2;
        for (String pipeline2Type : pipelines2TypesParts) {
            String[] pipeline2TypeParts = pipeline2Type.split("=");
            if (pipeline2TypeParts.length == keyLength) {
                // Only the two pipeline kinds are kept, spelled in all-upper or all-lower case.
                switch (pipeline2TypeParts[1]) {
                    case "CREATE_PIPELINE":
                    case "create_pipeline":
                        result.put(pipeline2TypeParts[0], OpType.CREATE_PIPELINE);
                        break;
                    case "DELETE_PIPELINE":
                    case "delete_pipeline":
                        result.put(pipeline2TypeParts[0], OpType.DELETE_PIPELINE);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    public static Map<String, OpType> parseRollup2TypeFromHttpResponse(FullHttpResponse response) {
        Map<String, OpType> result = new LinkedHashMap<>();
        String rollup2Types = response.headers().get("rollup2type");
        if (null == rollup2Types) {
            return result;
        }
        String[] rollup2TypesParts = rollup2Types.split("&&");
        int keyLength = 2;
        for (String rollup2Type : rollup2TypesParts) {
            String[] rollup2TypeParts = rollup2Type.split("=");
            if (rollup2TypeParts.length == keyLength) {
                // Unlike the other parsers, this one upper-cases the value before matching, so any
                // casing such as "Submit_Rollup" is accepted.
                switch (rollup2TypeParts[1].toUpperCase()) {
                    case "SUBMIT_ROLLUP":
                        result.put(rollup2TypeParts[0], OpType.SUBMIT_ROLLUP);
                        break;
                    case "DELETE_ROLLUP":
                        result.put(rollup2TypeParts[0], OpType.DELETE_ROLLUP);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }
}

/*
 * Static helpers for the HTTP authentication path: they read cookies and the host name, classify
 * and decode Authorization headers, wrap error text in a JSON body, and copy Netty responses into
 * Elasticsearch pipelined responses. Error text goes through buildJsonResponse, which produces an
 * object holding the status and an error.reason field; the WithOutJson variants keep the text as
 * it is. Every pipelined-response builder funnels into the four-argument
 * buildHttpPipelinedResponse, which sets Content-Length from the UTF-8 byte count and copies the
 * remaining headers. The status helpers classify a code by its hundreds digit.
 */
package com.huawei.es.security.auth.common;

import com.huawei.es.security.author.tool.AuthorityConstants;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.rest.RestStatus;

public class HttpHelper {

  private static final Logger LOG = Loggers.getLogger(HttpHelper.class, "HttpHelper");


  /**
   * getCookies
   *
   * @param request
   * @return Set<Cookie>
   */
  public static Set<Cookie> getCookies(FullHttpRequest request) {

    // Decodes the Cookie header strictly; a request without one yields an empty, modifiable set
    // rather than null.
    String cookieInfo = request.headers().get(HttpHeaderNames.COOKIE);
    if (cookieInfo != null) {
      return ServerCookieDecoder.STRICT.decode(cookieInfo);
    }

    return new TreeSet<Cookie>();

  }

  /**
   * getCookies
   *
   * @param cookieInfo
   * @return Set<Cookie>
   */
  public static Set<Cookie> getCookies(String cookieInfo) {

    if (cookieInfo != null) {
      return ServerCookieDecoder.STRICT.decode(cookieInfo);
    }

    return new TreeSet<Cookie>();

  }

  /**
   * getServerName
   *
   * @param request
   * @return String
   */
  public static String getServerName(FullHttpRequest request) {
    // The request is not read; the name comes from the server.host.name system property and is
    // null when that property is unset.
    return System.getProperty(AuthConstants.SERVER_HOST_NAME);
  }

  /**
   * getServerName
   *
   * @return String
   */
  public static String getServerName() {
    return System.getProperty(AuthConstants.SERVER_HOST_NAME);
  }

  /**
   * getAuthType
   *
   * @param httpHeader
   * @return String
   */
  public static String getAuthType(String httpHeader) {

    String type = AuthConstants.UNKNOWN;

    if (httpHeader != null) {
      // The header is trimmed and lowercased first, so Negotiate abc gives kerberos and Basic abc
      // gives Basic; a null header or any other scheme gives Unknown.
      if (httpHeader.trim().toLowerCase(Locale.getDefault()).startsWith(AuthConstants.BASIC_KEYWORD)) {
        type = AuthConstants.BASIC;
      } else if (httpHeader.trim().toLowerCase(Locale.getDefault()).startsWith(AuthConstants.NEGOTIATE_KEYWORD)) {
        type = KerberosUtil.TYPE;
      }
    }

    return type;
  }

  /**
   * extractCredentials
   *
   * @param httpHeader
   * @return String[]
   */
  public static String[] extractCredentials(String httpHeader) {

    if (httpHeader != null) {
      if (!httpHeader.trim().toLowerCase(Locale.getDefault()).startsWith(AuthConstants.BASIC_KEYWORD)) {
        LOG.warn("No 'Basic Authorization' header, send 401 and 'WWW-Authenticate Basic'");
        return new String[0];
      }

      // The text after the first space is Base64-decoded as UTF-8; a payload that is not valid
      // Base64 makes the decoder throw IllegalArgumentException.
      String decodedHeader =
          new String(Base64.getDecoder().decode(httpHeader.split(" ")[1]), StandardCharsets.UTF_8);

      // Only the first colon splits the payload: alice:pa:ss gives user alice and password pa:ss,
      // alice: gives an empty password, and a payload that starts with a colon or has none gives
      // no user.
      int firstColonIndex = decodedHeader.indexOf(':');

      String username = null;
      String password = null;

      if (firstColonIndex > 0) {
        username = decodedHeader.substring(0, firstColonIndex);
        if (decodedHeader.length() - 1 != firstColonIndex) {
          password = decodedHeader.substring(firstColonIndex + 1);
        } else {
          password = "";
        }
      }
      if (username == null) {
        LOG.warn("Invalid 'Authorization' header, send 401 and 'WWW-Authenticate Basic'");
        return new String[0];
      }

      return new String[]{username, password};
    }

    // A null header also yields an empty array, never null.
    return new String[0];
  }

  /**
   * buildHttpPipelinedResponse
   *
   * @param request
   * @param fullHttpResponse
   * @return HttpPipelinedResponse
   */
  public static HttpPipelinedResponse buildHttpPipelinedResponse(HttpPipelinedRequest request,
      FullHttpResponse fullHttpResponse) {
    // The body text becomes the reason of a JSON error object carrying the same status, and the
    // response's own headers are copied over.
    return buildHttpPipelinedResponse(request,
        RestStatus.fromCode(fullHttpResponse.status().code()), buildJsonResponse(
            convertByteBufToString(fullHttpResponse.content()),
            fullHttpResponse.status().code()),
        fullHttpResponse.headers());
  }

  /**
   * buildHttpPipelinedResponseWithOutJson
   *
   * @param request
   * @param fullHttpResponse
   * @return HttpPipelinedResponse
   */
  public static HttpPipelinedResponse buildHttpPipelinedResponseWithOutJson(
      HttpPipelinedRequest request, FullHttpResponse fullHttpResponse) {
    return buildHttpPipelinedResponse(request,
        RestStatus.fromCode(fullHttpResponse.status().code()),
        convertByteBufToString(fullHttpResponse.content()), fullHttpResponse.headers());
  }

  /**
   * reBuildResponse
   *
   * @param response
   * @param statusCode
   * @param responseBody
   */
  public static void reBuildResponse(FullHttpResponse response, HttpResponseStatus statusCode,
      String responseBody) {
    String jsonResponse = buildJsonResponse(responseBody, statusCode.code());
    // The JSON is copied into a temporary buffer, written into the cleared content and then
    // released; Content-Length is set last so that it matches the new body.
    ByteBuf byteBuf = Unpooled.copiedBuffer(jsonResponse, CharsetUtil.UTF_8);
    response.setStatus(statusCode);
    response.content().clear().writeBytes(byteBuf);
    byteBuf.release();
    HttpUtil.setContentLength(response, response.content().readableBytes());
  }

  private static String buildJsonResponse(String responseBody, int code) {

    try {

      // For status 401 and the body denied, this yields a pretty-printed object with status 401
      // and error.reason denied.
      XContentBuilder errorBuilder = XContentFactory.jsonBuilder().startObject().field("status", code).startObject(
          "error").field("reason", responseBody);

      errorBuilder.endObject().endObject();

      return Strings.toString(errorBuilder.prettyPrint());

    } catch (IOException e) {
      // If the builder fails, the plain body is returned without the JSON wrapper.
      return responseBody;
    }

  }

  /**
   * is 5xx error status
   *
   * @param httpStatus
   */
  public static boolean error5xx(int httpStatus) {
    // Integer division keeps only the hundreds digit, so 500 and 503 both give 5 before the
    // comparison with the constant.
    return (httpStatus / 100 == AuthorityConstants.ERROR_5XX_DIVIDE_BY_100);
  }

  /**
   * is 4xx error status
   *
   * @param httpStatus
   */
  public static boolean error4xx(int httpStatus) {
    return (httpStatus / 100 == AuthorityConstants.ERROR4XX_DIVIDE_BY_100);
  }

  /**
   * is 2xx success status
   *
   * @param httpStatus
   * @return boolean
   */
  public static boolean successStatus(int httpStatus) {
    return (httpStatus / 100 == AuthorityConstants.CODE_2XX_DIVIDE_BY_100);
  }

  /**
   * To obtain the body from the response, cut to the Content-Length. In the case of
   * content_length less than 0, only get the bytes of the body, then convert to a string as the
   * response body.
   *
   * @param response response
   * @return the string of response body
   */
  public static String getBodyFromResponse(FullHttpResponse response) {
    // With no content the body is an empty string.
    if (response.content() == null) {
      return "";
    }

    byte[] body = new byte[response.content().readableBytes()];
    // An absolute getBytes copies from position 0 without moving the reader index, so the content
    // can still be read afterwards.
    response.content().getBytes(0, body);
    String bodyFromContent = new String(body, StandardCharsets.UTF_8);

    int contentLength = (int) HttpUtil.getContentLength(response);
    int bodyLength = bodyFromContent.length();
    // A negative length uses the whole decoded string; otherwise the shorter length wins, so
    // Content-Length 5 over hello world gives hello.
    int minLength = contentLength < 0 ? bodyLength : Math.min(contentLength, bodyLength);

    return bodyFromContent.substring(0, minLength);
  }

  /**
   * Obtain a string to received bytebuf data.
   *
   * @param buf is byteBuf
   * @return the data of content in String format
   */
  public static String convertByteBufToString(ByteBuf buf) {
    String str;
    // A heap buffer is decoded straight from its backing array at arrayOffset plus readerIndex;
    // any other buffer has its readable bytes copied first. Neither path moves the reader index.
    if (buf.hasArray()) {
      str = new String(buf.array(), buf.arrayOffset() + buf.readerIndex(), buf.readableBytes(),
          StandardCharsets.UTF_8);
    } else {
      byte[] bytes = new byte[buf.readableBytes()];
      buf.getBytes(buf.readerIndex(), bytes);
      str = new String(bytes, 0, buf.readableBytes(), StandardCharsets.UTF_8);
    }
    return str;
  }

  /**
   * buildHttpPipelinedResponse
   *
   * @param request
   * @param status
   * @param content
   * @return HttpPipelinedResponse
   */
  public static HttpPipelinedResponse buildHttpPipelinedResponse(HttpPipelinedRequest request,
      RestStatus status, String content, HttpHeaders headers) {

    HttpPipelinedResponse httpPipelinedResponse =
        request.createResponse(status, new BytesArray(content));

    // Counts UTF-8 bytes, not characters, so a body consisting of é is sent with a length of 2.
    httpPipelinedResponse.addHeader(HttpHeaderNames.CONTENT_LENGTH.toString(),
        Integer.toString(content.getBytes(StandardCharsets.UTF_8).length));

    // The three-argument overloads pass null, in which case no headers are copied and only
    // Content-Length is added here.
    if (headers != null) {
      Iterator<Map.Entry<String, String>> it = headers.iteratorAsString();
      while (it.hasNext()) {
        Map.Entry<String, String> headEntry = it.next();
        // Content-Length is set above; a second one makes the answer invalid for strict clients.
        if (!HttpHeaderNames.CONTENT_LENGTH.contentEqualsIgnoreCase(headEntry.getKey())) {
          httpPipelinedResponse.addHeader(headEntry.getKey(), headEntry.getValue());
        }
      }
    }

    return httpPipelinedResponse;

  }

  /**
   * buildHttpPipelinedResponse
   *
   * @param pipelinedRequest
   * @param status
   * @param content
   * @return HttpPipelinedResponse
   */
  public static HttpPipelinedResponse buildHttpPipelinedResponse(HttpPipelinedRequest pipelinedRequest,
      RestStatus status, String content) {

    // Wraps the content in the JSON error object using the status code, and adds no extra headers.
    return buildHttpPipelinedResponse(pipelinedRequest, status,
        buildJsonResponse(content, status.getStatus()), null);

  }

  /**
   * buildHttpPipelinedResponseWithOutJson
   *
   * @param pipelinedRequest
   * @param status
   * @param content
   * @return HttpPipelinedResponse
   */
  public static HttpPipelinedResponse buildHttpPipelinedResponseWithOutJson(
      HttpPipelinedRequest pipelinedRequest, RestStatus status, String content) {
    // Sends the content unchanged, adding only the Content-Length header here.
    return HttpHelper.buildHttpPipelinedResponse(pipelinedRequest, status, content, null);
  }

}

/*
 * Routes requests whose URI contains a configured pattern to a pluggable authorizer.
 * initCustomizedAuthorizeSettings must run first: it reads the comma-separated mapping setting and
 * fills the static pattern2ClassMap. Each named class is loaded from a jar under the plugins
 * directory; null is stored when no class is given or loading fails. isDoAuthorizeByUserOrDefault
 * and doAuthorize then look for the first pattern the URI contains. doAuthorize calls the mapped
 * class's doAuthorize reflectively, or CustomizedAuthorizeImpl when the entry is null, and
 * rewrites the response to 403 on a false result or a reflection error.
 */
package com.huawei.es.security.author.parsers.customized;

import com.huawei.es.security.auth.common.HttpHelper;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.PathUtils;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;

/**
 * 用户自定义权限工具类
 */
public class CustomizedAuthorizeTool {
    /**
     * 日志类
     *
     * CHECKSTYLE:OFF
     */
    private static final Logger LOG = Loggers.getLogger(CustomizedAuthorizeTool.class,
            "CustomizedAuthorizeTool");

    /**
     * 自定义鉴权配置前缀
     */
    private static final String CUSTOMIZED_AUTHORIZED_PATTERN2IMPLEMENTCLASSNAME_MAPPING = "customized.authorize.pattern2implementClassName.mapping";

    /**
     * 自定义鉴权接口集合类
     */
    private static Map<String, Class> pattern2ClassMap = new HashMap<String, Class>();


    /**
     * 鉴权属性值长度
     */
    private static final int CUSTOMIZED_AUTHORIZED_VALUE_LENGTH_SHORT_TYPE = 1;

    /**
     * 鉴权属性值长度
     */
    private static final int CUSTOMIZED_AUTHORIZED_VALUE_LENGTH_LONG_TYPE = 3;

    /**
     * 初始化自定义鉴权设置项
     * @param settings plugin配置信息
     */
    public static void initCustomizedAuthorizeSettings(Settings settings) {
        // An absent or empty setting leaves the map empty, so isDoAuthorizeByUserOrDefault answers
        // false for every request.
        String pattern2SettingsMappingString = settings.get(CUSTOMIZED_AUTHORIZED_PATTERN2IMPLEMENTCLASSNAME_MAPPING);
        if (null == pattern2SettingsMappingString || pattern2SettingsMappingString.isEmpty()) {
            LOG.info(" The value of the customized authorize configuration item is empty.");
            return;
        }
        // Entries are handled independently: a malformed one is logged and either skipped or
        // mapped to null without stopping the rest. A repeated pattern overwrites the earlier
        // one's class.
        String [] pattern2SettingsMappings = pattern2SettingsMappingString.split(",");
        for (String pattern2SettingsMapping : pattern2SettingsMappings) {
            putEachPattern2Class(pattern2SettingsMapping);
        }
    }

    /**
     * 查找单个泛化类
     * @param pattern2SettingsMapping 字符串的格式：pattern:pluginName/jarName/className
     */
    private static void putEachPattern2Class(String pattern2SettingsMapping) {
        // Only the first two colon-separated parts are read. For example,
        // "_myroute:myplugin/my.jar/com.example.MyAuth" gives pattern "_myroute" and location
        // "myplugin/my.jar/com.example.MyAuth". An empty entry from ",," splits to one empty part
        // and is rejected below.
        String[] pattern2Settings = pattern2SettingsMapping.split(":");
        int length = pattern2Settings.length;
        String pattern = pattern2Settings[0];
        if (pattern.isEmpty()) {
            LOG.error("CustomizedAuthorizeTool failed. The value of pattern is empty, the setting is : {}.", pattern2SettingsMapping);
            return;
        }
        // A bare pattern with no colon maps to null, so matching requests use
        // CustomizedAuthorizeImpl.
        if (length == CUSTOMIZED_AUTHORIZED_VALUE_LENGTH_SHORT_TYPE) {
            pattern2ClassMap.put(pattern, null);
            LOG.info("Only configured the pattern of the plugin, the setting is :{}", pattern2SettingsMapping);
            return;
        }
        String location = pattern2Settings[1];
        if (location.isEmpty()) {
            pattern2ClassMap.put(pattern, null);
            LOG.error("CustomizedAuthorizeTool failed. The location of the plugin is not specified, the setting is : {}.",
                    pattern2SettingsMapping);
            return;
        } else {
            // Needs at least pluginName, jarName and className; parts after the third are ignored,
            // and a shorter location also maps the pattern to null.
            String[] paths = location.split("/");
            if (paths.length < CUSTOMIZED_AUTHORIZED_VALUE_LENGTH_LONG_TYPE) {
                pattern2ClassMap.put(pattern, null);
                LOG.error("CustomizedAuthorizeTool failed. Wrong parameter configuration:{}.", pattern2SettingsMapping);
                return;
            }
            String pluginName = paths[0];
            String jarName = paths[1];
            String className = paths[2];
            // May return null on any load failure; the pattern is still registered and then falls
            // back to CustomizedAuthorizeImpl.
            Class clazz = getClassByClassLoader(pluginName, jarName, className);
            pattern2ClassMap.put(pattern, clazz);
        }
    }

    /**
     * 通过类加载器获取加载泛化实现类
     * @param pluginName 插件名
     * @param jarName jar包名
     * @param className 类名
     * @return 自定义鉴权实现类
     */
    private static Class getClassByClassLoader(String pluginName, String jarName, String className) {
        if (pluginName.isEmpty() || jarName.isEmpty() || className.isEmpty()) {
            LOG.error("CustomizedAuthorizeTool failed. Wrong parameter configuration pluginName:{}, jarName:{}, className:{}.",
                    pluginName, jarName, className);
            return null;
        }
        // Directory holding this class's jar; two levels above it is taken as the install root.
        // For example, a jar at /es/plugins/security/x.jar gives /es, then /es/plugins/myplugin,
        // and the URL file:/es/plugins/myplugin/my.jar.
        final Path currentPath = PathUtils.get(new File(CustomizedAuthorizeTool.class.getProtectionDomain().getCodeSource().getLocation().
                getPath()).getParent());
        String pluginPath = new StringBuilder(currentPath.getParent().getParent().toString())
                .append(File.separator).append("plugins")
                .append(File.separator).append(pluginName).toString();
        String jarPath = new StringBuilder("file:").append(pluginPath)
                .append(File.separator).append(jarName).toString();
        Class clazz = null;
        try {
            ClassLoader classLoader = CustomizedAuthorizeTool.class.getClassLoader();
            /**
             * 将指定的路径加载到classLoader类加载器中
             */
            Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            // addURL is protected on URLClassLoader, so it is opened reflectively to append the
            // jar to this class's own loader, after which loadClass can find classes in it.
            addUrlMethod.setAccessible(true);
            URL jarUrl = new URL(jarPath);
            addUrlMethod.invoke(classLoader, jarUrl);

            /**
             * 按照指定的目录加载jar包，获取泛化的类
             */
            clazz = classLoader.loadClass(className);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | MalformedURLException e) {
            // clazz is still null here, because each listed exception is raised before the
            // assignment completes.
            LOG.error("Customized failed, get customized authorize implement class by reflect occur exception", e);
            return clazz;
        }
        return clazz;
    }

    /**
     * 如果没有配置自定义鉴权pattern，不需要转交给用户鉴权；
     * 否则，请求uri包含任一已配置的pattern时转交给用户鉴权。
     *
     * @param fullHttpRequest 请求
     * @return true 转交给用户鉴权
     * false 不转交，使用默认鉴权
     */
    public static boolean isDoAuthorizeByUserOrDefault(FullHttpRequest fullHttpRequest) {
        // With no configured patterns, every request keeps default authorization.
        if (pattern2ClassMap == null || pattern2ClassMap.isEmpty()) {
            return false;
        }
        String pattern = getPatternFromRequest(fullHttpRequest);
        return !pattern.isEmpty();
    }


    /**
     * 从用户配置的pattern中进行匹配
     * @param fullHttpRequest 请求
     * @return 返回包含的pattern
     */
    private static String getPatternFromRequest(FullHttpRequest fullHttpRequest) {
        // An empty string means no match; callers test isEmpty rather than null.
        String result = "";
        /**
         * pattern
         */
        Set<String> patterns = pattern2ClassMap.keySet();
        if (pattern2ClassMap.isEmpty()) {
            return result;
        }

        /**
         * 匹配用户控制的pattern
         */
        for (String pattern: patterns) {
            /**
             * 请求携带的uri是否包含用户指定的pattern
             * 包含 则认为需要使用自定义鉴权规则，并返回具体的pattern路径
             */

            String uri = fullHttpRequest.uri();
            if (null != uri && !uri.isEmpty()) {
                // Plain substring test on the whole URI, including any query string, and the first
                // hit wins. HashMap order is unspecified, so when several patterns match, the one
                // returned is not fixed; for example, "_a" and "_a/b" both match "/_a/b".
                if (uri.contains(pattern)) {
                    result = pattern;
                    break;
                }
            } else {
                // A request without a URI matches nothing.
                break;
            }
        }
        return result;
    }


    /**
     * 执行外部鉴权
     * @param fullHttpRequest 请求
     * @param fullHttpResponse 响应
     * @return 鉴权结果
     */

    public static boolean doAuthorize(FullHttpRequest fullHttpRequest, FullHttpResponse fullHttpResponse) {
        // The user name comes from a response header, so it has to be on the response before this
        // call.
        String userName = fullHttpResponse.headers().get("hw-username");
        String pattern = getPatternFromRequest(fullHttpRequest);
        // Both early false returns leave the response untouched, unlike the denial paths below.
        if (pattern.isEmpty()) {
            return false;
        }
        if (userName == null || userName.isEmpty()) {
            return false;
        }
        boolean result = false;
        try {
            Class clazz = pattern2ClassMap.get(pattern);
            if (null == clazz) {
                // A null entry means no usable class was configured or loaded.
                CustomizedAuthorize customizedAuthorize = new CustomizedAuthorizeImpl();
                result = customizedAuthorize.doAuthorize(fullHttpRequest, userName);
            } else {
                // The loaded class needs a public doAuthorize(FullHttpRequest, String) and a
                // public no-argument constructor; a fresh instance is created for each request.
                Method method = clazz.getMethod("doAuthorize", FullHttpRequest.class, String.class);
                Object object = clazz.getConstructor().newInstance();
                result = (Boolean) method.invoke(object, fullHttpRequest, userName);
            }
            // A denial writes a 403 with a fixed message into the response, and the caller still
            // gets false.
            if (!result) {
                String message = "Customized authorize failed.";
                HttpHelper.reBuildResponse(fullHttpResponse, HttpResponseStatus.FORBIDDEN, message);
            }

        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException e) {
            // Reflection failures deny the request, including an exception thrown inside the
            // loaded doAuthorize or its constructor: result stays false and the response becomes
            // 403.
            LOG.error("CustomizedAuthorizeTool failed , doAuthorize occur exception : ", e);
            String errorMessage = "Customized authorize occur exception.";
            HttpHelper.reBuildResponse(fullHttpResponse, HttpResponseStatus.FORBIDDEN, errorMessage);
        }
        return result;
    }
}

package com.huawei.es.security.settings;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.gateway.DanglingIndicesState;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.action.search.RestSearchAction;

/**
 * Deprecated node settings that set the default policies for include_type_name,
 * rest_total_hits and automatic import of dangling indices.
 */
public class CompatibilitySettings {

    private static final Logger LOG =
            Loggers.getLogger(CompatibilitySettings.class, new String[] {"CompatibilitySettings"});

    private static final Setting<Boolean> INCLUDE_TYPE_NAME_POLICY = Setting.boolSetting("index.include.type.name", false,
            Setting.Property.NodeScope, Setting.Property.Deprecated);

    private static final Setting<Boolean> REST_TOTAL_HITS_POLICY = Setting.boolSetting("search.rest.total.hits", false,
            Setting.Property.NodeScope, Setting.Property.Deprecated);

    /**
     * Marked Deprecated, so setting this key makes the node log a deprecation warning.
     */
    private static final Setting<Boolean> AUTO_IMPORT_DANGLING_INDICES_SETTING = Setting.boolSetting("gateway.auto_import_dangling_indices", false,
            Setting.Property.NodeScope, Setting.Property.Deprecated);

    /**
     * Copies the three node settings into static defaults on BaseRestHandler, RestSearchAction and
     * DanglingIndicesState. These statics are shared by the whole JVM, so the last call wins. A
     * key that is not set yields false.
     */
    public static void initSettings(Settings settings) {
        BaseRestHandler.DEFAULT_INCLUDE_TYPE_NAME_POLICY = changeBooleanSetting(settings, INCLUDE_TYPE_NAME_POLICY);
        LOG.info("Set {} to {}", INCLUDE_TYPE_NAME_POLICY.getKey(), BaseRestHandler.DEFAULT_INCLUDE_TYPE_NAME_POLICY);
        RestSearchAction.DEFAULT_REST_TOTAL_HITS_POLICY = changeBooleanSetting(settings, REST_TOTAL_HITS_POLICY);
        LOG.info("Set {} to {}", REST_TOTAL_HITS_POLICY.getKey(), RestSearchAction.DEFAULT_REST_TOTAL_HITS_POLICY);
        DanglingIndicesState.isAutoImportDanglingIndicesEnabled = changeBooleanSetting(settings, AUTO_IMPORT_DANGLING_INDICES_SETTING);
        LOG.info("Set {} to {}", AUTO_IMPORT_DANGLING_INDICES_SETTING.getKey(), DanglingIndicesState.isAutoImportDanglingIndicesEnabled);
    }

    /**
     * Appends the three settings to the caller's list so the node accepts their keys. The list
     * must be mutable.
     */
    public static void setSettings(List<Setting<?>> settingsList) {
        settingsList.add(INCLUDE_TYPE_NAME_POLICY);
        settingsList.add(REST_TOTAL_HITS_POLICY);
        settingsList.add(AUTO_IMPORT_DANGLING_INDICES_SETTING);
    }

    private static boolean changeBooleanSetting(Settings settings, Setting<Boolean> setting) {
        return setting.get(settings);
    }

}

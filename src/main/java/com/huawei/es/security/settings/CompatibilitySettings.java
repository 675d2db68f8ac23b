package com.huawei.es.security.settings;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

/**
 * Deprecated node settings for the include_type_name and rest_total_hits policies. 7.10.2 fixes
 * both policies and registers gateway.auto_import_dangling_indices itself, so these keys are only
 * accepted and reported.
 */
public class CompatibilitySettings {

    private static final Logger LOG =
            Loggers.getLogger(CompatibilitySettings.class, "CompatibilitySettings");

    private static final Setting<Boolean> INCLUDE_TYPE_NAME_POLICY = Setting.boolSetting("index.include.type.name", false,
            Setting.Property.NodeScope, Setting.Property.Deprecated);

    private static final Setting<Boolean> REST_TOTAL_HITS_POLICY = Setting.boolSetting("search.rest.total.hits", false,
            Setting.Property.NodeScope, Setting.Property.Deprecated);

    /**
     * Reports the configured values; 7.10.2 offers no default to copy them into. A key that is not
     * set yields false.
     */
    public static void initSettings(Settings settings) {
        LOG.info("Set {} to {}", INCLUDE_TYPE_NAME_POLICY.getKey(), changeBooleanSetting(settings, INCLUDE_TYPE_NAME_POLICY));
        LOG.info("Set {} to {}", REST_TOTAL_HITS_POLICY.getKey(), changeBooleanSetting(settings, REST_TOTAL_HITS_POLICY));
    }

    /**
     * Appends the two settings to the caller's list so the node accepts their keys. The list
     * must be mutable.
     */
    public static void setSettings(List<Setting<?>> settingsList) {
        settingsList.add(INCLUDE_TYPE_NAME_POLICY);
        settingsList.add(REST_TOTAL_HITS_POLICY);
    }

    private static boolean changeBooleanSetting(Settings settings, Setting<Boolean> setting) {
        return setting.get(settings);
    }

}

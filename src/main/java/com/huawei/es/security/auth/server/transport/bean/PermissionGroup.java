/*
 * Lists the permission groups by their display names and resolves a name back to a constant.
 * toInstance lower-cases both sides with the default locale, so readpermission or READPERMISSION
 * give READ, while null, empty or unmatched names give null.
 */
package com.huawei.es.security.auth.server.transport.bean;

import java.util.Locale;

/**
 * Permission Group
 * <p>
 */
public enum  PermissionGroup {
    ACCESS("AccessPermission"),
    SUPPER("SuperPermission"),
    WRITE("WritePermission"),
    READ("ReadPermission"),
    /**
     * The display name contains an underscore, so read_accesspermission matches READ_ACCESS but
     * ReadAccessPermission matches nothing.
     */
    READ_ACCESS("Read_AccessPermission"),
    JUST_WRITE_OR_READ("JustWriteOrReadPermission"),
    WRITE_OR_READ("WriteOrReadPermission"),
    INDEX_OWNER("IndexOwnerPermission"),
    TEMPLATE_OWNER("TemplateOwnerPermission"),
    SCRIPT_OWNER("ScriptOwnerPermission"),
    PIPELINE_OWNER("PipelineOwnerPermission"),
    EMPTY_PERMISSION("EmptyPermission");

    private String name;

    PermissionGroup(String name) {
        this.name = name;
    }

    public static PermissionGroup toInstance(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (PermissionGroup group : PermissionGroup.values()) {
            if (group.name.toLowerCase(Locale.getDefault()).equals(name.toLowerCase(Locale.getDefault()))) {
                return group;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}

/*
 * Holds a document id, a type string and a list of permission strings, all fixed when the object
 * is built. The list is kept as the reference passed in.
 */
package com.huawei.es.security.author.bean;

import java.util.List;

public class RolePermissionInfo {
    private final String docId;
    private final String type;
    private final List<String> permissionList;

    public RolePermissionInfo(String docId, String type, List<String> permissionList) {
        this.docId = docId;
        this.type = type;
        this.permissionList = permissionList;
    }

    public String getDocId() {
        return docId;
    }

    public String getType() {
        return type;
    }

    public List<String> getPermissionList() {
        return permissionList;
    }
}

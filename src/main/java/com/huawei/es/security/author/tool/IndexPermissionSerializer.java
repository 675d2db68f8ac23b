/*
 * Turns stored index-permission data into IndicesPermission objects, taking either a packed byte
 * array or "name:code" strings. Both paths resolve the permission through
 * IndexPermission.getPermission with a one-byte code. Both return an empty list, not null, for
 * null or empty input.
 */
package com.huawei.es.security.author.tool;

import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.IndicesPermission.IndexPermission;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexPermissionSerializer {

    private static final Logger LOGGER = LogManager.getLogger(IndexPermissionSerializer.class);

    public static List<IndicesPermission> deserialize(byte[] indexPermissionBytes) {
        if (indexPermissionBytes == null || indexPermissionBytes.length == 0) {
            LOGGER.warn("index permission bytes is illegal.");
            return new ArrayList<>();
        }

        ByteBuffer buffer = ByteBuffer.wrap(indexPermissionBytes);
        List<IndicesPermission> indicesPermissionList = new ArrayList<>();

        // Each record is a four-byte big-endian length (ByteBuffer's default order), then that
        // many UTF-8 bytes of index name, then one permission byte. For example, 00 00 00 03 'a'
        // 'b' 'c' 07 gives index "abc" with code 7. The loop trusts the lengths: a truncated
        // record throws BufferUnderflowException and a negative length throws
        // NegativeArraySizeException.
        while (buffer.hasRemaining()) {
            // 获取indexSize，获取byte的indexName， 获取IndexPermission
            int len = buffer.getInt();
            byte[] indexByte = new byte[len];
            buffer.get(indexByte);
            String index = new String(indexByte, StandardCharsets.UTF_8);
            byte permission = buffer.get();
            IndexPermission indexPermission = IndexPermission.getPermission(permission);
            IndicesPermission indicesPermission = new IndicesPermission(index, indexPermission);
            indicesPermissionList.add(indicesPermission);
        }
        return indicesPermissionList;
    }

    public static List<IndicesPermission> deserialize(List<String> indexPermissionList) {
        if (indexPermissionList == null || indexPermissionList.isEmpty()) {
            LOGGER.warn("index permission bytes is illegal.");
            return new ArrayList<>();
        }

        List<IndicesPermission> indicesPermissionList = new ArrayList<>();
        for (String permissionStr : indexPermissionList) {
            String[] permissions = permissionStr.split(":");
            // 格式不是 indexName:permission 的配置项直接跳过
            if (permissions.length != 2) {
                continue;
            }
            // "logs:2" becomes index "logs" with code 2. A non-numeric code, or one outside
            // -128..127, throws NumberFormatException, which aborts the whole list instead of
            // skipping that entry.
            indicesPermissionList.add(new IndicesPermission(permissions[0],
                    IndexPermission.getPermission(Byte.parseByte(permissions[1]))));
        }
        return indicesPermissionList;
    }
}

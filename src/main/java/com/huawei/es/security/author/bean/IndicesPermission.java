/*
 * Binds one index name to one permission level and refuses to be built with either part missing.
 * The nested enum gives each level a byte code, can find a level from its code, and can check
 * whether one level covers another.
 */
package com.huawei.es.security.author.bean;

public class IndicesPermission {
    private String index;
    private IndexPermission indexPermission;

    public IndicesPermission(String index, IndexPermission indexPermission) {
        // Both arguments are checked first, so every instance that exists has a non-null index and
        // permission.
        if (null == index || null == indexPermission) {
            throw new IllegalArgumentException("illegal argument, index name:" + index
                + ", indexPermission:" + indexPermission);
        }

        this.index = index;
        this.indexPermission = indexPermission;
    }

    public String getIndex() {
        return index;
    }

    public IndexPermission getIndexPermission() {
        return indexPermission;
    }

    @Override
    public String toString() {
        return "INDEX:" + index + ","
            + "PERMISSION:" + indexPermission;
    }

    /**
     * Permission
     *
     */

    public enum IndexPermission {
        DELETE((byte)0),
        READ((byte)1),
        WRITE((byte)0xa),
        ALL((byte)0xb);

        /**
         * The byte code for each level, which getPermission matches against.
         */
        byte permission;

        IndexPermission(byte permission) {
            this.permission = permission;
        }

        /**
         * ALL implies every level. Any other level implies only itself, since ordinals are
         * compared, so READ does not imply WRITE.
         */
        public boolean implies(IndexPermission that) {
            if (this == ALL) {
                return true;
            }

            return this.ordinal() == that.ordinal();
        }

        /**
         * Scans the levels in declared order and returns the first whose code matches, so (byte)1
         * gives READ. A code that matches no level gives null, which callers must handle.
         */
        public static IndexPermission getPermission(byte permission) {
            for (IndexPermission indexPermission : values()) {
                if (indexPermission.permission == permission) {
                    return indexPermission;
                }
            }

            return null;
        }
    }
}

/*
 * Holds which user a named index belongs to and turns it into JSON bytes and back. Serialization
 * goes through Solr's Utils.toJSON, which reaches the write hook below. Deserialization reads the
 * same two keys back from a JSON object.
 */
package com.huawei.es.security.author.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.solr.common.util.Utils;
import org.noggit.JSONWriter;

/**
 * 索引的user信息
 *
 */
public class IndexOwner implements JSONWriter.Writable {
    public static final String INDEX = "collection";
    public static final String USER = "user";

    private String index;
    private String user;

    public IndexOwner(String index, String user) {
        this.index = index;
        this.user = user;
    }

    public String getIndex() {
        return index;
    }

    public String getUser() {
        return user;
    }

    /**
     * Null or empty input gives null instead of a parse attempt. The parsed result is cast
     * unchecked to a string map, and a missing key just leaves that field null.
     */
    public static IndexOwner deserialize(byte[] json) {
        if (json == null || json.length == 0) {
            return null;
        }

        Map<String, String> jsonMap = (Map<String, String>) Utils.fromJSON(json);
        return (jsonMap != null) ? new IndexOwner(jsonMap.get(INDEX), jsonMap.get(USER)) : null;
    }

    public static byte[] serialize(IndexOwner indexOwner) {
        if (indexOwner == null) {
            return null;
        }

        // Returns null for a null owner, otherwise the JSON bytes built by write.
        return Utils.toJSON(indexOwner);
    }

    /**
     * A LinkedHashMap keeps the key order fixed, so an owner ("a", "b") is written as
     * {"collection":"a","user":"b"}.
     */
    @Override
    public void write(JSONWriter jsonWriter) {
        Map<String, String> jsonMap = new LinkedHashMap<>(2);
        jsonMap.put(INDEX, this.index);
        jsonMap.put(USER, this.user);
        jsonWriter.write(jsonMap);
    }

    @Override
    public String toString() {
        // Only the index appears in the text form; the user is left out.
        return INDEX + ":" + index;
    }
}

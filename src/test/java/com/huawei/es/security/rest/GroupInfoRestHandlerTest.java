/*
 * Asks the group-info handler for a user's groups and compares them with what the operating system
 * reports.
 */
package com.huawei.es.security.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestResponse;
import org.junit.Test;

public class GroupInfoRestHandlerTest {

    @SuppressWarnings("unchecked")
    private static List<String> groupsOf(String user) throws Exception {
        RestResponse response = TestRestRequests.execute(new GroupInfoRestHandler(), HttpMethod.GET,
            "/_groupinfo?user=" + user, null);
        Map<String, Object> body = XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2();
        // Every answer echoes the user it was asked about.
        assertEquals(user, body.get("user"));
        return (List<String>) body.get("groups");
    }

    @Test
    public void existingUserHasItsPrimaryGroupFirst() throws Exception {
        String user = System.getProperty("user.name");
        // Needs a Unix id command; id -gn prints the primary group's name, and trim drops the
        // newline.
        Process process = new ProcessBuilder("id", "-gn", user).start();
        String primary = new String(process.getInputStream().readAllBytes()).trim();
        List<String> groups = groupsOf(user);
        assertEquals(primary, groups.get(0));
    }

    @Test
    public void unknownUserHasNoGroups() throws Exception {
        // The groups field must be an empty list, not an error and not absent: both checks would
        // fail on null.
        assertTrue(groupsOf("no-such-user-zz").isEmpty());
        assertEquals(Collections.emptyList(), groupsOf("no-such-user-zz"));
    }
}

/*
 * Checks how Utils turns a MessageType plus an attachment map, an id set and positional strings
 * into request JSON, and how it builds topics. It also checks how FileUtil keeps properties and
 * de-duplicated values in named data files, which Utils reads to list registered domains.
 */
package com.netease.pushservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.pushservice.core.MessageType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void requestJsonFollowsEachTypesFieldRules() throws Exception {
        // reg_bind: the "yes" flag drops the nonce, and attachment keys yield to fixed fields
        JSONObject forced = new JSONObject(Utils.transformJSONData(MessageType.reg_bind,
                Collections.singletonMap("user", "extra"), null,
                "yes", "u", "dev", "0", "b1", "sig", "pkg", "nonce", "exp"));
        assertFalse(forced.has("nonce"));
        // The attachment's own "user" entry loses to the positional "u".
        assertEquals("u", forced.getString("user"));
        // The same call with "no" keeps the nonce, so the flag alone decides.
        assertTrue(new JSONObject(Utils.transformJSONData(MessageType.reg_bind, null, null,
                "no", "u", "dev", "0", "b1", "sig", "pkg", "nonce", "exp")).has("nonce"));

        // ack: the set joins into msgIds, a null timestamp is left out
        JSONObject ack = new JSONObject(Utils.transformJSONData(MessageType.ack, null,
                new LinkedHashSet<>(Arrays.asList("m1", "m2")), "u", "t;t", null));
        assertEquals("m1;m2", ack.getString("msgIds"));
        assertFalse(ack.has("timestamp"));

        // reconnect2: empty parts are left out
        JSONObject re = new JSONObject(Utils.transformJSONData(MessageType.reconnect2, null,
                null, "dev", "", "d:5", ""));
        // The whole-string match also pins the key order and shows that no empty-valued keys were
        // written.
        assertEquals("{\"deviceId\":\"dev\",\"attachment\":\"d:5\"}", re.toString());

        // topics are domain/type, and the type part reads back with valueOf
        String topic = Utils.transformTopic(MessageType.reconnect2_ack, "d");
        assertEquals("d/reconnect2_ack", topic);
        // Splitting "d/reconnect2_ack" at "/" gives the constant's exact name back.
        assertEquals(MessageType.reconnect2_ack, MessageType.valueOf(topic.split("/")[1]));
    }

    @Test
    public void dataFilesKeepPropertiesAndValueSets() {
        assertNull(FileUtil.getProperty("local_ip.dat", "serverIP"));
        FileUtil.writeProperty("local_ip.dat", "serverIP", "127.0.0.1");
        assertEquals("127.0.0.1", FileUtil.getProperty("local_ip.dat", "serverIP"));

        FileUtil.writeValue("uninstall.dat", "a");
        FileUtil.writeValue("uninstall.dat", "b");
        FileUtil.writeValue("uninstall.dat", "a");
        // Set equality ignores order, so this checks that the repeated "a" was stored once.
        assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), FileUtil.getValues("uninstall.dat"));
        FileUtil.deleteFile("uninstall.dat");
        assertFalse(FileUtil.dataFileExists("uninstall.dat"));
    }

    @Test
    public void registeredDomainsAreDecodedFromBinary() {
        // With no domains file yet the result is null, not an empty set.
        assertNull(Utils.getAllRegisterDomains());
        FileUtil.writeProperty("register_domain.dat", "k1", "1100001 1100010");
        FileUtil.writeProperty("register_domain.dat", "k2", "");
        // Only k1's space-separated binary groups yield a domain; k2's empty value adds none.
        assertEquals(Collections.singleton("ab"), Utils.getAllRegisterDomains());
    }
}

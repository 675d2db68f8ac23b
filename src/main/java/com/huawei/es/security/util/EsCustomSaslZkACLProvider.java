/*
 * Supplies ZooKeeper ACLs for new znodes: every non-null path gets the same two SASL ACLs with all
 * permissions, built by ZkAclUtil.addSuperUserACLs from the default realm, and a null path gets an
 * empty list.
 */
package com.huawei.es.security.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.CustomSaslZkACLProvider;
import org.apache.zookeeper.data.ACL;

/**
 * Define zk acl.
 */
public class EsCustomSaslZkACLProvider extends CustomSaslZkACLProvider {
    private static final Logger LOGGER = LogManager.getLogger(EsCustomSaslZkACLProvider.class);

    @Override
    public List<ACL> getACLsToAdd(String zNodePath) {
        List<ACL> result = new ArrayList<>();
        if (zNodePath == null) {
            LOGGER.warn("znode path is null");
            return result;
        }

        // The path itself has no effect on which ACLs are returned.
        ZkAclUtil.addSuperUserACLs(result, ZkAclUtil.SYSTEM_REALM);
        return result;
    }
}

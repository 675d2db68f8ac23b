package org.apache.solr.common.cloud;

/**
 * Stand-in for the vendor's CustomSaslZkACLProvider, which the solr-solrj artifact on Maven
 * Central lacks: an overridable base for ZooKeeper ACL providers. SolrZkClient creates the
 * subclass named by the zkACLProvider system property and asks it for each new znode's ACLs.
 * Solrj's own SaslZkACLProvider cannot serve, because its getACLsToAdd is final.
 */
public abstract class CustomSaslZkACLProvider implements ZkACLProvider {
}

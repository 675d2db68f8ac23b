package com.huawei.es.security.cluster;

import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.Build;
import org.elasticsearch.Version;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.node.DiscoveryNode;

/**
 * Keeps the latest cluster state the node applied, and what the security handlers derive from
 * it. Before the first event the state is ClusterState.EMPTY_STATE, never null.
 */
public class ClusterStateManager implements ClusterStateListener {

    private volatile ClusterState clusterState = ClusterState.EMPTY_STATE;

    private volatile Map<String, Set<String>> index2Alias = Collections.emptyMap();

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        ClusterState state = event.state();
        if (event.metadataChanged() || clusterState == ClusterState.EMPTY_STATE) {
            Map<String, Set<String>> aliases = new HashMap<>();
            for (ObjectCursor<IndexMetadata> cursor : state.metadata().indices().values()) {
                Set<String> names = new HashSet<>();
                for (ObjectCursor<AliasMetadata> alias : cursor.value.getAliases().values()) {
                    names.add(alias.value.alias());
                }
                aliases.put(cursor.value.getIndex().getName(), names);
            }
            index2Alias = Collections.unmodifiableMap(aliases);
        }
        clusterState = state;
    }

    public ClusterState getClusterState() {
        return clusterState;
    }

    /**
     * Every concrete index with the aliases that point at it.
     */
    public Map<String, Set<String>> getIndex2Alias() {
        return index2Alias;
    }

    /**
     * True for a node that is neither master-eligible nor a data node.
     */
    public boolean isLocalNodeAsClient() {
        DiscoveryNode localNode = clusterState.nodes().getLocalNode();
        return localNode != null && !localNode.isMasterNode() && !localNode.isDataNode();
    }

    public String getLocalNodeAddress() {
        DiscoveryNode localNode = clusterState.nodes().getLocalNode();
        return localNode == null ? null : localNode.getAddress().getAddress();
    }

    public boolean isLocalNodeElectedMaster() {
        return clusterState.nodes().isLocalNodeElectedMaster();
    }

    /**
     * The same answer that GET / gives.
     */
    public MainResponse getNodeHealth() {
        ClusterState state = clusterState;
        DiscoveryNode localNode = state.nodes().getLocalNode();
        String nodeName = localNode == null ? null : localNode.getName();
        return new MainResponse(nodeName, Version.CURRENT, state.getClusterName(), state.metadata().clusterUUID(),
            Build.CURRENT);
    }
}

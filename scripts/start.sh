#!/usr/bin/env bash
# Starts one Elasticsearch 7.10.2 node on 127.0.0.1 with the plug-in installed as the module
# zz-kerberos-http, or stops it.
#
#   scripts/start.sh [--secured [--https]] [-E key=value ...]   start the node (plain mode unless
#                                                    --secured; --https: HTTPS with a made keystore)
#   scripts/start.sh --secured --transport-tls ...     the same with TLS on the node transport
#   scripts/start.sh --secured --second-node ...       and a second node that joins the first over it
#   scripts/start.sh stop                              stop the node(s) by their recorded PIDs
#
# Start takes the distribution org.elasticsearch.distribution.integ-test-zip:elasticsearch:7.10.2:zip
# from the local Maven repository (fetching it with Maven when missing), unpacks it into
# target/elasticsearch-7.10.2 (kept, with its data, between runs), unpacks the plug-in bundle
# target/zz-kerberos-http-<version>-plugin.zip (built with "mvn package" when missing; rebuild it
# yourself after changing the code) into modules/zz-kerberos-http, writes config/elasticsearch.yml
# and runs the node as an unprivileged user, then waits until GET / answers. Each -E key=value is
# passed to the node as an extra node setting.
#
# Environment (defaults in brackets):
#   ES_HTTP_PORT [9200]  ES_TRANSPORT_PORT [9300]  ES_HEAP [256m]  M2_REPO [~/.m2/repository]
#   ES_RUN_USER [elasticsearch]: the user the node runs as when the script runs as root; it is
#     created when missing. Run as another user, the node runs as that user.
#   JAVA_HOME: a JDK 17 (the distribution has no bundled JDK); taken from javac on the PATH when
#     unset.
#   ES_HTTP_PORT2, ES_TRANSPORT_PORT2 [the first node's ports + 1]: the second node's ports.
set -e

ROOT=$(cd "$(dirname "$0")/.." && pwd)
ES_VERSION=7.10.2
ES_HOME=$ROOT/target/elasticsearch-$ES_VERSION
PID_FILE=$ES_HOME/es.pid
HTTP_PORT=${ES_HTTP_PORT:-9200}
TRANSPORT_PORT=${ES_TRANSPORT_PORT:-9300}
HEAP=${ES_HEAP:-256m}
RUN_USER=${ES_RUN_USER:-elasticsearch}
CLUSTER_NAME=zz-kerberos-http
POLICY=$ROOT/scripts/node.policy
SECURED_WORK=$ROOT/target/secured

log() {
    echo "start: $*" >&2
}

# Prints the PID recorded in the pid file if that process is alive and is an Elasticsearch node.
running_pid() {
    local pid
    [ -f "$PID_FILE" ] || return 1
    pid=$(cat "$PID_FILE")
    [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 1
    tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q org.elasticsearch.bootstrap.Elasticsearch || return 1
    echo "$pid"
}

stop_node() {
    local pid i
    if ! pid=$(running_pid); then
        log "no node running"
        return 0
    fi
    kill "$pid"
    for i in $(seq 60); do
        kill -0 "$pid" 2>/dev/null || { log "stopped node $pid"; return 0; }
        sleep 1
    done
    log "node $pid did not stop within 60 s"
    return 1
}

if [ "$1" = stop ]; then
    PID_FILE=$ES_HOME/es-node-2.pid stop_node
    stop_node
    exit $?
fi

SECURED=false
HTTPS=false
NODE_ARGS=()
while [ $# -gt 0 ]; do
    case "$1" in
        --secured) SECURED=true ;;
        --https) HTTPS=true ;;
        --transport-tls) TRANSPORT_TLS=true ;;
        --second-node) SECOND_NODE=true; TRANSPORT_TLS=true ;;
        -E) NODE_ARGS+=(-E "$2"); shift ;;
        -E*) NODE_ARGS+=("$1") ;;
        *) echo "usage: $0 [--secured [--https] [--transport-tls | --second-node]] [-E key=value ...] | stop" >&2
            exit 2 ;;
    esac
    shift
done

if pid=$(running_pid); then
    log "a node is already running (pid $pid); stop it first with: $0 stop"
    exit 1
fi

if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
export JAVA_HOME

# The distribution, from the local Maven repository.
M2_REPO=${M2_REPO:-$HOME/.m2/repository}
ES_ZIP=$M2_REPO/org/elasticsearch/distribution/integ-test-zip/elasticsearch/$ES_VERSION/elasticsearch-$ES_VERSION.zip
if [ ! -f "$ES_ZIP" ]; then
    log "fetching the Elasticsearch $ES_VERSION distribution with Maven"
    (cd "$ROOT" && mvn -q dependency:get -Dtransitive=false -Dmaven.repo.local="$M2_REPO" \
        -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$ES_VERSION:zip)
fi
if [ ! -d "$ES_HOME" ]; then
    mkdir -p "$ROOT/target"
    unzip -q "$ES_ZIP" -d "$ROOT/target"
fi

# The plug-in bundle, as the module zz-kerberos-http.
BUNDLE=$(ls "$ROOT"/target/zz-kerberos-http-*-plugin.zip 2>/dev/null | head -n 1)
if [ -z "$BUNDLE" ]; then
    log "building the plug-in bundle with mvn package"
    (cd "$ROOT" && mvn -q package -DskipTests)
    BUNDLE=$(ls "$ROOT"/target/zz-kerberos-http-*-plugin.zip | head -n 1)
fi
rm -rf "$ES_HOME/modules/zz-kerberos-http"
mkdir -p "$ES_HOME/modules/zz-kerberos-http"
unzip -q "$BUNDLE" -d "$ES_HOME/modules/zz-kerberos-http"

# Node settings and JVM options of both modes.
SETTINGS="cluster.name: $CLUSTER_NAME
node.name: node-1
network.host: 127.0.0.1
http.port: $HTTP_PORT
transport.port: $TRANSPORT_PORT
discovery.type: single-node
# The group lookup of /_groupinfo runs \"id\", which the system call filter would forbid.
bootstrap.system_call_filter: false"
JAVA_OPTS="-Xms$HEAP -Xmx$HEAP -Djava.security.policy=$POLICY"
SCHEME=http

if [ "$SECURED" = true ]; then
    # Secured mode: ZooKeeper and the KDC from scripts/secured-env.sh (the SECURED_* variables it
    # reads pass through), then the node settings and system properties it lists in its env.sh.
    "$ROOT/scripts/secured-env.sh" start "$SECURED_WORK" > /dev/null
    . "$SECURED_WORK/env.sh"
    SETTINGS="$SETTINGS
elasticsearch_security_enable: true
signer.secret.provider.zookeeper.connection.string: $SECURED_ZK_HOST
muti.cluster.service.name: $SECURED_SERVICE_NAME
muti.cluster.group.name: $SECURED_GROUP_NAME
multi.cluster.supergroup.name: $SECURED_SUPERGROUP_NAME
kerberos.keytab: $SECURED_KEYTAB
# The plug-in's own authorization (grants, owners, groups); true leaves it to Ranger.
elasticsearch.ranger.authorization.enable: false
# Transport TLS needs keystores on every node; a single node runs without it.
security.ssl.transport.enabled: false"
    if [ "$SECURED_ZK_SASL" = true ]; then
        SETTINGS="$SETTINGS
signer.secret.provider.zookeeper.auth.type: sasl"
    fi
    JAVA_OPTS="$JAVA_OPTS $SECURED_JAVA_OPTS"
    # A customized authorizer loaded from a jar is added to the plug-in's URLClassLoader.
    case " ${NODE_ARGS[*]} " in
        *customized.authorize.pattern2implementClassName.mapping=*/*)
            JAVA_OPTS="$JAVA_OPTS --add-opens java.base/java.net=ALL-UNNAMED" ;;
    esac
    if [ "$HTTPS" = true ]; then
        # A self-signed key pair for localhost, 127.0.0.1 and the service host name, made once;
        # node.pem is its certificate, for clients (curl --cacert).
        if [ ! -f "$SECURED_WORK/node.p12" ]; then
            "$JAVA_HOME/bin/keytool" -genkeypair -alias node -keyalg RSA -keysize 2048 -validity 3650 \
                -dname CN=localhost -ext "SAN=dns:localhost,dns:hadoop.${SECURED_REALM,,},ip:127.0.0.1" \
                -storetype PKCS12 -keystore "$SECURED_WORK/node.p12" -storepass changeit -keypass changeit
            "$JAVA_HOME/bin/keytool" -exportcert -rfc -alias node -keystore "$SECURED_WORK/node.p12" \
                -storepass changeit -file "$SECURED_WORK/node.pem"
        fi
        chmod 644 "$SECURED_WORK/node.p12"
        SETTINGS="$SETTINGS
security.ssl.http.enabled: true
security.ssl.http.keystore_filepath: $SECURED_WORK/node.p12
security.ssl.http.keystore_type: PKCS12
security.ssl.http.keystore_password: changeit"
        SCHEME=https
    fi
fi

# ---- Transport TLS (security.ssl.transport.*) and a second node. One key pair, for
# localhost and 127.0.0.1, serves both nodes; the truststore holds its certificate as a trusted
# entry (a keystore with only the key pair trusts nothing). Made once under $SECURED_WORK/tls.
if [ "$TRANSPORT_TLS" = true ]; then
    [ "$SECURED" = true ] || { log "--transport-tls and --second-node need --secured"; exit 2; }
    TLS_DIR=$SECURED_WORK/tls
    if [ ! -f "$TLS_DIR/truststore.p12" ]; then
        mkdir -p "$TLS_DIR"
        head -c 18 /dev/urandom | base64 > "$TLS_DIR/password"
        "$JAVA_HOME/bin/keytool" -genkeypair -alias node -keyalg RSA -keysize 2048 -validity 3650 \
            -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
            -keystore "$TLS_DIR/node.p12" -storepass "$(cat "$TLS_DIR/password")" 2>/dev/null
        "$JAVA_HOME/bin/keytool" -exportcert -rfc -alias node -keystore "$TLS_DIR/node.p12" \
            -storepass "$(cat "$TLS_DIR/password")" -file "$TLS_DIR/node.crt" 2>/dev/null
        "$JAVA_HOME/bin/keytool" -importcert -noprompt -alias node-ca -file "$TLS_DIR/node.crt" \
            -storetype PKCS12 -keystore "$TLS_DIR/truststore.p12" -storepass "$(cat "$TLS_DIR/password")" 2>/dev/null
        chmod 644 "$TLS_DIR"/*
    fi
    SETTINGS="$(echo "$SETTINGS" | grep -v '^security.ssl.transport.enabled:')
security.ssl.transport.enabled: true
security.ssl.transport.keystore_filepath: $TLS_DIR/node.p12
security.ssl.transport.keystore_type: PKCS12
security.ssl.transport.keystore_password: $(cat "$TLS_DIR/password")
security.ssl.transport.truststore_filepath: $TLS_DIR/truststore.p12
security.ssl.transport.truststore_type: PKCS12
security.ssl.transport.truststore_password: $(cat "$TLS_DIR/password")"
fi
if [ "$SECOND_NODE" = true ]; then
    HTTP_PORT2=${ES_HTTP_PORT2:-$((HTTP_PORT + 1))}
    TRANSPORT_PORT2=${ES_TRANSPORT_PORT2:-$((TRANSPORT_PORT + 1))}
    SETTINGS="$(echo "$SETTINGS" | grep -v '^discovery.type:')
discovery.seed_hosts: [\"127.0.0.1:$TRANSPORT_PORT\"]
cluster.initial_master_nodes: [node-1]"
    # The second node: its own config, data and log folders and pid file in the same ES_HOME.
    CONF2=$ES_HOME/config-node-2
    rm -rf "$CONF2"
    cp -r "$ES_HOME/config" "$CONF2"
    # Its GC log would share the first node's logs/gc.log.
    sed -i '/Xlog:gc/d' "$CONF2/jvm.options"
    echo "$SETTINGS" | sed -e 's/^node.name: .*/node.name: node-2/' -e "s/^http.port: .*/http.port: $HTTP_PORT2/" \
        -e "s/^transport.port: .*/transport.port: $TRANSPORT_PORT2/" -e '/^cluster.initial_master_nodes:/d' \
        > "$CONF2/elasticsearch.yml"
    printf 'path.data: %s\npath.logs: %s\n' "$ES_HOME/data-node-2" "$ES_HOME/logs-node-2" >> "$CONF2/elasticsearch.yml"
    mkdir -p "$ES_HOME/data-node-2" "$ES_HOME/logs-node-2"
fi
# With ZooKeeper on SASL, the plug-in's ZooKeeper client gives its znodes sasl ACLs.
if [ "$SECURED" = true ] && [ "$SECURED_ZK_SASL" = true ]; then
    JAVA_OPTS="$JAVA_OPTS -DzkACLProvider=com.huawei.es.security.util.EsCustomSaslZkACLProvider"
fi

echo "$SETTINGS" > "$ES_HOME/config/elasticsearch.yml"

# Elasticsearch refuses to run as root.
RUN=()
if [ "$(id -u)" = 0 ]; then
    if ! id "$RUN_USER" >/dev/null 2>&1; then
        log "creating the user $RUN_USER"
        useradd --system --no-create-home --shell /usr/sbin/nologin "$RUN_USER"
    fi
    chown -R "$RUN_USER" "$ES_HOME"
    RUN=(runuser -u "$RUN_USER" --)
fi
# The node user reads the policy file from the project.
chmod a+r "$POLICY"

log "starting the node (plain mode unless --secured), HTTP on 127.0.0.1:$HTTP_PORT"
rm -f "$PID_FILE"
"${RUN[@]}" env JAVA_HOME="$JAVA_HOME" ES_JAVA_OPTS="$JAVA_OPTS" \
    "$ES_HOME/bin/elasticsearch" -d -p "$PID_FILE" "${NODE_ARGS[@]}" \
    > "$ES_HOME/logs/console.log" 2>&1 < /dev/null || true

for i in $(seq 180); do
    if curl -sk -o /dev/null "$SCHEME://127.0.0.1:$HTTP_PORT/"; then
        break
    fi
    # The node writes its pid file early; no live process behind it means it stopped.
    if { [ -f "$PID_FILE" ] || [ "$i" -gt 30 ]; } && ! running_pid >/dev/null; then
        log "the node did not start; last lines of its logs:"
        tail -n 30 "$ES_HOME/logs/console.log" "$ES_HOME/logs/$CLUSTER_NAME.log" 2>/dev/null >&2
        exit 1
    fi
    sleep 1
done
if ! curl -sk -o /dev/null "$SCHEME://127.0.0.1:$HTTP_PORT/"; then
    log "the node does not answer on 127.0.0.1:$HTTP_PORT after 180 s"
    exit 1
fi

# ---- The second node, once the first answers.
if [ "$SECOND_NODE" = true ]; then
    PID_FILE2=$ES_HOME/es-node-2.pid
    if pid=$(PID_FILE=$PID_FILE2 running_pid); then
        log "the second node is already running (pid $pid)"
    else
        log "starting the second node, HTTP on 127.0.0.1:$HTTP_PORT2, joining 127.0.0.1:$TRANSPORT_PORT over TLS"
        rm -f "$PID_FILE2"
        "${RUN[@]}" env JAVA_HOME="$JAVA_HOME" ES_JAVA_OPTS="$JAVA_OPTS" ES_PATH_CONF="$CONF2" \
            "$ES_HOME/bin/elasticsearch" -d -p "$PID_FILE2" "${NODE_ARGS[@]}" \
            > "$ES_HOME/logs-node-2/console.log" 2>&1 < /dev/null || true
        for i in $(seq 180); do
            curl -sk -o /dev/null "$SCHEME://127.0.0.1:$HTTP_PORT2/" && break
            if [ "$i" -gt 30 ] && ! PID_FILE=$PID_FILE2 running_pid >/dev/null; then
                log "the second node did not start; last lines of its logs:"
                tail -n 30 "$ES_HOME/logs-node-2/console.log" "$ES_HOME/logs-node-2/$CLUSTER_NAME.log" 2>/dev/null >&2
                exit 1
            fi
            sleep 1
        done
    fi
    echo "node 2:   $SCHEME://127.0.0.1:$HTTP_PORT2/ (pid $(cat "$PID_FILE2"), log $ES_HOME/logs-node-2/$CLUSTER_NAME.log)"
fi

echo "node up:  $SCHEME://127.0.0.1:$HTTP_PORT/"
echo "pid:      $(cat "$PID_FILE") (in $PID_FILE)"
echo "log:      $ES_HOME/logs/$CLUSTER_NAME.log"
echo "stop:     $0 stop"

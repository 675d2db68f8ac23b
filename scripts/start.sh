#!/usr/bin/env bash
# Starts one Elasticsearch 7.10.2 node on 127.0.0.1 with the plug-in installed as the module
# zz-kerberos-http, or stops it.
#
#   scripts/start.sh [--secured] [-E key=value ...]   start the node (plain mode unless --secured)
#   scripts/start.sh stop                              stop it by its recorded PID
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
    stop_node
    exit $?
fi

SECURED=false
NODE_ARGS=()
while [ $# -gt 0 ]; do
    case "$1" in
        --secured) SECURED=true ;;
        -E) NODE_ARGS+=(-E "$2"); shift ;;
        -E*) NODE_ARGS+=("$1") ;;
        *) echo "usage: $0 [--secured] [-E key=value ...] | stop" >&2; exit 2 ;;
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
# Transport TLS (S10) needs keystores on every node; a single node runs without it.
security.ssl.transport.enabled: false"
    if [ "$SECURED_ZK_SASL" = true ]; then
        SETTINGS="$SETTINGS
signer.secret.provider.zookeeper.auth.type: sasl"
    fi
    JAVA_OPTS="$JAVA_OPTS $SECURED_JAVA_OPTS"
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
    if curl -s -o /dev/null "http://127.0.0.1:$HTTP_PORT/"; then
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
if ! curl -s -o /dev/null "http://127.0.0.1:$HTTP_PORT/"; then
    log "the node does not answer on 127.0.0.1:$HTTP_PORT after 180 s"
    exit 1
fi

echo "node up:  http://127.0.0.1:$HTTP_PORT/"
echo "pid:      $(cat "$PID_FILE") (in $PID_FILE)"
echo "log:      $ES_HOME/logs/$CLUSTER_NAME.log"
echo "stop:     $0 stop"

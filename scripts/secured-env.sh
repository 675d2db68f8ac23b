#!/usr/bin/env bash
# Starts (or stops) the servers that secured mode needs, all on loopback and all kept under one
# work dir: a ZooKeeper server and a Kerberos KDC with the realm, the service principal, two
# users and their OS accounts. It writes <work dir>/env.sh, which a start script sources.
#
#   scripts/secured-env.sh [start] [WORK_DIR]   start what is not running yet (WORK_DIR: target/secured)
#   scripts/secured-env.sh stop [WORK_DIR]      stop ZooKeeper and the KDC by their recorded PIDs
#
# Running start again reuses what exists: the KDC database, the keytab, the accounts and any
# server whose recorded PID is still alive and answers (ZooKeeper is restarted when
# SECURED_ZK_SASL changed). To change the realm or a port, stop and remove the work dir first.
# Needs root (for the OS accounts and packages), Java and Maven.
#
# Settings, read from the environment (defaults in brackets):
#   SECURED_REALM [EXAMPLE.COM]   SECURED_KDC_PORT [10088]   SECURED_ZK_PORT [12181]
#   (not the usual 88 and 2181, so as not to meet a system KDC or ZooKeeper)
#   SECURED_SERVICE_NAME [elasticsearch]   (muti.cluster.service.name, the ZooKeeper root)
#   SECURED_GROUP_NAME [esusers]           (muti.cluster.group.name, the default group)
#   SECURED_SUPERGROUP_NAME [essupers]     (multi.cluster.supergroup.name)
#   SECURED_USER1 [esuser1], in the default group; SECURED_USER2 [esuser2], in SECURED_OTHER_GROUP
#   [esothers] only; SECURED_USER1_PASSWORD, SECURED_USER2_PASSWORD [<user>-Pass1]
#   SECURED_ZK_SASL [false]: true runs ZooKeeper with Kerberos SASL against the same KDC.
set -e

cmd=start
if [ "$1" = start ] || [ "$1" = stop ]; then
    cmd=$1
    shift
fi
if [ "$cmd" = stop ] && [ ! -d "${1:-target/secured}" ]; then
    exit 0
fi
mkdir -p "${1:-target/secured}"
WORK=$(cd "${1:-target/secured}" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)

REALM=${SECURED_REALM:-EXAMPLE.COM}
REALM_LOWER=$(echo "$REALM" | tr '[:upper:]' '[:lower:]')
KDC_PORT=${SECURED_KDC_PORT:-10088}
ZK_PORT=${SECURED_ZK_PORT:-12181}
SERVICE_NAME=${SECURED_SERVICE_NAME:-elasticsearch}
GROUP_NAME=${SECURED_GROUP_NAME:-esusers}
SUPERGROUP_NAME=${SECURED_SUPERGROUP_NAME:-essupers}
OTHER_GROUP=${SECURED_OTHER_GROUP:-esothers}
USER1=${SECURED_USER1:-esuser1}
USER2=${SECURED_USER2:-esuser2}
USER1_PASSWORD=${SECURED_USER1_PASSWORD:-$USER1-Pass1}
USER2_PASSWORD=${SECURED_USER2_PASSWORD:-$USER2-Pass1}
ZK_SASL=${SECURED_ZK_SASL:-false}

# The principal that ServerRealmHandler announces and KerberosUtil uses for node-to-node calls.
SERVICE_PRINCIPAL=elasticsearch/hadoop.$REALM_LOWER@$REALM
# The principal curl asks for with a plain "curl --negotiate" to http://localhost.
HTTP_PRINCIPAL=HTTP/localhost@$REALM
ZK_PRINCIPAL=zookeeper/localhost@$REALM

KDC_DIR=$WORK/kdc
ZK_DIR=$WORK/zk
KRB5_CONF=$WORK/krb5.conf
KEYTAB=$WORK/elasticsearch.keytab
JAAS_CONF=$WORK/jaas.conf
ZK_PID_FILE=$ZK_DIR/zookeeper.pid
KDC_PID_FILE=$KDC_DIR/krb5kdc.pid
# The MIT tools read these instead of /etc/krb5.conf and /etc/krb5kdc/kdc.conf.
export KRB5_CONFIG=$KRB5_CONF
export KRB5_KDC_PROFILE=$KDC_DIR/kdc.conf

log() {
    echo "secured-env: $*" >&2
}

# Prints the PID recorded in file $1 if that process is alive and its command line contains $2,
# so that a reused PID is never taken for ours.
running_pid() {
    local pid
    [ -f "$1" ] || return 1
    pid=$(cat "$1")
    [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 1
    tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q -- "$2" || return 1
    echo "$pid"
}

# Succeeds when something accepts TCP connections on 127.0.0.1:$1.
port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

# Waits up to 30 s for port $1, while the process recorded in file $4 lives; $2 names the
# server, $3 is its log.
wait_port() {
    local i
    for i in $(seq 1 60); do
        port_open "$1" && return 0
        [ -f "$4" ] && ! kill -0 "$(cat "$4")" 2>/dev/null && break
        sleep 0.5
    done
    log "$2 does not answer on 127.0.0.1:$1; see $3"
    return 1
}

# Stops the process recorded in $1 (command line containing $2): TERM, then KILL after 10 s.
stop_pid() {
    local pid i
    if pid=$(running_pid "$1" "$2"); then
        kill "$pid"
        for i in $(seq 1 20); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.5
        done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        log "stopped $2 (pid $pid)"
    fi
    rm -f "$1"
}

if [ "$cmd" = stop ]; then
    stop_pid "$ZK_PID_FILE" ZooKeeperServerMain
    stop_pid "$KDC_PID_FILE" krb5kdc
    exit 0
fi

# ---- Packages: Debian's MIT Kerberos KDC, admin tools and client tools.
PATH=$PATH:/usr/sbin
if ! command -v krb5kdc >/dev/null || ! command -v kadmin.local >/dev/null || ! command -v kinit >/dev/null; then
    log "installing krb5-kdc krb5-admin-server krb5-user"
    apt-get update -q >&2
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q krb5-kdc krb5-admin-server krb5-user >&2
fi

mkdir -p "$KDC_DIR" "$ZK_DIR/data"

# ---- krb5.conf, for the KDC tools, kinit, the node, its clients and ZooKeeper. Host names are
# taken as given (no DNS), so a client asks for elasticsearch/hadoop.<realm> or HTTP/localhost.
# Java reaches the KDC over TCP (udp_preference_limit = 1).
cat > "$KRB5_CONF" <<EOF
[libdefaults]
    default_realm = $REALM
    dns_lookup_realm = false
    dns_lookup_kdc = false
    rdns = false
    dns_canonicalize_hostname = false
    udp_preference_limit = 1
    ticket_lifetime = 24h
    renew_lifetime = 7d
    forwardable = true

[realms]
    $REALM = {
        kdc = 127.0.0.1:$KDC_PORT
    }

[domain_realm]
    .$REALM_LOWER = $REALM
    $REALM_LOWER = $REALM
    localhost = $REALM
EOF

# ---- kdc.conf: database, stash, ACL and log under the work dir; listens on loopback only.
# AES-SHA1 keys only, which every Java and MIT client here supports.
cat > "$KRB5_KDC_PROFILE" <<EOF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$KDC_PORT
    kdc_tcp_listen = 127.0.0.1:$KDC_PORT

[realms]
    $REALM = {
        database_name = $KDC_DIR/principal
        key_stash_file = $KDC_DIR/stash
        acl_file = $KDC_DIR/kadm5.acl
        max_life = 24h
        max_renewable_life = 7d
        master_key_type = aes256-cts-hmac-sha1-96
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }

[logging]
    kdc = FILE:$KDC_DIR/krb5kdc.log
    admin_server = FILE:$KDC_DIR/kadmin.log
EOF
touch "$KDC_DIR/kadm5.acl"

# ---- The realm's database, created once with a random master key in the stash file.
if [ ! -f "$KDC_DIR/principal" ]; then
    log "creating realm $REALM"
    kdb5_util create -s -r "$REALM" -P "$(head -c 24 /dev/urandom | base64)" >/dev/null
fi

# Adds principal $1 (with password $2, or a random key when $2 is empty) if it does not exist.
add_principal() {
    if ! kadmin.local -r "$REALM" -q "getprinc $1" 2>/dev/null | grep -q "^Principal: $1$"; then
        if [ -n "$2" ]; then
            kadmin.local -r "$REALM" -q "addprinc -clearpolicy -pw $2 $1" >/dev/null
        else
            kadmin.local -r "$REALM" -q "addprinc -clearpolicy -randkey $1" >/dev/null
        fi
        log "added principal $1"
    fi
}

add_principal "$SERVICE_PRINCIPAL" ""
add_principal "$HTTP_PRINCIPAL" ""
add_principal "$USER1@$REALM" "$USER1_PASSWORD"
add_principal "$USER2@$REALM" "$USER2_PASSWORD"

# ---- The node's keytab, written once with the current keys (-norandkey keeps the kvno).
# It is a throwaway test keytab: readable by all, so the unprivileged node user can read it.
if [ ! -f "$KEYTAB" ]; then
    kadmin.local -r "$REALM" -q "ktadd -norandkey -k $KEYTAB $SERVICE_PRINCIPAL $HTTP_PRINCIPAL" >/dev/null
fi
chmod 644 "$KEYTAB"

# ---- OS groups and accounts, which the group lookup reads with "id -Gn <user>".
# USER1's primary group is the default group; USER2 is only in OTHER_GROUP.
for group in "$GROUP_NAME" "$OTHER_GROUP"; do
    getent group "$group" >/dev/null || groupadd "$group"
done
id -u "$USER1" >/dev/null 2>&1 || useradd -M -N -s /usr/sbin/nologin -g "$GROUP_NAME" "$USER1"
id -u "$USER2" >/dev/null 2>&1 || useradd -M -N -s /usr/sbin/nologin -g "$OTHER_GROUP" "$USER2"

# ---- The KDC. One of ours that does not answer is stopped and started again.
if pid=$(running_pid "$KDC_PID_FILE" krb5kdc) && port_open "$KDC_PORT"; then
    log "KDC already running (pid $pid)"
else
    stop_pid "$KDC_PID_FILE" krb5kdc
    if port_open "$KDC_PORT"; then
        log "port $KDC_PORT is taken by another process"
        exit 1
    fi
    # krb5kdc puts itself in the background and writes its PID.
    krb5kdc -r "$REALM" -P "$KDC_PID_FILE"
    wait_port "$KDC_PORT" KDC "$KDC_DIR/krb5kdc.log" "$KDC_PID_FILE" || { stop_pid "$KDC_PID_FILE" krb5kdc; exit 1; }
    log "KDC started on 127.0.0.1:$KDC_PORT (pid $(cat "$KDC_PID_FILE"))"
fi

# ---- ZooKeeper's class path: the zookeeper version that solr-solrj brings to the project, with
# zookeeper's own runtime dependencies from ~/.m2 (Maven fetches what is missing), plus the jars
# that the server and its command-line client need but zookeeper's pom marks "provided" (its
# distribution ships them): metrics-core, snappy-java and commons-cli, at the versions
# zookeeper's parent pom manages. Netty is left out: the server's default connection factory is
# NIO. The result is cached in $ZK_DIR/classpath; delete that file to resolve it again.
if [ ! -s "$ZK_DIR/classpath" ]; then
    (cd "$ROOT" && mvn -B -q dependency:build-classpath -Dmdep.includeArtifactIds=zookeeper \
        -Dmdep.outputFile="$ZK_DIR/project-zk.cp" > "$ZK_DIR/mvn.log" 2>&1) \
        || { cat "$ZK_DIR/mvn.log" >&2; exit 1; }
    ZK_VERSION=$(tr ':' '\n' < "$ZK_DIR/project-zk.cp" | sed -n 's|.*/zookeeper-\([0-9][0-9.]*\)\.jar$|\1|p')
    [ -n "$ZK_VERSION" ] || { log "no zookeeper jar on the project's class path"; exit 1; }
    cat > "$ZK_DIR/pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0">
    <modelVersion>4.0.0</modelVersion>
    <groupId>local</groupId>
    <artifactId>zookeeper-server-classpath</artifactId>
    <version>1</version>
    <dependencyManagement>
        <dependencies>
            <dependency>
                <groupId>org.apache.zookeeper</groupId>
                <artifactId>parent</artifactId>
                <version>$ZK_VERSION</version>
                <type>pom</type>
                <scope>import</scope>
            </dependency>
        </dependencies>
    </dependencyManagement>
    <dependencies>
        <dependency>
            <groupId>org.apache.zookeeper</groupId>
            <artifactId>zookeeper</artifactId>
            <version>$ZK_VERSION</version>
            <exclusions>
                <exclusion><groupId>io.netty</groupId><artifactId>*</artifactId></exclusion>
            </exclusions>
        </dependency>
        <dependency>
            <groupId>io.dropwizard.metrics</groupId>
            <artifactId>metrics-core</artifactId>
        </dependency>
        <dependency>
            <groupId>org.xerial.snappy</groupId>
            <artifactId>snappy-java</artifactId>
        </dependency>
        <dependency>
            <groupId>commons-cli</groupId>
            <artifactId>commons-cli</artifactId>
        </dependency>
    </dependencies>
</project>
EOF
    mvn -B -q -f "$ZK_DIR/pom.xml" dependency:build-classpath -Dmdep.includeScope=runtime \
        -Dmdep.outputFile="$ZK_DIR/classpath" > "$ZK_DIR/mvn.log" 2>&1 \
        || { cat "$ZK_DIR/mvn.log" >&2; exit 1; }
fi
ZK_CLASSPATH=$(cat "$ZK_DIR/classpath")

# ---- ZooKeeper's configuration: client port on loopback only, no admin web server. With SASL,
# clients authenticate with Kerberos and their principal becomes their sasl ACL id.
cat > "$ZK_DIR/zoo.cfg" <<EOF
dataDir=$ZK_DIR/data
clientPort=$ZK_PORT
clientPortAddress=127.0.0.1
tickTime=2000
admin.enableServer=false
EOF
cat > "$ZK_DIR/log4j.properties" <<EOF
log4j.rootLogger=INFO, CONSOLE
log4j.appender.CONSOLE=org.apache.log4j.ConsoleAppender
log4j.appender.CONSOLE.layout=org.apache.log4j.PatternLayout
log4j.appender.CONSOLE.layout.ConversionPattern=%d{ISO8601} %-5p [%t] %c{1}: %m%n
EOF
ZK_OPTS="-Dlog4j.configuration=file:$ZK_DIR/log4j.properties"
rm -f "$JAAS_CONF"
if [ "$ZK_SASL" = true ]; then
    add_principal "$ZK_PRINCIPAL" ""
    if [ ! -f "$ZK_DIR/zookeeper.keytab" ]; then
        kadmin.local -r "$REALM" -q "ktadd -norandkey -k $ZK_DIR/zookeeper.keytab $ZK_PRINCIPAL" >/dev/null
    fi
    cat > "$ZK_DIR/jaas.conf" <<EOF
Server {
    com.sun.security.auth.module.Krb5LoginModule required
    useKeyTab=true keyTab="$ZK_DIR/zookeeper.keytab" storeKey=true useTicketCache=false
    principal="$ZK_PRINCIPAL";
};
EOF
    # The "Client" section is what a ZooKeeper client (the node, ZooKeeperMain) logs in with.
    cat > "$JAAS_CONF" <<EOF
Client {
    com.sun.security.auth.module.Krb5LoginModule required
    useKeyTab=true keyTab="$KEYTAB" storeKey=true useTicketCache=false
    principal="$SERVICE_PRINCIPAL";
};
EOF
    ZK_OPTS="$ZK_OPTS -Djava.security.krb5.conf=$KRB5_CONF -Djava.security.auth.login.config=$ZK_DIR/jaas.conf"
    ZK_OPTS="$ZK_OPTS -Dzookeeper.authProvider.1=org.apache.zookeeper.server.auth.SASLAuthenticationProvider"
fi

# ---- ZooKeeper, the real server, in its own session so it outlives this shell. The wrapper
# shell records its own PID and then becomes the java process. One of ours that does not answer,
# or that runs with other options (SECURED_ZK_SASL changed), is stopped and started again.
if pid=$(running_pid "$ZK_PID_FILE" ZooKeeperServerMain) && port_open "$ZK_PORT" \
    && [ "$(cat "$ZK_DIR/zookeeper.opts" 2>/dev/null)" = "$ZK_OPTS" ]; then
    log "ZooKeeper already running (pid $pid)"
else
    stop_pid "$ZK_PID_FILE" ZooKeeperServerMain
    echo "$ZK_OPTS" > "$ZK_DIR/zookeeper.opts"
    if port_open "$ZK_PORT"; then
        log "port $ZK_PORT is taken by another process"
        exit 1
    fi
    # shellcheck disable=SC2086
    nohup setsid bash -c 'echo $$ > "$0"; exec "$@"' "$ZK_PID_FILE" \
        java -Xmx256m -Dzookeeper.admin.enableServer=false $ZK_OPTS -cp "$ZK_CLASSPATH" \
        org.apache.zookeeper.server.ZooKeeperServerMain "$ZK_DIR/zoo.cfg" \
        > "$ZK_DIR/zookeeper.log" 2>&1 < /dev/null &
    wait_port "$ZK_PORT" ZooKeeper "$ZK_DIR/zookeeper.log" "$ZK_PID_FILE" \
        || { stop_pid "$ZK_PID_FILE" ZooKeeperServerMain; exit 1; }
    log "ZooKeeper started on 127.0.0.1:$ZK_PORT (pid $(cat "$ZK_PID_FILE"))"
fi

# ---- The values the node and the checks need, for the start script to source.
JAVA_OPTS="-Dserver.default.realm=$REALM -Djava.security.krb5.conf=$KRB5_CONF -DzkHost=127.0.0.1:$ZK_PORT"
if [ "$ZK_SASL" = true ]; then
    JAVA_OPTS="$JAVA_OPTS -Djava.security.auth.login.config=$JAAS_CONF"
fi
cat > "$WORK/env.sh" <<EOF
# Written by scripts/secured-env.sh; source it. Stop the servers with: scripts/secured-env.sh stop $WORK
export SECURED_DIR='$WORK'
export SECURED_REALM='$REALM'
export SECURED_KRB5_CONF='$KRB5_CONF'
export SECURED_KDC_PORT='$KDC_PORT'
export SECURED_KEYTAB='$KEYTAB'
export SECURED_SERVICE_PRINCIPAL='$SERVICE_PRINCIPAL'
export SECURED_HTTP_PRINCIPAL='$HTTP_PRINCIPAL'
export SECURED_ZK_PORT='$ZK_PORT'
export SECURED_ZK_HOST='127.0.0.1:$ZK_PORT'
export SECURED_ZK_CLASSPATH='$ZK_CLASSPATH'
export SECURED_ZK_SASL='$ZK_SASL'
export SECURED_JAAS_CONF='$([ "$ZK_SASL" = true ] && echo "$JAAS_CONF")'
export SECURED_SERVICE_NAME='$SERVICE_NAME'
export SECURED_GROUP_NAME='$GROUP_NAME'
export SECURED_SUPERGROUP_NAME='$SUPERGROUP_NAME'
export SECURED_USER1='$USER1'
export SECURED_USER1_PASSWORD='$USER1_PASSWORD'
export SECURED_USER2='$USER2'
export SECURED_USER2_PASSWORD='$USER2_PASSWORD'
export SECURED_JAVA_OPTS='$JAVA_OPTS'
EOF
log "wrote $WORK/env.sh"
cat "$WORK/env.sh"

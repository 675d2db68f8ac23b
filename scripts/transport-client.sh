#!/usr/bin/env bash
# Runs TransportClientTool (src/test/java): an Elasticsearch 7.10.2 transport client with the
# plug-in's KerberosPlugin added, against a secured node started by "scripts/start.sh --secured".
# It takes the user's Kerberos ticket from the ticket cache, so get one first with kinit.
#
#   scripts/transport-client.sh [--no-token] COMMAND [NAME]
#
# COMMAND: realm (server:serverrealm/get), token (cluster:token/get), create-index, delete-index,
# search, put-template, delete-template, put-pipeline, delete-pipeline.
# With --no-token the request goes without the es.auth cookie. A refused request prints its status
# and reason and exits with 1.
#
# Environment: ES_TRANSPORT_PORT [9300]; KRB5CCNAME, the ticket cache, as for kinit. The Kerberos
# configuration is the one scripts/secured-env.sh wrote (target/secured/krb5.conf). The client's
# class path (test scope) is resolved with Maven once, into target/transport-client.cp.
set -e

ROOT=$(cd "$(dirname "$0")/.." && pwd)
. "$ROOT/target/secured/env.sh"
if [ ! -f "$ROOT/target/test-classes/com/huawei/es/security/auth/server/transport/TransportClientTool.class" ]; then
    (cd "$ROOT" && mvn -q test-compile)
fi
if [ ! -s "$ROOT/target/transport-client.cp" ]; then
    (cd "$ROOT" && mvn -q dependency:build-classpath -Dmdep.includeScope=test \
        -Dmdep.outputFile="$ROOT/target/transport-client.cp" > /dev/null)
fi
OPTS=()
if [ "$1" = --no-token ]; then
    OPTS=(--no-token)
    shift
fi
exec java -Djava.security.krb5.conf="$SECURED_KRB5_CONF" -Djavax.security.auth.useSubjectCredsOnly=false \
    -Dlog4j2.level=error -cp "$ROOT/target/test-classes:$ROOT/target/classes:$(cat "$ROOT/target/transport-client.cp")" \
    com.huawei.es.security.auth.server.transport.TransportClientTool "${OPTS[@]}" \
    "127.0.0.1:${ES_TRANSPORT_PORT:-9300}" zz-kerberos-http "$@"

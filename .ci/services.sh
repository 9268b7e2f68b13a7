#!/usr/bin/env bash
# Starts (or stops) the message brokers that the spooler transport tests talk to, each on localhost only:
#   RabbitMQ  - Debian's rabbitmq-server (installed with apt-get when missing), port $MLOPS_TEST_RABBITMQ_PORT (5672)
#   SQS       - ElasticMQ from Maven Central, port $MLOPS_TEST_SQS_PORT (9324)
#   Pub/Sub   - the emulator shipped with the gcloud CLI, at $PUBSUB_EMULATOR_HOST (localhost:8085)
# Usage: bash .ci/services.sh start|stop     (state, data and logs in $MLOPS_SERVICES_DIR, default /tmp/mlops-services)
set -euo pipefail

RABBITMQ_PORT="${MLOPS_TEST_RABBITMQ_PORT:-5672}"
SQS_PORT="${MLOPS_TEST_SQS_PORT:-9324}"
PUBSUB_HOST="${PUBSUB_EMULATOR_HOST:-localhost:8085}"
PUBSUB_PORT="${PUBSUB_HOST##*:}"
ELASTICMQ_VERSION=1.7.1
DIR="${MLOPS_SERVICES_DIR:-/tmp/mlops-services}"
RABBITMQ_NODE="mlops-ci@localhost"
RABBITMQ_BIN=/usr/lib/rabbitmq/bin

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# wait_for NAME PORT LOG: up to 120 s until PORT answers
wait_for() {
    for _ in $(seq 1 120); do
        if port_open "$2"; then echo "$1 ready on localhost:$2"; return 0; fi
        sleep 1
    done
    echo "$1 did not start; last lines of $3:" >&2
    tail -n 30 "$3" >&2 || true
    return 1
}

# start_bg NAME CMD...: runs CMD in its own process group, output to $DIR/NAME.log, group id in $DIR/NAME.pid
start_bg() {
    local name="$1"; shift
    setsid "$@" > "$DIR/$name.log" 2>&1 < /dev/null &
    echo $! > "$DIR/$name.pid"
}

start_rabbitmq() {
    if port_open "$RABBITMQ_PORT"; then echo "RabbitMQ already listening on $RABBITMQ_PORT"; return; fi
    if [ ! -x "$RABBITMQ_BIN/rabbitmq-server" ]; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server > "$DIR/apt.log" 2>&1
    fi
    mkdir -p "$DIR/rabbitmq/data" "$DIR/rabbitmq/log"
    # no service manager here: run the server itself, with its own node name, data and log dirs
    start_bg rabbitmq env RABBITMQ_NODENAME="$RABBITMQ_NODE" RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 \
        RABBITMQ_NODE_PORT="$RABBITMQ_PORT" RABBITMQ_DIST_PORT=$((RABBITMQ_PORT + 20000)) \
        RABBITMQ_MNESIA_BASE="$DIR/rabbitmq/data" RABBITMQ_LOG_BASE="$DIR/rabbitmq/log" \
        RABBITMQ_PID_FILE="$DIR/rabbitmq/rabbitmq.pid" RABBITMQ_ENABLED_PLUGINS_FILE="$DIR/rabbitmq/enabled_plugins" \
        "$RABBITMQ_BIN/rabbitmq-server"
    wait_for RabbitMQ "$RABBITMQ_PORT" "$DIR/rabbitmq.log"
}

start_elasticmq() {
    if port_open "$SQS_PORT"; then echo "ElasticMQ already listening on $SQS_PORT"; return; fi
    # resolve the server and its dependencies from Maven Central through a throw-away pom
    cat > "$DIR/elasticmq-pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>elasticmq-runner</artifactId><version>1</version>
  <dependencies><dependency><groupId>org.elasticmq</groupId><artifactId>elasticmq-server_2.13</artifactId>
    <version>$ELASTICMQ_VERSION</version></dependency></dependencies>
</project>
EOF
    mvn -q -B -f "$DIR/elasticmq-pom.xml" dependency:build-classpath -Dmdep.outputFile="$DIR/elasticmq.cp" \
        > "$DIR/elasticmq-mvn.log" 2>&1 || { cat "$DIR/elasticmq-mvn.log" >&2; return 1; }
    cat > "$DIR/elasticmq.conf" <<EOF
include classpath("application.conf")
node-address { protocol = http, host = localhost, port = $SQS_PORT, context-path = "" }
rest-sqs { enabled = true, bind-port = $SQS_PORT, bind-hostname = "127.0.0.1", sqs-limits = strict }
rest-stats { enabled = false }
EOF
    start_bg elasticmq java -Dconfig.file="$DIR/elasticmq.conf" -cp "$(cat "$DIR/elasticmq.cp")" org.elasticmq.server.Main
    wait_for ElasticMQ "$SQS_PORT" "$DIR/elasticmq.log"
}

start_pubsub() {
    if port_open "$PUBSUB_PORT"; then echo "Pub/Sub emulator already listening on $PUBSUB_PORT"; return; fi
    mkdir -p "$DIR/pubsub"
    start_bg pubsub env CLOUDSDK_CORE_DISABLE_PROMPTS=1 \
        gcloud beta emulators pubsub start --host-port="$PUBSUB_HOST" --data-dir="$DIR/pubsub"
    wait_for "Pub/Sub emulator" "$PUBSUB_PORT" "$DIR/pubsub.log"
}

stop_one() {
    local pidfile="$DIR/$1.pid"
    [ -f "$pidfile" ] || return 0
    kill -- "-$(cat "$pidfile")" 2>/dev/null || true
    rm -f "$pidfile"
}

case "${1:-}" in
    start)
        mkdir -p "$DIR"
        start_rabbitmq
        start_elasticmq
        start_pubsub
        ;;
    stop)
        if [ -f "$DIR/rabbitmq.pid" ]; then
            RABBITMQ_NODENAME="$RABBITMQ_NODE" "$RABBITMQ_BIN/rabbitmqctl" -n "$RABBITMQ_NODE" stop > /dev/null 2>&1 || true
        fi
        stop_one rabbitmq
        # the Erlang port mapper that the RabbitMQ node started
        [ -x /usr/bin/epmd ] && /usr/bin/epmd -kill > /dev/null 2>&1 || true
        stop_one elasticmq
        stop_one pubsub
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac

#!/usr/bin/env bash
# Launcher of the REAL Kafka broker (org.apache.kafka:kafka_2.13:3.6.2 from Maven Central, KRaft
# mode, one node on 127.0.0.1:9092) for local runs and CI, plus helpers around it. Not a stand-in.
#
#   stubs/kafka/kafka.sh start                 start the broker in the background (nothing if 9092 answers)
#   stubs/kafka/kafka.sh stop                  stop the broker this script started
#   stubs/kafka/kafka.sh topics [NAME...]      create the topics (1 partition, if not there); no name: list
#   stubs/kafka/kafka.sh produce [--double] TOPIC KEY VALUE [HEADER=VALUE...]
#                                              write one record; VALUE '-' reads stdin whole; --double
#                                              writes VALUE as an 8-byte double (Kafka's DoubleSerializer)
#   stubs/kafka/kafka.sh consume [--double] TOPIC [TIMEOUT_MS]
#                                              print headers, key and value of every record from the start,
#                                              until none came for TIMEOUT_MS (default 3000); 'null' = tombstone
#
# Work dir (data, server.log, pid): $KAFKA_WORK, default /tmp/melbet-kafka. Classpath: stubs/kafka/pom.xml.
set -euo pipefail

DIR="$(cd "$(dirname "$0")" && pwd)"
WORK="${KAFKA_WORK:-/tmp/melbet-kafka}"
BOOTSTRAP=127.0.0.1:9092
CP_FILE="$WORK/classpath.txt"

port_answers() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }

classpath() {
  mkdir -p "$WORK"
  if [ ! -s "$CP_FILE" ] || [ "$DIR/pom.xml" -nt "$CP_FILE" ]; then
    mvn -B -q -f "$DIR/pom.xml" dependency:build-classpath -Dmdep.outputFile="$CP_FILE" \
      > "$WORK/mvn.log" 2>&1 || { cat "$WORK/mvn.log" >&2; return 1; }
  fi
  cat "$CP_FILE"
}

# Command-line tools log warnings only, to stderr.
tool() {
  local cp; cp="$(classpath)"
  if [ ! -f "$WORK/tools-log4j.properties" ]; then
    printf '%s\n' 'log4j.rootLogger=WARN, stderr' \
      'log4j.appender.stderr=org.apache.log4j.ConsoleAppender' \
      'log4j.appender.stderr.Target=System.err' \
      'log4j.appender.stderr.layout=org.apache.log4j.PatternLayout' \
      'log4j.appender.stderr.layout.ConversionPattern=[%d] %p %m (%c)%n' > "$WORK/tools-log4j.properties"
  fi
  java -Xmx256m -Dlog4j.configuration="file:$WORK/tools-log4j.properties" -cp "$cp" "$@"
}

start() {
  if port_answers; then
    echo "Kafka already answers on $BOOTSTRAP"
    return 0
  fi
  local cp; cp="$(classpath)"
  mkdir -p "$WORK/data"
  cat > "$WORK/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$WORK/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=false
group.initial.rebalance.delay.ms=0
EOF
  cat > "$WORK/log4j.properties" <<EOF
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$WORK/server.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
EOF
  if [ ! -f "$WORK/data/meta.properties" ]; then
    local id; id="$(tool kafka.tools.StorageTool random-uuid)"
    tool kafka.tools.StorageTool format -t "$id" -c "$WORK/server.properties" --ignore-formatted >/dev/null
  fi
  : > "$WORK/server.log"
  nohup java -Xmx512m -Xms256m -Dlog4j.configuration="file:$WORK/log4j.properties" \
    -cp "$cp" kafka.Kafka "$WORK/server.properties" > "$WORK/kafka.out" 2>&1 &
  echo $! > "$WORK/kafka.pid"
  for _ in $(seq 1 120); do
    if port_answers && grep -q "Kafka Server started" "$WORK/server.log"; then
      echo "Kafka started on $BOOTSTRAP (pid $(cat "$WORK/kafka.pid"), logs in $WORK)"
      return 0
    fi
    kill -0 "$(cat "$WORK/kafka.pid")" 2>/dev/null || break
    sleep 0.5
  done
  echo "Kafka did not come up on $BOOTSTRAP; see $WORK/server.log and $WORK/kafka.out" >&2
  tail -n 20 "$WORK/kafka.out" "$WORK/server.log" >&2 || true
  kill "$(cat "$WORK/kafka.pid")" 2>/dev/null || true
  return 1
}

stop() {
  local pid
  pid="$(cat "$WORK/kafka.pid" 2>/dev/null || true)"
  if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
    echo "No broker started from $WORK is running"
    return 0
  fi
  kill "$pid"
  for _ in $(seq 1 60); do
    kill -0 "$pid" 2>/dev/null || { rm -f "$WORK/kafka.pid"; echo "Kafka stopped"; return 0; }
    sleep 0.5
  done
  kill -9 "$pid" 2>/dev/null || true
  rm -f "$WORK/kafka.pid"
  echo "Kafka killed"
}

topics() {
  if [ $# -eq 0 ]; then
    tool kafka.admin.TopicCommand --bootstrap-server "$BOOTSTRAP" --list
    return
  fi
  for t in "$@"; do
    tool kafka.admin.TopicCommand --bootstrap-server "$BOOTSTRAP" --create --if-not-exists \
      --topic "$t" --partitions 1 --replication-factor 1
  done
}

produce() {
  tool "$DIR/Records.java" produce "$BOOTSTRAP" "$@"
}

consume() {
  local double=()
  if [ "${1:-}" = "--double" ]; then
    double=(--double)
    shift
  fi
  tool "$DIR/Records.java" consume "$BOOTSTRAP" "${double[@]}" "$1" "${2:-3000}"
}

cmd="${1:-}"
shift || true
case "$cmd" in
  start) start ;;
  stop) stop ;;
  topics) topics "$@" ;;
  produce) produce "$@" ;;
  consume) consume "$@" ;;
  *) sed -n '2,15p' "$0" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Starts Tomcat 9 with the agent and runs the collector stand-in in the foreground; type commands
# such as "OBJECT_THREAD_LIST" at it. Tomcat stops when the stand-in ends (Ctrl-D or Ctrl-C).
# Ports: COLLECTOR_UDP_PORT, COLLECTOR_TCP_PORT (6100), HTTP_PORT (8080), SHUTDOWN_PORT (8005).
set -euo pipefail
cd "$(dirname "$0")"
UDP_PORT=${COLLECTOR_UDP_PORT:-6100}
TCP_PORT=${COLLECTOR_TCP_PORT:-6100}
HTTP_PORT=${HTTP_PORT:-8080}
SHUTDOWN_PORT=${SHUTDOWN_PORT:-8005}
ROOT=$PWD
JAR=$ROOT/target/argo-tie-agent-1.0.0.jar
RUN=$ROOT/target/run
TOMCAT=$RUN/apache-tomcat-9.0.98

[ -f "$JAR" ] || mvn -B -q package -DskipTests
if [ ! -d "$TOMCAT" ]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory="$RUN"
    tar xzf "$RUN/tomcat-9.0.98.tar.gz" -C "$RUN"
    mvn -B -q dependency:copy -Dartifact=com.h2database:h2:2.3.232 -DoutputDirectory="$TOMCAT/lib"
    cp "$TOMCAT/conf/server.xml" "$TOMCAT/conf/server.xml.orig"
fi

# server.xml: the ports, a global tomcat-jdbc DataSource on H2 in memory and a
# StuckThreadDetectionValve on host localhost.
sed -e "s/port=\"8080\"/port=\"$HTTP_PORT\"/" -e "s/port=\"8005\"/port=\"$SHUTDOWN_PORT\"/" \
    -e "s#</GlobalNamingResources>#  <Resource name=\"jdbc/argoDS\" auth=\"Container\" type=\"javax.sql.DataSource\" factory=\"org.apache.tomcat.jdbc.pool.DataSourceFactory\" driverClassName=\"org.h2.Driver\" url=\"jdbc:h2:mem:argo;DB_CLOSE_DELAY=-1\" username=\"sa\" password=\"\" jmxEnabled=\"true\" maxActive=\"20\" maxWait=\"10000\"/>\n  </GlobalNamingResources>#" \
    -e "s#</Host>#  <Valve className=\"org.apache.catalina.valves.StuckThreadDetectionValve\" threshold=\"60\"/>\n      </Host>#" \
    "$TOMCAT/conf/server.xml.orig" > "$TOMCAT/conf/server.xml"

cat > "$RUN/argo.conf" <<CONF
net_collector_ip=127.0.0.1
net_collector_udp_port=$UDP_PORT
net_collector_tcp_port=$TCP_PORT
CONF

export CATALINA_OPTS="-javaagent:$JAR -Dargo.config=$RUN/argo.conf -Ddump.home=$RUN/dump"
"$TOMCAT/bin/catalina.sh" start
trap '"$TOMCAT/bin/catalina.sh" stop >/dev/null 2>&1 || true' EXIT
java -cp "$JAR" "$ROOT/stubs/CollectorStub.java" "$UDP_PORT" "$TCP_PORT"

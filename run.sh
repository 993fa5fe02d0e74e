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

# fetch group:artifact:version[:type] dir: copies the artifact from Maven Central unless it is there.
fetch() {
    local a=(${1//:/ })
    [ -f "$2/${a[1]}-${a[2]}.${a[3]:-jar}" ] || mvn -B -q dependency:copy -Dartifact="$1" -DoutputDirectory="$2"
}

[ -f "$JAR" ] || mvn -B -q package -DskipTests
if [ ! -d "$TOMCAT" ]; then
    fetch org.apache.tomcat:tomcat:9.0.98:tar.gz "$RUN"
    tar xzf "$RUN/tomcat-9.0.98.tar.gz" -C "$RUN"
    cp "$TOMCAT/conf/server.xml" "$TOMCAT/conf/server.xml.orig"
fi
for a in com.h2database:h2:2.3.232 com.zaxxer:HikariCP:7.1.0 org.slf4j:slf4j-api:2.0.17; do
    fetch $a "$TOMCAT/lib"
done

# server.xml: the ports; global DataSources on H2 in memory: tomcat-jdbc (with JMX), Hikari and
# DBCP (Tomcat's default factory); a StuckThreadDetectionValve on host localhost.
H2="driverClassName=\"org.h2.Driver\" username=\"sa\" password=\"\""
DS="auth=\"Container\" type=\"javax.sql.DataSource\""
sed -e "s/port=\"8080\"/port=\"$HTTP_PORT\"/" -e "s/port=\"8005\"/port=\"$SHUTDOWN_PORT\"/" \
    -e "s#</GlobalNamingResources>#  <Resource name=\"jdbc/argoDS\" $DS factory=\"org.apache.tomcat.jdbc.pool.DataSourceFactory\" $H2 url=\"jdbc:h2:mem:argo;DB_CLOSE_DELAY=-1\" jmxEnabled=\"true\" maxActive=\"20\" maxWait=\"10000\"/>\n  </GlobalNamingResources>#" \
    -e "s#</GlobalNamingResources>#  <Resource name=\"jdbc/hikariDS\" $DS factory=\"com.zaxxer.hikari.HikariJNDIFactory\" $H2 jdbcUrl=\"jdbc:h2:mem:hikari;DB_CLOSE_DELAY=-1\" poolName=\"argoHikari\" minimumIdle=\"1\" maximumPoolSize=\"5\"/>\n  </GlobalNamingResources>#" \
    -e "s#</GlobalNamingResources>#  <Resource name=\"jdbc/dbcpDS\" $DS $H2 url=\"jdbc:h2:mem:dbcp;DB_CLOSE_DELAY=-1\" maxTotal=\"5\"/>\n  </GlobalNamingResources>#" \
    -e "s#</Host>#  <Valve className=\"org.apache.catalina.valves.StuckThreadDetectionValve\" threshold=\"60\"/>\n      </Host>#" \
    "$TOMCAT/conf/server.xml.orig" > "$TOMCAT/conf/server.xml"

cat > "$RUN/argo.conf" <<CONF
net_collector_ip=127.0.0.1
net_collector_udp_port=$UDP_PORT
net_collector_tcp_port=$TCP_PORT
session_performance_monitoring=true
CONF

# The session server's and boot launcher's MBeans: stubs/SessionServerStub.java as a second agent.
mkdir -p "$RUN/session-stub"
javac -d "$RUN/session-stub" stubs/SessionServerStub.java
printf 'Premain-Class: SessionServerStub\n' > "$RUN/session-stub.mf"
jar cfm "$RUN/session-stub.jar" "$RUN/session-stub.mf" -C "$RUN/session-stub" .
cat > "$RUN/session-stub.properties" <<CONF
perf.0=120,3400
perf.1=30,250
perf.2=118,2900
queue.0=500,498
queue.1=200,197
primary.info=127.0.0.1:5180
secondary.info=127.0.0.1:5181
profiles=default,h2
CONF

export CATALINA_OPTS="-javaagent:$JAR -Dargo.config=$RUN/argo.conf -Ddump.home=$RUN/dump \
 -javaagent:$RUN/session-stub.jar -Dsession.stub.config=$RUN/session-stub.properties"
"$TOMCAT/bin/catalina.sh" start
trap '"$TOMCAT/bin/catalina.sh" stop >/dev/null 2>&1 || true' EXIT
java -cp "$JAR" "$ROOT/stubs/CollectorStub.java" "$UDP_PORT" "$TCP_PORT"

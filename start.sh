#!/usr/bin/env bash
# Starts the groupware: PostgreSQL if it is down, the stand-ins of stubs/ (directory, mail, webmail)
# and the server, all on the loopback ports of 001_groupware/conf/groupware.properties.
set -euo pipefail
cd "$(dirname "$0")"
pg_isready -q -h 127.0.0.1 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
mvn -B -q install -DskipTests
cd 001_groupware
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -Duser.timezone=UTC -cp "$CP" com.calralia.stubs.Stubs conf/groupware.properties &
trap 'kill $!' EXIT
java -Duser.timezone=UTC -cp "$CP" com.calralia.server.ComfireServer conf/groupware.properties

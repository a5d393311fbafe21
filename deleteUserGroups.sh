#!/usr/bin/env bash
# The administration command: ./deleteUserGroups.sh deleteUser <uid> | deleteGroup <gid>
# Runs com.calralia.groupware.deleteUserGroups against the server's configuration and database
# (001_groupware/conf/groupware.properties).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests -pl 001_groupware -am
cd 001_groupware
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
exec java -Duser.timezone=UTC -Dopenexchange.propfile=conf/groupware.properties -cp "target/classes:$(cat target/runtime-classpath.txt)" com.calralia.groupware.deleteUserGroups "$@"

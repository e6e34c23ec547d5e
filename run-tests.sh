#!/bin/bash
# Builds and runs every test, as root. Samba, the domain controller, and the tests run in a private
# network namespace with loopback only; Maven fetches all it needs before, as nothing downloads there.
set -eu
cd "$(dirname "$0")"
bash stubs/dc.sh install
mvn -B -q -DskipTests package
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
NS=security
ip netns add $NS 2>/dev/null || true
ip netns exec $NS ip link set lo up
ip netns exec $NS bash stubs/dc.sh start
trap 'ip netns exec $NS bash stubs/dc.sh stop' EXIT
ip netns exec $NS mvn -B -o verify

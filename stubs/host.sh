#!/bin/bash
# Starts the stand-in JIRA host (stubs/jirahost) with one of the login filters, as root, in the
# network namespace "security" beside the Samba controller of stubs/dc.sh, on 127.0.0.1:PORT.
# Usage: bash stubs/host.sh ntlm|ajp [PORT]
set -eu
cd "$(dirname "$0")/.."
case "${1:-ntlm}" in
  ntlm) FILTER=sk.garlator.ntlm.jcifs.jira.NTLMLoginFilter; CONFIG=ntlm-login.properties ;;
  ajp) FILTER=sk.garlator.ntlm.apache.jira.AJPLoginFilter; CONFIG=ajp-login.properties ;;
  *) echo "usage: bash stubs/host.sh ntlm|ajp [PORT]" >&2; exit 2 ;;
esac
bash stubs/dc.sh install
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
NS=security
ip netns add $NS 2>/dev/null || true
ip netns exec $NS ip link set lo up
ip netns exec $NS bash stubs/dc.sh start
# JIRA's JVM options: jcifs's, and the java.security.acl.Group that OSUser needs
exec ip netns exec $NS java -Djcifs.smb.client.useExtendedSecurity=false \
  --patch-module java.base=target/jdk-patch --add-exports java.base/java.security.acl=ALL-UNNAMED \
  -cp "target/classes:$(cat target/classpath.txt)" jirahost.JiraHost "${2:-8080}" $FILTER $CONFIG stubs/users.properties

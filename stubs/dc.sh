#!/bin/bash
# Stand-in domain controller for tests and tries: Samba from Debian's packages as a standalone
# server on 127.0.0.1, workgroup CORP, NTLM (NT1) allowed, with one Windows account.
# bash stubs/dc.sh install: installs Samba when it is absent (outside the namespace: it downloads).
# bash stubs/dc.sh start|stop: inside the network namespace that the filters run in.
set -eu
DC_DIR=${DC_DIR:-/tmp/security-dc}
DC_USER=${DC_USER:-jdoe}
DC_PASSWORD=${DC_PASSWORD:-Secret-123}

if [ "${1:-start}" = stop ]; then
  [ -f "$DC_DIR/pid/smbd.pid" ] && kill "$(cat "$DC_DIR/pid/smbd.pid")" 2>/dev/null || true
  exit 0
fi

if ! command -v smbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
[ "${1:-start}" = install ] && exit 0
mkdir -p "$DC_DIR"/{private,lock,state,cache,pid}
cat > "$DC_DIR/smb.conf" <<CONF
[global]
  workgroup = CORP
  server role = standalone server
  server min protocol = NT1
  ntlm auth = yes
  interfaces = lo
  bind interfaces only = yes
  disable netbios = yes
  private dir = $DC_DIR/private
  lock directory = $DC_DIR/lock
  state directory = $DC_DIR/state
  cache directory = $DC_DIR/cache
  pid directory = $DC_DIR/pid
  log file = $DC_DIR/log.%m
CONF
id "$DC_USER" >/dev/null 2>&1 || useradd -M "$DC_USER"
printf '%s\n%s\n' "$DC_PASSWORD" "$DC_PASSWORD" | smbpasswd -c "$DC_DIR/smb.conf" -a -s "$DC_USER" >/dev/null
smbd -D -s "$DC_DIR/smb.conf"
for i in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
  sleep 0.2
done
echo "smbd did not start: see $DC_DIR" >&2
exit 1

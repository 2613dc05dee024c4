#!/usr/bin/env bash
# Stops what start-servers.sh started: the rewards API stand-in, Parse Server, PostgreSQL.
set -uo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN="$ROOT/.run"
PGDATA="$RUN/pg"

# stop_node NAME SCRIPT: stop the process in .run/NAME.pid if it still runs SCRIPT
stop_node() {
  local name="$1" script="$2" pidfile="$RUN/$1.pid" pid i
  [ -f "$pidfile" ] || { echo "$name not running"; return 0; }
  pid="$(cat "$pidfile")"
  if [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q -- "$script"; then
    kill "$pid" 2>/dev/null
    for ((i = 0; i < 30; i++)); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.5
    done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null
    echo "$name stopped (pid $pid)"
  else
    echo "$name not running"
  fi
  rm -f "$pidfile"
}

stop_node rewards stubs/rewards.js
stop_node parse server/index.js

PG_BIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
if [ -n "$PG_BIN" ] && [ -f "$PGDATA/PG_VERSION" ] \
   && runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null && echo "PostgreSQL stopped"
else
  echo "PostgreSQL not running"
fi

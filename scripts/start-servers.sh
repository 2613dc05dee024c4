#!/usr/bin/env bash
# Starts the servers the app talks to: PostgreSQL (127.0.0.1:5433), Parse Server (127.0.0.1:1337/parse),
# the rewards API stand-in (127.0.0.1:8088). Run-time files go to .run/. Safe to call twice.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN="$ROOT/.run"
PGDATA="$RUN/pg"
PG_PORT=5433
WAIT_SECONDS=60

mkdir -p "$RUN"

fail() {
  echo "start-servers: $*" >&2
  exit 1
}

# --- PostgreSQL (Debian's, as the postgres OS user) ---
PG_BIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
[ -n "$PG_BIN" ] && [ -x "$PG_BIN/pg_ctl" ] || fail "PostgreSQL not found in /usr/lib/postgresql/*/bin (apt-get install postgresql)"
id postgres >/dev/null 2>&1 || fail "no 'postgres' OS user (apt-get install postgresql)"

as_postgres() {
  runuser -u postgres -- "$@"
}

# the postgres user must be able to reach .run/pg
as_postgres test -x "$RUN" || fail "user postgres cannot enter $RUN (a parent folder lacks the x bit for others)"

if [ ! -f "$PGDATA/PG_VERSION" ]; then
  rm -rf "$PGDATA"
  mkdir -p "$PGDATA"
  chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  as_postgres "$PG_BIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >"$RUN/pg-initdb.log" 2>&1 \
    || { cat "$RUN/pg-initdb.log" >&2; fail "initdb failed"; }
  cat >>"$PGDATA/postgresql.conf" <<CONF
# welsario: loopback only, own port, no unix socket
listen_addresses = '127.0.0.1'
port = $PG_PORT
unix_socket_directories = ''
CONF
fi
chown -R postgres:postgres "$PGDATA"
touch "$RUN/pg.log"
chown postgres:postgres "$RUN/pg.log"

if as_postgres "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  echo "PostgreSQL already running"
else
  as_postgres "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$RUN/pg.log" -w -t "$WAIT_SECONDS" start >/dev/null \
    || { tail -n 30 "$RUN/pg.log" >&2; fail "PostgreSQL did not start"; }
fi

PSQL=("$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -tA)
if [ "$("${PSQL[@]}" -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'welsario'")" != "1" ]; then
  "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres welsario || fail "createdb welsario failed"
fi
# geo queries (whereWithinMiles/Kilometers) use PostGIS functions
"${PSQL[@]}" -d welsario -c "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis" >/dev/null || fail "PostGIS missing (apt-get install postgresql-postgis)"
echo "PostgreSQL listening on 127.0.0.1:$PG_PORT (database welsario, data in $PGDATA)"

# --- Node servers ---
[ -d "$ROOT/server/node_modules/parse-server" ] || fail "server/node_modules missing: run 'npm ci' in $ROOT/server"

# true when the pid file names a live process running that script
is_running() {
  local pidfile="$RUN/$1.pid" script="$2" pid
  [ -f "$pidfile" ] || return 1
  pid="$(cat "$pidfile")"
  [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q -- "$script"
}

# start_node NAME SCRIPT URL: start SCRIPT in the background unless running, then wait until URL answers
start_node() {
  local name="$1" script="$2" url="$3" pid i
  if is_running "$name" "$script"; then
    echo "$name already running (pid $(cat "$RUN/$name.pid"))"
  else
    rm -f "$RUN/$name.pid"
    cd "$ROOT"
    setsid nohup node "$script" >>"$RUN/$name.log" 2>&1 </dev/null &
    echo $! >"$RUN/$name.pid"
  fi
  pid="$(cat "$RUN/$name.pid")"
  for ((i = 0; i < WAIT_SECONDS * 2; i++)); do
    if curl -fsS -o /dev/null "$url" 2>/dev/null; then
      return 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
      tail -n 30 "$RUN/$name.log" >&2
      rm -f "$RUN/$name.pid"
      fail "$name exited (log: $RUN/$name.log)"
    fi
    sleep 0.5
  done
  tail -n 30 "$RUN/$name.log" >&2
  fail "$name did not answer $url within ${WAIT_SECONDS}s (log: $RUN/$name.log)"
}

start_node parse server/index.js http://127.0.0.1:1337/parse/health
echo "Parse Server listening on http://127.0.0.1:1337/parse (log: $RUN/parse.log)"

start_node rewards stubs/rewards.js http://127.0.0.1:8088/api/settings/all
echo "Rewards API stand-in listening on http://127.0.0.1:8088 (log: $RUN/rewards.log)"

#!/usr/bin/env bash
# Starts a private MariaDB on 127.0.0.1:3306 for Jape and loads db/schema.sql into database `jape`.
# Idempotent: a second run while the server answers only re-applies the (idempotent) SQL.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DIR="${TMPDIR:-/tmp}/jape-mariadb"
DATA="$DIR/data" SOCK="$DIR/mysqld.sock" PID="$DIR/mysqld.pid" LOG="$DIR/mysqld.log"
ping() { mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 -uroot --connect-timeout=2 ping >/dev/null 2>&1 \
      || mariadb-admin --socket="$SOCK" -uroot --connect-timeout=2 ping >/dev/null 2>&1; }

if ! command -v mariadbd >/dev/null || ! command -v mariadb >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update
  apt-get install -y mariadb-server
fi

if ! ping; then
  mkdir -p "$DATA"
  if [ -z "$(ls -A "$DATA")" ]; then
    mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=normal \
      --skip-test-db >"$DIR/install.log" 2>&1 || { cat "$DIR/install.log"; exit 1; }
  fi
  nohup mariadbd --no-defaults --user=root --datadir="$DATA" --bind-address=127.0.0.1 --port=3306 \
    --socket="$SOCK" --pid-file="$PID" --log-error="$LOG" >/dev/null 2>&1 </dev/null &
  for _ in $(seq 60); do ping && break; sleep 1; done
  ping || { echo "MariaDB did not come up; log:" >&2; cat "$LOG" >&2; exit 1; }
fi

mariadb --socket="$SOCK" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS jape;
CREATE USER IF NOT EXISTS 'jape'@'127.0.0.1' IDENTIFIED BY 'jape';
CREATE USER IF NOT EXISTS 'jape'@'localhost' IDENTIFIED BY 'jape';
GRANT ALL ON jape.* TO 'jape'@'127.0.0.1';
GRANT ALL ON jape.* TO 'jape'@'localhost';
SQL
mariadb --socket="$SOCK" -uroot jape <"$HERE/schema.sql"
echo "MariaDB up: jdbc:mariadb://127.0.0.1:3306/jape (user jape / password jape)"

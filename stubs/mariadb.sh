#!/usr/bin/env bash
# Stand-in for the Sybase server behind the WebLogic data sources: installs MariaDB
# from Debian's packages when absent, starts it and loads stubs/databases.sql.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb < databases.sql

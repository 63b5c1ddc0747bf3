#!/usr/bin/env bash
# Builds the monitor stand-in (see Resin.java and init-monitor.sh beside this file) into
# <server folder>/monitor3.zip and <server folder>/monitor-robot.zip, in place of the maker's packages.
# Each holds one top folder with jdk (a link to this machine's JDK), lib/resin.jar and app/.
set -euo pipefail
server=$(cd "$1" && pwd)
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

javac -d "$work/classes" "$here/Resin.java"
for name in monitor3 monitor-robot; do
    mkdir -p "$work/$name/lib" "$work/$name/app"
    ln -s "$jdk" "$work/$name/jdk"
    jar cfe "$work/$name/lib/resin.jar" Resin -C "$work/classes" .
done
cp "$here/init-monitor.sh" "$work/monitor-robot/"
for name in monitor3 monitor-robot; do
    rm -f "$server/$name.zip"
    (cd "$work" && zip -qry "$server/$name.zip" "$name")
done
echo "packed $server/monitor3.zip and $server/monitor-robot.zip"

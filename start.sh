#!/bin/bash
# Starts the app under Robolectric (its Android host here) against the stand-in backend
# (stubs/server), after pointing the app's host names at this machine: the example
# src/test/java/com/tordenor/StartApp.java launches the launcher activity, lets the splash pass
# and prints the screen reached. Run as root from the project root.
set -euo pipefail
cd "$(dirname "$0")"
grep -v '^#' stubs/hosts | while read -r line; do
    grep -qxF "$line" /etc/hosts || echo "$line" >> /etc/hosts
done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

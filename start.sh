#!/bin/bash
# Starts the app's stand-in backend (stubs/server) on 127.0.0.1 ports 80 and 443, after pointing
# the app's host names at this machine. Run as root from the project root.
set -euo pipefail
cd "$(dirname "$0")"
grep -v '^#' stubs/hosts | while read -r line; do
    grep -qxF "$line" /etc/hosts || echo "$line" >> /etc/hosts
done
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/test-classpath.txt)" StubServer > target/stub-server.log 2>&1 &
pid=$!
until grep -qs 'StubServer ready' target/stub-server.log; do
    kill -0 $pid 2>/dev/null || { cat target/stub-server.log; exit 1; }
    sleep 0.5
done
echo "stubs/server is running (pid $pid, log target/stub-server.log); stop it with: kill $pid"
echo "login_user for alice answers:"
curl -s 'http://www.photoapp.example/web_services1/service.php?op=login_user&email=alice&password=alice123'
echo

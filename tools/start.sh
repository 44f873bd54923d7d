#!/bin/bash
# Starts the app under Robolectric, its host here (src/test/java/host/AppStart.java): the
# Application and the MAIN/LAUNCHER activity of the manifest; prints the texts on the screen and
# in its dialogs and writes target/start-screen.png.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-cp.txt
exec java -Xmx2g -cp "target/test-classes:target/classes:$(cat target/start-cp.txt)" host.AppStart

#!/usr/bin/env bash
# The start: builds the app when its sources changed, then runs the backend stand-in and the app
# on the phone stand-in (standin.phone.Start) in one JVM, with the system properties the tests get.
# Commands come one a line on standard input (README, "Start"). Run as root: the backend stand-in
# listens on ports 80 and 443.
set -euo pipefail
cd "$(dirname "$0")/.."
cp=target/standin/classpath.txt
build() { mvn -q -B "$@" test-compile dependency:build-classpath -DincludeScope=test -Dmdep.outputFile="$cp" >&2; }
if [ ! -f "$cp" ] || [ -n "$(find pom.xml src stubs -newer "$cp" -print -quit)" ]; then
  build -o || build
fi
prop() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" pom.xml; }
props=$(prop argLine)
props=${props//'${standin.jvm}'/$(prop standin.jvm)}
props=${props//'${standin.dir}'/$(prop standin.dir)}
props=${props//'${project.build.directory}'/$PWD/target}
props=${props//'${basedir}'/$PWD}
exec java $props -cp "target/test-classes:target/classes:$(cat "$cp")" standin.phone.Start "$@"

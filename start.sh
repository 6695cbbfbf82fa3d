#!/bin/sh
# Starts the installer with the stand-ins of stubs/ in place: links the lsregister stand-in where
# the installer looks for it (needs root), builds the classes, and runs the installer from
# stubs/Java, so that it finds the logo and the plug-in bundles in stubs/.
set -e
cd "$(dirname "$0")"
for framework in ApplicationServices CoreServices; do
    support=/System/Library/Frameworks/$framework.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support
    mkdir -p "$support"
    ln -sf "$PWD/stubs/lsregister" "$support/lsregister"
done
[ "$1" = "--link-only" ] && exit 0
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p stubs/Java
cd stubs/Java
exec java -cp "../../target/classes:$(cat ../../target/classpath.txt)" FileOpenInstaller

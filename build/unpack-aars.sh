#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar-files: its folder under target/aars keeps the
# res/ for aapt, and the classes of its classes.jar go to target/classes for compiling and tests.
set -e
cd "$(dirname "$0")/../target"
mkdir -p aars classes
for aar in aar-files/*.aar; do
  [ -e "$aar" ] || continue
  dir="aars/$(basename "$aar" .aar)"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../$aar")
  [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
done
rm -f classes/META-INF/MANIFEST.MF

#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar-files: its folder under target/aars keeps the
# res/ for aapt, and the classes of its classes.jar go to target/classes for compiling and tests.
# Debian's aapt is v1 and knows the framework of API 29, so each res/ is brought into a form it
# reads, with the same meaning: aapt2's <id> tags and forward "@id/" references are spelled the v1
# way, a format on a framework attribute and a percentage <dimen> too, and the folders for API 30
# and later, which name framework attributes that API 29 lacks, are left out.
set -e
cd "$(dirname "$0")/../target"
rm -rf aars classes/androidx classes/com/google classes/META-INF/*.kotlin_module
mkdir -p aars classes
for aar in aar-files/*.aar; do
  [ -e "$aar" ] || continue
  dir="aars/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../$aar")
  [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  rm -rf "$dir"/res/*-v3[0-9]*
  for f in "$dir"/res/values*/*.xml; do
    [ -e "$f" ] || continue
    sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<dimen name=\("[^"]*"\)>\([0-9.]*%\)<\/dimen>/<item name=\1 type="dimen">\2<\/item>/g' "$f"
  done
  for f in "$dir"/res/layout*/*.xml; do
    [ -e "$f" ] && sed -i 's/"@id\//"@+id\//g' "$f"
  done
done
rm -f classes/META-INF/MANIFEST.MF

#!/bin/sh
# Builds the resource apk that Robolectric loads with Debian's aapt (v1), from the manifest, the
# project's res/ and assets/ and the res/ of each unpacked AAR. The R classes of the libraries go to
# target/generated-sources/r; the committed R classes stay, and RIdCheck fails the build when an id
# that aapt gave differs from theirs. MergeManifest adds the libraries' components to the manifest, as
# Gradle's merger does, and test_config.properties tells Robolectric where it all is.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
out=target
rm -rf $out/r-gen $out/generated-sources/r
mkdir -p $out/r-gen $out/generated-sources/r $out/test-classes/com/android/tools
aapt package -f -x -M build/framework-ext/AndroidManifest.xml -S build/framework-ext/res \
  -F $out/framework-ext.apk
java build/MergeManifest.java src/main/AndroidManifest.xml $out/AndroidManifest.xml $out/aars/*/AndroidManifest.xml
res=""
packages=""
for dir in $out/aars/*/; do
  [ -d "$dir/res" ] || continue
  res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
# The API 29 framework is named second, so the package of the later attributes comes first.
aapt package -f -m -M $out/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
  --extra-packages "${packages#:}" -A src/main/assets -I $out/framework-ext.apk \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.apk -J $out/r-gen \
  2>&1 | grep -v 'ResourceType W' || true
[ -f $out/resources.apk ] || { echo "aapt failed" >&2; exit 1; }
java build/RIdCheck.java $out/r-gen src/main/java
(cd $out/r-gen && find . -name R.java ! -path ./de/velderia/mobilescan/R.java \
  ! -path ./androidx/recyclerview/R.java -exec cp --parents {} ../generated-sources/r \;)
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$out/resources.apk
android_merged_manifest=$base/$out/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=de.velderia.mobilescan
PROPS

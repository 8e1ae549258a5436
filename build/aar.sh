#!/bin/bash
# Part of the Maven build (generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes onto the class paths, compiles the app's and the libraries'
# resources with Debian's aapt (R classes and the resources APK that Robolectric loads),
# and lays out the sources that compile: every file under src/main/java but those on the
# left-out list (build/left-out.txt; "none" leaves none out).
# usage: build/aar.sh TARGET_DIR LEFT_OUT_LIST
set -e
T=$1; LIST=$2; ROOT=$(pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-classes/main" "$T/aar-classes/test" "$T/aar-res" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

# classes: compile-scope AARs into target/classes, test-only AARs into target/test-classes
unpack() { # AAR DEST
  local d="$T/aar-res/$(basename "$1" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$1" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$j" -x 'META-INF/MANIFEST.MF') ; done
    touch "$d/.done"
  fi
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/aar-classes/main"; done
for a in "$T"/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/aar-classes/test"; done
cp -ru "$T/aar-classes/main/." "$T/classes/"; cp -ru "$T/aar-classes/test/." "$T/test-classes/"

# aapt 1 reads the aapt2-era values of the libraries after three normalisations
S=""; PK=""
for d in "$T"/aar-res/*; do
  [ -d "$d/res" ] || continue
  [ -f "$d/.fixed" ] || {
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    touch "$d/.fixed"; }
  [ -n "$(ls "$d/res")" ] || continue
  S="$S -S $d/res"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); PK="$PK:$p"
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S $ASSETS \
  -I $FW -J "$T/generated-sources/r" --extra-packages "com.seldeno.messenger$PK" -F "$T/resources.ap_"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.amsconnectapp.messenger
P
mkdir -p "$T/test-classes/com/android/tools"; cp "$T/generated-test-resources/com/android/tools/test_config.properties" "$T/test-classes/com/android/tools/"

# the sources that compile
rm -rf "$T/java-src"; mkdir -p "$T/java-src"
cp -r src/main/java/. "$T/java-src/"
for s in stubs/pdf/src stubs/scanner/src stubs/dynamiclinks/src; do [ -d $s ] && cp -r $s/. "$T/java-src/"; done
[ "$LIST" != none ] && [ -f "$LIST" ] && grep -v '^\s*#' "$LIST" | awk 'NF{print $1}' | while read f; do rm -f "$T/java-src/$f"; done
exit 0

#!/bin/bash
# The whole-tree compile: every file under src/main/java, the left-out list ignored, Kotlin then Java,
# and every error of both shown. Writes only below OUT (default target/whole), so several can run at once.
# usage: build/whole.sh [OUT [LIST]]   (with LIST, the files on it are left out, as the build does)
cd "$(dirname "$0")/.."
OUT=$(realpath -m "${1:-target/whole}")
[ -f target/classpath.txt ] && [ -d target/aar-classes/main ] || mvn -q -B generate-sources >/dev/null
rm -rf "$OUT"; mkdir -p "$OUT/r" "$OUT/kt" "$OUT/classes" "$OUT/src"
cp -r src/main/java/. "$OUT/src/"; for s in stubs/pdf/src stubs/scanner/src stubs/dynamiclinks/src; do [ -d $s ] && cp -r $s/. "$OUT/src/"; done
[ -n "$2" ] && grep -v '^\s*#' "$2" | awk 'NF{print $1}' | while read f; do rm -f "$OUT/src/$f"; done
SRC="$OUT/src"
S=""; for d in target/aar-res/*/res; do [ -n "$(ls $d)" ] && S="$S -S $d"; done
PK=$(for d in target/aar-res/*; do [ -n "$(ls $d/res 2>/dev/null)" ] && grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2; done | paste -sd:)
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/r" --extra-packages "com.seldeno.messenger:$PK" 2>&1 | grep -v '^warning' | sed 's/^/aapt: /'
CP="target/aar-classes/main:$(cat target/classpath.txt)"
M2=~/.m2/repository/org/jetbrains/kotlin; V=1.9.10
[ -f $M2/kotlin-reflect/$V/kotlin-reflect-$V.jar ] || mvn -q -B dependency:get -Dartifact=org.jetbrains.kotlin:kotlin-reflect:$V >/dev/null
KC=$(for a in kotlin-compiler kotlin-stdlib kotlin-script-runtime kotlin-reflect; do printf "%s:" $M2/$a/$V/$a-$V.jar; done)$(ls ~/.m2/repository/org/jetbrains/annotations/13.0/annotations-13.0.jar):$(ls ~/.m2/repository/org/jetbrains/intellij/deps/trove4j/*/trove4j-*.jar | head -1)
find "$SRC" "$OUT/r" -name '*.java' > "$OUT/java.txt"
java -cp "$KC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-reflect -no-stdlib -jvm-target 17 \
  -Xnullability-annotations=@android.annotation:ignore -cp "$CP" -d "$OUT/kt" \
  $(find "$SRC" -name '*.kt') "$SRC" "$OUT/r" 2>&1 | sed "s#^$SRC/#src/main/java/#"
javac -proc:none -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -d "$OUT/classes" -cp "$CP:$OUT/kt" @"$OUT/java.txt" 2>&1 | sed "s#^$SRC/#src/main/java/#"

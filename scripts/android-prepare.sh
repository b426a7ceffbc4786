#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources. Args: basedir target-dir app-package android-all.jar
#  - target/android-all-nokotlinmodule.jar for kotlinc 1.7
#  - unzips every AAR that dependency:copy-dependencies put in target/aar-files, patches its res/
#    for aapt v1, puts classes.jar + libs/*.jar into target/classes
#    (androidx.test AARs, i.e. monitor + espresso-idling-resource, -> target/aar-test-classes, surefire-only)
#  - aapt v1 links app res + every AAR res/ into target/app.ap_, writes the app's R.java and a small
#    R.java per library package (subclasses of the app's R nested classes)
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3; ANDROID_ALL=$4
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/r
CLASSES=$TARGET/classes
TEST_AAR_CLASSES=$TARGET/aar-test-classes
TESTCFG=$TARGET/test-classes/com/android/tools
STAMP=$TARGET/android-prepare.stamp

# copy of android-all without META-INF/*.kotlin_module (metadata 1.9.0) for kotlinc 1.7 (~1 s;
# rewriting it with Ant's <zip> took ~23 s)
NOKM=$TARGET/android-all-nokotlinmodule.jar
if [ ! -f "$NOKM" ] || [ "$ANDROID_ALL" -nt "$NOKM" ]; then
  cp "$ANDROID_ALL" "$NOKM.tmp" && zip -q -d "$NOKM.tmp" 'META-INF/*.kotlin_module' && mv "$NOKM.tmp" "$NOKM"
fi

if [ -f "$STAMP" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/assets" "$BASE/src/main/AndroidManifest.xml" "$TARGET/aar-files" -newer "$STAMP" -print -quit)" ]; then
  echo "android-prepare: up to date"; exit 0
fi
mkdir -p "$GEN" "$CLASSES" "$TEST_AAR_CLASSES" "$TESTCFG"

# unzip each AAR copied by dependency:copy-dependencies into target/aars/<groupId>.<artifactId>
mkdir -p "$AARS"
for f in "$TARGET"/aar-files/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; unzip -q -o "$f" -d "$d"; }
done
# aapt v1 does not understand two aapt2-isms found in AAR values: the <id name=".."/> shorthand and
# a format= on a redeclared android: attr inside <declare-styleable>. Rewrite them in the unpacked copy.
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;'
# aapt v1 rejects forward references (@id/x used before @+id/x in the same file): make them @+id
find "$AARS" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'


RES_ARGS=()
EXTRA_PKGS=()
for aar in "$AARS"/*/; do
  aar=${aar%/}
  name=$(basename "$aar")
  dest=$CLASSES
  case "$name" in androidx.test*|*monitor*) dest=$TEST_AAR_CLASSES;; esac
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$dest" 2>/dev/null
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    RES_ARGS+=(-S "$aar/res")
  fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA_PKGS+=("$p")
  fi
done
mapfile -t EXTRA_PKGS < <(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u)

# app res first: in aapt v1 the earlier -S wins on conflicts.
# Only the app's R.java is generated (with --extra-packages aapt would write a ~3 MB full copy per
# library, 40+ of them); the library R classes are generated below as tiny subclasses of it.
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  --custom-package "$PKG" \
  -J "$GEN" -F "$TARGET/app.ap_"

APP_R=$GEN/${PKG//.//}/R.java
# make the nested classes (R.id, R.layout, ...) extendable
perl -pi -e 's/^(\s*)public static final class (\w+) \{/$1public static class $2 {/' "$APP_R"
KINDS=$(sed -n 's/^\s*public static class \(\w*\) {/\1/p' "$APP_R")
# library R classes: static fields resolve through the superclass (JVMS 5.4.3.2), so
# androidx.appcompat.R$id.foo in library bytecode finds the app's R$id.foo
for p in "${EXTRA_PKGS[@]}"; do
  d=$GEN/${p//.//}; mkdir -p "$d"
  { echo "package $p;"; echo "public final class R {"
    for k in $KINDS; do echo "  public static final class $k extends $PKG.R.$k {}"; done
    echo "}"; } > "$d/R.java"
done

cat > "$TESTCFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$TARGET/app.ap_
android_custom_package=$PKG
EOF
touch "$STAMP"
echo "android-prepare: ${#EXTRA_PKGS[@]} library R packages, $(( ${#RES_ARGS[@]} / 2 )) res dirs"

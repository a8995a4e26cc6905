#!/bin/sh
# Android build step for `mvn test` without the Android SDK or Gradle. exec-maven-plugin runs it in
# generate-sources, after maven-dependency-plugin has copied the AARs to target/aar/{main,test}.
#   1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes (main) or
#      target/test-classes (test scope);
#   2. links the app's and the AARs' resources with Debian's aapt (v1) into target/android/resources.ap_,
#      against Debian's framework-res.apk (API 29) plus a small "android" package with the two newer
#      platform attributes used here, at their platform ids: android:lStar (androidx.core's styleable)
#      and android:dataExtractionRules (the manifest). The app's own ids are
#      pinned by src/main/res/values/public.xml, so the committed R.java holds;
#   3. compiles the library R classes (androidx.core.R, androidx.compose.ui.R, ...) into target/classes;
#   4. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes.
# Needs sh, aapt, a JDK (javac; its jar tool only if unzip is missing).
# Usage: build-android.sh <project basedir> <java.home> <framework-res.apk>
set -eu

BASE=$(cd "$1" && pwd)
JBIN=$2/bin/
FRAMEWORK=$3
T=$BASE/target
OUT=$T/android
MANIFEST=$BASE/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "build-android.sh: aapt not found (apt-get install -y aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "build-android.sh: $FRAMEWORK not found (apt-get install -y android-framework-res)" >&2; exit 1; }

unzip_to() { # <zip> <dir>
    mkdir -p "$2"
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${JBIN}jar" xf "$1"); fi
}
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

rm -rf "$OUT"
mkdir -p "$OUT/aar" "$OUT/r-src" "$OUT/platform-attrs/res/values" "$T/classes" "$T/test-classes/com/android/tools"

RES=""
PKGS=""
for scope in main test; do
    if [ "$scope" = main ]; then CLASSES=$T/classes; else CLASSES=$T/test-classes; fi
    for aar in "$T/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        d=$OUT/aar/$(basename "$aar" .aar)
        unzip_to "$aar" "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip_to "$jar" "$CLASSES"; fi
        done
        if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
            # aapt v1 does not know aapt2's <id name=".."/> shorthand (activity, lifecycle, savedstate)
            find "$d/res" -path '*/values*' -name '*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            RES="$RES -S $d/res"
        fi
        # a library needs an R class only if it has resources or uses some (non-empty R.txt)
        if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(package_of "$d/AndroidManifest.xml")"; fi
    done
done

# android:lStar and android:dataExtractionRules (API 31) at their platform ids, as a second framework package
cat > "$OUT/platform-attrs/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$OUT/platform-attrs/res/values/attrs.xml" <<XML
<resources>
    <attr name="lStar" format="float" />
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$OUT/platform-attrs/AndroidManifest.xml" -S "$OUT/platform-attrs/res" -F "$OUT/platform-attrs.apk"

APP_PKG=$(package_of "$MANIFEST")
ASSETS=""
if [ -d "$BASE/src/main/assets" ]; then ASSETS="-A $BASE/src/main/assets"; fi

# The app's res comes first, so it wins over library resources of the same name.
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M "$MANIFEST" -S "$BASE/src/main/res" $RES $ASSETS \
    -I "$FRAMEWORK" -I "$OUT/platform-attrs.apk" \
    -F "$OUT/resources.ap_" \
    -J "$OUT/r-src" --extra-packages "${PKGS#:}" \
    --output-text-symbols "$OUT" 2>&1 | grep -v -e 'ResourceType W' >&2 || true
[ -f "$OUT/resources.ap_" ] || { echo "build-android.sh: aapt failed" >&2; exit 1; }

# The app's own R.java is committed (src/main/java); aapt's full version is kept only for reference.
mv "$OUT/r-src/$(echo "$APP_PKG" | tr . /)/R.java" "$OUT/app-R.java.generated"

# shellcheck disable=SC2046
"${JBIN}javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$OUT/r-src" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-android.sh: $(ls "$OUT/aar" | wc -l) AARs; R classes for:$(echo "$PKGS" | tr ':' ' ')"

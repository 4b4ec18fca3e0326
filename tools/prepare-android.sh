#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class paths,
# makes R for the app and every AAR package with aapt, the resource .ap_ Robolectric reads, and
# Robolectric's test_config.properties.
# Usage: prepare-android.sh <target dir>
set -euo pipefail
T="$(cd "$1" && pwd)"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
A="$T/android"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$A/r" "$A/assets"

# Each AAR unpacked beside itself; its classes.jar (and libs/*.jar): compile AARs to target/classes,
# test AARs to target/test-classes
unpack_classes() {
    local from="$1" to="$2"
    [ -d "$from" ] || return 0
    for aar in "$from"/*.aar; do
        [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
    done
    for jar in "$from"/*/classes.jar "$from"/*/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$to"
    done
    return 0
}
unpack_classes "$A/aar" "$T/classes"
unpack_classes "$A/aar-test" "$T/test-classes"

# Resources: the app's first, then each AAR's; assets merged into one folder
res_args=(-S "$BASE/src/main/res")
packages=()
for dir in "$A"/aar/*/; do
    dir="${dir%/}"
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$A/assets/"
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$A/assets" \
    -I "$FRAMEWORK" -J "$A/r" -F "$A/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=ols.microsoft.com.shiftr
EOF

#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks each AAR that Maven copied into
# <build>/aars, puts its classes into <build>/classes (Maven puts no AAR on a class path), then
# runs Debian's aapt over the app's res/ and every AAR's res/ to make R.java and resources.ap_,
# and writes the test config through which Robolectric reads them.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
main=$root/src/main
mkdir -p "$build/classes" "$build/aar" "$build/generated-sources/r" "$build/test-classes/com/android/tools"
res_args=(-S "$main/res")
packages=()
for aar in "$build"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$build/aar/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$build/generated-sources/r" \
    -F "$build/resources.ap_" -A "$main/assets" --extra-packages "$extra"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$main/assets
android_custom_package=selvitia.com.swarajkriyaapp
PROPS
# Maven copies the AARs afresh each build: an AAR of a version no longer named must not linger.
rm -rf "$build/aars"

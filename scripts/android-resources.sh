#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the
# class path, runs aapt over the app's and the libraries' resources to make R, and writes the
# configuration Robolectric reads to find the manifest, resources and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dir/classes"
    done
    rm -rf "$dir/classes/META-INF"
    [ -d "$dir/classes" ] && cp -r "$dir/classes/." "$target/classes/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# Test-only libraries shipped as AARs (androidx.test) go on the test class path (surefire's
# additionalClasspathElements), apart from the tests themselves.
for aar in "$target"/aar-test/*.aar; do
    [ -f "$aar" ] && [ ! -f "$target/aar/$(basename "$aar")" ] || continue
    dir="$target/aar-unpacked/test-$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" classes.jar -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$dir/classes"
    rm -rf "$dir/classes/META-INF"
    mkdir -p "$target/test-aar-classes"
    cp -r "$dir/classes/." "$target/test-aar-classes/"
done

asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${asset_args[@]}" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev476632.app493617
PROPS

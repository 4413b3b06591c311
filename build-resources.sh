#!/usr/bin/env bash
# Packs the app's resources with aapt and writes R (Maven runs it in generate-sources).
# Every AAR copied to $1/aar is unpacked: its classes.jar joins the classes, its res/ goes to aapt.
set -euo pipefail
cd "$(dirname "$0")"
out=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
packages=com.valvodex.generic
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt 10 rejects <id name="..."/> in values files.
        find "$aar/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$aar/res")
        packages="$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$out/generated-sources/r" --custom-package com.valvodex.sudoku \
    --extra-packages "$packages" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.valvodex.sumsudoku
PROPS

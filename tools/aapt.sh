#!/usr/bin/env bash
# Makes the app's R classes and resource package with Debian's aapt, and puts the classes of the
# support library's AARs on the class paths.
# Usage: tools/aapt.sh TARGET_DIR FRAMEWORK_RES_APK  (the AARs are in TARGET_DIR/aar)
set -euo pipefail
target=$1
framework=$2
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r"

res_args=()
packages=net.seldatro.android.resources:net.seldatro.android.res
for aar in "$target"/aar/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/voiceclock.ap_" \
    --extra-packages "$packages"

#!/usr/bin/env bash
# Packages the app's res, Capacitor's and every AAR's into one resource apk with Debian's aapt 1,
# makes the libraries' R classes, and points Robolectric at that apk and the app's manifest.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
cap=$root/node_modules/@capacitor/android/capacitor/src/main
t=$app/target
rm -rf "$t/r" "$t/assets"
mkdir -p "$t/r" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S "$root/src/main/res" -S "$cap/res")
# The R classes of com.quaderio.quanly and androidx.viewpager are committed.
pkgs=()
for d in "$root"/android-libs/target/lib/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    [ "$p" = androidx.viewpager ] || pkgs+=("$p")
done
cp -r "$cap/assets/." "$root/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$t/assets" -J "$t/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quaderio.quanly
END

#!/usr/bin/env bash
# Prepares what the Android build would: the classes of every AAR that Maven copied to
# target/aars go into target/classes; their resources and the app's are packed by aapt into
# target/app.ap_ (the resource package Robolectric loads); the libraries' R classes go to
# target/generated-sources/r. The app's own R.java stays the hand-written one.
# It also links target/jdk to the Temurin 25 JDK that the tests run on.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes"
ln -sfn "$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)" "$target/jdk"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # Android 10's aapt reads neither <id name="x"/> nor the attr android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Android 10's aapt knows no foregroundServiceType mediaProcessing; Robolectric reads the manifest
# itself, so aapt gets a copy without it.
sed 's/ android:foregroundServiceType="mediaProcessing"//' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$work/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --custom-package aapt.unused --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app.ap_"
rm -rf "$gen/aapt"
# androidx.core reads the dropped attr under its android: name.
sed -i 's/^\([[:space:]]*\)public static int ColorStateListItem_lStar = \([^;]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
    "$gen/androidx/core/R.java"

#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes)
# and target/aar-test (classes into target/test-classes), then makes the R classes and
# target/resources.ap_ with aapt from src/main/res and each AAR's res.
set -euo pipefail

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Library packages whose classes use their own R.
EXTRA=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget
EXTRA=$EXTRA:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment
EXTRA=$EXTRA:androidx.preference:androidx.recyclerview:androidx.swiperefreshlayout:androidx.transition
EXTRA=$EXTRA:androidx.viewpager2:com.bumptech.glide:com.google.android.gms.common:com.google.android.material

unpack() {  # AAR, folder for its classes
    local d=target/aar-x/$(basename "$1" .aar)
    rm -rf "$d"
    mkdir -p "$d" "$2"
    unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then
            unzip -q -o "$j" -d "$2"
        fi
    done
}

res=(-S src/main/res)
for aar in target/aar/*.aar; do
    unpack "$aar" target/classes
    d=target/aar-x/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
done
for aar in target/aar-test/*.aar; do
    unpack "$aar" target/test-classes
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" \
    -J target/generated-sources/r \
    -F target/resources.ap_ \
    --extra-packages "$EXTRA" \
    "${res[@]}"

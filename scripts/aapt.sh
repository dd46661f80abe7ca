#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar: its classes go to target/classes, its res to aapt.
# aapt then writes R for the app, the SDK and each AAR package, and packs the resources Robolectric loads.
set -e
FRAMEWORK="$1"
cd target/aar
RES=""
for aar in *.aar; do
  name="${aar%.aar}"
  rm -rf "$name" && mkdir "$name" && (cd "$name" && unzip -q -o "../$aar")
  [ -d "$name/res" ] && RES="$RES -S target/aar/$name/res"
  [ -f "$name/classes.jar" ] && unzip -q -o "$name/classes.jar" -d ../classes -x 'META-INF/*'
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I "$FRAMEWORK" \
  --extra-packages io.pellatro.mapwizesdk:io.pellatro.mapwizeui:androidx.appcompat:androidx.appcompat.resources:androidx.browser:androidx.constraintlayout.widget:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.recyclerview \
  -J target/generated-sources/r -F target/resources.ap_

#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and makes R and the resource package.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
S=() P=()
for a in $out/aar/*.aar; do d=$out/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"; done
for d in $out/aar/*/; do
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d $out/classes
  for j in "$d"libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d $out/classes; done
  if [[ -d $d/res && -n $(ls "$d/res") ]]; then S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
P+=(com.google.android.gms com.facebook com.roughike.bottombar)
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r ${extra:+--extra-packages $extra} -F $out/resources.ap_
# the source tree holds its own Manifest class (the C2D_MESSAGE permission)
rm -f $out/generated-sources/r/com/gallavio/androidsync/Manifest.java
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gallavio.androidsync
P

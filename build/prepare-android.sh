#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aars), their classes into target/aar-classes (for Kotlin) and
# target/classes (for javac and the tests),
# and runs Debian's aapt over src/main/res and the AARs' resources: target/resources.ap_ for Robolectric and
# R.java for the app, com.belnovel.mobile.ocr and every AAR package (com.belnovel.mobile.ble keeps its own R).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
rm -rf $T/aar $T/aar-classes && mkdir -p $T/aar $T/aar-classes $T/classes $T/generated-sources/r $T/test-classes
RES_ARGS=() ; PKGS=com.belnovel.mobile.ocr
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  mkdir -p "$d" && (cd "$d" && unzip -qo "$a")
  [ -f "$d/classes.jar" ] && (cd $T/aar-classes && unzip -qo "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
    PKGS="$PKGS:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cp -r $T/aar-classes/. $T/classes/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $T/generated-sources/r --extra-packages "$PKGS"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.hc360.myhealthcheck360
PROPS

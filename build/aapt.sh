#!/bin/bash
# generate-sources: aapt makes the R classes (com.vpn.sharesites, each AAR's package, ads, ad.banner.sdk)
# and the resource apk from src/main/res, src/main/assets and the AARs' res (aar/ in android-libs, the jar
# or classes dir given as $1), then writes Robolectric's test_config.properties pointing at them.
set -euo pipefail
libs=$1 gen=target/generated-sources/r
rm -rf target/aar "$gen" && mkdir -p "$gen" target/test-config/com/android/tools
if [ -d "$libs" ]; then cp -r "$libs/aar" target/; else unzip -q "$libs" 'aar/*' -d target; fi
res=() pkgs=ads:ad.banner.sdk
for d in target/aar/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n1 | cut -d'"' -f2); fi
done
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J "$gen" -F target/resources.ap_
cat > target/test-config/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.vpn.sharesites
END

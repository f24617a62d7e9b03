#!/bin/bash
# Unzips each AAR that copy-dependencies put in target/aars: its classes go to target/classes (this
# module's jar), the rest (res/, R.txt, AndroidManifest.xml) to target/classes/aar/NAME/ for the app's aapt.
set -euo pipefail
cd target
rm -rf classes && mkdir classes
for aar in aars/*.aar; do
  dir=classes/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
  rm -rf "$dir/classes.jar" "$dir/libs" "$dir/jni"
done
rm -f classes/META-INF/MANIFEST.MF
# aapt 1 can't read <id name="x"/>
{ grep -rlZ '<id name=' classes/aar || true; } | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'

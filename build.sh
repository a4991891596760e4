#!/usr/bin/env bash
# The build step that pom.xml runs before the compile: Capacitor Android from npm, the AARs that
# maven-dependency-plugin copied unpacked, their classes beside the app's, and every resource linked by aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund

rm -rf $t/aar
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
done

# aapt knows <item type="id" name="x"/>, not <id name="x"/>.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for d in $t/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
rm -rf $t/assets $t/generated-sources/r && mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/ufo.ap_
# The committed R.java, whose ids res/values/public.xml pins, stands for the app's own R.
rm $t/generated-sources/r/ru/quaberex/ufo/R.java

# Robolectric finds the app through this file on the test class path.
mkdir -p $t/robolectric/com/android/tools
cat > $t/robolectric/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/ufo.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=ru.quaberex.ufo
END

#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path: this unpacks the AARs'
# classes into target/classes, compiles src/main/res with their resources by Debian's aapt into
# the resource apk Robolectric loads, and generates the libraries' R classes. The app's own
# generated R.java is dropped: the committed one is used, with its ids pinned by public.xml.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r $t/lstar
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/lstar/res/values $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 does not know <id name="…"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# android:lStar (API 31) is unknown to Debian's framework-res: a tiny package declares it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/pro/lorvifen/vpn/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pro.lorvifen.vpn\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

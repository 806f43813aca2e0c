#!/bin/sh
# Run by `mvn generate-sources` (exec-maven-plugin), after maven-dependency-plugin has copied
# every AAR to target/aar. Unpacks each AAR, puts its classes.jar (and libs/*.jar) into
# target/classes, runs aapt v1 over the app's and the AARs' res/ to make R.java for the app
# and for every library package (same ids), plus the binary resource apk, and writes the
# com/android/tools/test_config.properties that points Robolectric at manifest and apk.
set -e
B=$(pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S src/main/res"; PKGS=""
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unz "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$T/classes"; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows neither <id name=..> (newer AGP output), nor format= on android: attr
    # refs in a declare-styleable, nor forward @id/ references in a layout: rewrite them
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
      -e 's#</id>#</item>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' -e 's#"@id/#"@+id/#g' {} +
    RES="$RES -S $d/res"
  fi
  # an R class only for libraries whose code can refer to resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
if [ -d src/main/assets ]; then RES="$RES -A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I $FW $RES ${PKGS:+--extra-packages ${PKGS#:}} -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zalsafen.fbvideodownloader
EOF

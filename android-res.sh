#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that it copied into target/aars (their
# classes into target/classes), runs aapt once for the resources apk and every R.java, and
# writes the file by which Robolectric finds them.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/r-src"
mkdir -p "$T/aar" "$T/r-src" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=""
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's shorthand <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs="$pkgs:$pkg"
  elif [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/app.ap_" -J "$T/r-src" --extra-packages "${pkgs#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=anthropic.trueguide.hrsystem.employee
PROPS

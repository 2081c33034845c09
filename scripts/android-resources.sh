#!/usr/bin/env bash
# Does what the Android Gradle plugin would for this Maven build: puts the AARs' classes on the
# class path, packages the app's, Capacitor's and the AARs' resources and assets with Debian's
# aapt, generates R for Capacitor's and the AARs' packages, and tells Robolectric where the
# packaged resources are. Maven runs it in generate-sources; $1 is Capacitor's src/main.
set -euo pipefail
cap=$1
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r" "$t/merged-assets"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/merged-assets" "$t/classes" \
  "$t/test-classes/com/android/tools"

unpack_classes() { # aar, unpacked dir, classes dir
  unzip -q -o "$1" -d "$2"
  for jar in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
  done
  return 0
}

res_dirs=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/main/*.aar; do
  dir="$t/aar-res/$(basename "$aar" .aar)"
  unpack_classes "$aar" "$dir" "$t/classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>, and its API-29 framework
  # lacks android:lStar; a local attr keeps androidx.core's styleable field name.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
  res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in "$t"/aars/test/*.aar; do
  unpack_classes "$aar" "$t/aar-res/test-$(basename "$aar" .aar)" "$t/test-classes"
done

[ -d src/main/assets ] && cp -r src/main/assets/. "$t/merged-assets/"
cp -r "$cap/assets/." "$t/merged-assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -A "$t/merged-assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
# The committed R.java holds the app's own ids, which res/values/public.xml pins.
rm "$t/generated-sources/r/nl/raldefen/chielcore/R.java"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$t/resources.ap_" \
  "$(pwd)/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"

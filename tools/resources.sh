#!/usr/bin/env bash
# Does what Android's Gradle plugin would do before javac runs: unpacks the AndroidX AARs that
# Maven copied to target/aar, puts their classes on the class paths, links every resource with
# Debian's aapt into one resource APK with all R classes, and tells Robolectric where it lies.
# Usage: resources.sh <capacitor src/main> <target dir>
set -euo pipefail
capacitor=$1 target=$2 app=$(cd "$(dirname "$0")/.." && pwd)/src/main
work=$target/aar
res=() packages=com.getcapacitor.android

unpack() { # unpack <aar> <dir the classes go to>
  local dir=$work/unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  (cd "$dir" && jar xf "$1")
  (cd "$2" && jar xf "$dir/classes.jar")
  rm -rf "$2/META-INF"
}

for aar in "$work"/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/unpacked/$(basename "$aar" .aar)
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done
for aar in "$work"/test/*.aar; do unpack "$aar" "$target/test-classes"; done

rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/assets/." "$app/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$app/res" -S "$capacitor/res" "${res[@]}" -A "$target/assets" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meldetia.app
PROPERTIES

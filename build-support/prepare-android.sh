#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml). It
#  1. unpacks every AAR in target/aar and puts its classes.jar into target/classes,
#  2. compiles the app's and the AARs' resources with aapt into target/resources.ap_ and writes R.java
#     for the app package and every library package into target/generated-sources/r,
#  3. writes com/android/tools/test_config.properties so that Robolectric finds those resources.
# Usage: prepare-android.sh <basedir>
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/aar-unpacked"
res_args=() ; packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  fi
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar")
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
assets=() ; [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# Debian's framework-res is Android 10's, which lacks the foreground service type "health"
# (Android 14): aapt reads a copy of the manifest without the type; Robolectric reads the manifest.
mkdir -p "$target/aapt"
sed 's/[[:space:]]*android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solrodor.walkingchallenge.app
PROPS

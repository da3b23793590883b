#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, test-only ones into
# target/test-classes), then runs one aapt over the app's and the libraries' resources: it writes
# R for every package and the resources apk that Robolectric reads.
# $1: the rating dialog AAR, replaced by its jetified copy.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=$base/target
jetified=$out/jetified/ratingdialog.aar
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/assets"

unpack() { # $1: aar, $2: where its classes go; prints the unpacked folder
  local aar=$1 dir=$out/aar/$(basename "$1" .aar)
  if [[ ! -f $dir/.done ]]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"; done
    touch "$dir/.done"
  fi
  echo "$dir"
}

IFS=: read -r -a aars < "$out/aars.txt" || true
IFS=: read -r -a testaars < "$out/test-aars.txt" || true
res=(-S src/main/res)
packages=()
cp -r src/main/assets/. "$out/assets/" 2>/dev/null || true
for aar in "${aars[@]}"; do
  [[ $aar == "${1:-}" ]] && aar=$jetified
  dir=$(unpack "$aar" "$out/classes")
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  [[ -d $dir/assets ]] && cp -r "$dir/assets/." "$out/assets/"
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "${testaars[@]}"; do
  [[ " ${aars[*]} " == *" $aar "* ]] && continue
  unpack "$aar" "$out/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$out/assets" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"

mkdir -p "$out/test-classes/com/android/tools/test_config"
cfg=$out/test-classes/com/android/tools/test_config.properties
rmdir "$out/test-classes/com/android/tools/test_config"
{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$out/resources.ap_"
  echo "android_custom_package=info.pelrenor.hdwallpaper"
} > "$cfg"

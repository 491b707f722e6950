#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes join the app's classes, as in an APK), then makes
# R (the app's and each AAR's) and the binary resource package that Robolectric loads, with Debian's
# aapt. Arguments: project folder, copied AARs, folder for R, output folder, classes folder, and the
# tests' AARs with their classes folder.
set -eu
base=$1 aars=$2 gen=$3 out=$4 classes=$5 testaars=$6 testclasses=$7
res=() pkgs=()
mkdir -p "$gen" "$out" "$classes" "$testclasses"
unpack() { # AAR, classes folder
  local dir=${1%.aar}
  [ -d "$dir" ] && return
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$2" || [ $? = 11 ]; }
  done
  return 0
}
for aar in $(find "$testaars" -name '*.aar'); do unpack "$aar" "$testclasses"; done
for aar in $(find "$aars" -name '*.aar' | sort); do
  unpack "$aar" "$classes"
  dir=${aar%.aar}
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/AndroidManifest.xml" \
  -S "$base/res" "${res[@]}" -A "$base/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

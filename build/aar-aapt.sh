#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: puts each AAR's classes.jar and libs into classes/,
# then Debian's aapt makes R (for the app and every AAR package) and the resource package
# resources.ap_ that Robolectric loads, from the app's res and the AARs' res.
# Arguments: the project's folder, framework-res.apk.
set -e
base=$1 framework=$2
mkdir -p classes generated-sources/aapt
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$a")")
  (cd classes && jar xf "../$d/classes.jar")
  for l in "$d"/libs/*.jar; do [ -f "$l" ] && (cd classes && jar xf "../$l"); done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J generated-sources/aapt -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

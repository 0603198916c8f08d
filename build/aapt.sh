#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied into $1 (its classes go to $2/classes),
# then runs Debian's aapt over the app's and the AARs' resources: R for the app and for the
# library packages whose code uses its own R, and the resource apk that Robolectric loads.
set -euo pipefail
aars=$1
target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
while IFS= read -r aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done < <(find "$aars" -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.google.zxing.client.android \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

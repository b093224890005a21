#!/usr/bin/env bash
# Makes R (the app's and every library's) and the resources apk with Debian's aapt, from src/main/res and the
# app's manifest merged with the libraries' manifests, and points Robolectric at them (test_config.properties).
# Usage: aapt.sh <repo root> <target dir> <unpacked AARs dir>
set -euo pipefail
root=$1 target=$2 aars=$3
gen=$target/generated-sources
rm -rf "$gen/r" "$gen/app-r" "$gen/lib-r" "$target/manifest"
mkdir -p "$gen/r" "$gen/app-r" "$gen/lib-r" "$target/manifest" "$target/test-config/com/android/tools"
res=(-S "$root/src/main/res")
libmanifests=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && libmanifests+=("$dir/AndroidManifest.xml")
done
packages=$(python3 "$(dirname "$0")/merge-manifests.py" "$root/src/main/AndroidManifest.xml" \
  "$target/manifest/AndroidManifest.xml" "${libmanifests[@]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 29 \
  -M "$target/manifest/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$gen/r" -F "$target/resources.ap_"
mv "$gen/r/at" "$gen/app-r/at"
mv "$gen/r"/* "$gen/lib-r/"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=at.fenvaria.eventbert
PROPS

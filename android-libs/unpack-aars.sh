#!/usr/bin/env bash
# Unpacks every AAR listed in $1/aars.txt: classes.jar and libs/*.jar into $1/classes, res/ and the manifest
# into $1/aar/<name>/, and mends the aapt2-only syntax that Debian's aapt (Android 10) rejects.
set -euo pipefail
target=$1
stamp=$target/aar/.done
[ -f "$stamp" ] && [ "$stamp" -nt "$target/aars.txt" ] && exit 0
rm -rf "$target/aar"
mkdir -p "$target/classes" "$target/aar"
tr ':' '\n' < "$target/aars.txt" | while read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  rm -rf "$dir"/classes.jar "$dir"/libs "$dir"/jni "$dir"/proguard.txt
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#@id/#@+id/#g' {} +
    # constraintlayout re-declares android: attributes with a format
    find "$dir/res" -name 'values*.xml' -exec sed -i -E -e 's#<attr name="(android:[A-Za-z_]+)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[A-Za-z_]+)"\s*/>#<attr name="\1"/>#g' {} +
  fi
done
rm -f "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA "$target"/classes/META-INF/*.DSA
touch "$stamp"

#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied into
# target/aar (their classes into target/classes, test-only ones into target/test-classes) and makes
# the R classes and target/app.ap_ from src/main/res and the AARs' res with Debian's aapt.
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pakete=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar/x/$name"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  ziel="$t/test-classes"
  [ -e "$t/aar/main/$name.aar" ] && ziel="$t/classes"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$ziel"; fi
  done
  [ "$ziel" = "$t/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither android:lStar (API 31) nor <id name="x"/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pakete+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
find "$t/classes" "$t/test-classes" -name module-info.class -delete
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.syretro.mbm \
  --extra-packages "$(IFS=:; echo "${pakete[*]}")" -J "$t/generated-sources/r" -F "$t/app.ap_"
# The checked-in R.java stays; aapt's copy of it must give the same ids and is not compiled.
eigenes="$t/generated-sources/r/com/syretro/mbm/R.java"
for id in $(sed -n 's/.* int \([a-zA-Z_]*\) = \(0x[0-9a-f]*\);/\1=\2/p' src/main/java/com/syretro/mbm/R.java); do
  grep -q "int $id;" "$eigenes" || { echo "aapt gives another id than R.java: $id" >&2; exit 1; }
done
rm "$eigenes"

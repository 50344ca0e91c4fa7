#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#
#   tools/android-resources.sh PROJECT_DIR BUILD_DIR
#
# Input (written just before by maven-dependency-plugin:build-classpath):
#   BUILD_DIR/android/aars-main.txt  ':'-separated .aar files of compile+runtime scope, Maven order
#   BUILD_DIR/android/aars-all.txt   the same for all scopes (adds test-scope AARs)
# Output:
#   BUILD_DIR/classes/                   classes.jar (+ libs/*.jar) of every main AAR, unpacked
#   BUILD_DIR/test-classes/              classes.jar (+ libs/*.jar) of every test-only AAR, unpacked
#   BUILD_DIR/generated-sources/r/       R.java for the app package and for every AAR package
#   BUILD_DIR/android/resources.ap_      compiled resources + binary manifest (+ assets), for Robolectric
set -euo pipefail

PROJECT_DIR=$1
BUILD_DIR=$2
OUT=$BUILD_DIR/android
GEN=$BUILD_DIR/generated-sources/r
MANIFEST=$PROJECT_DIR/src/main/AndroidManifest.xml
APP_RES=$PROJECT_DIR/src/main/res
APP_ASSETS=$PROJECT_DIR/src/main/assets
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || {
    echo "ERROR: '$tool' not found. Run ./build.sh (it installs aapt, android-framework-res and unzip with apt-get)." >&2
    exit 1
  }
done
[ -f "$FRAMEWORK_RES" ] || { echo "ERROR: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$OUT/aars" "$OUT/assets" "$GEN" "$OUT/resources.ap_"
mkdir -p "$OUT/aars" "$OUT/assets" "$GEN" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

# one .aar path per line, in Maven's order (nearest dependencies first)
# (the file has no trailing newline: add one, or 'read' would drop the last entry)
aar_list() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }

# unpack_aar AAR_FILE DEST_DIR CLASSES_DIR : unzip the AAR, then its jars into CLASSES_DIR
unpack_aar() {
  local aar=$1 dest=$2 classes=$3 jar
  mkdir -p "$dest"
  unzip -q -o "$aar" -d "$dest"
  for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$classes"
  done
  rm -f "$classes/META-INF/MANIFEST.MF"   # the jars' own manifests are not wanted in the output dirs
}

res_dirs=()
asset_dirs=()
# com.ambuenergy: 4 files import that brand's R (same names, same ids)
extra_packages=(com.ambuenergy)
i=0
while read -r aar; do
  i=$((i + 1))
  name=$(basename "$aar" .aar)
  dest=$OUT/aars/$(printf '%03d' "$i")-$name
  unpack_aar "$aar" "$dest" "$BUILD_DIR/classes"

  if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
    # AARs are built by aapt2, which accepts <id name="x"/>; aapt (v1) only knows <item type="id" name="x"/>
    find "$dest/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res_dirs+=(-S "$dest/res")
  fi
  # every library gets its own R class (its code reads e.g. androidx.appcompat.R.attr.*)
  if [ -s "$dest/R.txt" ] || [ -d "$dest/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [[ " ${extra_packages[*]-} " != *" $pkg "* ]]; then
      extra_packages+=("$pkg")
    fi
  fi
  if [ -d "$dest/assets" ]; then
    asset_dirs+=("$dest/assets")
  fi
done < <(aar_list "$OUT/aars-main.txt")

# test-only AARs (e.g. androidx.test:monitor pulled in by Robolectric): classes only
while read -r aar; do
  if ! aar_list "$OUT/aars-main.txt" | grep -qxF "$aar"; then
    name=$(basename "$aar" .aar)
    unpack_aar "$aar" "$OUT/aars/test-$name" "$BUILD_DIR/test-classes"
  fi
done < <(aar_list "$OUT/aars-all.txt")

# merge assets: copied lowest priority first, so the app's and then earlier AARs' files win
if [ -d "$APP_ASSETS" ]; then
  asset_dirs=("$APP_ASSETS" "${asset_dirs[@]}")
fi
for ((k = ${#asset_dirs[@]} - 1; k >= 0; k--)); do
  cp -R "${asset_dirs[k]}/." "$OUT/assets/"
done
assets_args=()
if [ -n "$(ls -A "$OUT/assets")" ]; then
  assets_args=(-A "$OUT/assets")
fi

app_res_args=()
if [ -d "$APP_RES" ]; then
  app_res_args=(-S "$APP_RES")
fi

packages_arg=()
if [ ${#extra_packages[@]} -gt 0 ]; then
  packages_arg=(--extra-packages "$(IFS=:; echo "${extra_packages[*]}")")
fi

# First -S has the highest priority: app resources, then AARs in Maven order.
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${app_res_args[@]}" "${res_dirs[@]}" \
  "${assets_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$OUT/resources.ap_" \
  "${packages_arg[@]}"

echo "android-resources: $i AARs, ${#extra_packages[@]} R packages, resources.ap_ $(stat -c %s "$OUT/resources.ap_") bytes"

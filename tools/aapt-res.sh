#!/usr/bin/env bash
# Compile app + AAR resources with aapt v1 (Debian), generate R.java for the app's R
# package and for every AAR package (minus SKIP_PACKAGES), produce a resource apk
# and the com/android/tools/test_config.properties that Robolectric reads.
set -euo pipefail
: "${AARS_DIR:?}" "${APP_PACKAGE:?}" "${FRAMEWORK_RES:?}" "${MANIFEST:?}" "${APP_RES:?}" "${OUT_DIR:?}" "${GEN_DIR:?}" "${TEST_CLASSES:?}"
SKIP_PACKAGES="${SKIP_PACKAGES:-}"
mkdir -p "$OUT_DIR" "$GEN_DIR" "$TEST_CLASSES/com/android/tools"

# Extract each AAR (zip) once into AARS_DIR/<file name without .aar>/
if [ -n "${AAR_FILES:-}" ]; then
  mkdir -p "$AARS_DIR"
  for f in "$AAR_FILES"/*.aar; do
    [ -e "$f" ] || continue
    dir="$AARS_DIR/$(basename "$f" .aar)"
    if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && jar xf "$f")
    fi
  done
fi

# Workaround copy of library res (aapt v1 only knows API 29 framework attributes).
PATCHED="$OUT_DIR/aar-res"
rm -rf "$PATCHED"; mkdir -p "$PATCHED"

res_args=(-S "$APP_RES")
pkgs=()
for d in "$AARS_DIR"/*/; do
  d="${d%/}"
  name="$(basename "$d")"
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg="$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//')"
  else
    pkg=""
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    cp -r "$d/res" "$PATCHED/$name"
    res_args+=(-S "$PATCHED/$name")
    if [ -n "$pkg" ] && [[ " $SKIP_PACKAGES " != *" $pkg "* ]] && [ "$pkg" != "$APP_PACKAGE" ]; then
      pkgs+=("$pkg")
    fi
  fi
done

python3 "$(dirname "$0")/patch-res.py" "$PATCHED"

# aapt v1 only knows API 29 framework attributes. Build a tiny include apk for package
# "android" (aapt -x => package id 0x01) that declares every android.R.attr newer than
# framework-res.apk (lStar, fontVariationSettings, windowSplashScreen*, ...) at its real id,
# read from the android-all jar's android.R$attr constants.
include_args=(-I "$FRAMEWORK_RES")
if [ -n "${ANDROID_ALL:-}" ] && [ -f "$ANDROID_ALL" ]; then
  compat="$OUT_DIR/android-compat"
  if [ ! -f "$compat.apk" ] || [ "$ANDROID_ALL" -nt "$compat.apk" ]; then
    rm -rf "$compat"; mkdir -p "$compat/res/values" "$compat/cls"
    (cd "$compat/cls" && jar xf "$ANDROID_ALL" 'android/R$attr.class' 'android/R$color.class' 'android/R$dimen.class' 'android/R$string.class' 'android/R$integer.class' 'android/R$bool.class' 'android/R$id.class' 'android/R$style.class' 'android/R$drawable.class')
    aapt dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:[a-z]+/[A-Za-z0-9_.]+' | sed 's#.* android:##' | sort -u > "$compat/known.txt"
    python3 "$(dirname "$0")/android-compat.py" "$compat/known.txt" "$compat/cls" "$compat/res"
    printf '<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$compat/AndroidManifest.xml"
    aapt package -f -x -M "$compat/AndroidManifest.xml" -S "$compat/res" -F "$compat.apk"
  fi
  include_args+=(-I "$compat.apk")
fi

extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
asset_args=()
[ -d "${APP_ASSETS:-/nonexistent}" ] && asset_args=(-A "$APP_ASSETS")

rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR"
# aapt v1 knows the flag values of API 29 only, so the manifest it reads leaves out the service
# types newer than that; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="[^"]*"//' "$MANIFEST" > "$OUT_DIR/AndroidManifest.xml"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package "$APP_PACKAGE" \
  -M "$OUT_DIR/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  "${include_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN_DIR" -F "$OUT_DIR/resources.ap_" \
  --output-text-symbols "$OUT_DIR"
set +x

cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=${APP_ASSETS:-$OUT_DIR/assets}
android_resource_apk=$OUT_DIR/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "aapt: R for $APP_PACKAGE + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"

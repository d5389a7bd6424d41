#!/usr/bin/env bash
# Android steps Maven has no plugin for here: puts each AAR's classes on the class path (unpacked into
# target/classes, test AARs into target/test-classes) and builds R classes and the resources apk that
# Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for kind in aars test-aars; do
  rm -rf $T/$kind && mkdir -p $T/$kind
  for aar in $T/${kind%s}-files/*.aar; do
    [ -f "$aar" ] && unzip -qo "$aar" -d "$T/$kind/$(basename "$aar" .aar)"
  done
done
for jar in $T/aars/*/classes.jar $T/aars/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
done
for jar in $T/test-aars/*/classes.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done
res=(-S src/main/res)
pkgs=()
for d in $T/aars/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # Material's resources are never shown (ApiHelper only needs its classes) and need a newer framework.
  case "$pkg" in com.google.android.material) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  # androidx.recyclerview keeps the R class of src/main/java.
  [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && pkgs+=("$pkg")
done
pkgs+=(com.androidnetworking)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_

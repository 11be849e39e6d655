#!/bin/bash
# Run by Maven (generate-sources): brings react-native-webview from npm, unpacks the Android
# archives (aar) that Maven copied to target/aars, and makes R and the resource package with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# react-native-webview's Android sources, compiled with the app; android-all makes WebChromeClient's
# hidden openFileChooser public, so its three protected overrides become public too.
[ -d node_modules/react-native-webview ] || npm install --no-audit --no-fund --loglevel=error
webview=$target/generated-sources/webview
rm -rf "$webview" && mkdir -p "$webview"
cp -r node_modules/react-native-webview/android/src/main/java/. "$webview"
sed -i 's/protected void openFileChooser(/public void openFileChooser(/' \
  "$webview/com/reactnativecommunity/webview/RNCWebViewManager.java"

# Each aar's classes go to target/classes; its resources join the app's in one aapt run.
mkdir -p $target/classes $target/generated-sources/r
res_args=(-S src/main/res)
packages=()
for aar in $target/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $target/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know aapt 2's <id name="..."/> shorthand
    { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is part of the app's sources
    [ "$package" = androidx.cardview ] || packages+=("$package")
  fi
done

# aapt's API 29 framework has no foregroundServiceType "shortService" (API 34); Robolectric reads
# the service's type from the manifest's text
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $target/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M $target/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J $target/generated-sources/r -F $target/resources.ap_ \
  --custom-package com.velnoren --extra-packages "$extra"

# Where Robolectric finds the app's manifest and resources
mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.velnoren
PROPS

#!/usr/bin/env bash
# Gathers the support libraries' AARs for the build: their classes into target/classes,
# their resources linked with the app's by aapt into R.java and the APK that Robolectric loads.
set -euo pipefail
aars=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aars/x" "$target/generated-sources/r" "$target/robolectric"
mkdir -p "$aars/x" "$target/classes" "$target/generated-sources/r" "$target/robolectric/com/android/tools"
res=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$aars/x/$name"
  [ -f "$aars/x/$name/classes.jar" ] && unzip -q -o "$aars/x/$name/classes.jar" -d "$target/classes"
  if [ -d "$aars/x/$name/res" ] && [ -n "$(ls -A "$aars/x/$name/res")" ]; then
    res+=(-S "$aars/x/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/x/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/robolectric/resources.ap_" $( [ -d src/main/assets ] && echo -A src/main/assets )
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.elnolor.ui
PROPS

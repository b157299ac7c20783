#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, makes R with Debian's aapt from the app's and the
# AARs' resources, and tells Robolectric where the manifest and resources are.
set -euo pipefail
base=$1 target=$2 framework=$3
unpacked=$target/aar-unpacked
rm -rf "$unpacked" && mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res") packages=()
for aar in "$target"/aar/test/*/*.aar; do
  name=$(basename "$aar" .aar) dir=$unpacked/$name
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  if ls "$target"/aar/main/*/"$name.aar" >/dev/null 2>&1; then
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x META-INF/MANIFEST.MF -d "$target/classes"
    if [ -d "$dir/res" ]; then
      # aapt v1 takes neither <id name=.../> nor attributes newer than API 29.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  elif [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -x META-INF/MANIFEST.MF -d "$target/test-classes"
  fi
done
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.melvolor.android
PROPS

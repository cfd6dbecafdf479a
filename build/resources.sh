#!/usr/bin/env bash
# Resource step of the Maven build (called at generate-sources with the target folder):
# unpacks every AAR's classes onto the class path, merges the app's res with every AAR's res
# through Debian's aapt into one resource package, writes R classes for the library packages,
# and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/aar-res" "$target/classes" "$target/generated-sources/r" "$target/assets"
packages=()
res_args=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aar/$name"
  if [ ! -d "$out" ]; then
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$out" || [ $? -eq 11 ]
    if [ -f "$out/classes.jar" ]; then unzip -qo "$out/classes.jar" -d "$target/classes"; fi
    if [ -d "$out/res" ]; then
      cp -r "$out/res" "$target/aar-res/$name"
      find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  if [ -d "$target/aar-res/$name" ]; then
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.jallador\.' | paste -sd: -)
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The committed R classes of these packages are the ones compiled.
rm -f "$target/generated-sources/r/com/jallador/frame/R.java" "$target/generated-sources/r/com/jallador/core/R.java" \
  "$target/generated-sources/r/androidx/media3/effect/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.jallador.frame
PROPS

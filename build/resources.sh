#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that maven-dependency-plugin copied,
# puts their classes beside the app's, and makes R and the resource package (target/app.ap_) with Debian's aapt.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=()
pkgs=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    [ "$scope" = test ] && [ -e "$aar/main/$(basename "$f")" ] && continue
    d=$aar/x/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      # aapt rejects <id name="x"/> in value files
      [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    if [ "$scope" = main ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.welsario.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$target/app.ap_"
{
  echo "android_resource_apk=$target/app.ap_"
  echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.welsario.app"
  if [ -d "$top/src/main/assets" ]; then echo "android_merged_assets=$top/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"

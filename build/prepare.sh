#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of each AAR on the class path,
# links the app's resources with Debian's aapt into R.java and one resource APK, and writes
# the test config through which Robolectric finds the manifest and that APK.
set -euo pipefail
target=$1 framework=$2
root=$(pwd)
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
main=$(tr ':' '\n' < "$target/aars-main.txt")
test=$(tr ':' '\n' < "$target/aars-test.txt")
res_args=() packages=()
for aar in $test; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  if grep -qxF "$aar" <<< "$main"; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
  done
  case "$name" in play-services-*|firebase-*)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi;;
  esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jallerex.ervox
PROPS

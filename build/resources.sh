#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars*, puts
# their classes on the class path (test-only AARs on the test class path), links the app's and the
# libraries' resources with Debian's aapt into the R classes and the resources APK that Robolectric
# reads, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for dir in "$target"/aars-all/*/; do
    name=$(basename "$dir")
    out="$target/aar/$name"
    unzip -qo "$dir"*.aar -d "$out"
    dest="$target/classes"
    [ -d "$target/aars/$name" ] || dest="$target/test-classes"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ -d "$target/aars/$name" ] || continue
    if [ -d "$out/res" ]; then
        # aapt 1 does not know AAPT2's <id name=.../> in values.
        { grep -rl '<id name=' "$out/res" || true; } | xargs -r sed -i 's#<id name=#<item type="id" name=#g'
        res+=(-S "$out/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    case "$package" in androidx.recyclerview|androidx.swiperefreshlayout) continue ;; esac
    [ -s "$out/R.txt" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    --custom-package com.fentezo.tiendamix ${extra:+--extra-packages "$extra"} \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" -S src/main/res "${res[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fentezo.tiendamix
PROPS

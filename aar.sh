#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (their classes into target/classes, the ones
# only tests use into target/test-classes), links the app's and the libraries' resources with aapt
# into target/resources.ap_, generates the libraries' R classes, and points Robolectric at the APK.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/aapt
rm -rf target/aar "$gen"
mkdir -p "$gen" target/aar target/classes target/test-classes/com/android/tools
res=()
packages=()
for aar in target/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    unzip -qo "$aar" -d "$dir"
    classes=target/test-classes
    if [ -f "target/aars/main/$name.aar" ]; then
        classes=target/classes
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt 1 reads ids declared as <item type="id">, not aapt2's <id>.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
    -F target/resources.ap_
# src/main/java/com/dorvenex/agenda/R.java stays the app's R.
rm -r "$gen/com/dorvenex/agenda"
# Robolectric reads the linked APK, and the manifest for the receivers it registers.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into the class output folders, res/
# and assets/ for aapt), then links the app's resources with every library's through Debian's
# aapt: R classes for the app and each library package, and target/app.ap_, the resource
# package that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
x=$t/aar/unpacked
rm -rf "$x" "$t/assets" "$t/generated-sources/aapt"
mkdir -p "$x" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=()
pkgs=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$x/$name"
    (cd "$x/$name" && jar xf "$aar")
    # An AAR only the tests use (Robolectric's androidx.test:monitor) goes to the test classes
    if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
    [ -f "$x/$name/classes.jar" ] && (cd "$out" && jar xf "$x/$name/classes.jar")
    [ -f "$t/aar/main/$name.aar" ] || continue
    [ -d "$x/$name/res" ] && res+=(-S "$x/$name/res")
    [ -d "$x/$name/assets" ] && cp -r "$x/$name/assets/." "$t/assets/"
    if [ -s "$x/$name/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$x/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/aapt" -F "$t/app.ap_"
echo "android_resource_apk=$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

#!/bin/bash
# Android part of the Maven build (Maven itself puts no AAR on a class path):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar-files;
#  2. puts their classes.jar (and libs/*.jar) into target/classes, leaving out the classes that
#     stubs/android stands in for;
#  3. applies three text fixes that Debian's aapt v1 needs to read AndroidX res;
#  4. runs aapt on the manifest, src/main/res and the AARs' res: R sources to
#     target/generated-sources/r, resources to target/resources.ap_ (read by Robolectric).
set -e
base=${1:-.}
t=$base/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"

stamp=$t/aar/.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$t/aar-files" "$base/stubs/android" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
    # Classes that a stand-in in stubs/android defines are not taken from the AARs.
    excl=()
    if [ -d "$base/stubs/android" ]; then
        while read -r f; do
            c=${f#$base/stubs/android/}; c=${c%.java}
            excl+=("$c.class" "$c\$*")
        done < <(find "$base/stubs/android" -name '*.java')
    fi
    for aar in "$t"/aar-files/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d"; mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] || continue
            unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*' 'module-info.class' "${excl[@]}" >/dev/null 2>&1 || [ $? -eq 11 ]
        done
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
            find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    done
    touch "$stamp"
fi

out=$t/resources.ap_
if [ -f "$out" ] && [ -z "$(find "$base/src/main/res" "$base/stubs/host/res" "$base/src/main/AndroidManifest.xml" "$stamp" -newer "$out" -print -quit)" ]; then
    exit 0
fi
# The host app's own resources (stubs/host/res) join the library's, as an app build merges them.
args=(-S "$base/src/main/res" -S "$base/stubs/host/res")
pkgs=()
for d in "$t"/aar/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$p" ] && pkgs+=("$p")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
rm -rf "$t/generated-sources/r" "$out"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    --extra-packages "$extra" -I "$fw" -J "$t/generated-sources/r" -F "$out" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$out" ] || { echo "aapt failed" >&2; exit 1; }

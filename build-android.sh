#!/usr/bin/env bash
# Run by Maven before compile: unpacks each AAR (classes.jar into target/classes, res/ for aapt),
# generates R for the app, for every library and for com.dorrovio.utils with Debian's aapt,
# and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
android_jar=$2
base=$(cd "$(dirname "$0")" && pwd)
aars="$target/aars-unpacked"
gen="$target/generated-sources/r"
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes-aar"

unpack() { # aar, where its classes go
    local name dir
    name=$(basename "$1" .aar)
    dir="$aars/$name"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
    fi
}

res_args=()
packages="com.dorrovio.utils"
for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$aars/$(basename "$aar" .aar)"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt is older than the AARs: three fixes to the unpacked copies.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
            -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$target/test-classes-aar"
done

aapt package -f -m --auto-add-overlay -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$android_jar" --extra-packages "$packages" -F "$target/app.ap_"

mkdir -p "$target/test-classes-aar/com/android/tools"
cat > "$target/test-classes-aar/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.taldevel.lightofworkandroid
EOF

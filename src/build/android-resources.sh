#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the compile and test classpath, compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ (with R for every package) and writes the
# config through which Robolectric finds that resource package and the manifest.
# Arguments: the aapt command, the framework-res.apk to compile against.
set -euo pipefail
aapt=$1
framework=$2
base=$(pwd)
target=$base/target
rm -rf "$target/aar/x" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/aar/ids/values" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r"

assets=
[ -d src/main/assets ] && assets="-A src/main/assets"
res=()
packages=com.prireto.communicationpackage
: > "$target/aar/ids.txt"
for scope in compile test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$target/aar/x/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue    # a compile AAR is listed under test too
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
        done
        rm -rf "$out/META-INF/MANIFEST.MF"
        [ "$scope" = test ] && continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # aapt v1 rejects forward @id references inside library layouts: declare every id first
        [ -f "$dir/R.txt" ] && awk '$2 == "id" { print $3 }' "$dir/R.txt" >> "$target/aar/ids.txt"
    done
done

{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    sort -u "$target/aar/ids.txt" | sed 's/.*/    <item type="id" name="&"\/>/'
    echo '</resources>'
} > "$target/aar/ids/values/ids.xml"

"$aapt" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    $assets -S src/main/res "${res[@]}" -S "$target/aar/ids" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

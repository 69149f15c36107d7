#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and links every
# resource with aapt into the R classes and the resource package that Robolectric reads.
# Usage: link-resources.sh <target dir> <R source dir> <classes dir>
set -e
target=$1; gen=$2; classes=$3
root=$(cd "$(dirname "$0")/.." && pwd)
packages=com.ralvavan.dp.connection:com.ralvavan.dp.kioskkit:com.ralvavan.dp.kioskwidgets:com.ralvavan.dp.reader:com.ralvavan.stats:com.ralvavan.utils:android.support.v7.appcompat:android.support.v7.recyclerview:com.facebook.drawee
mkdir -p "$gen" "$classes" "$target/test-classes/com/android/tools"
res=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aars/x/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/app.ap_" --extra-packages "$packages"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.avecomics.darkjujuapp\n' \
    "$target/app.ap_" "$root/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"

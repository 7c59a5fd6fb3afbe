#!/usr/bin/env bash
# Build step, run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar
# and target/test-aar, puts their classes on the classpaths, and makes the R classes and the
# resource apk (read by Robolectric through test_config.properties) with Debian's aapt.
set -e
cd "$1"
fw=/usr/share/android-framework-res/framework-res.apk
res= packages=
mkdir -p lib
for aar in aar/*.aar; do
    dir=lib/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
for aar in test-aar/*.aar; do
    unzip -qo "$aar" classes.jar -d test-lib && unzip -qo test-lib/classes.jar -d test-classes
done
# aapt 1 reads neither <id name=.../> nor the attribute android:lStar (API 31, after Debian's
# framework-res): rewrite the first, and declare the second at its real id in a package "android".
sed -i 's/<id name=/<item type="id" name=/' lib/*/res/values/values.xml
mkdir -p lstar/res/values
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -I $fw -F lstar.apk
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I $fw -I lstar.apk \
    -S ../src/main/res $res -A ../src/main/assets -J generated-sources/r \
    --custom-package com.caltevan.theme --extra-packages "${packages#:}" -F app.ap_
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties

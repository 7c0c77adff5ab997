#!/usr/bin/env bash
# Puts the AARs that Maven copied on the class path (their classes.jar into target/classes) and
# compiles their res/ with the app's res/ through aapt2 into R classes and the resource apk that
# Robolectric loads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/res $T/generated-sources/r
unpack() { # $1 = aar, $2 = class output dir; prints the unpacked folder
    local d=$T/aar/$(basename "$1" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/*' > /dev/null 2>&1
    done
    echo "$d"
}
libs=(); pkgs=()
for aar in $T/aars/main/*.aar; do
    d=$(unpack "$aar" $T/classes)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$d/res" -o $T/res/$(basename "$d").zip
        libs+=(-R $T/res/$(basename "$d").zip)
    fi
done
for aar in $T/aars/test/*.aar; do unpack "$aar" $T/test-classes > /dev/null; done
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml "${libs[@]}" -R $T/res/app.zip \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    --java $T/generated-sources/r -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ke.mahiaini.android.iptv.pro
PROPS

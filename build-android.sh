#!/bin/bash
# Called by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes), and has Debian's aapt make R for the app and every
# library package plus the resource apk and test_config.properties that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        # Fresco's NativeMemoryChunk needs a native library built for Android only: stubs/ holds its stand-in.
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes" -x 'com/facebook/imagepipeline/memory/NativeMemoryChunk.class'; fi
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.rentenex.fotospot
PROPS

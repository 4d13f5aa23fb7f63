#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes into the build output, as an APK would hold them), then makes
# R.java and the binary resource package from src/main/res and each AAR's res with Debian's aapt, and
# writes the test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
fw=$1
t=target
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
unpack() { # aar, classes dir
    local d="$t/aar/$(basename "$1" .aar)"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$1" -d "$d"; }
    unzip -qo "$d/classes.jar" -d "$2" >/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" >/dev/null; done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.garvorix.cengceng
PROPS

#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, or target/test-classes for
# test libraries), then runs aapt once over the app's resources and every AAR's resources: it writes the R
# classes to target/generated-sources/r and the compiled resources to target/resources.ap_, which Robolectric
# finds through target/test-config/com/android/tools/test_config.properties.
# Usage: sh tools/android-res.sh /usr/share/android-framework-res/framework-res.apk
set -e
FRAMEWORK="$1"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/test-config/com/android/tools $T/aar-unpacked
RES=""
PKGS="nacao.seara.convencao"
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    case "$name" in
        androidx.test*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done
# A library stand-in in stubs/ replaces the served class of the same name (the push service's FirebaseInstanceId).
for src in $(cd stubs && find . -path ./server -prune -o -name '*.java' -print); do
    rm -f "$T/classes/${src%.java}.class" "$T/classes/${src%.java}"\$*.class
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res $RES -A src/main/assets -I "$FRAMEWORK" --extra-packages "$PKGS" -F $T/resources.ap_
# Manifest.java is a first-commit file; aapt's copy would clash with it.
rm -f $T/generated-sources/r/com/dalmeria/inevent/Manifest.java
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.dalmeria.inevent
PROPS

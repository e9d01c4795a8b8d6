#!/bin/bash
# Unpacks the AARs that copy-dependencies put under target/aars/<scope>: their classes go into
# target/classes (test scope: target/test-classes). Then aapt writes one R for the app, the
# project's library packages and every AAR package, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/aapt
PKGS=(com.jalvirex.fxc.trtc com.jalvirex.fxc.open.base com.android.jalvirex.viewlibrary com.android.thinkive.viewlibrary)
RES=()
for scope in compile runtime test; do
    [ -d $T/aars/$scope ] || continue
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aars/$scope/*.aar; do
        d=$T/aar-x/$(basename "$aar" .aar)
        rm -rf "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] || continue
            # exit 11: the jar holds only META-INF (support-v4's umbrella)
            unzip -qqo "$jar" -x 'META-INF/*' -d $out 2>/dev/null || [ $? -eq 11 ]
        done
        [ $scope = test ] && continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        PKGS+=("$pkg")
        # androidx res clash with the support library's attrs: their R takes the support ones
        case $pkg in androidx.*) continue ;; esac
        [ -d "$d/res" ] && RES+=(-S "$d/res")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${RES[@]}" -A src/main/assets \
    -J $T/generated-sources/aapt --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -F $T/resources.ap_

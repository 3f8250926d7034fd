#!/bin/bash
# Android build steps that plain Maven lacks (called by the pom).
#   android.sh main FRAMEWORK_APK : unpack the AARs in target/aars into target/classes, then run
#                                   aapt: R.java for the app and for each AAR package with res,
#                                   and target/resources.ap_ for Robolectric.
#   android.sh test               : unpack the test-only AARs in target/test-aars into
#                                   target/test-classes.
set -e
cd "$(dirname "$0")/.."
T=target
unpack() { # aar dir classes-dir
    rm -rf "$2"; mkdir -p "$2" "$3"
    unzip -q -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
    done
    true
}
if [ "$1" = test ]; then
    for aar in $T/test-aars/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar")
        [ -e "$T/aars/$name" ] || unpack "$aar" "$T/aar/${name%.aar}" $T/test-classes
    done
    exit 0
fi
RES=() PKGS=()
for aar in $T/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/$(basename "${aar%.aar}")
    unpack "$aar" "$dir" $T/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows only the long form of an id item
        grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        # nor android:lStar (API 31): the styleable field keeps its name with an own attr
        grep -rl 'name="android:lStar"' "$dir/res" | xargs -r sed -i 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
        RES+=(-S "$dir/res")
        PKGS+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -I "$2" -F $T/resources.ap_ -S src/main/res -A src/main/assets "${RES[@]}" \
    ${PKGS:+--extra-packages "$(IFS=:; echo "${PKGS[*]}")"}

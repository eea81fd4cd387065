#!/usr/bin/env bash
# Called by Maven at generate-sources with the build folder ($1). Unpacks the AARs that
# copy-dependencies left in $1/aar/main (the app's) and $1/aar/all (the app's and the tests'),
# puts their classes on the compile and test class paths, mends their resources for Debian's
# aapt 1, and runs aapt once: symeto.planner.R and the libraries' R classes into
# $1/generated-sources/r, the resources apk that Robolectric reads into $1/app.ap_.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")" && pwd)
X=$T/aar-x
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            rm -rf "$dir"/res/*-v3[0-9]*
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g' \
                -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
                -e 's/name="android:lStar"/name="android_lStar" format="float"/g'
            find "$dir/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
        fi
        # The app's own AARs go to the compile class path, the tests' ones to the test class path.
        dest=$T/test-classes
        [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
        done
    fi
    if [ -f "$T/aar/main/$name.aar" ] && [ -d "$dir/res" ]; then
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then
            PACKAGES+=("$pkg")
        fi
    fi
done

ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$ROOT/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
    --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"

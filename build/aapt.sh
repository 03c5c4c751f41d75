#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes on the class path (androidx ones, which only the tests
# use, into target/test-classes) and runs Debian's aapt once over the app's and the AARs'
# resources, giving R under target/generated-sources/r and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
framework=$1
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    dest=target/classes
    case $(basename "$aar") in androidx.*) dest=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$framework" -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_

#!/usr/bin/env bash
# Build step, run by maven-antrun-plugin in generate-sources: unzips the AARs that
# maven-dependency-plugin copied to target/aar (test-scoped ones to target/aar-test), puts their
# classes on the class path, and makes the R classes and target/resources.ap_ with Debian's aapt 1.
# Usage: tools/aapt-package.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
res=() packages=()
for aar in target/aar/*/*.aar target/aar-test/*/*.aar; do
    name=$(basename "$aar" .aar) classes=target/classes
    case $aar in target/aar-test/*)
        [ -e target/aar/$name-aar ] && continue
        classes=target/test-classes ;;
    esac
    dir=target/aar-unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects the <id name=".."/> shorthand.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is src/main/java/androidx/cardview/R.java, with ids pinned in public.xml.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -A src/main/assets -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Robolectric finds the app's resources and manifest through this file.
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS

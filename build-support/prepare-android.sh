#!/usr/bin/env bash
# generate-sources step of pom.xml: what the Android Gradle plugin would do, for plain Maven.
#  - the classes of each AAR (classes.jar, libs/*.jar) go into target/classes, or into
#    target/test-classes for test-only AARs, which Maven already puts on the class paths;
#  - aapt (1) links src/main/res with every AAR's res into target/android/resources.ap_ and
#    writes the R classes of the AAR packages to target/generated-sources/r;
#  - Robolectric's test_config.properties points at that manifest and resource apk.
# Usage: prepare-android.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1
target=$2
framework=$3
work=$target/android
stamp=$work/prepared
config=$target/test-classes/com/android/tools/test_config.properties

# Up to date: nothing that goes in is newer than the last run.
if [ -f "$stamp" ] && [ -f "$config" ] && [ -d "$target/classes/androidx" ] \
    && [ -z "$(find "$base/pom.xml" "$0" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" \
        -newer "$stamp" -print -quit)" ]; then
    echo "prepare-android: up to date"
    exit 0
fi
for tool in aapt unzip; do
    command -v "$tool" >/dev/null || { echo "prepare-android: $tool missing (apt-get install -y aapt unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "prepare-android: $framework missing (apt-get install -y android-framework-res)" >&2; exit 1; }

rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$(dirname "$config")"

res_dirs=()
packages=()
test_activities=""

# unpack AAR DEST: classes into DEST, res and manifest into $work/aar/NAME.
unpack() {
    local aar=$1 dest=$2 name dir jar module pkg
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 2>/dev/null || true
        # One META-INF/<module>.kotlin_module per AAR: rename so none overwrites another.
        for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
            mkdir -p "$dest/META-INF"
            unzip -p "$jar" "$module" >"$dest/META-INF/${name}_$(basename "$module")"
        done
    done
    rm -rf "$dir/classes.jar" "$dir/libs"
    if [ -d "$dir/res" ]; then
        # aapt 1: no <id name=".."/>, and no attributes newer than API 29.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' \
            -e '/android:(lStar|dialogCornerRadius|fontVariationSettings|ttcIndex|fontProviderSystemFontFamily)/d' {} +
        res_dirs+=(-S "$dir/res")
    fi
    # aapt makes an R class for each AAR package that has resources.
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
}

# activities DIR: the <activity> elements of an unpacked AAR's manifest.
activities() {
    awk '
        /<activity[ >]/ || /<activity$/ { on = 1; open = 0 }
        on { print }
        on && !open && />/ { if ($0 ~ /\/>/ && $0 !~ /[^\/]>/) { on = 0 } else { open = 1 } }
        on && open && /<\/activity>/ { on = 0 }
    ' "$1/AndroidManifest.xml"
}

for aar in "$target"/aar/main/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$target/classes"
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$target/aar/main/$(basename "$aar")" ] && continue
    unpack "$aar" "$target/test-classes"
    found=$(activities "$work/aar/$(basename "$aar" .aar)")
    [ -n "$found" ] && test_activities+=$found$'\n'
done

# The manifest that aapt compiles and Robolectric reads: the app's, plus the activities that
# test-only AARs declare (ui-test-manifest's ComponentActivity for createComposeRule()).
manifest=$work/AndroidManifest.xml
awk -v extra="$test_activities" '/<\/application>/ { printf "%s", extra } { print }' \
    "$base/src/main/AndroidManifest.xml" >"$manifest"
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" -S "$base/src/main/res" "${res_dirs[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$work/resources.ap_"
# The app's R.java lives in src/main/java with fixed ids (res/values/public.xml pins them).
rm -f "$target/generated-sources/r/${app_package//.//}/R.java"

cat >"$config" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=$app_package
EOF
touch "$stamp"
echo "prepare-android: ${#packages[@]} R packages, $(( ${#res_dirs[@]} / 2 )) AAR res folders"

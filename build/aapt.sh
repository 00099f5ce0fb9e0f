#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# explodes the AARs that maven-dependency-plugin copied to target/aars (target/test-aars),
# unpacks their classes into target/classes (target/test-classes), and links the app's and the
# libraries' resources with Debian's aapt (v1) into target/resources.ap_, giving every name of
# src/main/java/com/sollevio/agrofacil/R.java exactly its number (res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/sollevio/agrofacil/R.java
CAP=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$T/aar" "$T/libres" "$T/app-res" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/libres" "$T/classes" "$T/test-classes" "$T/assets" "$T/generated-sources/r"

explode() { # $1 = aar file, $2 = folder its classes go to
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    [ -d "$dir" ] && return 0
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$1")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
    done
    return 0
}
for a in "$T"/aars/*.aar; do explode "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do explode "$a" "$T/test-classes"; done

# Library resources, with the three fixes aapt v1 needs; their packages get R classes.
RES_ARGS=() PACKAGES=()
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
add_lib() { # $1 = res folder, $2 = manifest, $3 = name
    local out="$T/libres/$3"
    cp -r "$1" "$out"
    find "$out" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$out" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    RES_ARGS+=(-S "$out")
    PACKAGES+=("$(package_of "$2")")
}
add_lib "$CAP/res" "$CAP/AndroidManifest.xml" capacitor
for dir in "$T"/aar/material-* "$T"/aar/appcompat-* "$T"/aar/*; do
    name=$(basename "$dir")
    [ -d "$T/libres/$name" ] && continue
    case "$dir" in "$T"/aar/*test*|"$T"/aar/monitor-*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        add_lib "$dir/res" "$dir/AndroidManifest.xml" "$name"
    elif [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(package_of "$dir/AndroidManifest.xml")")
    fi
done

# The app's resources plus a public.xml made from R.java: every id, and the other names that exist.
cp -r src/main/res "$T/app-res"
mkdir -p "$T/app-res/values"
defined() { # $1 = type, $2 = resource name
    local d
    for d in "$T/app-res" "$T"/libres/*; do
        case "$1" in
            color|string|style)
                grep -rqsE "<$1[^>]*name=\"$2\"" "$d"/values* && return 0 ;;
            *)
                compgen -G "$d/$1*/$2.*" > /dev/null && return 0 ;;
        esac
    done
    return 1
}
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    type=''
    while read -r line; do
        if [[ $line =~ static\ final\ class\ ([a-z]+) ]]; then
            type=${BASH_REMATCH[1]}
        elif [[ $line =~ static\ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+) ]]; then
            name=${BASH_REMATCH[1]}
            [ "$type" = style ] && name=${name//_/.}
            if [ "$type" = id ]; then
                echo "    <item type=\"id\" name=\"$name\"/>"
            elif ! defined "$type" "$name"; then
                continue
            fi
            printf '    <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "${BASH_REMATCH[2]}"
        fi
    done < "$APP_R"
    echo '</resources>'
} > "$T/app-res/values/public.xml"

cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S "$T/app-res" "${RES_ARGS[@]}" --extra-packages "$EXTRA" \
    -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is the one in src/main/java.
rm -f "$T/generated-sources/r/com/sollevio/agrofacil/R.java"

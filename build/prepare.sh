#!/usr/bin/env bash
# Android resources for a Maven build, run by exec-maven-plugin at generate-sources.
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# merges their res/ with src/main/res through Debian's aapt into R classes and a resource APK
# that Robolectric reads, and lays the source tree that kotlinc and javac compile
# (src/main/java and stubs/, less build/excluded-sources.txt, plus the generated R classes).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 cannot read these forms: <id name=".."/> and format= on android: attrs
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g'
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
    touch "$dir/.done"
  fi
  # Kotlin finds the top-level functions of the -ktx libraries through their .kotlin_module files
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.kotlin_module.done" ]; then
    unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
    touch "$dir/.kotlin_module.done"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done

# ids that the AARs use before they declare them
ids="$T/aar-ids/res/values"; mkdir -p "$ids"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  cat "$T"/aar/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$ids/ids.xml"

gen="$T/generated-r"
stamp=$( { find "$top/src/main/res" "$top/src/main/AndroidManifest.xml" -type f -printf '%p %s %T@\n' 2>/dev/null; ls "$T/aars"; } | sort | md5sum | cut -d' ' -f1)
if [ ! -f "$gen/.stamp" ] || [ "$(cat "$gen/.stamp")" != "$stamp" ] || [ ! -f "$T/resources.ap_" ]; then
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" -S "$T/aar-ids/res" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$FRAMEWORK" -J "$gen" -F "$T/resources.ap_"
  echo "$stamp" > "$gen/.stamp"
fi

# the source tree that is compiled
links="$T/src-links"
rm -rf "$links"; mkdir -p "$links"
excluded="$top/build/excluded-sources.txt"
for root in "$top/src/main/java" "$top/stubs"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##') | while read -r f; do
    if [ "$root" = "$top/src/main/java" ] && grep -qxF "$f" <(sed -e 's/[[:space:]]*#.*//' -e '/^$/d' "$excluded"); then continue; fi
    mkdir -p "$links/$(dirname "$f")"; ln -s "$root/$f" "$links/$f"
  done
done
cp -r "$gen/." "$links/"; rm -f "$links/.stamp"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.zentarel.backup.restore
PROPS

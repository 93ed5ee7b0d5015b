#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes where javac and surefire
# see them, compiles src/main/res with the libraries' res/ through Debian's aapt
# into target/resources.ap_ (with src/main/assets), generates R for the app and
# each library, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
FRAMEWORK_RES="${1:-/usr/share/android-framework-res/framework-res.apk}"
T="${2:-target}"
rm -rf "$T/aar" "$T/test-aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/test-aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar-dir unpack-dir classes-dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    mkdir -p "$2/$n"
    unzip -qo "$a" -d "$2/$n"
    for j in "$2/$n"/classes.jar "$2/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  done
  return 0
}
unpack "$T/aars" "$T/aar" "$T/classes"
unpack "$T/test-aars" "$T/test-aar" "$T/test-classes"

# aapt 10 reads older resource syntax: three same-meaning rewrites of library res.
res_args=()
pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  if [ -n "$(find "$d/res" -type f | head -1)" ]; then
    find "$d/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#"@id/#"@+id/#g'
    res_args+=(-S "$d/res")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//')
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.renberel.kiospasjambi$' | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.renberel.kiospasjambi
EOF

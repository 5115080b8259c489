#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes R (app + each library package) and resources.ap_ with
# Debian's aapt, and writes the class path lists that pom.xml hands to kotlinc and surefire.
# usage: prep-aar.sh <target dir> <manifest> <app res dir> <framework-res.apk>
set -euo pipefail
target=$1; manifest=$2; appres=$3; framework=$4
aars=$target/aar-files          # main/ (runtime scope) and test/ (test scope, the main ones too)
out=$target/aar
gen=$target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen"

main_cp=(); test_cp=(); res_dirs=(); packages=()
for aar in "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  unzip -q -o "$aar" -d "$dir"
  jars=()
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  if [ -d "$dir/libs" ]; then for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done; fi
  for j in "${jars[@]}"; do
    test_cp+=("$j")
    [ -f "$aars/main/$name.aar" ] && main_cp+=("$j")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 links against API 29: drop folders for API 30 and up.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # aapt v1 does not take aapt2's <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    res_dirs+=("$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

args=(package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -I "$framework" -S "$appres")
for r in "${res_dirs[@]}"; do args+=(-S "$r"); done
args+=(-J "$gen" -F "$target/resources.ap_")
[ ${#packages[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")

# Attributes newer than framework-res (e.g. android:lStar) are stripped where aapt names them.
for attempt in $(seq 1 20); do
  if aapt "${args[@]}" 2> "$target/aapt.log"; then break; fi
  attr=$(sed -n 's/.*No resource identifier found for attribute '"'"'\([^'"'"']*\)'"'"' in package '"'"'android'"'"'.*/\1/p; s/.*unable to find attribute android:\([A-Za-z]*\).*/\1/p' "$target/aapt.log" | head -1)
  if [ -z "$attr" ] || [ "$attempt" = 20 ]; then cat "$target/aapt.log" >&2; exit 1; fi
  echo "aapt: stripping android:$attr from library resources" >&2
  for r in "${res_dirs[@]}"; do
    grep -rl "android:$attr" "$r" | xargs -r sed -i -E "s#<[^<>]*android:$attr[^<>]*/>##g; s# android:$attr=\"[^\"]*\"##g" || true
  done
done

(IFS=,; echo "${main_cp[*]}") > "$target/aar-classpath-main.txt"
(IFS=,; echo "${test_cp[*]}") > "$target/aar-classpath-test.txt"

# Robolectric reads the linked resources through test_config.properties.
cfg=$target/test-config/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=studio.elraria.khaterehbazi.tv
PROPS

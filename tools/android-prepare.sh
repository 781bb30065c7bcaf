#!/usr/bin/env bash
# 1. unpacks every AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
#    into target/aars/{main,test}/<artifact>/
# 2. runs aapt: R.java for the app package and every library package that has resources,
#    plus the binary resources file target/aapt/resources.ap_ (Robolectric binary resources)
# 3. writes com/android/tools/test_config.properties for Robolectric
# usage: android-prepare.sh <basedir> <build-dir> <app-package> <path-to-jdk-jar-tool>
set -euo pipefail
base=$1; build=$2; app_pkg=$3; jar_tool=$4
gen=$build/generated-sources/r
out=$build/aapt
cfg=$build/generated-test-resources/robolectric/com/android/tools
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

for scope in main test; do
  mkdir -p "$build/aars/$scope"
  for f in "$build/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$build/aars/$scope/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && "$jar_tool" xf "$f")
    fi
  done
done

rm -rf "$gen" "$out"; mkdir -p "$gen" "$out" "$cfg"
res_args=(-S "$base/src/main/res")   # app resources first: for aapt the first match wins
pkgs=()
for d in "$build/aars/main"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  # androidx.core only lends its classes to number-picker; its resources would clash with support-compat's
  case $(basename "$d") in androidx.*) continue;; esac
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # a library needs its own R class when it declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

cmd=(aapt package -f -m --auto-add-overlay
  -M "$base/src/main/AndroidManifest.xml"
  -I "$framework"
  "${res_args[@]}"
  --custom-package "$app_pkg"
  --extra-packages "$extra"
  -J "$gen"
  -F "$out/resources.ap_")
printf '%q ' "${cmd[@]}" > "$out/aapt-command.txt"; echo >> "$out/aapt-command.txt"
"${cmd[@]}"

cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS

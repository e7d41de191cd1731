#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR file into target/aar/main (compile scope) and target/aar/test (all scopes).
#  1. puts each main AAR's classes.jar (and libs/*.jar) into target/classes, and each test-only
#     AAR's into target/test-classes, so both javac and surefire see them;
#  2. compiles the app's res/ together with every AAR's res/ with aapt v1 into one resource apk,
#     writing R.java for the app package and for every AAR package (--extra-packages);
#     and for every package of the code that has an R of its own (R_PACKAGES below);
#  3. leaves manifest + resource apk where src/test/resources/com/android/tools/test_config.properties
#     (filtered by Maven) points Robolectric.
set -euo pipefail
T=${1:?target dir}
BASE=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$T/robo
for need in aapt unzip "$FRAMEWORK"; do
  command -v "$need" >/dev/null || [ -f "$need" ] || { echo "aapt-build: $need missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT" "$GEN" "$T/classes" "$T/test-classes"

# unzip each copied AAR into target/aar/x/<scope>/<groupId.artifactId-version>/ and list those dirs
aar_dirs() {
  local f d
  for f in $(find "$T/aar/$1" -maxdepth 1 -name '*.aar' | sort); do
    d=$T/aar/x/$1/$(basename "$f" .aar)
    if [ ! -f "$d/AndroidManifest.xml" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d" >&2
      # AAPT2-era values that aapt v1 rejects: <id name=".."/> and a format on a framework attr
      find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    fi
    echo "$d"
  done
}
unpack_classes() { # $1 = unpacked AAR dir, $2 = class output dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$2"
  done
  return 0
}

lib_res=()
pkgs=()
for d in $(aar_dirs main); do
  unpack_classes "$d" "$T/classes"
  [ -d "$d/res" ] || continue
  lib_res+=("$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for d in $(aar_dirs test); do
  [ -f "$T/aar/main/$(basename "$d").aar" ] || unpack_classes "$d" "$T/test-classes"
done

# aapt v1 refuses a layout's forward reference (@id/x before the @+id/x below it):
# declare every id the AARs use, up front
mkdir -p "$OUT/ids/values"
{ echo '<resources>'
  { grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${lib_res[@]}" || true; } | sed 's|.*/||' | sort -u |
    sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'; } > "$OUT/ids/values/ids.xml"
# first -S wins a clash: the app's res, then the AARs'
res_args=(-S "$BASE/src/main/res" -S "$OUT/ids")
for r in "${lib_res[@]}"; do res_args+=(-S "$r"); done
# the app's assets (shaders) go into the same apk
[ -d "$BASE/src/main/assets" ] && res_args+=(-A "$BASE/src/main/assets")

# the packages of the code whose R it reads (the first commit's R.java files list their names)
R_PACKAGES=(
  com.fenvolin.jalbelor.video com.fenvolin.jalbelor.base.resources com.fenvolin.lib.libxy
  com.fenvolin.videolib com.fenvolin.compat.permission com.jalnelix.android.lib.vdplayer
  com.jalnelix.android.lib.vdplayer.exo com.jalnelix.android.lib.media.mediakit
  com.jalnelix.android.lib.media.resample com.jalnelix.android.lib.executor
  com.jalnelix.android.lib.configmap com.jalnelix.sdkmanager.api com.qualator.configcenter
  com.yl.lib.privacy_proxy
)
extra=$(printf '%s\n' "${pkgs[@]}" "${R_PACKAGES[@]}" | sort -u | paste -sd:)
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"
echo "aapt-build: ${#lib_res[@]} AAR res dirs, R for app + ${#pkgs[@]} AAR packages, $(find "$GEN" -name R.java | wc -l) R.java files"

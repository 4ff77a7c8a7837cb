#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR into target/aar-files/main (compile/runtime
# scope) and target/aar-files/test (test scope).
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#  2. runs aapt over src/main/res + every AAR's res/, writing R.java for the app
#     package and every AAR package, and target/android/resources.ap_
# Usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$FW" ] || { echo "missing $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v "$AAPT" >/dev/null || { echo "missing aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }

GEN=$OUT/generated-sources/r
rm -rf "$GEN" "$OUT/android" "$OUT/aars"
mkdir -p "$GEN" "$OUT/android" "$OUT/classes" "$OUT/test-classes"

for scope in main test; do
  for f in "$OUT/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    mkdir -p "$OUT/aars/$scope/$n"
    unzip -qo "$f" -d "$OUT/aars/$scope/$n"
  done
done

unpack_jars() { # <aar dir> <dest>
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit code 11 = the META-INF exclusion matched nothing: fine
    unzip -qqo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
  return 0
}

res_args=()
pkgs=()
for d in "$OUT"/aars/main/*/; do
  d=${d%/}
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  has_res=false
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    has_res=true
  fi
  # an R class is only needed for a library whose code uses R: non-empty R.txt
  # (or, for old AARs without R.txt, one that ships resources)
  if [ -s "$d/R.txt" ] || { [ ! -f "$d/R.txt" ] && $has_res; }; then
    pkgs+=("$pkg")
  fi
  unpack_jars "$d" "$OUT/classes"
done
if [ -d "$OUT/aars/test" ]; then
  for d in "$OUT"/aars/test/*/; do unpack_jars "${d%/}" "$OUT/test-classes"; done
fi

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/android/resources.ap_"

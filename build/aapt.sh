#!/usr/bin/env bash
# Android resource step of the Maven build (called by exec-maven-plugin in generate-sources):
# unzips the AARs that dependency:copy-dependencies put in $OUT/aars, makes R with Debian's aapt against
# framework-res, compiles the library R classes once, and writes Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"; OUT="$2"; NS=com.bralevio.v2.rc; APPID=com.bralevio.wls_02103873.rc
FW=/usr/share/android-framework-res/framework-res.apk
AARS="$OUT/aars"; X="$OUT/aar"; CLS="$OUT/aar-classes"; TCLS="$OUT/aar-test-classes"; GEN="$OUT/generated-sources/r"
mkdir -p "$X" "$CLS" "$TCLS" "$GEN"
for a in "$AARS"/*.aar; do
  n=$(basename "$a" .aar); d="$X/$n"
  [ -f "$d/.unzipped" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  case "$n" in monitor-*|espresso-*) dest="$TCLS";; *) dest="$CLS";; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest" || true; done
  if [ -d "$d/res" ]; then   # aapt1 reads no aapt2-only syntax
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  touch "$d/.unzipped"
done
# the manifest aapt and Robolectric read: package = applicationId, relative class names expanded
python3 - "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "$NS" "$APPID" <<'PY'
import re, sys
src, dst, ns, appid = sys.argv[1:]
t = open(src).read()
t = re.sub(r'package="[^"]*"', 'package="%s"' % appid, t, 1)
t = re.sub(r'android:name="\.', 'android:name="%s.' % ns, t)
open(dst, "w").write(t)
PY
args=(); pkgs=$APPID
for d in $(ls -d "$X"/*/ | sort); do
  if [ -d "$d/res" ]; then
    args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
  fi
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
rm -rf "$OUT/r-all"; mkdir -p "$OUT/r-all"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$OUT/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${assets[@]}" "${args[@]}" --custom-package $NS --extra-packages "$pkgs" \
  -J "$OUT/r-all" -F "$OUT/resources.ap_"
rm -f "$OUT"/r-all/com/bralevio/v2/rc/Manifest.java
rm -rf "$GEN"; mkdir -p "$GEN"
for p in $NS $APPID; do dir=${p//.//}; mkdir -p "$GEN/$dir"; mv "$OUT/r-all/$dir/R.java" "$GEN/$dir/"; done
# library R classes: compiled once per change of resources
sum=$(find "$OUT/r-all" -name R.java -exec md5sum {} + | sort | md5sum | cut -c1-32)
if [ "$(cat "$OUT/.rlib" 2>/dev/null)" != "$sum" ]; then
  find "$OUT/r-all" -name R.java > "$OUT/rlib.txt"
  [ -s "$OUT/rlib.txt" ] && javac -nowarn -encoding UTF-8 -d "$CLS" @"$OUT/rlib.txt"
  echo "$sum" > "$OUT/.rlib"
fi
mkdir -p "$OUT/test-config/com/android/tools"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$OUT/AndroidManifest.xml
android_custom_package=$NS
P

#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency to target/aars. It:
#  1. installs Debian's aapt + android-framework-res when missing,
#  2. unpacks each AAR to target/aar/<name>/ and puts its classes.jar (+ libs/*.jar) into target/classes
#     (Maven never puts AAR classes on a class path: that covers androidx.test:monitor too),
#  3. compiles src/main/res + every AAR's res with aapt into target/resources.ap_ and generates
#     R.java (final, constant ids) for the app package, the extra packages and every AAR package,
#  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
APP_PKG=com.lordeza.lilas
EXTRA_PKGS=(com.lordeza.module_mise_a_jour com.facebook)
FW=/usr/share/android-framework-res/framework-res.apk
T=target

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "android-res.sh: installing aapt android-framework-res"
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
    || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
fi

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: nothing to exclude
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && EXTRA_PKGS+=("$pkg")
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd:)" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS

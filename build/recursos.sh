#!/usr/bin/env bash
# Compila los recursos de Android como lo haría Gradle: desempaqueta los AAR (clases y res),
# enlaza todo con el aapt de Debian y deja R de cada biblioteca, el apk de recursos y la
# configuración que Robolectric lee. Uso: build/recursos.sh <carpeta target>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd); t=$1; aar=$t/aar; gen=$t/generated-sources/r
cap=$base/node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aar/x" "$gen" "$t/assets"; mkdir -p "$aar/x" "$gen" "$t/classes" "$t/assets" "$t/test-classes/com/android/tools"
S=(-S "$base/src/main/res" -S "$cap/res"); paquetes=com.getcapacitor.android
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar); d=$aar/x/$n; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 no entiende <id name=".."/> de aapt2
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    S+=(-S "$d/res")
    paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r "$cap/assets/." "$t/assets/"
# El framework-res de Debian (API 29) no tiene android:lStar, que usa core: un paquete
# "android" mínimo lo declara con su id público.
mkdir -p "$aar/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$aar/lstar/AndroidManifest.xml"
cat > "$aar/lstar/res/values/attrs.xml" <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M "$aar/lstar/AndroidManifest.xml" -S "$aar/lstar/res" -I "$fw" -F "$aar/lstar.apk" 2>/dev/null
# foregroundServiceType (API 30+) no existe en ese framework-res; Robolectric lee el manifiesto original
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$aar/AndroidManifest.xml" \
  -I "$fw" -I "$aar/lstar.apk" "${S[@]}" -A "$t/assets" --extra-packages "$paquetes" \
  -J "$gen" -F "$t/recursos.apk" 2> "$aar/aapt.log" || { grep -v 'ResourceType' "$aar/aapt.log"; exit 1; }
# R de la app es el del repositorio
rm -f "$gen/com/drabevik/monitor/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<X
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/recursos.apk
android_custom_package=com.drabevik.monitor
X

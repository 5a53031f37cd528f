#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after it has copied the AARs to target/aar: brings
# Capacitor from npm, puts the AARs' classes on the class path, and packages the resources and
# assets with Debian's aapt, which writes R for Capacitor and the AndroidX packages.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android
t=target
rm -rf "$t/aar/x" "$t/assets" "$t/lstar"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/assets/public" "$t/lstar/res/values"

res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  dir="$t/aar/x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes="$t/classes"
  [[ $aar == */test/* ]] && classes="$t/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  if [ -d "$dir/res" ] && [[ $aar == */main/* ]]; then
    # aapt v1 does not read aapt2's <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Debian's framework-res.apk is API 29; AndroidX core uses android:lStar (API 31).
cat > "$t/lstar/res/values/lstar.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

cp -r src/main/assets/. "$t/assets/"
cp "$cap/capacitor/src/main/assets/native-bridge.js" "$t/assets/"
cp node_modules/@capacitor/core/dist/capacitor.js "$t/assets/public/"
cp "$cap/LICENSE" "$t/assets/public/LICENSE"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/capacitor/src/main/res" "${res[@]}" -A "$t/assets" \
  -I "$framework" -I "$t/lstar/lstar.apk" -J "$t/generated-sources/aapt" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" -F "$t/app.apk" 2>"$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renvolor.clavier
EOF

#!/usr/bin/env bash
# Build step (mvn generate-sources): unpacks the AARs that Maven copied to target/aar and puts their
# classes on the class path, makes R.java and resources.apk with aapt, writes Robolectric's
# test_config.properties, and makes the stand-in server's self-signed certificate (stubs/hosts).
set -euo pipefail
t=$1
root=$(cd "$(dirname "$0")" && pwd)
gen=$t/generated-sources/aapt
rm -rf "$t/aars" "$gen"
mkdir -p "$t/aars" "$t/classes" "$gen" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    # aapt1 reads no <id name="…"/>, which aapt2 writes
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/resources.apk"
# the committed R.java keeps the app's ids (res/values/public.xml pins them)
rm -f "$gen/jp/velledor/watchsnipe/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=jp.velledor.watchsnipe
P
if [ ! -f "$t/stub.p12" ]; then
  san=$(awk '$1 !~ /^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$root/stubs/hosts")
  keytool -genkeypair -keystore "$t/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" 2>/dev/null
fi

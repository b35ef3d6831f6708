#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), links their resources and the app's with
# aapt2 against Debian's framework-res.apk, writes R for the app and for each AAR, and tells
# Robolectric where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt; gen=target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out/compiled" "$gen" target/classes target/test-classes/com/android/tools
links=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/aar/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d target/classes; done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    aapt2 compile --dir "$dir/res" -o "$out/compiled/$name.zip"; links+=(-R "$out/compiled/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$out/compiled/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R "$out/compiled/app.zip" --java "$gen" --custom-package org.daldano.androidtv \
  --output-text-symbols "$out/R.txt" -o target/resources.ap_
# Each AAR's R holds the symbols of its own R.txt, with the ids that the link gave them.
for dir in "$out"/aar/*; do
  [[ -s $dir/R.txt ]] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ $pkg == org.daldano.androidtv || -f $gen/${pkg//.//}/R.java ]] && continue
  mkdir -p "$gen/${pkg//.//}"
  awk 'NR == FNR { key = $2 " " $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); id[key] = $0; next }
    ($2 " " $3) in id { print $2, $1, $3, id[$2 " " $3] }' "$out/R.txt" "$dir/R.txt" | sort -s -k1,1 |
  awk -v pkg="$pkg" 'BEGIN { print "package " pkg ";\npublic final class R {" }
    $1 != type { if (type) print "}"; type = $1; print "public static final class " type " {" }
    { line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); print "public static " $2 " " $3 " = " line ";" }
    END { if (type) print "}"; print "}" }' >"$gen/${pkg//.//}/R.java"
done
here=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.daldano.androidtv\n' \
  "$here/src/main/AndroidManifest.xml" "$here/target/resources.ap_" >target/test-classes/com/android/tools/test_config.properties

# The release server stand-in (stubs/release/server): its folder, TLS key, the trust store and hosts file
# that point git.example at it, and update APKs signed with apksigner (v2/v3); size and SHA-256 measured here.
rel=target/release; pass=changeit; www=$rel/www/api/v1/repos/sample/sample-releases/releases
rm -rf "$rel"; mkdir -p "$www/download/0.1.12"
key() { keytool -genkeypair -noprompt -keystore "$rel/$1.p12" -storetype PKCS12 -storepass $pass -alias "$1" -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}"; keytool -exportcert -keystore "$rel/$1.p12" -storepass $pass -alias "$1" -file "$rel/$1.der"; }
key server git.example -ext SAN=dns:git.example
key signer KaraboX
keytool -importcert -noprompt -keystore "$rel/truststore.p12" -storetype PKCS12 -storepass $pass -alias git.example -file "$rel/server.der"
echo "127.0.0.1 git.example" >"$rel/hosts"
for pkg in ru.karahost.karaboxtv org.example.other; do
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="11200" android:versionName="0.1.12"><uses-sdk android:minSdkVersion="21" /></manifest>' \
    $pkg >"$rel/AndroidManifest.xml"
  aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$rel/AndroidManifest.xml" -o "$rel/unsigned.apk"
  apksigner sign --ks "$rel/signer.p12" --ks-pass pass:$pass --v1-signing-enabled false --v4-signing-enabled false \
    --out "$www/download/0.1.12/$pkg.apk" "$rel/unsigned.apk"
done
apk=$www/download/0.1.12/ru.karahost.karaboxtv.apk; url=https://git.example/${www#$rel/www/}
cat >"$www/download/0.1.12/update.json" <<JSON
{"versionCode": 11200, "versionName": "0.1.12", "minSdk": 21, "apkUrl": "$url/download/0.1.12/ru.karahost.karaboxtv.apk",
 "sha256": "$(sha256sum "$apk" | cut -d' ' -f1)", "size": $(stat -c %s "$apk"),
 "notesRu": ["- Избранное можно сортировать", "- Favorites can be sorted", "- Обновления проверяются при запуске"]}
JSON
cat >"$www/latest" <<JSON
{"draft": false, "prerelease": false, "body": "", "assets": [{"name": "update.json", "browser_download_url": "$url/download/0.1.12/update.json"}]}
JSON

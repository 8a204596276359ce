#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml, exec-maven-plugin): puts the AARs' classes on the
# class paths, generates R for the app's packages and each AAR package that needs one (one aapt
# run, so all share the same ids), hands the resources apk to Robolectric, and builds what the tests'
# hosts need: the native stand-in (stubs/native) and the server stand-in's TLS key and trust store.
set -euo pipefail
target=$1
jdk=$2
address=${3:-127.0.0.1}
forks=${4:-1}
base=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # $1: folder of AARs, $2: classes folder
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
      done
    fi
    echo "$dir"
  done
}
mkdir -p "$target/classes" "$target/test-classes"
main=$(unpack "$target/aars" "$target/classes")
unpack "$target/test-aars" "$target/test-classes" >/dev/null

packages=callara.client.android.petstar:callara.client.android.uilibrary
resdirs=(-S "$base/src/main/res")
for dir in $main; do
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages=$packages:$pkg
  fi
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -F "$target/resources.ap_" "${assets[@]}" "${resdirs[@]}" 2> >(grep -v 'libpng warning' >&2)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=yourpet.client.android
PROPS

# The native stand-in of "yourpetsign", for this machine's architecture (java.library.path in pom.xml).
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libyourpetsign.so" \
  "$base/stubs/native/yourpetsign.c"

# A self-signed cert for the https hosts the code names and the one the server stand-in hands out;
# the JVM trusts it through javax.net.ssl.trustStore (pom.xml).
tls=$target/server
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool=$jdk/bin/keytool
  "$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.example \
    -ext SAN=dns:login.example,dns:login.service.example,dns:api.example,dns:uc.qbox.me -keystore "$tls/keystore.p12" \
    -storetype PKCS12 -storepass yourpet -keypass yourpet >/dev/null 2>&1
  "$keytool" -exportcert -alias server -keystore "$tls/keystore.p12" -storepass yourpet -file "$tls/server.cer" >/dev/null 2>&1
  "$keytool" -importcert -noprompt -alias server -file "$tls/server.cer" -keystore "$tls/truststore.p12" \
    -storetype PKCS12 -storepass yourpet >/dev/null 2>&1
fi
# The hosts the app names, at the address the server stand-in of test fork N binds: the address given,
# N-1 above it in its last number (jdk.net.hosts.file in pom.xml; forkCount 1C is one fork a core).
case $forks in
  *C) forks=$(awk -v f="${forks%C}" -v n="$(nproc)" 'BEGIN { f = int(f * n); print f < 1 ? 1 : f }') ;;
esac
for ((fork = 1; fork <= forks; fork++)); do
  sed "s/^127\.0\.0\.1 /${address%.*}.$((${address##*.} + fork - 1)) /" "$base/stubs/server/hosts" > "$tls/hosts-$fork"
done

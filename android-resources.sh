#!/usr/bin/env bash
# The Android build steps that no Maven plugin does here, run by the build (generate-sources):
# unpack the AARs that Maven copied to target/aar-files, put their classes beside the app's (the
# tests' own AARs beside the tests), let Debian's aapt make R for the app and for every AAR package
# and package the merged resources that Robolectric loads, and make the stand-in server's TLS key.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/tls"
res=(-S src/main/res)
packages=()
for f in "$T"/aar-files/all/*.aar; do
    name=$(basename "$f" .aar)
    dir="$T/aar/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$f")
    if [ -e "$T/aar-files/main/$name.aar" ]; then
        out=$T/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    else
        out=$T/test-classes
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$out" && jar xf "$(realpath "../../$jar")" && rm -rf META-INF)
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melmedor.melmedor
PROPS

if [ ! -e "$T/tls/trust.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore "$T/tls/server.p12" -storepass changeit -dname "CN=service.courses.example" \
        -ext "SAN=dns:service.courses.example,dns:api.courses.example,dns:api.weixin.qq.com,dns:localhost"
    keytool -exportcert -alias stub -keystore "$T/tls/server.p12" -storepass changeit -file "$T/tls/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$T/tls/stub.cer" -storetype PKCS12 \
        -keystore "$T/tls/trust.p12" -storepass changeit
fi

#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/aar, puts their
# classes on the class path and has Debian's aapt make R and the resources apk that Robolectric reads;
# makes the key of the app-server stand-in, which the tests also trust (surefire's argLine).
set -e
cd "$(dirname "$0")"
top=$PWD
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/x/$name
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    out=$t/test-classes
    if [ -e "$t/aar/main/$name.aar" ]; then
        out=$t/classes
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        if [ -d "$d/res" ]; then
            # aapt v1 takes no <id name="x"/> shorthand
            grep -rl '<id ' "$d/res" | xargs -r sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g'
            res+=(-S "$d/res")
        fi
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.telmeno.coinone
END
rm -f "$t/app-server.p12"
keytool -genkeypair -keystore "$t/app-server.p12" -storepass coinone -alias app.example -keyalg RSA \
    -dname CN=app.example -ext SAN=dns:app.example -validity 3650 -noprompt

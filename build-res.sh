# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path, and
# builds R and the resource APK with Debian's aapt. Run by Maven in generate-sources.
set -e
T=target; mkdir -p $T/aar $T/classes $T/generated-sources/r
S=""; P="com.velsaro.digitallandscapecommon"
for f in $T/aars/*.aar; do
    n=$(basename $f .aar); d=$T/aar/$n; mkdir -p $d; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $T/classes
    if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
        S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages $P
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ralvivia.digitallandscape\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties

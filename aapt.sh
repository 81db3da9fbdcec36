#!/usr/bin/env bash
# Maven's generate-sources step: unzips the AARs that Maven leaves off the class paths and makes R
# and the resource apk that Robolectric loads with Debian's aapt.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes test-classes/com/android/tools assets
res=(); pkgs=()
for scope in main test; do
    out=classes; [ $scope = test ] && out=test-classes
    for a in aars/$scope/*.aar; do
        d=aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qqo "$j" -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d $out 2>/dev/null
        done
        if [ $scope = main ] && [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/resources.apk
android_custom_package=com.rallanex.superbmirror
P

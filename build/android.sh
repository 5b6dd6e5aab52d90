#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs and jars that the dependency plugin copied to
# target/aars into the class folders, and compiles the app's and the libraries' resources with
# Debian's aapt into target/app.ap_ (for Robolectric) and the libraries' R classes.
set -euo pipefail
t=target
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for f in $t/aars/$scope/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$t/aar/$(basename "$f" .aar); rm -rf $d; mkdir -p $d; unzip -qo "$f" -d $d
        for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
        if [ $scope = main ] && [ -s $d/R.txt ]; then
          pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
          if [ -d $d/res ]; then
            # aapt v1 knows API 29: no newer folders or framework attributes, no <id/> shorthand.
            rm -rf $d/res/*-v3[0-9]*
            find $d/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
              -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//' {} +
            res+=(-S $d/res)
          fi
        fi ;;
    esac
  done
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
# The app's R is given in src/main/java, with the ids that res/values/public.xml pins.
rm $t/generated-sources/r/com/bradatra/dietafinanceira/R.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.bradatra.dietafinanceira
EOT

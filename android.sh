#!/bin/sh
# Build step that Android's Gradle plugin would do, run by Maven (pom.xml) before compiling:
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test} (their classes
# into target/classes or target/test-classes), makes every package's R class and the resource
# file with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
cd target
res= pkgs=
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  mkdir -p $out
  for aar in aar/$kind/*.aar; do
    d=aar/x/$(basename $aar .aar)
    rm -rf $d && mkdir -p $d && unzip -qo $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do if [ -f $jar ]; then unzip -qo $jar -d $out; fi; done
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    [ -d $d/res ] || continue
    res="$res -S $d/res"
    # aapt (v1) knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
    [ -f $d/res/values/values.xml ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e '/name="android:lStar"/d' $d/res/values/values.xml
  done
done
mkdir -p gen assets test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/assets
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.caldaria.ytdl_apk
END

# Android's build steps that Maven lacks (run by pom.xml in generate-sources): puts each AAR's
# classes on the class path, packages the resources with aapt and tells Robolectric where they are.
set -e
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack() { for a in $1/*.aar; do d=$T/aar/$(basename $a .aar); unzip -qo $a -d $d; [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $2; done; }
unpack $T/aars $T/classes
[ ! -d $T/test-aars ] || unpack $T/test-aars $T/test-classes
# aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' $T/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $(for r in $T/aar/*/res; do echo "-S $r"; done) -J $T/generated-sources/r -F $T/resources.apk \
  --custom-package androidx.core --extra-packages androidx.activity:androidx.customview.poolingcontainer:androidx.compose.foundation:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.material3:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jallalix.moreon\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties

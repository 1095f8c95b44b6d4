#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar and target/aar-test into the class path, links
# the app's resources with theirs through aapt, generates the libraries' R classes and writes
# Robolectric's test config. The kept R.java files of src/main/java must match the linked ids.
set -e
cd "$(dirname "$0")/.."
T=target; X=$T/aar-x; R=$T/r
rm -rf $X $R; mkdir -p $X $T/classes $T/test-classes/com/android/tools $R
res=; pkgs=
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$X/$(basename $aar .aar); [ -e $d ] && continue
  unzip -qo $aar -d $d
  out=$T/classes; [[ $aar == $T/aar-test/* ]] && out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qqo $j -d $out -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' >/dev/null
  done
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -s $d/R.txt ] && [ $p != androidx.recyclerview ] && pkgs=$pkgs:$p
done
# aapt v1 predates some syntax of the libraries' values files, and API 29 has no android:lStar.
find $X -path '*/res/values*' -name '*.xml' | xargs sed -i \
  -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
  -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
  -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' -e '/android:lStar/d'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $R --extra-packages ${pkgs#:}
# core reads this index on SDK 31 and up; it points at core's own lStar attribute instead.
find $R -name R.java | xargs sed -i \
  's/\(int ColorStateListItem_lStar=\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/'
for p in com/example/twitchteamviewer androidx/recyclerview; do
  for id in $(grep -o '[A-Za-z0-9_]* = 0x[0-9a-f]*' src/main/java/$p/R.java | tr -d ' '); do
    grep -q "int $id;" $R/com/example/twitchteamviewer/R.java || { echo "linked id differs from $p/R.java: $id"; exit 1; }
  done
done
rm $R/com/example/twitchteamviewer/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.twitchteamviewer\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties

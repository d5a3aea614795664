#!/usr/bin/env bash
# Maven can neither resolve the AndroidX POMs nor read AARs: this fetches the pinned closure in
# app.lock and test.lock, puts their classes on the class paths, and builds the resources and the
# R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target/android res= pkgs=
[ -f $t/done ] && exit 0
rm -rf $t; mkdir -p $t/gen target/classes target/test-classes/com/android/tools
for lock in app test; do
  out=target/classes; [ $lock = test ] && out=target/test-classes
  awk -F: '{printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>", $1, $2, $3, $4}' build/$lock.lock |
    sed 's|^|<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>|;s|$|</dependencies></project>|' > $t/$lock.xml
  mvn -B -q -f $t/$lock.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/$lock
  for f in $t/$lock/*; do
    if [[ $f = *.aar ]]; then
      d=${f%.aar}; unzip -qo $f -d $d
      for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
      [ ! -d $d/res ] || res+=" -S $d/res"
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    else unzip -qo $f -d $out; fi
  done
  rm -rf $out/META-INF/versions $out/module-info.class
done
find $t -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g;/name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages ${pkgs#:} -J $t/gen -F $t/app.ap_
rm $t/gen/pl/evvaza/R.java
sed -i 's/\( *public static final int ColorStateListItem_\)lStar\(=.*\)/&\n\1android_lStar\2/' $(grep -rl ColorStateListItem_lStar $t/gen)
javac -nowarn -d target/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pl.evvaza\n' $PWD/src/main/AndroidManifest.xml $t/app.ap_ > target/test-classes/com/android/tools/test_config.properties
touch $t/done

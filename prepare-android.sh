#!/usr/bin/env bash
# Run by Maven with the compile class path (see README). AARs are fetched one by one: their poms don't resolve.
set -eu
t=target
mkdir -p $t/libs $t/classes $t/gen $t/assets
for a in androidx.appcompat:appcompat:1.7.0:aar androidx.appcompat:appcompat-resources:1.7.0:aar \
  androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.core:core:1.15.0:aar androidx.activity:activity:1.9.2:aar \
  androidx.fragment:fragment:1.8.4:aar androidx.loader:loader:1.0.0:aar androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar \
  androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.webkit:webkit:1.12.1:aar androidx.exifinterface:exifinterface:1.3.7:aar \
  androidx.lifecycle:lifecycle-runtime:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar androidx.lifecycle:lifecycle-common:2.6.2:jar \
  androidx.savedstate:savedstate:1.2.1:aar androidx.arch.core:core-runtime:2.2.0:aar androidx.arch.core:core-common:2.2.0:jar \
  androidx.annotation:annotation-jvm:1.8.1:jar androidx.collection:collection-jvm:1.4.2:jar \
  org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar org.apache.cordova:framework:10.1.1:aar androidx.test:monitor:1.8.0:aar; do
  IFS=: read -r g n v x <<< "$a"
  [ -f $t/libs/$n-$v.$x ] || mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=$t/libs
done
[ -d $t/cap ] || { npm pack -s @capacitor/android@7.6.10 --pack-destination $t && mkdir $t/cap &&
  tar xzf $t/capacitor-android-7.6.10.tgz -C $t/cap --strip-components 3; }
res=
for f in $t/libs/*.?ar; do
  if [[ $f == *.aar ]]; then
    d=${f%.aar}; unzip -qo $f -d $d; f=$d/classes.jar
    [ ! -d $d/res ] || res+=" -S $d/res"
  fi
  unzip -qo $f -d $t/classes
done
# Debian's aapt knows no <id> tag, nor API 31's android:lStar.
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' $t/libs/*/res/values/values.xml
cp -r src/main/assets/. $t/cap/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $t/cap/main/res $res -A $t/assets -J $t/gen -F $t/app.apk --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -nowarn -d $t/classes -cp "$1:$t/classes" $(find $t/gen $t/cap/main/java -name '*.java')

#!/usr/bin/env bash
# Run by Maven before compiling: Capacitor (npm) and the androidx AARs, their res linked into target/app.apk.
set -eu
t=target; m=$t/src/main; mkdir -p $t
[ -d $m ] || { npm pack -q @capacitor/android@8.6.0 --pack-destination $t; tar xzf $t/capacitor-*.tgz -C $t --strip-components 2 package/capacitor/src; }
mvn -q dependency:copy-dependencies -DincludeGroupIds=androidx.test -DoutputDirectory=$t/lib
mvn -q dependency:copy -Dartifact=org.apache.ivy:ivy:2.5.2 -DoutputDirectory=$t
java -jar $t/ivy-2.5.2.jar -ivy ivy.xml -retrieve "$t/lib/[artifact]-[revision].[ext]" >/dev/null
res=() pkgs=com.getcapacitor.android
for a in $t/lib/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  # aapt of Android 10 knows neither <id name=...> nor android:lStar (API 31).
  [ -d $d/res ] && { find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/' {} +; res+=(-S $d/res); }
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
find $t/lib -name '*.jar' -exec unzip -qo {} -d $t/classes \;
cp -r src/main/assets/. $m/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $m/res "${res[@]}" -A $m/assets -F $t/app.apk \
  -I /usr/share/android-framework-res/framework-res.apk -J $m/java --custom-package com.getcapacitor.android --extra-packages $pkgs

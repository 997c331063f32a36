#!/bin/bash
# Installs what the build needs, builds the resources, then runs Maven.
set -e
cd "$(dirname "$0")"
F=/usr/share/android-framework-res/framework-res.apk
[ -f $F ] && command -v aapt >/dev/null || { apt-get update -q; apt-get install -yq aapt android-framework-res; }
npm ci -s
mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
for a in target/aar/*.aar; do unzip -qo $a -d ${a%.aar}; done
find target/aar -name '*.jar' -exec unzip -qo {} -d target/classes \;
# aapt 1 knows no <id name=".."/> shorthand.
find target/aar -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
C=node_modules/@capacitor/android/capacitor/src/main
S="-S src/main/res -S target/ids -S $C/res" P=
for r in target/aar/*/res; do
  S="$S -S $r" P=$P:$(grep -o 'package="[^"]*' $r/../AndroidManifest.xml | cut -c10-)
done
mkdir -p target/ids/values target/lstar/res/values target/gen
# The app's resources keep the ids that R.java gives them.
awk 'BEGIN{print "<resources>"} /class /{t=$5} / int /{n=$4; if(t=="style")gsub("_",".",n); sub(";","",$6)
  print "<public type=\""t"\" name=\""n"\" id=\""$6"\"/>"} END{print "</resources>"}' \
  src/main/java/nl/zalrevo/monkeyswing/R.java > target/ids/values/public.xml
# androidx.core names android:lStar (API 31), which Debian's framework-res lacks.
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x0101063d"/></resources>' \
  > target/lstar/res/values/lstar.xml
aapt p -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar.apk
aapt p -f --auto-add-overlay -M src/main/AndroidManifest.xml $S -A $C/assets -I $F -I target/lstar.apk \
  -m -J target/gen --custom-package com.getcapacitor.android --extra-packages ${P:1} -F target/app.apk
mvn "$@"

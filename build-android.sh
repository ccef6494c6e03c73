#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin
# copied every AAR dependency to target/aar/.
#  1) unpack each AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#  2) aapt: one R.java per package (the app, the packages its files import R from, and every
#     library with resources) and the resource apk that Robolectric loads
#  3) gcc: the native-lib stand-in onto the library path (surefire sets -Djava.library.path)
set -euo pipefail
JAVA_HOME=${1:-$JAVA_HOME}
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T/classes $T/r $T/jni $T/test-classes/com/android/tools
RES=(-S src/main/res); PKGS=(com.pelraren.gmsdkplugin com.pelraren.controlfordemo com.lxj.matisse com.evmenex.droidsender com.tencent.qcloud.tim.uikit)
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)); fi
done
if [ -d src/main/assets ]; then RES+=(-A src/main/assets); fi
rm -rf $T/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
"$JAVA_HOME/bin/javac" -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/jni/libnative-lib.so stubs/c/native-lib.c -lm
echo "android_resource_apk=$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the classpath (those of androidx.test's
# monitor and espresso-idling-resource, which only Robolectric needs, on the test classpath) and
# has Debian's aapt build R and the resource APK that Robolectric loads.
set -e
t=target
mkdir -p $t/gen $t/classes $t/test-classes
res=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -q "$a" -d "$d"
  out=$t/classes
  [[ $a == */monitor-* || $a == */espresso-* ]] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages com.afollestad.materialdialogs:me.zhanghai.android.materialprogressbar:android.support.v7.appcompat:android.support.v7.recyclerview

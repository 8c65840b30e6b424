#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, as no AAR goes on a
# class path) and runs Debian's aapt on the app's manifest and res: R.java, and the resource package that
# Robolectric reads (target/resources.ap_, named in src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r $out/aar/x
for aar in $out/aar/*.aar; do
  dir=$out/aar/x/$(basename "$aar" .aar)
  [[ -d $dir ]] && continue
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [[ -f $dir/classes.jar ]]; then unzip -qo "$dir/classes.jar" -d $out/classes; fi
done
rm -rf $out/classes/META-INF
# Libraries whose code reads its own R: their res goes in, and R is made for their packages too.
libs="com.android.support.support-compat-28.0.0:android.support.compat androidx.startup.startup-runtime-1.0.0:androidx.startup
  com.facebook.android.facebook-android-sdk-3.23.1:com.facebook.android androidx.work.work-runtime-2.7.1:androidx.work"
res=() packages=()
for lib in $libs; do res+=(-S "$out/aar/x/${lib%%:*}/res"); packages+=("${lib#*:}"); done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/resources.ap_

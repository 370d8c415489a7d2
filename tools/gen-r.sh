#!/bin/sh
# $1 = target dir, $2 = project dir. Makes R.java (constant ids) for the app, its own library packages
# and every unpacked AAR/apklib that has res/, and the resource apk that Robolectric reads.
set -e
T="$1"; B="$2"; S=""; P="com.valretro.common:com.valretro.juicer:com.valretro.push:com.valretro.qr285a:com.webapp:io.github.rockerhieu.emojicon"
for m in $(find "$T/aar/main" "$T/apklib-x" -name AndroidManifest.xml); do
  d=$(dirname "$m"); [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $S -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P"
# Robolectric binary-resources mode: point it at the resource table built in the same aapt run as R.java
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obratra\n' "$T/resources.ap_" "$B/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

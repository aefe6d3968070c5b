#!/usr/bin/env bash
# Generates R.java for every package the code imports, and the resource table Robolectric loads,
# from src/main/res and the res of each unpacked AAR / apklib; puts the AARs' classes on the class path.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
# A build dir laid by an earlier version of this script is laid anew.
if [ ! -f "$target/aars/.layout-2" ]; then rm -rf "$target/aars" "$target/aar-classes" "$target/classes"; fi
mkdir -p "$gen" "$aars" "$target/classes" "$target/aar-classes" "$target/generated-test-resources/com/android/tools"

# Each AAR / apklib is unpacked into aars/<group.artifact-version>.
for file in "$target"/aar-files/*; do
  name="$(basename "$file")"; name="${name%.*}"
  [ -d "$aars/$name" ] || unzip -qo "$file" -d "$aars/$name"
done

# The AARs' classes.jar (and their libs/*.jar) go into target/aar-classes, once each, and on into target/classes.
for jar in $(find "$aars" \( -name classes.jar -o -path '*/libs/*.jar' \) 2>/dev/null | sort); do
  # the apklib's own libs/android-support-v4.jar is an old copy of what support 28 holds
  case "$jar" in *viewpagerindicator*) continue;; esac
  stamp="$target/aars/.unzipped-$(echo "$jar" | md5sum | cut -c1-12)"
  [ -f "$stamp" ] && continue
  unzip -qo "$jar" -d "$target/aar-classes" -x 'META-INF/*' || [ $? -eq 11 ]
  touch "$stamp"
done
touch "$target/aars/.layout-2"
cp -ru "$target/aar-classes/." "$target/classes/"

res_args=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
packages="com.drarivex.contentbase:com.drarivex.core:com.drarivex.game:com.drarivex.game.shared:com.drarivex.game.xfactor:com.drarivex.inappvoting:com.drarivex.shared"
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
  dir="$(dirname "$manifest")"
  [ -d "$dir/res" ] || continue
  # androidx (brought by play-services) repeats the support library's attributes: its classes only.
  case "$dir" in */androidx.*) continue;; esac
  res_args+=(-S "$dir/res")
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)"
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
# com.drarivex.Manifest is the project's own source: keep aapt's copy out of the build.
rm -f "$gen/com/drarivex/Manifest.java"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.drarivex
PROPS

#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): installs Debian's aapt when missing, puts
# the classes of the AARs on the class paths, links the app's and the AARs' resources with aapt
# (R classes for the libraries; the app keeps its own R.java) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
GEN=$T/generated-sources/aapt
rm -rf $T/aar/x "$GEN"
mkdir -p $T/aar/x "$GEN" $T/android $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name=.../> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
          -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$GEN" -F $T/android/resources.ap_
rm -f "$GEN/uk/zenmetia/app/R.java"
# androidx.core reads ColorStateListItem_android_lStar, whose attribute was left out above.
sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/' \
  "$GEN/androidx/core/R.java"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=uk.zenmetia.app
PROPS

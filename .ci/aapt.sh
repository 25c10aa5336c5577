#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after copy-dependencies put the AARs in target/aar/{main,test}.
# Unpacks them, puts their classes in target/classes or target/test-classes, makes R.java and
# target/app.ap_ with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in "$T"/aar/$kind/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] && continue
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
    # Debian's aapt (Android 10) rejects <id name=".."/> and the API 31 attr android:lStar.
    find "$d" -path '*/res/values*/*.xml' -exec sed -i -e 's#<id #<item type="id" #g; s#</id>#</item>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
  done
done
res=() pkgs=()
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" -F "$T/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to the lStar index.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/aapt" | xargs -r sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=.*$/&\n\1public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;/'
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.lansalor.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

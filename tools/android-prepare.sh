#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources).
# 1. Unzips every AAR that maven-dependency-plugin copied to target/aar/{main,test}/,
#    putting classes.jar + libs/*.jar contents into target/classes (main) or
#    target/test-classes (test-only AARs).
# 2. Links app + AAR resources with aapt (v1) into target/android/resources.ap_,
#    generates R.java for every AAR package that has resources (not the app's own).
# 3. Writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1; TARGET=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
OUT=$TARGET/android; GEN=$TARGET/generated-sources/aapt
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/x" "$OUT/r" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=(-S "$BASE/src/main/res"); pkgs=()
for scope in main test; do
  dest=$TARGET/classes; [ $scope = test ] && dest=$TARGET/test-classes
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test copy holds every AAR: the main ones are already handled
    [ $scope = test ] && [ -e "$TARGET/aar/main/$(basename "$aar")" ] && continue
    x=$OUT/x/$(basename "$aar" .aar)
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    [ -f "$x/AndroidManifest.xml" ] || continue
    if [ -d "$x/res" ] && [ -n "$(find "$x/res" -type f -print -quit)" ]; then
      # aapt v1 does not know the <id name=".."/> shorthand that aapt2-built AARs use
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      # android:lStar (API 31) is not in the API 29 framework-res that aapt links against
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      res_args+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
# Robolectric takes activities etc. from the manifest compiled into the .ap_, so link with the
# test manifest (main manifest + ui-test-manifest's ComponentActivity) when there is one.
MANIFEST=$BASE/src/main/AndroidManifest.xml
[ -f "$BASE/src/test/AndroidManifest.xml" ] && MANIFEST=$BASE/src/test/AndroidManifest.xml
# foregroundServiceType="specialUse" (API 34) is not in the API 29 framework-res: link a copy without it
sed 's/ android:foregroundServiceType="specialUse"//' "$MANIFEST" > "$OUT/AndroidManifest.xml"
MANIFEST=$OUT/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f --auto-add-overlay --no-crunch \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -m -J "$OUT/r" --extra-packages "$extra" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# keep only the libraries' R classes: the app's own R.java is hand-written in src/main/java
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
rm -f "$OUT/r/${app_pkg//.//}/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar (stripped above): alias it to the
# app-namespace lStar index so the field exists (android:lStar in a color XML is then ignored).
core_r=$OUT/r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i -E 's/^( *public static final int ColorStateListItem_lStar = ([0-9]+);)/\1\n        public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi
cp -r "$OUT/r"/. "$GEN"/

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs; R classes for: $extra"

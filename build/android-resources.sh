#!/usr/bin/env bash
# Android resources without the Android Gradle plugin: unpacks the classes of each AAR that Maven
# fetched, mends the AARs' res for Debian's aapt, links src/main/res with them into R.java and a
# resource APK, and tells Robolectric where those are.  Usage: android-resources.sh TARGET FRAMEWORK_APK
set -euo pipefail
target=$1 framework=$2
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
packages=()
res=()
for file in "$aars"/*.aar; do
  name=$(basename "$file" .aar)
  aar=$aars/$name
  if [ ! -e "$aar/.prepared" ]; then
    unzip -qo "$file" -d "$aar"
    # Test-only AARs (Robolectric's) go to the test class path, the others to the main one.
    case "$name" in monitor*|espresso*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
      # Kotlin finds a library's top-level functions (the -ktx extensions) through its module file.
      [ -f "$jar" ] && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; }
    done
    if [ -d "$aar/res" ]; then
      # aapt 1 fixes: <id> elements, formats on android: attrs, forward @id references.
      find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr) format="[^"]*" (name="android:[^"]*")|\1 \2|g' \
        -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' {} +
      find "$aar/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|="@id/|="@+id/|g' {} +
    fi
    touch "$aar/.prepared"
  fi
  case "$name" in monitor*|espresso*) continue ;; esac
  # Assets of the AARs (e.g. the device-names database) go into one folder for aapt's -A.
  [ -d "$aar/assets" ] && mkdir -p "$target/assets" && cp -r "$aar/assets/." "$target/assets/"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra" \
  $([ -d "$target/assets" ] && echo -A "$target/assets")
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.selvabex.afr
PROPS

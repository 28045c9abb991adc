#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes beside ours, links all
# resources with Debian's aapt into R.java and target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
cd "$(dirname "$0")"
T=target
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
rm -rf $T/aar-unpacked
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=()
packages=()
for kind in main test; do
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar-unpacked/$kind/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$OLDPWD/$aar")
    out=$T/classes
    [ $kind = test ] && out=$T/test-classes
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && "$JAR" xf "$OLDPWD/$dir/classes.jar"); fi
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      # aapt 1 wants <item type="id"> where some AARs write <id>
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
rm -rf $T/classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=al.logic.android.mcore
PROPS

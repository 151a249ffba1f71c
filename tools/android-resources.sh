#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, from the project's root; $1 is the API domain):
# unpacks the Android libraries that Maven copied to target/aars, compiles the app's resources with
# theirs into target/app.apk (the apk that Robolectric loads), generates the libraries' R classes and
# BuildConfig, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target GEN=target/generated-sources/android
rm -rf "$GEN" $T/aar-res && mkdir -p "$GEN/com/evtatro/onsiteapp" $T/aar-res $T/classes $T/test-classes/com/android/tools
sed "s|\${api.domain}|$1|" src/main/templates/com/evtatro/onsiteapp/BuildConfig.java > "$GEN/com/evtatro/onsiteapp/BuildConfig.java"
res=() packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (missing from Debian's framework-res)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/android:lStar/lStar/g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$GEN" -F $T/app.apk
rm "$GEN/com/evtatro/onsiteapp/R.java"  # the app's own R.java, with its fixed ids, is in src/main/java
echo "android_resource_apk=$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Explodes the AARs that Maven copied into target/aar/{main,test}, puts their classes on the
# class path (main: target/classes, test: target/test-classes), and links the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_ plus the androidx R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aapt $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $kind = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
      # aapt 1 reads neither <id name=…/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
      res+=(-S "$d/res")
    fi
  done
done
# aapt 1 knows API 29: it gets the manifest without the API 31 attribute.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -M $t/aapt/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# The first commit's R.java stays the app's only R.
rm $t/generated-sources/r/com/soldetia/broadcastradio/R.java

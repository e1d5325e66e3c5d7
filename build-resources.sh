#!/usr/bin/env bash
# Run by pom.xml (generate-sources), after the AARs are copied to target/aars: unpacks each AAR,
# puts its classes into target/classes, links the app's resources over theirs with Debian's aapt
# into target/resources.ap_ (read by Robolectric) and compiles the libraries' R classes. The
# app's own R is the committed src/main/java/com/belnefen/mirror/R.java.
set -euo pipefail
t=target
mkdir -p $t/classes $t/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 takes neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>##g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
rm $t/r/com/belnefen/mirror/R.java
find $t/r -name R.java -print0 | xargs -0 javac -nowarn -d $t/classes

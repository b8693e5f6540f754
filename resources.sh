#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links their resources with ours (see README).
set -euo pipefail
t=target
mkdir -p $t/classes $t/res $t/generated-sources/r
packages=() zips=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # Debian's aapt2 knows no <macro>: each @macro/X becomes its value.
  macros=$(grep -ho '<macro name="[^"]*">[^<]*</macro>' "$d"/res/values/*.xml || true)
  if [ -n "$macros" ]; then
    echo "$macros" | sed 's|<macro name="\([^"]*\)">\([^<]*\)</macro>|s#@macro/\1"#\2"#g;s#@macro/\1<#\2<#g|' > "$d/macros.sed"
    find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" -e '/<macro name=/d' {} +
  fi
  aapt2 compile --dir "$d/res" -o "$d.zip"
  zips+=(-R "$d.zip")
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
# Every resource keeps the id that R.java gives it.
awk '/static final class/ {type=$5} /public static int/ {name=$4; if (type=="style") gsub("_",".",name); sub(";","",$6); print "com.jy.notewatermark:" type "/" name " = " $6}' \
  src/main/java/com/jy/notewatermark/R.java > $t/res/stable-ids.txt
aapt2 link --auto-add-overlay --warn-manifest-validation -I $t/android-all-14-robolectric-10818077.jar --manifest src/main/AndroidManifest.xml \
  --stable-ids $t/res/stable-ids.txt --java $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${zips[@]}" $t/res/app.zip -o $t/app.ap_
rm -f $t/generated-sources/r/com/jy/notewatermark/R.java

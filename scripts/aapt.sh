#!/usr/bin/env bash
# Unpacks the AARs that target/aars.txt lists (written by maven-dependency-plugin): their classes go
# into target/classes (test scope: target/test-classes), their resources go with the app's through
# Debian's aapt into target/resources.ap_, which also makes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; gen=$t/generated-sources/aapt
rm -rf $t/aars "$gen"; mkdir -p $t/aars $t/classes $t/test-classes "$gen"
res=(); pkgs=()
while read -r line; do
  aar=$(grep -o '/.*\.aar' <<<"$line") || continue
  d=$t/aars/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $line == *:test:* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi; done
  [[ $line == *:test:* ]] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects the <id name=".."/> shorthand and the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done < $t/aars.txt
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" -F $t/resources.ap_
# R.java in src/main/java is the app's own; a generated one would clash with it.
if [ -e "$gen/pelvorix/shadowferret/community/R.java" ]; then echo "aapt wrote the app's R.java" >&2; exit 1; fi
mkdir -p $t/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

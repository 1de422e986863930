#!/bin/bash
# Runs in generate-sources after maven-dependency-plugin copied every AAR dependency into target/aar/.
# 1) puts each AAR's classes.jar on the class path by extracting it into target/classes
# 2) compiles src/main/res + every AAR's res with aapt v1 into target/resources.ap_ and R.java, then javac's the R classes
set -euo pipefail
T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/gen $T/shim/res/values
# Debian's framework-res is API 29; androidx.core >= 1.7 declares android:lStar (API 31, id 0x01010647): add it in a tiny "android" package
echo '<manifest package="android"/>' > $T/shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/shim/res/values/public.xml
aapt package -f -x -M $T/shim/AndroidManifest.xml -S $T/shim/res -F $T/shim.apk
S=(-S src/main/res); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then (cd $T/classes && jar xf $j); fi; done
  # aapt v1 knows no <id name=".."/> shorthand (aapt2 only)
  if [ -d $d/res ]; then sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' $d/res/values*/*.xml 2>/dev/null || true
    S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${P[*]}") -M src/main/AndroidManifest.xml \
  "${S[@]}" -I $FW -I $T/shim.apk -J $T/gen -F $T/resources.ap_ 2> >(grep -v '^ResourceType W' >&2)  # shim.apk makes aapt warn
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
rm -rf $T/aar   # copy-dependencies never deletes: drop the AARs so a version change cannot leave stale ones

#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go into
# target/classes (javac and surefire read that folder), and Debian's aapt links src/main/res with
# every AAR's res into target/resources.ap_, writing the R classes to target/generated-sources/r;
# src/main/assets goes into the same file, where the app's AssetManager reads it.
set -e
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r
res=() pkgs=(com.solmetor.lib.proxy.common com.solmetor.app.proxy.standalone com.torlerel.lib.fleet)
for aar in $T/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages "$extra"
# a Manifest class that the sources hold already is not generated twice
for f in $(cd $T/generated-sources/r && find . -name Manifest.java); do
    [ -f "src/main/java/$f" ] && rm "$T/generated-sources/r/$f"
done
# the R classes are compiled here, apart from the sources: the compiler's excludes name files of
# src/main/java (androidx/cardview/R.java among them) and would drop a generated R of the same path
find $T/generated-sources/r -name '*.java' > $T/r-sources.txt
javac -nowarn --release 17 -d $T/classes @$T/r-sources.txt
exit 0

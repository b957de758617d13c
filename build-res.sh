#!/bin/sh
# Unpacks the support AARs (their classes onto the class path), makes R with aapt and compiles it.
set -e
top=$(pwd)
rm -rf target/classes target/x target/gen
mkdir -p target/classes target/x target/gen
RES=""
PKGS=""
for a in target/dependency/*.aar; do
    d=target/x/$(basename "$a" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$top/$a")
    [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "$top/$d/classes.jar")
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="$PKGS${PKGS:+:}$p"
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/gen -F target/app.ap_
javac -nowarn -d target/classes $(find target/gen -name R.java)

#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes) and links all resources with Debian's aapt.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir" && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  [ -s "$dir/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    # aapt 1 takes ids only as <item type="id" .../>
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
    res+=(-S "$dir/res")
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -J r -F app.ap_ -S ../src/main/res -S $cap/res "${res[@]}" \
  -A ../src/main/assets -A $cap/assets --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"

#!/bin/bash
# Compiles the app's and the AAR libraries' resources with aapt2 and writes R.java (run by Maven).
set -e
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/flat $T/aarx $T/generated-sources/r
mkdir -p $T/flat $T/aarx $T/classes $T/generated-sources/r
LIBS=()
PKGS=()
for aar in $T/aar/*.aar; do
	n=$(basename "$aar" .aar)
	d=$T/aarx/$n
	unzip -q -o "$aar" -d "$d"
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
		LIBS+=(-R $T/flat/$n.zip)
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml "${LIBS[@]}" -R $T/flat/app.zip --auto-add-overlay \
	--java $T/generated-sources/r --extra-packages "$EXTRA" -A src/main/assets -o $T/resources.ap_

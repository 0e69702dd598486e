#!/usr/bin/env bash
# Unpacks each AAR into target/aar/, puts its classes into target/classes, and runs aapt over the
# app's and the AARs' resources: R for the app and each AAR's package, and target/app.ap_ for
# Robolectric. Arguments: framework-res.apk, then the AAR files.
set -euo pipefail
framework=$1; shift
cd "$(dirname "$0")/../.."
rm -rf target/aar && mkdir -p target/aar target/classes target/generated-sources/r
res=() packages=()
i=0
for aar in "$@"; do
	i=$((i + 1))
	dir=target/aar/$i-$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I "$framework" -J target/generated-sources/r -F target/app.ap_ \
	--extra-packages "$extra"

#!/bin/sh
# Unpacks the support-library AARs onto the class path and lets aapt make R and resources.ap_.
# Arguments: the build directory and the framework-res.apk to link against.
set -e
target="$1"
framework="$2"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=""
packages=""
for a in "$target"/aar/*.aar; do
	name=$(basename "$a" .aar)
	rm -rf "$target/aar/$name"
	mkdir -p "$target/aar/$name"
	unzip -q -o "$a" -d "$target/aar/$name"
	if [ -f "$target/aar/$name/classes.jar" ]; then
		unzip -q -o "$target/aar/$name/classes.jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
	fi
	if [ -d "$target/aar/$name/res" ] && [ -n "$(ls -A "$target/aar/$name/res")" ]; then
		res="$res -S $target/aar/$name/res"
		package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -n 1)
		packages="$packages${packages:+:}$package"
	fi
done
# AARs that only the tests use (Robolectric's androidx.test:monitor) go onto the test class path.
mkdir -p "$target/test-classes"
for a in "$target"/aar-test/*.aar; do
	name=$(basename "$a" .aar)
	[ -f "$target/aar/$name.aar" ] && continue
	unzip -p "$a" classes.jar > "$target/aar-test/$name.jar"
	unzip -q -o "$target/aar-test/$name.jar" -d "$target/test-classes" -x 'META-INF/*' >/dev/null 2>&1 || true
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	${packages:+--extra-packages $packages} $assets -I "$framework" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
# The project keeps its own Manifest.java (org.belbero.android.Manifest); aapt's copies would stand twice.
find "$target/generated-sources/r" -name Manifest.java -delete

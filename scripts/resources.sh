#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the AARs that Maven copied into target/deps
# (and target/test-deps) on the class paths, runs Debian's aapt over the app's and the AARs'
# resources to make R and target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() pkgs=()
for aar in $T/deps/*.aar; do
	d=$T/aar/$(basename "$aar" .aar)
	rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes; fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
		res_args+=(-S "$d/res")
		pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
	fi
done
for aar in $T/test-deps/*.aar; do
	[ -f "$T/deps/$(basename "$aar")" ] && continue
	d=$T/aar/test-$(basename "$aar" .aar)
	rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/test-classes; fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" --extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.alvetix.android
PROPS
# The hosts the app's URLs name, all pointed at this machine (jdk.net.hosts.file in the tests'
# argLine), where the replacement web service in stubs/server answers them.
{
	echo "127.0.0.1 localhost"
	grep -rhoE '://[A-Za-z0-9.-]+\.[A-Za-z]+' src/main/java | cut -c4- | sort -u | sed 's/^/127.0.0.1 /'
} > $T/hosts

#!/bin/bash
# Before compile: unpacks the AARs' classes onto the class paths, makes R with Debian's aapt
# and the AIDL interfaces with Debian's aidl.
# Arguments: aar folder, generated-sources folder, classes, test-classes, resources apk to write.
set -e
aars=$1 gen=$2 classes=$3 testclasses=$4 apk=$5

unpack() {
    for f in "$aars"/$1/*.aar; do
        d=${f%.aar}
        rm -rf "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            # unzip exits 11 when the jar holds nothing but META-INF
            [ ! -f "$j" ] || unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
        done
    done
}
mkdir -p "$gen/r" "$gen/aidl" "$classes" "$testclasses"
unpack main "$classes"
unpack test "$testclasses"

# Support libraries first; an androidx twin's res only when it holds a name they lack.
res=() late=() pkgs=''
: > "$aars/names"
for d in "$aars"/main/*/; do
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -d "$d/res" ] || continue
    case $d in
        */androidx.*) late+=("$d") ;;
        *) res+=(-S "$d/res"); cut -d' ' -f2,3 "$d/R.txt" >> "$aars/names" ;;
    esac
done
for d in "${late[@]}"; do
    if cut -d' ' -f2,3 "$d/R.txt" | grep -qvxFf "$aars/names"; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen/r" \
    --extra-packages "${pkgs#:}" -F "$apk"

find src/main/aidl -name '*.aidl' | while read -r f; do
    aidl --lang=java -I src/main/aidl -o "$gen/aidl" "$f"
done

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res for aapt), then makes R and the
# resources apk with Debian's aapt. Called by the build (pom.xml, generate-sources): aars.sh BASEDIR TARGET FRAMEWORK
set -euo pipefail
base=$1; target=$2; framework=$3
unpack() { # aar folder, classes folder
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$1" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
    dir=$target/aar/$name
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir" "$2"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
      done
      if [ -d "$dir/res" ]; then # what Debian's aapt (v1) cannot read
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e 's#<attr format="[^"]*" (name="android:)#<attr $1#g; s#(<attr name="android:[^"]*") format="[^"]*"#$1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir/.done"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res=(-S "$base/src/main/res"); packages=()
for aar in "$target/aars/main"/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
apk=$target/resources.ap_
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
if [ ! -e "$apk" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" ${assets[1]:+"${assets[1]}"} "$target/aars/main" -newer "$apk" -print -quit)" ]; then
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
fi

#!/usr/bin/env bash
# Fetches the AndroidX artifacts that android-artifacts.txt lists from Maven Central into target/aar,
# unpacks their classes (main ones into target/classes, test ones into target/test-classes), links this
# library's res with theirs by Debian's aapt into target/resources.ap_ (which Robolectric loads) and
# compiles every R class into target/classes.
set -euo pipefail
mkdir -p target && cd target
mkdir -p aar classes test-classes
res=() packages=()
while IFS=: read -r group artifact version type scope; do
  [[ -z $group || $group = '#'* ]] && continue
  file=aar/$artifact-$version.$type
  [ -f "$file" ] || { curl -fsSL -o "$file.part" "https://repo.maven.apache.org/maven2/${group//.//}/$artifact/$version/${file#aar/}" && mv "$file.part" "$file"; }
  out=classes; [ "$scope" = test ] && out=test-classes
  if [ "$type" = jar ]; then
    unzip -qo "$file" -d $out
  else
    dir=${file%.aar}; rm -rf "$dir"; unzip -qo "$file" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $out
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done < ../android-artifacts.txt
# aapt 1 knows neither <id name="x"/> nor android:lStar, which framework-res.apk lacks.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' -e '/android:lStar/d' {} +
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/test/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')

#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so this takes the classes
# and res/ out of each AAR that copy-dependencies left in target/aar-files, then Debian's aapt
# makes R for the app and for each library, and packs the resources that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/r-txt
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/r-txt
res=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    # the test folder repeats the runtime AARs: only the test-only ones go to test-classes
    [ $scope = test ] && [ -e "$T/aar-files/main/$n.aar" ] && continue
    d=$T/aar/$n
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # what aapt 1 cannot read: <id name/>, a format on android: attrs, forward @id/ references
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]+)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="\1"/g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
      res+=(-S "$d/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r --output-text-symbols $T/r-txt -F $T/resources.ap_
# Each library that ships an R.txt gets an R of its own package with its symbols' merged values.
for d in $T/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != com.lantatro.android ] && echo "$pkg $d/R.txt"
done | sort | awk '{ files[$1] = files[$1] " " $2 } END { for (p in files) print p files[p] }' |
while read -r pkg files; do
  dir=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$dir"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    { k = $2 " " $3; if ((k in val) && !(k in seen)) { seen[k] = 1
        body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" } }
    END { print "package " pkg ";\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }' $T/r-txt/R.txt $files > "$dir/R.java"
done

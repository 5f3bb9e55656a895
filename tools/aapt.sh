#!/usr/bin/env bash
# Compiles the app's and the unpacked AARs' resources with Debian's aapt (v1) into the library R
# classes (under $2) and $1/resources.ap_. The hand-kept R classes stay: their ids are pinned
# through a public.xml made from them, and aapt's copies of them are removed.
set -euo pipefail
T=$1 GEN=$2 RES=$1/res
rm -rf "$RES" "$GEN"; mkdir -p "$RES" "$GEN"
cp -r src/main/res "$RES/app"
awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ && t != "attr" && t != "styleable" {
    n = $4; v = $6; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n)
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v }' \
  src/main/java/com/example/scanpack/R.java src/main/java/androidx/recyclerview/R.java \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$RES/app/values/public.xml"
args=() pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); cp -r "$d/res" "$RES/$n"
  find "$RES/$n" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' {} +
  find "$RES/$n" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  args+=(-S "$RES/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$RES/app" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  --output-text-symbols "$T" -F "$T/resources.ap_"
rm -f "$GEN/com/example/scanpack/R.java" "$GEN/androidx/recyclerview/R.java"

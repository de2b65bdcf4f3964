#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class paths, links the app's
# resources with the libraries' ones through Debian's aapt (R for the app and each library package,
# and target/resources.ap_ for Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r


# AARs: classes.jar (and libs/*.jar) into the class path folder, res/ kept for aapt.
unpack() { # $1 = aar, $2 = classes folder
  local name; name=$(basename "$1" .aar); local dir=$T/aar-res/$name
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir/x"
  for j in "$dir"/x/classes.jar "$dir"/x/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  if [ -d "$dir/x/res" ]; then mv "$dir/x/res" "$dir/res"; fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/x/AndroidManifest.xml" | head -1 > "$dir/package"
  rm -rf "$dir/x"; touch "$dir/.done"
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do
  if [ ! -f "$T/aars/main/$(basename "$a")" ]; then unpack "$a" $T/test-classes; fi
done

# Library res/ rewritten into what aapt v1 (API 29 framework) reads.
python3 - "$T/aar-res" <<'PY'
import os, re, shutil, sys
root = sys.argv[1]
for lib in os.listdir(root):
    res = os.path.join(root, lib, "res")
    if not os.path.isdir(res) or os.path.exists(os.path.join(root, lib, ".fixed")):
        continue
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d)); continue
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if not f.endswith(".xml"):
                continue
            s = open(p, encoding="utf-8").read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'<attr ([^>]*name="android:[^"]+"[^>]*?)\s*format="[^"]*"', r"<attr \1", t)
            t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", t)
            t = t.replace('"@id/', '"@+id/')
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)
    open(os.path.join(root, lib, ".fixed"), "w").close()
PY

# Link: the app's res first, then each library's.
if [ -f src/main/AndroidManifest.xml ]; then
  args=(-S src/main/res)
  for d in $T/aar-res/*/; do if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi; done
  assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
  R=$T/generated-sources/r/com/ralrivo/karabayani/R.java
  sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' $R
  types=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' $R)
  for pkg in $(cat $T/aar-res/*/package | sort -u); do
    if [ "$pkg" = com.ralrivo.karabayani ]; then continue; fi
    dir=$T/generated-sources/r/${pkg//.//}; mkdir -p "$dir"
    { echo "package $pkg;"; echo "public final class R {"
      for t in $types; do echo "  public static class $t extends com.ralrivo.karabayani.R.$t {}"; done
      echo "}"; } > "$dir/R.java"
  done
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralrivo.karabayani
EOF
fi

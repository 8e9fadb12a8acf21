#!/usr/bin/env bash
# Puts the AAR libraries on the class path and builds the app's resources with Debian's aapt:
# app.res.R and the resource apk from src/main/res plus each AAR's res, a small R class for each
# library package (valued from app.res.R), and the file that points Robolectric at them.
set -euo pipefail
target=target
aars=$target/aars
work=$target/aar
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen" "$target/staged-java"
mkdir -p "$work" "$gen" "$target/classes"

res_args=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  # Kotlin finds an AAR's top-level functions (core-ktx extensions) through its module file.
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    # aapt1 reads <item type="id"> but not the <id> tag of newer AARs.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # aapt1 refuses a format on a framework attribute that a library's styleable repeats (constraintlayout 2).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I "$framework" -J "$gen" -F "$target/app.ap_"

# The libraries' classes read their own R: one per library package, valued from app.res.R
# (entries an AAR's R.txt keeps from other versions of its dependencies are left out).
awk '/public static final class/ { type = $5 } /public static final int/ { sub(/=.*/, "", $5); print type, $5 }' \
  "$gen/app/res/R.java" > "$work/app-names.txt"
for dir in "$work"/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != app.res ] || continue
  out=$gen/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FILENAME == ARGV[1] { known[$1 " " $2] = 1; next }
    !(($2 " " $3) in known) { next }
    { types[$2] = types[$2] sprintf("    public static final %s %s = app.res.R.%s.%s;\n", $1, $3, $2, $3) }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in types) printf "  public static final class %s {\n%s  }\n", t, types[t]
      print "}"
    }' "$work/app-names.txt" "$dir/R.txt" > "$out"
done

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=app.res
EOF

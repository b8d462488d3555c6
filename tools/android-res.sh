#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Inputs : target/aar-files/main/*.aar, target/aar-files/test/*.aar  (maven-dependency-plugin copy-dependencies)
# Outputs: target/aar/{main,test}/<groupId>.<artifactId>/   unpacked AARs
#          target/classes/                 classes.jar (+ libs/*.jar) of main AARs
#          target/test-classes/            classes.jar (+ libs/*.jar) of test-only AARs
#          target/generated-sources/r/     R.java for the app and every AAR package (aapt --extra-packages)
#          target/resources.ap_            binary resource APK for Robolectric
set -euo pipefail
base=$1
build=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: need Debian packages aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

unzip_to() { # archive dest [unzip excludes...]
  local archive=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if [ -z "${AAR_USE_JAR:-}" ] && command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$archive" -d "$dest" "$@"
  else
    (cd "$dest" && jar xf "$archive")
  fi
}

res_args=()
packages=()
extract() { # kind(main/test) classes-dest link-res(yes/no)
  local kind=$1 classes=$2 link=$3 aar name d pkg j
  for aar in "$build/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)          # groupId.artifactId (prependGroupId: androidx.core:core vs androidx.test:core)
    d="$build/aar/$kind/$name"
    rm -rf "$d"
    unzip_to "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip_to "$j" "$classes"; fi
    done
    if [ "$link" = yes ]; then
      # every AAR package gets an R class (its code may use ids of its dependencies' res)
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2 || true)
      if [ -n "$pkg" ]; then packages+=("$pkg"); fi
      if [ -d "$d/res" ]; then
        # aapt v1 can't read the short form <id name="x"/> (lifecycle 2.3+, savedstate 1.1+): rewrite it
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
          sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
      fi
    fi
  done
  return 0
}

extract main "$build/classes" yes
extract test "$build/test-classes" no

rdir="$build/generated-sources/r"
rm -rf "$rdir"
mkdir -p "$rdir"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$rdir" \
  -F "$build/resources.ap_" \
  "${extra[@]}"

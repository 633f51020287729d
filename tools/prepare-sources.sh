#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): copies src/main/java into target/src-main, less the files that
# tools/not-compiling.txt lists (paths below src/main/java/com/example/simplemessenger). The compiler reads the copy.
set -euo pipefail
BASEDIR=$1
OUT=$2/src-main
rm -rf "$OUT"
mkdir -p "$OUT"
cp -r "$BASEDIR/src/main/java/." "$OUT/"
while read -r f; do
  case $f in ''|'#'*) continue ;; esac
  rm -f "$OUT/com/example/simplemessenger/$f"
done < "$BASEDIR/tools/not-compiling.txt"

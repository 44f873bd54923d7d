#!/usr/bin/env bash
# Build step (generate-sources): lays the sources that the build compiles into one folder.
#   tools/select-sources.sh BASEDIR OUT [all]
# Copies src/main/java and stubs/ into OUT, leaving out every path that build-exclude.txt
# names (one path or shell glob a line, relative to src/main/java; '#' starts a comment;
# '!' before a path takes it back, and the last matching line wins).
# With "all" the exclude list is ignored; with "meant" only its "stays out" sections count
# (both for the whole-tree compile, tools/whole-tree.sh).
set -euo pipefail
BASEDIR=$(cd "${1:?basedir}" && pwd)
OUT=$(realpath -m "${2:?out dir}")
MODE="${3:-build}"
rm -rf "$OUT"; mkdir -p "$OUT"
( cd "$BASEDIR/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort ) > "$OUT.list"
if [ "$MODE" != all ]; then
  LISTED="$BASEDIR/build-exclude.txt"
  if [ "$MODE" = meant ]; then
    LISTED=$(mktemp); awk '/^# ---/ { out = /stays out/ } out' "$BASEDIR/build-exclude.txt" > "$LISTED"
  fi
  mapfile -t PATTERNS < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$LISTED" | grep -v '^$' || true)
  keep=()
  while IFS= read -r f; do
    skip=0
    for p in "${PATTERNS[@]}"; do
      # shellcheck disable=SC2053
      if [[ "$p" == '!'* ]]; then [[ "$f" == ${p:1} ]] && skip=0
      elif [[ "$f" == $p ]]; then skip=1; fi
    done
    [ $skip = 0 ] && keep+=("$f")
  done < "$OUT.list"
  printf '%s\n' "${keep[@]+"${keep[@]}"}" | sed '/^$/d' > "$OUT.list"
fi
( cd "$BASEDIR/src/main/java" && tar cf - -T "$OUT.list" ) | ( cd "$OUT" && tar xf - )
if [ -d "$BASEDIR/stubs" ]; then cp -r "$BASEDIR/stubs/." "$OUT/"; fi
echo "select-sources: $(wc -l < "$OUT.list") of $(find "$BASEDIR/src/main/java" -type f \( -name '*.java' -o -name '*.kt' \) | wc -l) source files ($MODE)"

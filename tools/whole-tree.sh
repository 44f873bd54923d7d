#!/usr/bin/env bash
# Whole-tree compile: compiles every source file of src/main/java and stubs/, whatever
# build-exclude.txt says, and prints the remaining errors per file and per missing symbol.
# It never fails (exit 0); the full compiler output is kept in target/whole-tree/.
#   bash tools/whole-tree.sh [--files]     (--files: also list every file with errors)
set -uo pipefail
BASEDIR=$(cd "$(dirname "$0")/.." && pwd)
cd "$BASEDIR"
W=target/whole-tree; rm -rf "$W"; mkdir -p "$W/kotlin" "$W/java"
# class path (AAR classes, generated R) from the build's own generate steps
mvn -B -q process-resources > "$W/mvn.log" 2>&1 || { echo "whole-tree: mvn process-resources failed, see $W/mvn.log"; tail -20 "$W/mvn.log"; exit 0; }
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$BASEDIR/$W/cp.txt" >> "$W/mvn.log" 2>&1
mvn -B -q -f tools/kotlinc/pom.xml dependency:build-classpath -Dmdep.outputFile="$BASEDIR/$W/kotlinc-cp.txt" >> "$W/mvn.log" 2>&1
CP="target/classes:$(cat "$W/cp.txt")"
ROOTS=(src/main/java target/generated-sources/r); [ -d stubs ] && ROOTS+=(stubs)
find "${ROOTS[@]}" -name '*.kt' | sort > "$W/kt.list"
find "${ROOTS[@]}" -name '*.java' | sort > "$W/java.list"
KCP=$(cat "$W/kotlinc-cp.txt")
PLUGINS=$(tr ':' '\n' < "$W/kotlinc-cp.txt" | grep -E 'serialization-compiler-plugin|parcelize-compiler' | sed 's/^/-Xplugin=/' | tr '\n' ' ')
# Kotlin first, with the Java sources as reference; then javac with Kotlin's classes (if any)
# and the last build's classes (target/classes) on the class path.
# shellcheck disable=SC2086
java -Xmx2g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 \
  -Xskip-prerelease-check -Xnullability-annotations=@android.annotation:warn $PLUGINS -cp "$CP" -d "$W/kotlin" "${ROOTS[@]}" > "$W/kotlin.log" 2>&1
# The stays-out SDK fragments' Kotlin fails on its own; then Kotlin once more without them, so that
# javac sees the Kotlin classes of the files meant to be built.
if ! grep -q '^error: \|: error: ' "$W/kotlin.log"; then :; else
  bash tools/select-sources.sh . "$W/meant" meant > /dev/null
  # shellcheck disable=SC2086
  java -Xmx2g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 \
    -Xskip-prerelease-check -Xnullability-annotations=@android.annotation:warn $PLUGINS -cp "$CP" -d "$W/kotlin" \
    "$W/meant" target/generated-sources/r \
    > "$W/kotlin-meant.log" 2>&1 || echo "whole-tree: Kotlin of the files meant to be built fails too (target/whole-tree/kotlin-meant.log)"
fi
javac -J-Xmx2g -nowarn -Xmaxerrs 1000000 -XDshould-stop.ifError=FLOW -encoding UTF-8 --release 17 -cp "$W/kotlin:$CP" -d "$W/java" \
  @"$W/java.list" > "$W/javac.log" 2>&1
python3 - "$W" "${1:-}" <<'PY'
import re, sys, collections
w, flag = sys.argv[1], sys.argv[2]
per_file = collections.Counter(); per_sym = collections.Counter(); kinds = collections.Counter()
def add(path, msg, sym=None):
    path = path.replace('\\', '/')
    per_file[path] += 1
    kinds[msg] += 1
    if sym: per_sym[sym] += 1
# kotlin: "path:line:col: error: message"
for line in open(f"{w}/kotlin.log", errors="replace"):
    m = re.match(r"^(\S+\.kt):\d+:\d+: error: (.*)", line)
    if m:
        msg = m.group(2)
        s = re.match(r"[Uu]nresolved reference:? '?([\w.]+)'?", msg)
        add(m.group(1), "kotlin: " + re.sub(r"'[^']*'", "'…'", msg)[:70], ("kt " + s.group(1)) if s else None)
# javac: "path:line: error: message" followed by "  symbol:   kind name" and "  location: ..."
lines = open(f"{w}/javac.log", errors="replace").read().splitlines()
for i, line in enumerate(lines):
    m = re.match(r"^(\S+\.java):\d+: error: (.*)", line)
    if not m: continue
    msg, sym = m.group(2), None
    pm = re.match(r"package ([\w.]+) does not exist", msg)
    if pm: sym = "package " + pm.group(1)
    for j in range(i + 1, min(i + 6, len(lines))):
        sm = re.match(r"^\s+symbol:\s+(\w+) (.*)", lines[j])
        if sm:
            loc = ""
            for k in range(j + 1, min(j + 3, len(lines))):
                lm = re.match(r"^\s+location: (?:\w+ )?(?:variable \w+ of type )?([\w.$<>]+)", lines[k])
                if lm: loc = lm.group(1).split("<")[0] + "."; break
            sym = sm.group(1) + " " + (loc if sm.group(1) in ("method", "variable") else "") + sm.group(2).split("(")[0]
            break
    add(m.group(1), "javac: " + re.sub(r"\b[\w.$]+\.[\w$]+\b", "X", msg)[:70], sym)
total = sum(per_file.values())
print(f"whole-tree compile: {total} errors in {len(per_file)} files "
      f"({sum(v for k, v in per_file.items() if k.endswith('.kt'))} Kotlin, "
      f"{sum(v for k, v in per_file.items() if k.endswith('.java'))} Java)")
print("\n## errors per top folder")
top = collections.Counter()
for f, n in per_file.items():
    parts = re.sub(r"^(src/main/java|stubs|target/generated-sources/r)/", "", f).split("/")
    top["/".join(parts[:3] if parts[:2] == ["com", "zenvetec"] else parts[:2] if parts[0] == "com" else parts[:1])] += n
for k, n in top.most_common(): print(f"{n:7d}  {k}")
print("\n## most errors per file (top 40)")
for f, n in per_file.most_common(None if flag == "--files" else 40): print(f"{n:7d}  {f}")
print("\n## most common missing symbols (top 80)")
for s, n in per_sym.most_common(80): print(f"{n:7d}  {s}")
print("\n## kinds of error")
for s, n in kinds.most_common(25): print(f"{n:7d}  {s}")
print(f"\nfull output: {w}/kotlin.log, {w}/javac.log")
PY
exit 0

#!/usr/bin/env python3
"""Census: compiles every file under src/main/java (Kotlin with the Java sources beside it, then
javac over the Java files against what the build compiled), prints the errors per file, sorted,
and the total. Never fails. Run from the project root:
    python3 build/census.py [-v] [--dir BUILD_DIR]
-v lists each error under its file; --dir builds in another directory than target (one per
person when several work at once)."""
import collections, os, re, subprocess, sys

ROOT = os.path.abspath(".")
T = sys.argv[sys.argv.index("--dir") + 1] if "--dir" in sys.argv else "target"
MVN = ["mvn", "-B", "-Dbuild.dir=" + os.path.abspath(T)]
errors = collections.Counter()
messages = collections.defaultdict(list)


def note(path, line, msg):
    path = os.path.relpath(os.path.abspath(path), ROOT)
    errors[path] += 1
    messages[path].append("%s: %s" % (line, msg.strip()))


def kotlin():
    stamp = os.path.join(T, "classes", ".listed")
    if not os.path.isfile(stamp) or os.path.getmtime(stamp) < os.path.getmtime("build/sources.txt"):
        # the listed files, compiled, for javac below to see the Kotlin classes
        if subprocess.run(MVN + ["-q", "compile"], capture_output=True).returncode == 0:
            open(stamp, "w").close()
    out = subprocess.run(MVN + ["-Pcensus", "compile"], capture_output=True, text=True).stdout
    for m in re.finditer(r"^\[ERROR\] (?:file://)?(/\S+?\.kt):\[(\d+),\d+\] (.*)$", out, re.M):
        note(m.group(1), m.group(2), m.group(3))
    return out


def java():
    files = []
    for dp, _, fns in os.walk("src/main/java"):
        files += [os.path.join(dp, f) for f in fns if f.endswith(".java")]
    cp = [os.path.join(T, "classes"), open(os.path.join(T, "classpath.txt")).read().strip()]
    gen = os.path.join(T, "generated-sources", "r")
    for dp, _, fns in os.walk(gen):
        files += [os.path.join(dp, f) for f in fns if f.endswith(".java")]
    for dp, _, fns in os.walk("stubs"):
        files += [os.path.join(dp, f) for f in fns if f.endswith(".java")]
    listing = os.path.join(T, "census-java.txt")
    with open(listing, "w") as f:
        f.write("\n".join(files))
    out = subprocess.run(["javac", "-d", os.path.join(T, "census-java"), "-proc:none", "-encoding", "UTF-8", "-nowarn",
                          "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW", "-cp", os.pathsep.join(cp),
                          "@" + listing], capture_output=True, text=True).stderr
    for m in re.finditer(r"^(\S+\.java):(\d+): error: (.*)$", out, re.M):
        if not m.group(1).startswith(gen):
            note(m.group(1), m.group(2), m.group(3))


def main():
    out = kotlin()
    if not os.path.isfile(os.path.join(T, "classpath.txt")):
        print(out[-3000:])
        return 0
    java()
    total = 0
    for path, n in sorted(errors.items(), key=lambda e: (-e[1], e[0])):
        print("%6d  %s" % (n, path))
        if "-v" in sys.argv:
            for msg in messages[path]:
                print("        " + msg)
        total += n
    kt = sum(n for p, n in errors.items() if p.endswith(".kt"))
    print("total: %d errors in %d files (Kotlin %d, Java %d)" % (total, len(errors), kt, total - kt))
    return 0


if __name__ == "__main__":
    sys.exit(main())

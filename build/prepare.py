#!/usr/bin/env python3
"""Build step before compiling (run by Maven in generate-sources, from the project root, with the
build directory as its argument):
copies the files named in build/sources.txt into target/build-src, unpacks each AAR that Maven
resolved (target/aars.txt) and puts the classes of its classes.jar into target/classes (test-only AARs into target/test-classes), where the
compilers and the tests find them,
makes R.java and the resource APK with aapt, writes Robolectric's test_config.properties, and
points the Android Extensions compiler plugin (built for the embeddable compiler) at the plain
compiler that kotlin-maven-plugin runs."""
import os, re, shutil, struct, subprocess, sys, zipfile

T = os.path.relpath(sys.argv[1]) if len(sys.argv) > 1 else "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def for_aapt(res):
    """Writes the values that newer AARs give in AAPT2's forms in the forms that aapt reads."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        if not d.startswith(("values", "layout")):
            continue
        for fn in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, fn)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
            if d.startswith("layout"):  # ids that a layout names before it declares them
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def unpack_aars(listing):
    names = []
    for aar in open(listing).read().strip().split(os.pathsep):
        if not aar:
            continue
        name = os.path.basename(aar)[:-len(".aar")]
        root = os.path.join(T, "aars", name)
        if not os.path.isdir(root):
            with zipfile.ZipFile(aar) as z:
                z.extractall(root + ".tmp")
            for_aapt(os.path.join(root + ".tmp", "res"))
            os.replace(root + ".tmp", root)
        names.append(name)
    return names


def copy_sources():
    dst = os.path.join(T, "build-src")
    shutil.rmtree(dst, ignore_errors=True)
    for line in open("build/sources.txt"):
        rel = line.strip()
        if not rel or rel.startswith("#"):
            continue
        os.makedirs(os.path.dirname(os.path.join(dst, rel)), exist_ok=True)
        shutil.copy2(os.path.join("src/main/java", rel), os.path.join(dst, rel))

# AARs built on the old support library, and where their support classes stand in AndroidX
# (what Android's Jetifier does when a build takes such a library).
SUPPORT_AARS = ("ahbottomnavigation-", "OneSignal-", "picasso-")
ANDROIDX = [
    ("android/support/annotation/", "androidx/annotation/"),
    ("android/support/media/ExifInterface", "androidx/exifinterface/media/ExifInterface"),
    ("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"),
    ("android/support/design/widget/FloatingActionButton", "com/google/android/material/floatingactionbutton/FloatingActionButton"),
    ("android/support/design/widget/Snackbar", "com/google/android/material/snackbar/Snackbar"),
    ("android/support/design/widget/TabLayout", "com/google/android/material/tabs/TabLayout"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"),
    ("android/support/v4/view/animation/", "androidx/interpolator/view/animation/"),
    ("android/support/v4/app/NotificationCompat", "androidx/core/app/NotificationCompat"),
    ("android/support/v4/app/NotificationManagerCompat", "androidx/core/app/NotificationManagerCompat"),
    ("android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat"),
    ("android/support/v4/app/JobIntentService", "androidx/core/app/JobIntentService"),
    ("android/support/v4/app/", "androidx/fragment/app/"),
    ("android/support/v4/content/WakefulBroadcastReceiver", "androidx/legacy/content/WakefulBroadcastReceiver"),
    ("android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper"),
    ("android/support/v4/widget/PopupWindowCompat", "androidx/core/widget/PopupWindowCompat"),
    ("android/support/v7/widget/CardView", "androidx/cardview/widget/CardView"),
    ("android/support/v7/app/AppCompatActivity", "androidx/appcompat/app/AppCompatActivity"),
    ("android/support/customtabs/", "androidx/browser/customtabs/"),
    ("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"),
    ("android/support/v4/view/", "androidx/core/view/"),
    ("android/support/v7/content/res/", "androidx/appcompat/content/res/"),
    ("android/support/v7/widget/", "androidx/appcompat/widget/"),
]
OLD = tuple(a.encode() for a, _ in ANDROIDX) + tuple(a.replace("/", ".").encode() for a, _ in ANDROIDX)
NEW = tuple(b.encode() for _, b in ANDROIDX) + tuple(b.replace("/", ".").encode() for _, b in ANDROIDX)


def extract_jars(names, out):
    stamp = os.path.join(out, ".aars")
    names = names + ["kotlin_module", "androidx"]
    if os.path.isfile(stamp) and open(stamp).read() == "\n".join(names):
        return
    for name in names:
        root = os.path.join(T, "aars", name)
        jars = [os.path.join(root, "classes.jar")]
        libs = os.path.join(root, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar) and name.startswith(SUPPORT_AARS):
                with zipfile.ZipFile(jar) as src:
                    for n in src.namelist():
                        if n.endswith(".class"):
                            path = os.path.join(out, relocate_class(n.encode(), OLD, NEW, raw=True).decode())
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            open(path, "wb").write(relocate_class(src.read(n), OLD, NEW))
            elif os.path.isfile(jar):
                with zipfile.ZipFile(jar) as src:
                    # the .kotlin_module files tell Kotlin where the top-level functions are
                    src.extractall(out, [n for n in src.namelist() if n.endswith((".class", ".kotlin_module"))])
    open(stamp, "w").write("\n".join(names))


def resources(libs):
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen,
            "-F", os.path.join(T, "resources.ap_"), "-S", "src/main/res"]
    packages = ["com.facebook"]  # the app reads com.facebook.R, which no AAR's own package gives
    for name in libs:
        root = os.path.join(T, "aars", name)
        res = os.path.join(root, "res")
        manifest = os.path.join(root, "AndroidManifest.xml")
        if os.path.isdir(res) and os.listdir(res):
            args += ["-S", res]
            m = re.search(r'package="([\w.]+)"', open(manifest, encoding="utf-8").read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
    if packages:
        args += ["--extra-packages", ":".join(packages)]
    if os.path.isdir("src/main/assets"):
        args += ["-A", "src/main/assets"]
    subprocess.run(args, check=True)


def test_config():
    d = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    here = os.path.abspath(".")
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s/src/main/AndroidManifest.xml\n" % here)
        f.write("android_resource_apk=%s/%s/resources.ap_\n" % (here, T))
        f.write("android_merged_assets=%s/src/main/assets\n" % here)
        f.write("android_custom_package=com.dorderio.invitations\n")


def relocate_class(data, old, new, raw=False):
    """The class file with every constant-pool string's `old` replaced by `new` (with raw, the
    given bytes themselves)."""
    if raw:
        for a, b in zip(old, new):
            data = data.replace(a, b)
        return data
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    i, n = 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack(">H", data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + length]
            for a, b in zip(old, new):
                text = text.replace(a, b)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            i += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3,
                    17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            if tag in (5, 6):
                n += 1
        n += 1
    return bytes(out + data[i:])


def android_extensions():
    src = os.path.join(T, "tools", "kotlin-android-extensions.jar")
    dst = os.path.join(T, "tools", "android-extensions-compiler.jar")
    if os.path.isfile(dst) and os.path.getmtime(dst) >= os.path.getmtime(src):
        return
    old = (b"org/jetbrains/kotlin/com/intellij", b"org.jetbrains.kotlin.com.intellij")
    new = (b"com/intellij", b"com.intellij")
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst + ".tmp", "w", zipfile.ZIP_DEFLATED) as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename.endswith(".class"):
                data = relocate_class(data, old, new)
            zout.writestr(info, data)
    os.replace(dst + ".tmp", dst)


def main():
    copy_sources()
    android_extensions()
    main_libs = unpack_aars(os.path.join(T, "aars.txt"))
    extract_jars(main_libs, os.path.join(T, "classes"))
    extract_jars(unpack_aars(os.path.join(T, "test-aars.txt")), os.path.join(T, "test-classes"))
    resources(main_libs)
    test_config()


if __name__ == "__main__":
    sys.exit(main())

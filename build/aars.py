#!/usr/bin/env python3
"""Build step: puts the classes of each AAR dependency into target/classes and makes R with aapt.

Maven puts no AAR on a class path, so this unzips each AAR (listed by maven-dependency-plugin in
target/aars.txt), copies its classes.jar and libs/*.jar into target/classes, rewrites the three
aapt2-only forms that Debian's aapt rejects, and runs aapt once over the app's and the AARs'
resources. Argument: the app's own packages that use R without an import, ':'-separated."""
import glob, os, re, subprocess, sys, zipfile

TARGET = "target"
own_packages = [p for p in (sys.argv[1] if len(sys.argv) > 1 else "").split(":") if p]
with open(os.path.join(TARGET, "aars.txt")) as f:
    aars = [p for p in f.read().strip().split(os.pathsep) if p]


def rewrite(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    new = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r"\1", new)
    new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]*")', r"<attr \1", new)
    new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


res_dirs, extra = [], list(own_packages)
for aar in aars:
    name = os.path.basename(aar)[:-len(".aar")]
    out = os.path.join(TARGET, "aar", name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(TARGET, "classes"),
                             [n for n in z.namelist() if not n.startswith("META-INF/") and n != "module-info.class"])
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        for xml in glob.glob(os.path.join(res, "values*", "*.xml")):
            rewrite(xml)
        res_dirs.append(res)
    r_txt = os.path.join(out, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package not in extra:
            extra.append(package)

r_dir = os.path.join(TARGET, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for res in res_dirs:
    command += ["-S", res]
command += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", r_dir,
            "-F", os.path.join(TARGET, "app.ap_")]
if extra:
    command += ["--extra-packages", ":".join(extra)]
sys.exit(subprocess.call(command))

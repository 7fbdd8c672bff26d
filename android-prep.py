#!/usr/bin/env python3
"""Android steps of the Maven build, run by exec-maven-plugin in generate-sources.

1. Unpack classes.jar (and libs/*.jar) of every AAR that maven-dependency-plugin copied:
   target/aar/*.aar into target/classes, target/aar-test/*.aar into target/test-classes,
   so kotlinc, javac and Surefire see them with no classpath configuration.
2. Compile AndroidManifest.xml + src/main/res + every AAR's res/ with aapt (v1) into
   target/resources.ap_ (read by Robolectric through test_config.properties), and have aapt
   write R.java for each library package into target/generated-sources/aapt. The app's own
   R.java is committed with fixed ids (pinned by res/values/public.xml), so the copy aapt
   writes for the app package is deleted.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"  # Debian android-framework-res, API 29
# aapt (v1) reads library values written for aapt2: rewrite <id name="x"/> (aapt2 only) and
# drop references to framework attrs newer than the API 29 framework-res (android:lStar, API 31;
# android:canTakeScreenshot, API 30, which the app's accessibility config declares for devices).
FIXES = [(re.compile(r'<id name="([^"]+)"\s*/>'), r'<item name="\1" type="id"/>'),
         (re.compile(r'<attr name="android:lStar"\s*/>'), ""),
         (re.compile(r'\s*android:canTakeScreenshot="[^"]*"'), "")]

target = sys.argv[1] if len(sys.argv) > 1 else "target"
manifest, app_res = "src/main/AndroidManifest.xml", "src/main/res"
lib_res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "aapt")
for d in (lib_res_root, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

def copy_res(files, out):
    """Writes (name, bytes) pairs under out, with FIXES applied to the XML files."""
    for e, data in files:
        if e.endswith(".xml"):
            text = data.decode("utf-8")
            for pattern, repl in FIXES:
                text = pattern.sub(repl, text)
            data = text.encode("utf-8")
        path = os.path.join(out, e)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)

app_files = []
for root, _, names in os.walk(app_res):
    for n in names:
        path = os.path.join(root, n)
        app_files.append((os.path.relpath(path, "src/main"), open(path, "rb").read()))
copy_res(app_files, os.path.join(lib_res_root, "app"))

res_dirs, packages = [], []
for aar_dir, classes in (("aar", "classes"), ("aar-test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, aar_dir, "*.aar"))):
        name = os.path.basename(aar)[: -len(".aar")]
        with zipfile.ZipFile(aar) as z:
            entries = z.namelist()
            for e in entries:
                if e == "classes.jar" or (e.startswith("libs/") and e.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(e))) as jar:
                        jar.extractall(os.path.join(target, classes))
            if "R.txt" in entries and z.read("R.txt").strip():
                manifest_xml = z.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]+)"', manifest_xml).group(1))
            res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
            if res:
                out = os.path.join(lib_res_root, name)
                copy_res([(e, z.read(e)) for e in res], out)
                res_dirs.append(os.path.join(out, "res"))

cmd = ["aapt", "package", "-f", "--auto-add-overlay",
       "-M", manifest, "-I", FRAMEWORK, "-F", os.path.join(target, "resources.ap_"), "-J", gen, "-m",
       "-S", os.path.join(lib_res_root, "app", "res")]
for d in res_dirs:
    cmd += ["-S", d]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
# Keep the committed app R.java: drop the one aapt wrote for the manifest package.
app_package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
os.remove(os.path.join(gen, *app_package.split("."), "R.java"))
print(f"android-prep: {len(res_dirs)} resource dirs, R for {len(packages)} library packages")

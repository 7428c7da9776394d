#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Maven puts no AAR on a class path, so this unpacks each AAR that maven-dependency-plugin copied to
target/aars: its classes.jar and libs/*.jar go into target/classes, its res/ into target/libres.
Debian's aapt (API 29) refuses some of the newer library resources as they come, so the copies are
adjusted (see the fixes below) before aapt generates app.R and the libraries' R classes and the
resource APK that Robolectric loads. Last, the MSA stand-in library from stubs/native is built.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
CLASSES = os.path.join(TARGET, "classes")
LIBRES = os.path.join(TARGET, "libres")
GEN = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "bczCake.apk")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith("/"):
                continue
            if name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            out = os.path.join(CLASSES, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def qualifier_too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def fix_values(text, macros):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r"\1/>", text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')

    def dedupe(match):
        seen = set()

        def keep(attr):
            name = re.search(r'name="([^"]*)"', attr.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return attr.group(0)
        return re.sub(r"<attr name=\"[^\"]*\"[^>]*?(/>|>.*?</attr>)", keep, match.group(0), flags=re.S)
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def copy_res(aar, name, macros):
    dest = os.path.join(LIBRES, name, "res")
    files = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
    for n in files:
        folder = n.split("/")[1]
        if qualifier_too_new(folder):
            continue
        out = os.path.join(dest, n[len("res/"):])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = aar.read(n)
        if n.endswith(".xml"):
            text = data.decode("utf-8")
            if folder.startswith("values"):
                text = fix_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = inline_macros(text, macros)
            data = text.encode("utf-8")
        with open(out, "wb") as f:
            f.write(data)
    return dest if files else None


def main():
    aar_files = sorted(f for f in os.listdir(AARS) if f.endswith(".aar"))
    shutil.rmtree(LIBRES, ignore_errors=True)
    macros = {}
    for f in aar_files:
        with zipfile.ZipFile(os.path.join(AARS, f)) as aar:
            for n in aar.namelist():
                if n.startswith("res/values") and n.endswith(".xml"):
                    for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', aar.read(n).decode("utf-8")):
                        macros[m.group(1)] = m.group(2).strip()
    res_dirs, packages = [], []
    for f in aar_files:
        with zipfile.ZipFile(os.path.join(AARS, f)) as aar:
            names = aar.namelist()
            if "classes.jar" in names:
                unpack_jar(aar.open("classes.jar"))
            for n in names:
                if n.startswith("libs/") and n.endswith(".jar"):
                    unpack_jar(aar.open(n))
            res = copy_res(aar, f[:-len(".aar")], macros)
            if res:
                res_dirs.append(res)
            if "R.txt" in names and aar.read("R.txt").strip():
                manifest = aar.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]*)"', manifest).group(1))
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src/main/res"), "-A", os.path.join(ROOT, "src/main/assets")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "--custom-package", "app",
            "--extra-packages", ":".join(sorted(set(packages))), "-F", APK]
    subprocess.run(cmd, check=True)

    native = os.path.join(TARGET, "native")
    os.makedirs(native, exist_ok=True)
    subprocess.run(["gcc", "-shared", "-fPIC", "-o", os.path.join(native, "libmsaoaidsec.so"),
                    os.path.join(ROOT, "stubs/native/msaoaidsec.c")], check=True)


if __name__ == "__main__":
    sys.exit(main())

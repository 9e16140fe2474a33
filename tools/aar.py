#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
(target/classes), rewrites their aapt2-style resources so that Debian's aapt (v1) reads them, and
builds the resource table, the library R classes and Robolectric's test config.

usage: aar.py <project dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, 'target')
classes = os.path.join(target, 'classes')
unpacked = os.path.join(target, 'aar')
gen = os.path.join(target, 'generated-sources', 'r')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
app_res = os.path.join(base, 'src', 'main', 'res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# The committed R classes stay; aapt's copies of them are dropped.
COMMITTED_R = ['cc/ixveria/wallpaper/R.java', 'androidx/recyclerview/R.java']


def unpack_jar(data_or_path):
    with zipfile.ZipFile(data_or_path) as z:
        for n in z.namelist():
            # Kotlin finds top-level functions (extensions such as lifecycleScope) through the module file.
            if (n.endswith('.class') and not n.endswith('module-info.class')) or n.endswith('.kotlin_module'):
                z.extract(n, classes)


def rewrite_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    # Re-declared framework attributes take no format.
    text = re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s*format="[^"]+"', '', m.group(0)), text)
    # The framework here (API 29) has no lStar: it becomes a local attr whose R field keeps its name.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    # Unitless dimensions and fractions become typed items.
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)(%?)</dimen>', lambda m: '<item type="dimen" format="%s" name="%s">%s%s</item>'
                  % ('fraction' if m.group(3) else 'float', m.group(1), m.group(2), m.group(3)), text)
    for k, v in macros.items():
        text = text.replace('@macro/' + k + '<', v + '<').replace('@macro/' + k + '"', v + '"')
    return text


def rewrite_xml(text, macros):
    text = re.sub(r'"@id/', '"@+id/', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    for k, v in macros.items():
        text = text.replace('"@macro/' + k + '"', '"' + v + '"')
    return text


def fix_res(res):
    for d in list(os.listdir(res)):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[k] = v.strip()
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = rewrite_values(text, macros) if os.path.basename(os.path.dirname(f)).startswith('values') \
            else rewrite_xml(text, macros)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def main():
    shutil.rmtree(unpacked, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                unpack_jar(jar)
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs.append(res)
        rtxt = os.path.join(out, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read())
            if pkg and pkg.group(1) != 'androidx.recyclerview':
                packages.append(pkg.group(1))
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK, '-S', app_res]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    for r in COMMITTED_R:
        p = os.path.join(gen, r)
        if os.path.exists(p):
            os.remove(p)
    cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cc.ixveria.wallpaper\n'
                % (manifest, os.path.join(target, 'resources.ap_')))


main()

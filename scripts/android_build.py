#!/usr/bin/env python3
"""Android part of the Maven build (run by maven-antrun in generate-sources).

Maven puts no AAR on a class path, so this unpacks the classes of every AAR that
maven-dependency-plugin copied to target/aar/{main,test} into target/classes or
target/test-classes, merges the library manifests into the app's, links the app's and
the libraries' resources with Debian's aapt (R.java for the app and every library
package) and tells Robolectric where the linked resources, manifest and assets are.
Usage: android_build.py <minSdk> <targetSdk>
"""
import glob, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def unpack(kind, classes):
    """Unpacks each AAR of target/aar/<kind>; returns (res dir or None, manifest path)."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', kind, '*.aar'))):
        out = os.path.join(TARGET, 'aar-x', os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith('META-INF/MANIFEST')])
        res = os.path.join(out, 'res')
        libs.append((res if glob.glob(os.path.join(res, '*', '*')) else None, os.path.join(out, 'AndroidManifest.xml')))
    return libs


def patch_res(res):
    """Two library resources that aapt v1 refuses against the API-29 framework."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
        if fixed != text:
            open(path, 'w', encoding='utf-8').write(fixed)


def merge_manifests(app_manifest, lib_manifests, out):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    package = root.get('package')
    application = root.find('application')
    packages = []
    for path in lib_manifests:
        lib = ET.parse(path).getroot()
        packages.append(lib.get('package'))
        for el in lib.iter():
            for key in [k for k in el.attrib if k.startswith('{%s}' % TOOLS)]:
                del el.attrib[key]
            for key, value in el.attrib.items():
                el.set(key, value.replace('${applicationId}', package))
        for child in lib:
            if child.tag in ('uses-permission', 'permission'):
                root.insert(0, child)
            elif child.tag == 'queries':
                root.append(child)
        for child in lib.findall('application/*'):
            application.append(child)
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return package, packages


def main():
    min_sdk, target_sdk = sys.argv[1], sys.argv[2]
    main_libs = unpack('main', os.path.join(TARGET, 'classes'))
    test_libs = unpack('test', os.path.join(TARGET, 'test-classes'))
    for res, _ in main_libs + test_libs:
        if res:
            patch_res(res)
    android = os.path.join(TARGET, 'android')
    os.makedirs(android, exist_ok=True)
    manifest = os.path.join(android, 'AndroidManifest.xml')
    package, packages = merge_manifests(os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
                                        [m for _, m in main_libs + test_libs], manifest)
    main_packages = packages[:len(main_libs)]
    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(android, 'resources.apk')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
           '-S', os.path.join(ROOT, 'src/main/res')]
    for res, _ in main_libs + test_libs:
        if res:
            cmd += ['-S', res]
    cmd += ['-A', os.path.join(ROOT, 'src/main/assets'), '-I', FRAMEWORK, '-J', r_dir, '-F', apk,
            '--extra-packages', ':'.join(p for p in dict.fromkeys(main_packages) if p != package),
            '--min-sdk-version', min_sdk, '--target-sdk-version', target_sdk]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % os.path.join(ROOT, 'src/main/assets'))
        f.write('android_custom_package=%s\n' % package)


if __name__ == '__main__':
    main()

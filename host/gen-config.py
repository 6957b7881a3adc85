#!/usr/bin/env python3
"""Write <eclipse.dir>/configuration/config.ini from the jars in <eclipse.dir>/plugins.
Run by host/pom.xml at package (from the verified recipe in shared/eclipse-host)."""
import sys, os, re, zipfile, glob

START = {  # Bundle-SymbolicName -> start spec (as in an Eclipse SDK bundles.info)
    "org.eclipse.equinox.common": "@2:start",
    "org.apache.felix.scr": "@2:start",
    "org.eclipse.equinox.event": "@2:start",
    "org.eclipse.core.runtime": "@start",
}
SKIP = {"org.eclipse.osgi", "org.eclipse.equinox.launcher"}  # framework itself / launcher

# Plain Maven jars that Eclipse 4.30 needs as OSGi bundles (Eclipse itself uses bnd-wrapped copies).
# Bundle-SymbolicNames as in the Eclipse/Orbit p2 repository, because e.g. org.eclipse.e4.ui.css.core
# does Require-Bundle: org.apache.batik.css.
WRAP_BSN = {
    "batik-css": "org.apache.batik.css", "batik-util": "org.apache.batik.util",
    "batik-constants": "org.apache.batik.constants", "batik-i18n": "org.apache.batik.i18n",
    "batik-shared-resources": "org.apache.batik.shared.resources",
    "xmlgraphics-commons": "org.apache.xmlgraphics", "xml-apis-ext": "org.w3c.css.sac",
    "commons-logging": "org.apache.commons.logging",
}
PKG_VERSION = {"org.w3c.css.sac": "1.3.0", "org.w3c.css.sac.helpers": "1.3.0"}

def osgi_version(v):
    nums = [str(int(x)) for x in re.findall(r"\d+", v.split("-")[0])][:3]
    return ".".join(nums + ["0"] * (3 - len(nums)))

def wrap(jar):
    """Give a plain jar an OSGi manifest: export every package, import everything dynamically."""
    m = re.match(r"(.+?)-(\d[^-]*(?:-.*)?)\.jar$", os.path.basename(jar))
    aid, ver = m.group(1), osgi_version(m.group(2))
    bsn = WRAP_BSN.get(aid, aid)
    with zipfile.ZipFile(jar) as z:
        names = z.namelist()
        pkgs = sorted({n.rsplit("/", 1)[0].replace("/", ".") for n in names
                       if "/" in n and not n.endswith("/") and not n.startswith("META-INF")})
        mf = ["Manifest-Version: 1.0", "Bundle-ManifestVersion: 2", f"Bundle-SymbolicName: {bsn}",
              f"Bundle-Version: {ver}", f"Bundle-Name: {aid} (wrapped from Maven Central)",
              "DynamicImport-Package: *"]
        if pkgs:
            mf.append("Export-Package: " + ",".join(f'{p};version="{PKG_VERSION.get(p, ver)}"' for p in pkgs))
        text = "\r\n".join(fold(l) for l in mf) + "\r\n\r\n"
        tmp = jar + ".tmp"
        with zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as out:
            out.writestr("META-INF/MANIFEST.MF", text)
            for n in names:
                if n.upper() == "META-INF/MANIFEST.MF" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", n, re.I):
                    continue
                out.writestr(z.getinfo(n), z.read(n))
    os.replace(tmp, jar)
    return bsn

# Bundles on Central whose manifests import packages that are really optional
# (Orbit's copies mark them optional). Imports starting with these prefixes get resolution:=optional.
OPTIONAL_IMPORTS = {
    "org.apache.commons.jxpath": ("javax.servlet", "org.apache.commons.beanutils", "org.jdom"),
}

def split_clauses(s):
    out, cur, q = [], "", False
    for ch in s:
        if ch == '"': q = not q
        if ch == "," and not q: out.append(cur.strip()); cur = ""
        else: cur += ch
    if cur.strip(): out.append(cur.strip())
    return out

def patch_imports(jar, prefixes):
    with zipfile.ZipFile(jar) as z:
        raw = re.sub(r"\r?\n ", "", z.read("META-INF/MANIFEST.MF").decode("utf-8"))
        names = z.namelist()
        lines, changed = [], False
        for l in raw.splitlines():
            if l.startswith("Import-Package:"):
                cl = split_clauses(l.split(":", 1)[1])
                new = [c + ";resolution:=optional" if c.split(";")[0].strip().startswith(prefixes)
                       and "resolution:=" not in c else c for c in cl]
                changed = new != cl
                l = "Import-Package: " + ",".join(new)
            if l.strip(): lines.append(fold(l))
        if not changed: return False
        tmp = jar + ".tmp"
        with zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as out:
            out.writestr("META-INF/MANIFEST.MF", "\r\n".join(lines) + "\r\n\r\n")
            for n in names:
                if n.upper() != "META-INF/MANIFEST.MF": out.writestr(z.getinfo(n), z.read(n))
    os.replace(tmp, jar)
    return True

def fold(line):  # manifest lines are limited to 72 bytes
    out, b = [], line.encode()
    out.append(b[:70]); b = b[70:]
    while b: out.append(b" " + b[:69]); b = b[69:]
    return b"\r\n".join(out).decode("utf-8", "replace")

def manifest(jar):
    with zipfile.ZipFile(jar) as z:
        try: raw = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
        except KeyError: return {}
    raw = re.sub(r"\r?\n ", "", raw)  # unfold continuation lines
    return dict(l.split(":", 1) for l in raw.splitlines() if ":" in l)

eclipse = os.path.abspath(sys.argv[1])
plugins = os.path.join(eclipse, "plugins")
entries, framework, seen, skipped, wrapped = [], None, {}, [], []
for jar in sorted(glob.glob(os.path.join(plugins, "*.jar"))):
    m = manifest(jar)
    bsn = m.get("Bundle-SymbolicName", "").split(";")[0].strip()
    if not bsn:
        if os.path.basename(jar).startswith("animal-sniffer-annotations"):
            skipped.append(os.path.basename(jar)); continue   # compile-time only
        bsn = wrap(jar); wrapped.append(f"{os.path.basename(jar)} -> {bsn}")
    if bsn in OPTIONAL_IMPORTS and patch_imports(jar, OPTIONAL_IMPORTS[bsn]):
        print(f"patched {os.path.basename(jar)}: optional imports {OPTIONAL_IMPORTS[bsn]}")
    if bsn in seen:
        print(f"WARNING duplicate bundle {bsn}: {seen[bsn]} and {os.path.basename(jar)}")
    seen[bsn] = os.path.basename(jar)
    if bsn == "org.eclipse.osgi": framework = jar
    if bsn in SKIP: continue
    entries.append("reference:file:" + jar + START.get(bsn, ""))
missing = [b for b in list(START) + ["com.ibm.coderallyplugin"] if b not in seen] + ([] if framework else ["org.eclipse.osgi"])
if missing: sys.exit("missing bundles: " + ", ".join(missing))
os.makedirs(os.path.join(eclipse, "configuration"), exist_ok=True)
with open(os.path.join(eclipse, "configuration", "config.ini"), "w") as f:
    f.write("# generated by gen-config.py from %s\n" % plugins)
    f.write("osgi.framework=file:%s\n" % framework)
    f.write("osgi.bundles.defaultStartLevel=4\n")
    f.write("eclipse.application=org.eclipse.ui.ide.workbench\n")
    f.write("osgi.bundles=" + ",\\\n  ".join(entries) + "\n")
print(f"config.ini: {len(entries)} bundles; framework {os.path.basename(framework)}")
if wrapped: print("wrapped as OSGi bundles: " + ", ".join(wrapped))
if skipped: print("NOT OSGi bundles (skipped): " + ", ".join(skipped))

"""Merges the libraries' manifests into the app's, as Android's manifest merger would for what Robolectric and
aapt read: permissions, queries and the application's components and meta-data (same-named elements merged).
Usage: merge-manifests.py <app manifest> <output> <library manifests...>; prints the libraries' packages,
colon-separated, for aapt's --extra-packages."""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', TOOLS[1:-1])


def strip_tools(element):
    for e in element.iter():
        for key in [k for k in e.attrib if k.startswith(TOOLS)]:
            del e.attrib[key]


def merge(into, element):
    """Adds element to into, or merges its children into a same-named one already there."""
    name = element.get(A + 'name')
    for existing in into.findall(element.tag):
        if name is not None and existing.get(A + 'name') == name:
            for child in element:
                merge(existing, child)
            return
        if name is None and ET.tostring(existing) == ET.tostring(element):
            return
    into.append(element)


app_tree = ET.parse(sys.argv[1])
app = app_tree.getroot()
package = app.get('package')
application = app.find('application')
packages = []
for path in sys.argv[3:]:
    text = open(path, encoding='utf-8').read().replace('${applicationId}', package)
    lib = ET.fromstring(text)
    strip_tools(lib)
    if lib.get('package') not in packages:
        packages.append(lib.get('package'))
    for child in lib:
        if child.tag == 'application':
            for component in child:
                merge(application, component)
        elif child.tag != 'uses-sdk':
            merge(app, child)
strip_tools(app)
app_tree.write(sys.argv[2], encoding='utf-8', xml_declaration=True)
print(':'.join(p for p in packages if p != package))

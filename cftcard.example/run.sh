#!/usr/bin/env bash
# Opens the login dialog, then the registration dialog, in the runtime of the built product: a new
# configuration lists the product's bundles and this example bundle, so the product itself stays as
# it is. Uses the program's own data (@user.home/.cftcard): start and close the program once first.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
product=$here/../cftcard.product/target/products/cftcard.prototype.product/linux/gtk/$(uname -m)/cftcard
conf=$(mktemp -d)
cp "$product/configuration/config.ini" "$conf/"
cp -r "$product/configuration/org.eclipse.equinox.simpleconfigurator" "$conf/"
echo "cftcard.example,1.0.0,file:$here/target/cftcard.example-1.0.0.jar,4,false" \
  >> "$conf/org.eclipse.equinox.simpleconfigurator/bundles.info"
echo "osgi.configuration.cascaded=false" >> "$conf/config.ini"
cd /
exec java -jar "$product"/plugins/org.eclipse.equinox.launcher_*.jar -configuration "$conf" \
  -application cftcard.example.dialogs -data @user.home/.cftcard

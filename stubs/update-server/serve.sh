#!/usr/bin/env bash
# Stand-in for the vendor's update server. On this machine only (127.0.0.1:18080) it serves the p2
# repository of the newest local build at /repository/ and the update description at
# /update_desc.txt, the two addresses that UpdateSite.xml and plugin.properties name.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(mktemp -d)
ln -s "$here/../../cftcard.product/target/repository" "$root/repository"
cp "$here/update_desc.txt" "$root/update_desc.txt"
cd "$root"
exec python3 -m http.server 18080 --bind 127.0.0.1

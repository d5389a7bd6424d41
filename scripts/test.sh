#!/usr/bin/env bash
# Builds the app and runs all its tests: installs what is missing from Debian's packages, starts
# the SMB share of the sending tests, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v smbd >/dev/null || need+=(samba)
command -v unzip >/dev/null || need+=(unzip)
command -v mvn >/dev/null || need+=(maven)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
bash scripts/smb-share.sh
mvn -B test

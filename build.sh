#!/usr/bin/env bash
# One command for a clean clone, on a developer box or a fresh Debian 12 CI machine (as root):
# installs what the build needs from Debian if missing, then runs Maven.
#   ./build.sh            -> mvn -B test
#   ./build.sh verify     -> mvn -B verify   (any Maven arguments)
set -euo pipefail
cd "$(dirname "$0")"

need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v javac >/dev/null 2>&1 || need+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null 2>&1 || need+=(maven)

if [ ${#need[@]} -gt 0 ]; then
  sudo=""
  [ "$(id -u)" -eq 0 ] || sudo="sudo"
  echo "build.sh: installing ${need[*]}"
  $sudo apt-get update
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y --no-install-recommends "${need[@]}"
fi

if [ $# -eq 0 ]; then
  set -- test
fi
exec mvn -B "$@"

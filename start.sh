#!/usr/bin/env bash
# Starts the app under Robolectric (the host) with the stand-ins serving on this machine, and prints what each
# screen shows: TermsOfUse, its popup, MainActivity's tabs, then each tab after signing in as the seeded driver
# (other account: ./start.sh -Demail=... -Dpassword=...).
set -euo pipefail
cd "$(dirname "$0")"
exec ./build.sh -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"

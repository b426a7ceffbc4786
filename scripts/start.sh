#!/usr/bin/env bash
# Starts the app as a new user would, inside Robolectric, with the sign-in/config stand-in from stubs/
# running on this machine; prints the screen it reaches (see src/test/java/.../StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

#!/bin/sh
# Starts the app in Robolectric from its launcher intent: prints the screen as text and saves
# target/app-launch/MainEncryptionActivity.png.
cd "$(dirname "$0")" && exec mvn -B -q test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false "$@"

// Replacement for the app's native library libstlport_shared.so, written for this project.
// libstlport_shared was the old Android C++ runtime that the app's native libraries needed.
// On a desktop JVM the system C++ runtime takes its place, so this library is empty: it exists
// only so that NativePrimesGenerator's System.loadLibrary("stlport_shared") finds it.

// Stand-in for libgnustl_shared, the Android NDK's C++ runtime, which can't be had here: an empty
// library linked with -Wl,--no-as-needed -lstdc++, so that loading it brings in the C++ runtime
// that libCapture uses.

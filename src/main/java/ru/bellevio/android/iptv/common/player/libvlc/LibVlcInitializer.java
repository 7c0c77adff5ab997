package ru.bellevio.android.iptv.common.player.libvlc;

/**
 * Made once when the engine's class loads, to ready LibVLC for the process. LibVLC loads its own
 * native code when its first instance is made, so nothing else is needed here.
 */
class LibVlcInitializer {
}

/* Stand-in of LibVLC (org.videolan.libvlc): a renderer such as a cast device. */
package org.videolan.libvlc;

/**
 * A device that a player can render to.
 */
public class RendererItem {
}

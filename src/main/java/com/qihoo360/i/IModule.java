package com.qihoo360.i;

/**
 * Marker of the modules a plug-in hands to the host.
 */
public interface IModule {
}

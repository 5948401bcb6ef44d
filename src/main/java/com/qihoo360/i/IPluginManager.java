package com.qihoo360.i;

/**
 * The host's plug-in manager, handed to the plug-in when it is created.
 */
public interface IPluginManager {
}

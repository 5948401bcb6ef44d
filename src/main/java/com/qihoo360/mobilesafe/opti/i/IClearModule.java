package com.qihoo360.mobilesafe.opti.i;

import com.qihoo360.i.IModule;

/**
 * The clear module the host takes from the plug-in; each method hands out one facility.
 */
public interface IClearModule extends IModule {
}

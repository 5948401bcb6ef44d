package com.qihoo360.i;

/**
 * A plug-in as the host loads it: the host asks it for its modules by interface.
 */
public interface IPlugin {
    /**
     * The plug-in's module that implements the given interface.
     */
    IModule query(Class<? extends IModule> iface);
}

/*
 * Holds a path and a count, starting at zero, bound to the RuleConfigLoader passed to its
 * constructor.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class TaskParams {
    public int count;
    final RuleConfigLoader owner;
    public String path;

    public TaskParams(RuleConfigLoader loader) {
        super();

        this.owner = loader;

        this.count = 0;
    }

}

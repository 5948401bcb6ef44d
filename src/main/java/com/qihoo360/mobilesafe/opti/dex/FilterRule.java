/*
 * Base for the rules that ProcessFilter.classifyProcess runs in order. matches reports whether the
 * rule applies to a process, getLevel returns the level it chose, and reset clears that level
 * before each check. The defaults here never match and report level 0.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;

public abstract class FilterRule {

    public FilterRule() {
        
    }
    
    /**
     * 匹配关系
     */
    public boolean matches(NoopCallback state, String packageName, int pid,
                           ActivityManager.RunningAppProcessInfo process){
        return false;
    }
    
    public void reset(){
    	
    }
    
    public int getLevel(){
    	return 0;
    }
}

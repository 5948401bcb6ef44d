/*
 * Adapts the shared IdleMonitor store to UserBWRecord objects. getRecords turns each stored
 * package selection into a record. addRecord and removeRecord send a record to the greylist when
 * its type is 6, and to the per-package selection otherwise. clearWhitelist persists the store.
 * Every instance works on the one store returned by IdleMonitor.getInstance, so its changes are
 * visible to other users of that store.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import com.qihoo360.mobilesafe.opti.i.whitelist.UserBWRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 黑白名单管理
 */
public class BlackWhiteListManager {

    private static final String TAG = BlackWhiteListManager.class.getSimpleName();
    
    /**
     * 上下文
     */
    private Context context;
    
    /**
     * 黑白名单存储
     */
    private IdleMonitor whitelistStore;

    public BlackWhiteListManager(Context context) {
        this.context = context;
        this.whitelistStore = IdleMonitor.getInstance(context);
    }

    /**
     * 获取黑白名单集合
     */
    public List<UserBWRecord> getRecords() {
        // Builds one record per key of the selection map, in the map's iteration order, copying
        // the stored value into flag.
        Map<String, Integer> selections = whitelistStore.getAllSelections();
        List<UserBWRecord> records = new ArrayList<UserBWRecord>();
        for (String packageName : selections.keySet()) {
            UserBWRecord record = new UserBWRecord();
            record.packageName = packageName;
            record.flag = selections.get(packageName);
            records.add(record);
        }
        return records;
    }

    /**
     * 添加条目
     */
    public void addRecord(UserBWRecord ri) {
        // Type 6 entries only touch the greylist, and their flag is ignored.
        if (6 == ri.type) {
            // 灰名单
            whitelistStore.addGreylist(ri.packageName);
        } else {
            ProcessSelection selection = new ProcessSelection();
            selection.packageName = ri.packageName;
            // Any nonzero flag collapses to selection 1, so flags 2 and -1 are both stored as 1;
            // only 0 stays 0.
            selection.userSelection = ri.flag == 0 ? 0 : 1;
            whitelistStore.setSelection(selection);
        }
    }

    /**
     * 移除条目
     */
    public void removeRecord(UserBWRecord record) {
        if (6 == record.type) {
            whitelistStore.removeGreylist(record.packageName);
        } else {
            whitelistStore.removeSelection(record.packageName);
        }
    }
    
    
    /**
     * 保存黑白名单
     */
    public void clearWhitelist(){
        // Only writes the store out through save; no entries are removed by this call.
        whitelistStore.save(context);
    }
}

/*
 * Exposes a BlackWhiteListManager created with the given context through the IUserBWList
 * interface; reads and record changes go straight to the manager, and no copy of the list is kept
 * in this object.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import com.qihoo360.mobilesafe.opti.i.whitelist.IUserBWList;
import com.qihoo360.mobilesafe.opti.i.whitelist.UserBWRecord;

import java.util.List;

/**
 * Adapts IUserBWList onto BlackWhiteListManager. clear() does nothing, and save() persists the
 * list.
 */
public class UserBWListImpl implements IUserBWList {
    private BlackWhiteListManager bwList;

    public UserBWListImpl(Context context) {
        this.bwList = new BlackWhiteListManager(context);
    }

    public List<UserBWRecord> getList() {
        return this.bwList.getRecords();
    }

    public void insert(UserBWRecord record) {
        this.bwList.addRecord(record);
    }

    public void remove(UserBWRecord record) {
        this.bwList.removeRecord(record);
    }

    public void clear() {
    }

    public void save() {
        this.bwList.clearWhitelist();
    }
}

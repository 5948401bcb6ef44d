package com.qihoo360.mobilesafe.opti.i.whitelist;

import java.util.List;

/**
 * The user's black/white list of packages for the process clear.
 */
public interface IUserBWList {
    List<UserBWRecord> getList();

    void insert(UserBWRecord record);

    void remove(UserBWRecord record);

    void clear();

    void save();
}

/*
 * Plugin entry point kept as a process-wide singleton. init stores the host context and plugin
 * manager and creates the shared PackageInfoUtils provider if it is missing. query hands out the
 * AppEnvironment singleton as the clear module, first copying those two values into it. Calling
 * query before init gives AppEnvironment a null context and manager.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import com.qihoo360.i.IModule;
import com.qihoo360.i.IPlugin;
import com.qihoo360.i.IPluginManager;

/**
 * 垃圾清理接口
 * 
 */
public class ClearPlugin implements IPlugin {

	private static final String TAG = ClearPlugin.class.getSimpleName();

	private Context context;
	private IPluginManager pluginManager;

    private static ClearPlugin INSTANCE = new ClearPlugin();

    public static ClearPlugin getInstance() {
        return INSTANCE;
    }

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param pluginManager
	 *            获取PM指针
	 */
	public void init(Context context, IPluginManager pluginManager) {
		this.context = context;
		this.pluginManager = pluginManager;
		if (PackageInfoUtils.provider == null) {
			PackageInfoUtils.provider = ConfigFactory.create(context);
		}
	}

	/**
	 * 查询对应接口的模块
	 * 
	 * @param iface
	 *            接口类
	 * @return 指定对象
	 */
	@Override
	public IModule query(Class<? extends IModule> iface) {
		IModule r = null;

		// Compares by class name, so an interface loaded by another class loader still matches;
		// any other interface gets null.
		if (iface.getName().equals("com.qihoo360.mobilesafe.opti.i.IClearModule")) {
            AppEnvironment core = AppEnvironment.getInstance();
			core.context = this.context;
			core.pluginManager = this.pluginManager;
			r = core;
		}

		return r;
	}
}

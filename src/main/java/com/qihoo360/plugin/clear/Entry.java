package com.qihoo360.plugin.clear;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.i.IPlugin;
import com.qihoo360.i.IPluginManager;
import com.qihoo360.mobilesafe.opti.dex.PackageInfoUtils;
import com.qihoo360.mobilesafe.opti.dex.ConfigFactory;
import com.qihoo360.mobilesafe.opti.dex.PackageSignatureChecker;
import com.qihoo360.mobilesafe.opti.dex.AppEnvironment;
import com.qihoo360.mobilesafe.opti.dex.ClearPlugin;
import com.qihoo360.mobilesafe.opti.i.IClearModule;
import com.qihoo360.mobilesafe.opti.i.IFunctionManager;

import org.apache.commons.codec.binary.Base64;

public class Entry {
    public static final String SDK_VERSION_NAME = "1.0.0.1010";
    public static final int SDK_VERSION_CODE = 1;
    private static final String TAG = Entry.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Creates the ClearPlugin object if the caller's signature is known.
     *
     * @param context caller's context
     * @param manager plugin manager
     * @return plugin object, or null
     */
    public static IPlugin create(Context context, IPluginManager manager) {
        ClearPlugin clearPlugin = null;
        if(PackageSignatureChecker.hasKnownSignature(context)) {
            // The same shared instance is re-initialized with this context and manager on every
            // call.
            clearPlugin = ClearPlugin.getInstance();
            clearPlugin.init(context, manager);
        }
        return clearPlugin;
    }

    /**
     * Returns the IClearModule instance if the signature check passes.
     *
     * @param context current application's context
     * @param fm      function manager
     * @param signature 调用方提供的 Base64 编码的签名串
     * @return module object, or null
     */
    public static IClearModule getModule(Context context, IFunctionManager fm, String signature) {
        IClearModule module = null;
        // The do/while(false) lets each failed check break out and return null.
        do {
            // A non-empty signature is Base64-decoded and must match; when it is null or empty,
            // the caller's own signature must be a known one.
            if (!TextUtils.isEmpty(signature)) {
                if (!PackageSignatureChecker.matchesSignature(context, Base64.decodeBase64(signature.getBytes()))) {
                    break;
                }
            } else {
                if(!PackageSignatureChecker.hasKnownSignature(context)) {
                    break;
                }
            }

            // The provider is created only once, and later calls do not replace it.
            if(PackageInfoUtils.provider == null) {
                PackageInfoUtils.provider = ConfigFactory.create(context);
            }
            AppEnvironment environment = AppEnvironment.getInstance();
            // The environment is a shared instance, so each call overwrites its context and
            // function manager and the last caller wins.
            environment.context = context;
            environment.functionManager = fm;
            module = environment;
        } while (false);
        return module;
    }
}

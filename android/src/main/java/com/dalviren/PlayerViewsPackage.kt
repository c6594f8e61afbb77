package com.dalviren

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The library's package, which an app adds to its list of ReactPackages. React Native only sees the
 * view managers that a package returns, so this is what makes RCTElementsPlayer and
 * RCTPlayspacePlayer reachable from JS.
 */
class PlayerViewsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(
            ElementsPlayerViewManager(reactContext),
            PlayspacePlayerViewManager(reactContext)
        )
    }
}

package com.facebook.react

/** The host's packages, as React Native reads them: getPackages is protected. */
fun ReactNativeHost.packageList(): List<ReactPackage> = packages

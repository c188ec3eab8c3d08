/* Stand-in for the host app's screen info, which is not served: the page's route and its navId. */
package com.designcloud.app.androiduicore.presentation.navigation

class NavRoute(val navId: String?)

class ScreenData(val navRoute: NavRoute?)

/*
 * Event pairing a permission string with the callback that receives its result.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

import unnamed.PermissionCallback

data class RequestPermissionLaunchEvent(val permissionString: String, val callback: PermissionCallback)

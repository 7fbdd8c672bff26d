/*
 * Log list content-type function; returns null for every item.
 */
package com.zalvefen.app.ui

object LogItemContentType : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}

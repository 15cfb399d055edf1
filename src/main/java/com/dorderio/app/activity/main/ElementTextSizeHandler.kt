package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal object ElementTextSizeHandler : (Int, Boolean) -> Unit {
  /**
   * Only posts the event; no element or web view is changed here.
   */
  override fun invoke(size: Int, ticked: Boolean) {
    Event("cmdTextSizeChanged", number = size, flag = ticked).post(0L)
  }
}

package com.dorderio.app.utilities.test

object companyPicker {
    object companyList : TestKey()
}

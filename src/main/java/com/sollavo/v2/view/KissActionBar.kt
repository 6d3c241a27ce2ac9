package com.sollavo.v2.view

class KissActionBar {
    enum class ActionBarItemType { GetInTouch, Download, Share }
}

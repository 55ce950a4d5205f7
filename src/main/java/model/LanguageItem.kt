package model

import androidx.annotation.DrawableRes

/** One row of the language list: its id ("1".."26"), its display name and its flag. */
class LanguageItem(val id: String, val name: String?, @DrawableRes val flagResId: Int)

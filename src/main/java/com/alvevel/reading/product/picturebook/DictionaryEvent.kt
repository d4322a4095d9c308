/*
 * Names the two events that show or dismiss the dictionary dialog.
 */
package com.alvevel.reading.product.picturebook

enum class DictionaryEvent {
    KEventShowDictionaryDlg, KEventDismissDictionaryDlg
}

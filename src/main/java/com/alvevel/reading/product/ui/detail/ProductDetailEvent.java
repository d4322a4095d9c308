/*
 * Event types used on EventBus by the product detail screen.
 */
package com.alvevel.reading.product.ui.detail;

public enum ProductDetailEvent {
    kUpdateCommentList,
    kDeleteComment
}

/*
 * Empty abstract base extended by ThumbAdapter's row holder; it declares no members.
 */
package com.fc.share.ui.activity.gallery;

public abstract class ThumbHolderBase {
}

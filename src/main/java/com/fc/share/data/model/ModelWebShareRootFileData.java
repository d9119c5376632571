/*
 * Class with no fields or methods.
 */
package com.fc.share.data.model;

public class ModelWebShareRootFileData {
}

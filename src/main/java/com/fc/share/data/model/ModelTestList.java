/*
 * Wraps a list of ModelTest entries as a single object.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelTestList {
    public List<ModelTest> list;
}

package com.ibm.coderallyplugin.model;

/**
 * Marks the model objects that a {@link com.ibm.coderallyplugin.view.content.JsonMarshaller}
 * stores as JSON.
 */
public interface JsonSerializable {
}

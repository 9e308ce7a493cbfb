package com.melrolia.DataCollect;

/**
 * Named values attached to a content event.
 */
public class Properties extends java.util.Properties {
}

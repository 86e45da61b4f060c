/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvero.ereader.json;

public class BasejsonParser {
}

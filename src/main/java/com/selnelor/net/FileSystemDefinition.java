/*
 * Public, empty class with no fields or methods beyond the implicit constructor.
 */
package com.selnelor.net;

public class FileSystemDefinition {

}
